package io.flutter.plugins.webviewflutter.bgw.offline25

import org.json.JSONException
import org.json.JSONObject

/** Reads the parts of an offline manifest. */
object BGWOfflineManifestParser {

  /** The object held in json's "data" string; empty when there is none or it is not JSON. */
  fun appPayload(json: JSONObject): JSONObject =
    try {
      JSONObject(json.optString("data"))
    } catch (e: JSONException) {
      JSONObject()
    }

  /** True when the root has no "apps" object of its own but its data holds one. */
  fun isAppsManifestEnvelope(manifest: JSONObject): Boolean =
    manifest.optJSONObject("apps") == null && appPayload(manifest).optJSONObject("apps") != null

  /** json's "status", null when absent or unknown. */
  fun appStatus(json: JSONObject): BGWAppStatus? =
    BGWAppStatus.entries.firstOrNull { it.name.lowercase() == json.optString("status") }
}
