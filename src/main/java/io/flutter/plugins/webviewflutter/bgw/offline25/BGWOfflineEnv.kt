/*
 * The two offline environments, each paired with a lower-case name.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

enum class BGWOfflineEnv(val wireName: String) {
  PROD("prod"),
  TEST("test"),
}
