/*
 * A set of app id and env pairs; enqueueing a pair twice keeps one, and no method here removes a
 * pair.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import java.util.concurrent.ConcurrentHashMap

/** The apps queued for a package download. */
class BGWOfflineLifecycle {

  private val queued = ConcurrentHashMap.newKeySet<Pair<String, BGWOfflineEnv>>()

  fun enqueue(appId: String, env: BGWOfflineEnv) {
    queued.add(appId to env)
  }

  fun hasQueuedForApp(appId: String, env: BGWOfflineEnv): Boolean = (appId to env) in queued
}
