/*
 * Drives BGWOfflinePageOpenReporter through a real WebView under Robolectric and reads back the
 * events it sends over BGWWebViewChannel. setUp starts the offline runtime with two configured
 * apps, and each test feeds it an unsigned manifest before opening URLs. The tests also change the
 * disable store, the state store, the orchestrator and the lifecycle queue, and check each open's
 * page_open fields. Together they cover host scope, admission, offline status and per-URL business
 * status, and the final page_close.
 */
package io.flutter.plugins.webviewflutter.bgw.offline25

import android.net.Uri
import android.webkit.WebView
import io.flutter.plugins.webviewflutter.bgw.BGWWebViewOptions
import io.flutter.plugins.webviewflutter.bgw.compat.BGWWebViewChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BGWOfflinePageOpenReporterTest {

  /**
   * Every channel event is recorded as its name and attributes, in arrival order, so events.last()
   * is the one the latest call produced.
   */
  private val events = ArrayList<Pair<String, Map<String, String>>>()
  private lateinit var components: BGWOffline25Components
  private lateinit var view: WebView

  @Before
  fun setUp() {
    BGWWebViewChannel.setEventListener { _, name, attributes -> events.add(name to attributes) }
    // shop is PROD and claims shop.test and both.test, and mall is TEST and claims only mall.test;
    // ghost is never configured.
    components = BGWOffline25Runtime.start(
      RuntimeEnvironment.getApplication(),
      listOf(
        BGWOfflineAppConfig("shop", BGWOfflineEnv.PROD, setOf("shop.test", "both.test")),
        BGWOfflineAppConfig("mall", BGWOfflineEnv.TEST, setOf("mall.test")),
      ),
    )
    view = WebView(RuntimeEnvironment.getApplication())
  }

  private fun loadManifest() {
    // The manifest also lists ghost and gives both.test to shop and mall, so the host-scope cases
    // below have something to separate.
    val apps = JSONObject()
      .put("shop", """{"biz": [{"bizId": "cart", "entries": ["https://shop.test/cart#/list"]},
        {"bizId": "sale", "status": "paused", "entries": ["https://shop.test/sale", "https://both.test/"]}]}""")
      .put("mall", """{"biz": [{"bizId": "home", "entries": ["https://mall.test/", "https://m.mall.test/",
        "https://both.test/"]}]}""")
      .put("ghost", """{"biz": [{"bizId": "g", "entries": ["https://ghost.test/"]}]}""")
    // Each app's biz JSON is moved under a "data" key with no signature, which is enough because
    // loadManifest is called with verification off.
    for (appId in listOf("shop", "mall", "ghost")) {
      apps.put(appId, JSONObject().put("data", apps.getString(appId)))
    }
    components.loadManifest(JSONObject().put("apps", apps).toString(), false, emptyMap())
  }

  /** Opens the URL as the Flutter side does and returns the event that it sent. */
  private fun open(url: String): Pair<String, Map<String, String>> {
    val options = BGWWebViewOptions.of(view)
    // The id is taken from the event count, so the Nth open in a test is named wv-(N-1), and the
    // close event can be matched to the last open.
    options.instanceId = "wv-${events.size}"
    options.initialUrl = url
    options.initialHttpHost = Uri.parse(url).host
    BGWOfflinePageOpenReporter.onOptionsSet(view, options)
    return events.last()
  }

  private fun assertOpen(url: String, vararg expected: Pair<String, String?>) {
    val (name, fields) = open(url)
    assertEquals("page_open", name)
    for ((key, value) in expected) assertEquals(key, value, fields[key])
  }

  @Test
  fun pageOpenIsSkippedUntilATableIsPublishedThenPredictsTheUrlAndCloses() {
    // With no table published, the reporter sends page_open_skipped carrying only the instance id.
    assertEquals("page_open_skipped" to mapOf("wv_instance_id" to "wv-0"), open("https://shop.test/cart"))
    loadManifest()

    // The path keeps the hash route and drops the query, and biz_total counts cart and sale while
    // biz_usable counts only cart, since sale is paused.
    assertOpen(
      "https://shop.test/cart?from=push#/list",
      "scope" to "white_domain", "admitted" to "true", "host" to "shop.test",
      "path" to "/cart#/list", "app_id" to "shop", "env" to "prod", "biz_total" to "2",
      "biz_usable" to "1", "state_cached" to "false", "offline_status" to "usable",
      "url_status" to "biz_usable", "biz_id" to "cart",
    )
    assertOpen("https://shop.test/sale", "url_status" to "biz_paused", "biz_id" to "sale")
    assertOpen("https://shop.test/other", "url_status" to "no_entry", "biz_id" to null)

    // The close reports the last options set on this view, so it carries wv-3 and the /other path
    // from the fourth open.
    BGWOfflinePageOpenReporter.onWebViewDestroyed(BGWWebViewOptions.of(view))
    val close = mapOf(
      "wv_instance_id" to "wv-3", "host" to "shop.test", "path" to "/other",
      "scope" to "white_domain", "admitted" to "true", "passthrough_count" to "0",
    )
    assertEquals("page_close" to close, events.last())
  }

  @Test
  fun offlineStatusFollowsDisableEntriesThenPackageState() {
    loadManifest()
    val disable = components.disableStore
    // An index-level disable entry outranks everything else: offline_status becomes app_disabled
    // and url_status is left out.
    disable.put(BGWOfflineEnv.PROD, "shop", BGWOfflineDisableEntry("kill", emptyMap(), 0))
    assertOpen(
      "https://shop.test/cart",
      "offline_status" to "app_disabled", "disable_kind" to "index", "disable_reason" to "kill",
      "url_status" to null,
    )
    // With no index reason, the entry is reported as a sub disable, and the expected reason "y"
    // belongs to key "a", not to the first inserted key "b".
    disable.put(BGWOfflineEnv.PROD, "shop", BGWOfflineDisableEntry(null, mapOf("b" to "x", "a" to "y"), 0))
    assertOpen("https://shop.test/cart", "disable_kind" to "sub", "disable_reason" to "y")

    fun state(lastError: String?) =
      BGWOfflineState(7, mapOf("home" to BGWOfflineBizState("", lastError)))
    // Once a state is cached, an empty version with no error reads as never downloaded, and a
    // lastError turns it into last_failed. A task in flight or in the lifecycle queue turns it
    // into downloading.
    components.stateStore.put("mall", BGWOfflineEnv.TEST, state(null))
    assertOpen(
      "https://mall.test/",
      "env" to "test", "state_cached" to "true", "index_version" to "7",
      "offline_status" to "no_package", "no_package_detail" to "never",
    )
    components.stateStore.put("mall", BGWOfflineEnv.TEST, state("timeout"))
    assertOpen("https://mall.test/", "no_package_detail" to "last_failed")
    components.orchestrator!!.setInFlight("mall", BGWOfflineEnv.TEST, true)
    assertOpen("https://mall.test/", "no_package_detail" to "downloading")
    components.orchestrator!!.setInFlight("mall", BGWOfflineEnv.TEST, false)
    components.lifecycle.enqueue("mall", BGWOfflineEnv.TEST)
    assertOpen("https://mall.test/", "no_package_detail" to "downloading")

    // A non-empty version makes the package usable, and then the URL's business status is
    // reported.
    components.stateStore.put("mall", BGWOfflineEnv.TEST, BGWOfflineState(8, mapOf("home" to BGWOfflineBizState("1.0", null))))
    assertOpen("https://mall.test/", "offline_status" to "usable", "url_status" to "biz_usable")
    // m.mall.test appears in the manifest entries but not in mall's configured hosts, so it is not
    // admitted.
    assertOpen("https://m.mall.test/", "admitted" to "false", "offline_status" to "table_missing")
  }

  @Test
  fun hostScopeSeparatesConflictsUnconfiguredAppsAndOtherDomains() {
    loadManifest()
    // A host claimed by two configured apps gets domain_conflict with both app ids listed and no
    // app_id.
    assertOpen(
      "https://both.test/",
      "scope" to "white_domain", "offline_status" to "domain_conflict", "apps" to "[shop, mall]",
      "app_id" to null,
    )
    assertOpen("https://ghost.test/", "app_id" to "ghost", "offline_status" to "app_not_enabled")
    // Hosts outside every configured app are non_white_domain, and the event leaves out host and
    // offline_status.
    assertOpen(
      "https://web.test/a",
      "scope" to "non_white_domain", "admitted" to "false", "host" to null, "offline_status" to null,
    )
  }
}
