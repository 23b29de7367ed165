/*
 * Logs every event and forwards the ones that are not debug-only to BGWWebViewChannel under event
 * id offline25, with null fields dropped and the rest turned into strings. It also keeps one
 * record per WebView instance id. registerWebViewInstance must come first, notePassthrough counts
 * only on a registered id, and closeWebViewInstance removes the record and reports page_close with
 * the count. A second close of the same id reports nothing.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import io.flutter.plugins.webviewflutter.bgw.compat.BGWWebViewChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Offline telemetry: logs each event and sends those that are not debug-only to the Flutter side. */
class BGWOffline25Telemetry {

  private class Instance(
    val host: String,
    val path: String,
    val scope: String,
    val admitted: Boolean,
  ) {
    /**
     * Atomic, so concurrent increments are not lost.
     */
    val passthroughs = AtomicInteger()
  }

  private val instances = ConcurrentHashMap<String, Instance>()

  fun record(event: String, fields: Map<String, Any?>, debugOnly: Boolean) {
    BGWOfflineLog.d("[TEL] $event $fields")
    if (debugOnly) return
    val attributes = LinkedHashMap<String, String>()
    for ((key, value) in fields) {
      // Null values are left out rather than sent as text; for example, a host that Uri.parse
      // cannot find.
      if (value != null) attributes[key] = value.toString()
    }
    BGWWebViewChannel.reportEvent(EVENT_ID, event, attributes)
  }

  fun notePageOpenSkippedNotReady(instanceId: String) {
    record("page_open_skipped", mapOf("wv_instance_id" to instanceId), false)
  }

  fun registerWebViewInstance(
    instanceId: String,
    host: String,
    path: String,
    scope: String,
    admitted: Boolean,
  ) {
    // Replaces any earlier record under the same id, which resets its count to zero.
    instances[instanceId] = Instance(host, path, scope, admitted)
  }

  /** Counts a passthrough request on a registered instance. */
  fun notePassthrough(instanceId: String?, pageUrl: String?, url: String) {
    // A null id, or one that was never registered or is already closed, returns without counting
    // or logging.
    val instance = instances[instanceId ?: return] ?: return
    instance.passthroughs.incrementAndGet()
    record(
      "passthrough",
      mapOf("wv_instance_id" to instanceId, "page_url" to pageUrl, "url" to url),
      true,
    )
  }

  fun closeWebViewInstance(instanceId: String) {
    val instance = instances.remove(instanceId) ?: return
    val fields = linkedMapOf<String, Any?>(
      "wv_instance_id" to instanceId,
      "host" to instance.host,
      "path" to instance.path,
      "scope" to instance.scope,
      "admitted" to instance.admitted,
      "passthrough_count" to instance.passthroughs.get(),
    )
    record("page_close", fields, false)
  }

  private companion object {
    const val EVENT_ID = "offline25"
  }
}
