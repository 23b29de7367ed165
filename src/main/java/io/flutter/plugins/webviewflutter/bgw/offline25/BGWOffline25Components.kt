package io.flutter.plugins.webviewflutter.bgw.offline25

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The offline components of one process, made current by [BGWOffline25Runtime.start]. */
class BGWOffline25Components(
  private val context: Context,
  configs: List<BGWOfflineAppConfig>,
) {
  val configs: Map<String, BGWOfflineAppConfig> = configs.associateBy { it.appId }
  val resolver = BGWOfflineResolver(this.configs)
  val telemetry = BGWOffline25Telemetry()
  val stateStore = BGWOfflineStateStore()
  val disableStore = BGWOfflineDisableStore()
  val lifecycle = BGWOfflineLifecycle()
  val orchestrator: BGWOfflineOrchestrator? = BGWOfflineOrchestrator()

  /** How many biz each app of the loaded manifest lists. */
  @Volatile
  var manifestBizCounts: Map<String, Int> = emptyMap()
    private set

  /** The active network's type name in lower case, "none" without one. */
  fun networkType(): String {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.typeName?.lowercase() ?: "none"
  }

  /**
   * Verifies the manifest and publishes a table of the apps that neither failed nor have a status
   * other than ENABLED. A fatal report, or input that is not a JSON object, publishes nothing.
   */
  fun loadManifest(
    raw: String,
    verifyEnabled: Boolean,
    publicKeys: Map<String, String>,
  ): BGWSignatureReport {
    val report = BGWOfflineSignatureVerifier.verifyApps(raw, verifyEnabled, publicKeys)
    val manifest = try {
      JSONObject(raw)
    } catch (e: JSONException) {
      null
    }
    if (report.fatal || manifest == null) return report

    // appId to the object that holds its status and to its payload, for each manifest shape.
    val apps = ArrayList<Triple<String, JSONObject, JSONObject>>()
    val perApp = manifest.optJSONObject("apps")
    if (perApp != null) {
      for (appId in perApp.keys()) {
        val app = perApp.optJSONObject(appId) ?: continue
        apps.add(Triple(appId, app, BGWOfflineManifestParser.appPayload(app)))
      }
    } else if (BGWOfflineManifestParser.isAppsManifestEnvelope(manifest)) {
      val inner = BGWOfflineManifestParser.appPayload(manifest).getJSONObject("apps")
      for (appId in inner.keys()) {
        val app = inner.optJSONObject(appId) ?: continue
        apps.add(Triple(appId, app, app))
      }
    } else {
      val payload = BGWOfflineManifestParser.appPayload(manifest)
      apps.add(Triple(payload.optString("appId"), manifest, payload))
    }

    val entries = ArrayList<BGWOfflineTable.Entry>()
    val bizCounts = HashMap<String, Int>()
    for ((appId, holder, payload) in apps) {
      val status = BGWOfflineManifestParser.appStatus(holder)
      if (appId in report.failedApps || (status != null && status != BGWAppStatus.ENABLED)) continue
      val bizList = payload.optJSONArray("biz") ?: JSONArray()
      bizCounts[appId] = bizList.length()
      for (i in 0 until bizList.length()) {
        val biz = bizList.optJSONObject(i) ?: continue
        val paused = BGWOfflineManifestParser.appStatus(biz) == BGWAppStatus.PAUSED
        val urls = biz.optJSONArray("entries") ?: continue
        for (j in 0 until urls.length()) {
          val url = urls.optString(j)
          entries.add(
            BGWOfflineTable.Entry(
              appId,
              biz.optString("bizId"),
              Uri.parse(url).host ?: "",
              BGWOfflineEntryPath.normalize(url),
              paused,
            ),
          )
        }
      }
    }
    manifestBizCounts = bizCounts
    resolver.publish(BGWOfflineTable(entries))
    return report
  }
}
