package io.flutter.plugins.webviewflutter.bgw.offline25

import android.content.Context
import kotlin.jvm.JvmStatic

/** The running offline components, null until the plug-in's set-up starts them. */
object BGWOffline25Runtime {

  @Volatile
  var current: BGWOffline25Components? = null

  @JvmStatic
  fun start(context: Context, configs: List<BGWOfflineAppConfig>): BGWOffline25Components =
    BGWOffline25Components(context, configs).also { current = it }
}
