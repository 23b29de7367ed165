/*
 * Tracks which app id and env pairs are flagged in flight; setInFlight adds or removes the pair,
 * repeating either call changes nothing, and hasInFlightForApp tests membership.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import java.util.concurrent.ConcurrentHashMap

/** The apps whose package download is in flight. */
class BGWOfflineOrchestrator {

  private val inFlight = ConcurrentHashMap.newKeySet<Pair<String, BGWOfflineEnv>>()

  fun setInFlight(appId: String, env: BGWOfflineEnv, inFlight: Boolean) {
    if (inFlight) this.inFlight.add(appId to env) else this.inFlight.remove(appId to env)
  }

  fun hasInFlightForApp(appId: String, env: BGWOfflineEnv): Boolean = (appId to env) in inFlight
}
