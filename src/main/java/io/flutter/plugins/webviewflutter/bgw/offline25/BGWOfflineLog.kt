package io.flutter.plugins.webviewflutter.bgw.offline25

import android.util.Log

/** Debug log of the offline components. */
object BGWOfflineLog {

  private const val TAG = "BGWOffline"

  fun d(message: String) {
    Log.d(TAG, message)
  }
}
