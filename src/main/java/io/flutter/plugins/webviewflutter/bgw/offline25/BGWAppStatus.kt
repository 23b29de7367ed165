package io.flutter.plugins.webviewflutter.bgw.offline25

/** An app's or a biz's status in the manifest, written there in lower case. */
enum class BGWAppStatus {
  ENABLED,
  PAUSED,
  DISABLED,
}
