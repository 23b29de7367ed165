package io.flutter.plugins.webviewflutter.bgw.offline25

/** An app's offline package state on this device. */
data class BGWOfflineState(
  val indexVersion: Long,
  val biz: Map<String, BGWOfflineBizState>,
)
