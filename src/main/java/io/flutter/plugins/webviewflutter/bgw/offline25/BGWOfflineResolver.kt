/*
 * Holds the table that loadManifest publishes as a volatile reference, swapped whole, and answers
 * lookups against a table passed in by the caller.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import android.net.Uri

/** Maps entry URLs onto the published offline table. */
class BGWOfflineResolver(private val configs: Map<String, BGWOfflineAppConfig>) {

  @Volatile
  private var table: BGWOfflineTable? = null

  val isTableReady: Boolean
    get() = table != null

  /**
   * Before any publish this returns an empty table, so callers need no null check; isTableReady
   * tells the two cases apart.
   */
  fun tableSnapshot(): BGWOfflineTable = table ?: BGWOfflineTable(emptyList())

  fun publish(table: BGWOfflineTable) {
    this.table = table
  }

  /** True when some config lists the host. */
  fun admitsHost(host: String): Boolean = configs.values.any { host in it.hosts }

  /**
   * Matches app id, host and normalized path exactly, and the first match wins; a paused biz gives
   * BIZ_PAUSED with its bizId, and no match gives NO_ENTRY.
   */
  fun predictUrlAvailability(
    table: BGWOfflineTable,
    appId: String,
    rawUrl: String,
  ): BGWUrlAvailability {
    val host = Uri.parse(rawUrl).host
    val path = BGWOfflineEntryPath.normalize(rawUrl)
    val entry =
      table.entries.firstOrNull { it.appId == appId && it.host == host && it.path == path }
        ?: return BGWUrlAvailability.NO_ENTRY
    val status = if (entry.paused) BGWUrlAvailability.BIZ_PAUSED else BGWUrlAvailability.BIZ_USABLE
    return BGWUrlAvailability(status, entry.bizId)
  }
}
