package io.flutter.plugins.webviewflutter.bgw.offline25

/** An app whose offline package is enabled on this device, with the hosts admitted for it. */
data class BGWOfflineAppConfig(
  val appId: String,
  val env: BGWOfflineEnv,
  val hosts: Set<String>,
)
