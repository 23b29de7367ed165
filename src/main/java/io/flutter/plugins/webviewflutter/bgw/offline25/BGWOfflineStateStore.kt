package io.flutter.plugins.webviewflutter.bgw.offline25

import java.util.concurrent.ConcurrentHashMap

/** The cached package state per app and env, written when a package download lands or fails. */
class BGWOfflineStateStore {

  private val states = ConcurrentHashMap<Pair<String, BGWOfflineEnv>, BGWOfflineState>()

  fun put(appId: String, env: BGWOfflineEnv, state: BGWOfflineState) {
    states[appId to env] = state
  }

  fun peek(appId: String, env: BGWOfflineEnv): BGWOfflineState? = states[appId to env]
}
