/*
 * Records a page_open event when a WebView receives its options. onOptionsSet reads the shared
 * BGWOffline25Runtime components and classifies the entry host by how many app ids the resolver
 * table maps to it. For a single app it adds the config, state and disable fields through
 * putOfflineStatus, then registers the instance and records the event. onWebViewDestroyed later
 * closes that instance's telemetry, and firstOpenInProcess is the only state kept between calls.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import android.os.Process
import android.os.SystemClock
import android.webkit.WebView
import io.flutter.plugins.webviewflutter.bgw.BGWWebViewOptions
import kotlin.jvm.JvmStatic

/**
 * `page_open` 打点：WebView 设置 options 后记录入口的离线状态并登记实例，销毁时关闭实例统计。
 *
 * 本类只记录状态，不决定导航结果。
 */
object BGWOfflinePageOpenReporter {

  /**
   * This is true only in the fields of the first event that gets past the readiness check in this
   * process.
   */
  private var firstOpenInProcess: Boolean = true

  /**
   * WebView 设置 options 后触发。
   *
   * @param webView WebView 实例。
   * @param options 本实例 options；需要 initialUrl 与 initialHttpHost 均非空才会打点。
   */
  @JvmStatic
  fun onOptionsSet(webView: WebView, options: BGWWebViewOptions) {
    // A missing runtime, URL or host ends the call with no telemetry at all, while a table that is
    // not ready reports a skip instead.
    val components = BGWOffline25Runtime.current ?: return
    val rawUrl = options.initialUrl ?: return
    val host = options.initialHttpHost ?: return
    if (!components.resolver.isTableReady) {
      components.telemetry.notePageOpenSkippedNotReady(options.instanceId)
      return
    }

    val entryPath = BGWOfflineEntryPath.normalize(rawUrl)
    // One snapshot is used for the app-id lookup, the counts and predictUrlAvailability, so they
    // all see the same table.
    val table = components.resolver.tableSnapshot()
    val admitted = components.resolver.admitsHost(host)
    val appIds = table.appIdsForHost(host)
    // One app id and several app ids both map to white_domain, and the size of appIds tells them
    // apart later.
    val scope =
      when {
        appIds.size > 1 -> "white_domain"
        appIds.size == 1 -> "white_domain"
        else -> "non_white_domain"
      }

    val fields = LinkedHashMap<String, Any?>()
    fields["wv_instance_id"] = options.instanceId
    fields["scope"] = scope
    fields["admitted"] = admitted
    fields["first_open_in_process"] = firstOpenInProcess
    // This is the elapsed time since the process started, clamped to 0.
    fields["process_uptime_ms"] =
      (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()).coerceAtLeast(0L)
    fields["network_type"] = components.networkType()
    // The flag is cleared after it has been written, so every later event carries false.
    firstOpenInProcess = false

    if (scope == "white_domain") {
      // singleOrNull gives null when more than one app id shares the host, and that case goes to
      // the domain_conflict branch.
      val appId = appIds.singleOrNull()
      fields["host"] = host
      fields["path"] = entryPath
      if (appId != null) {
        fields["app_id"] = appId
        val cfg = components.configs[appId]
        // The table knows the app, but it has no config here.
        if (cfg == null) {
          fields["offline_status"] = "app_not_enabled"
        } else {
          fields["env"] = cfg.env.wireName
          fields["biz_total"] = components.manifestBizCounts[appId] ?: 0
          fields["biz_usable"] = table.bizCountForApp(appId)
          val stateAtOpen = components.stateStore.peek(appId, cfg.env)
          fields["state_cached"] = stateAtOpen != null
          if (stateAtOpen != null) {
            fields["index_version"] = stateAtOpen.indexVersion
          }
          putOfflineStatus(
            components,
            cfg,
            stateAtOpen,
            admitted,
            table.entryCountForApp(appId),
            fields,
          )
          // The per-URL prediction runs only when putOfflineStatus has judged the app usable.
          if (fields["offline_status"] == "usable") {
            val prediction =
              components.resolver.predictUrlAvailability(table, appId, rawUrl)
            fields["url_status"] = prediction.status
            prediction.bizId?.let { fields["biz_id"] = it }
          }
        }
      } else if (appIds.size > 1) {
        fields["offline_status"] = "domain_conflict"
        fields["apps"] = appIds
      }
    }

    // Every instance that reaches this point is registered, including non_white_domain hosts.
    components.telemetry.registerWebViewInstance(
      options.instanceId,
      host,
      entryPath,
      scope,
      admitted,
    )
    components.telemetry.record(
      "page_open",
      fields,
      false,
    )
  }

  /**
   * WebView 销毁时关闭该实例的遥测记录；instanceId 为空时静默放过。
   */
  @JvmStatic
  fun onWebViewDestroyed(options: BGWWebViewOptions) {
    val components = BGWOffline25Runtime.current ?: return
    if (options.instanceId.isEmpty()) return
    components.telemetry.closeWebViewInstance(options.instanceId)
  }

  private fun putOfflineStatus(
    components: BGWOffline25Components,
    config: BGWOfflineAppConfig,
    state: BGWOfflineState?,
    admitted: Boolean,
    appEntryCount: Int,
    fields: MutableMap<String, Any?>,
  ) {
    // A disable entry overrides every other status.
    val disable = components.disableStore.entry(config.env, config.appId)
    if (disable != null) {
      fields["offline_status"] = "app_disabled"
      fields["disable_kind"] =
        if (disable.reason != null) "index"
        else "sub"
      // With no index-level reason, the reason falls back to the sub-biz with the smallest key.
      // For example, {b:"x", a:"y"} gives "y".
      val reason =
        disable.reason
          ?: disable.subBiz.entries.sortedBy { it.key }.firstOrNull()?.value
      fields["disable_reason"] = reason
      // The age is clamped to 0 if the wall clock has moved backwards.
      fields["disable_age_ms"] =
        (System.currentTimeMillis() - disable.since).coerceAtLeast(0L)
      return
    }
    // 区分 `no_package` 与 `usable` / `table_missing`：看 per-app state 中是否有 biz 的 `localVersion` 非空。
    if (state != null && state.biz.values.any { it.localVersion.isNotEmpty() }) {
      // 至少一个 biz 已落地 —— 按准入与条目数判定 usable / table_missing。
      fields["offline_status"] =
        if (admitted && appEntryCount > 0) "usable"
        else "table_missing"
      return
    }
    // Having no cached state follows the same usable or table_missing rule as landed state. Only a
    // state with no landed biz reaches no_package. For example, admitted with 0 entries gives
    // table_missing.
    if (state == null) {
      fields["offline_status"] =
        if (admitted && appEntryCount > 0) "usable"
        else "table_missing"
      return
    }
    // state 存在但没有任何 biz 已落地 —— 业务没有可用包
    fields["offline_status"] = "no_package"
    // 区分 downloading / last_failed / never
    val inFlight =
      components.lifecycle.hasQueuedForApp(config.appId, config.env) ||
        (components.orchestrator?.hasInFlightForApp(config.appId, config.env) ?: false)
    // The queued or in-flight check comes before the error check, so an app that is downloading
    // again reports downloading even with a lastError set. A null orchestrator counts as not in
    // flight.
    val detail =
      when {
        inFlight -> "downloading"
        state.biz.values.any { !it.lastError.isNullOrEmpty() } -> "last_failed"
        else -> "never"
      }
    fields["no_package_detail"] = detail
  }
}
