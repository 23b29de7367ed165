/*
 * Keeps the latest disable entry per env and app id; put replaces any earlier one, and entry
 * returns null for a pair never put.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import java.util.concurrent.ConcurrentHashMap

/** The disabled apps per env. */
class BGWOfflineDisableStore {

  private val entries = ConcurrentHashMap<Pair<BGWOfflineEnv, String>, BGWOfflineDisableEntry>()

  fun put(env: BGWOfflineEnv, appId: String, entry: BGWOfflineDisableEntry) {
    entries[env to appId] = entry
  }

  fun entry(env: BGWOfflineEnv, appId: String): BGWOfflineDisableEntry? = entries[env to appId]
}
