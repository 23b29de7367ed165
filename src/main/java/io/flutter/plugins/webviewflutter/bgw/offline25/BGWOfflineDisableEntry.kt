package io.flutter.plugins.webviewflutter.bgw.offline25

/** Why an app's offline package is disabled: an index-level reason, or reasons per sub-biz. */
data class BGWOfflineDisableEntry(
  val reason: String?,
  val subBiz: Map<String, String>,
  val since: Long,
)
