package io.flutter.plugins.webviewflutter.bgw.offline25

/** The offline entries of the loaded manifest. */
class BGWOfflineTable(val entries: List<Entry>) {

  data class Entry(
    val appId: String,
    val bizId: String,
    val host: String,
    val path: String,
    val paused: Boolean,
  )

  fun appIdsForHost(host: String): List<String> =
    entries.filter { it.host == host }.map { it.appId }.distinct()

  fun entryCountForApp(appId: String): Int = entries.count { it.appId == appId }

  /** Distinct bizIds of the app that are not paused. */
  fun bizCountForApp(appId: String): Int =
    entries.filter { it.appId == appId && !it.paused }.map { it.bizId }.distinct().size
}
