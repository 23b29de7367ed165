/*
 * Turns WebView client callbacks into telemetry on whichever components are current, and does
 * nothing before BGWOffline25Runtime.start has run. A passthrough is counted under the record's
 * instance id and page URL. HTTP and transport errors become http_error and resource_error events
 * with host, normalized path and code; in the client test, a 404 on /orders/123 reports path
 * /orders/:id.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import android.net.Uri
import io.flutter.plugins.webviewflutter.bgw.inspect.BGWRecordContext
import kotlin.jvm.JvmStatic

/** Hands the WebView client's passthrough and error callbacks to the running offline telemetry. */
object BGWOffline25TelemetryBridge {

  @JvmStatic
  fun afterInterceptPassthrough(context: BGWRecordContext, url: String) {
    val telemetry = BGWOffline25Runtime.current?.telemetry ?: return
    telemetry.notePassthrough(context.instanceId, context.pageUrl, url)
  }

  @JvmStatic
  fun onReceivedHttpError(url: String, statusCode: Int) {
    recordError("http_error", url, "status_code", statusCode)
  }

  @JvmStatic
  fun onReceivedError(url: String, errorCode: Int) {
    recordError("resource_error", url, "error_code", errorCode)
  }

  private fun recordError(event: String, url: String, codeField: String, code: Int) {
    val telemetry = BGWOffline25Runtime.current?.telemetry ?: return
    val fields = linkedMapOf<String, Any?>(
      "host" to Uri.parse(url).host,
      "path" to BGWOfflineEntryPath.normalize(url),
      codeField to code,
    )
    telemetry.record(event, fields, false)
  }
}
