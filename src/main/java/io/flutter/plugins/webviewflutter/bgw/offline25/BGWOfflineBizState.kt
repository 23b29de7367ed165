package io.flutter.plugins.webviewflutter.bgw.offline25

/** One biz's landed package version, empty when none has landed, and its last download error. */
data class BGWOfflineBizState(
  val localVersion: String,
  val lastError: String?,
)
