/*
 * Robolectric tests of BGWWebViewClientImpl that call its callbacks directly and read, from a
 * blocking queue, what reaches BGWWebViewChannel. Before each test, setUp sets the listener,
 * starts a runtime with no app configs and makes a new view. The tests cover the delayed
 * URL-collect report, interceptor order with passthrough counting, error events and
 * render-process-gone events.
 */
package io.flutter.plugins.webviewflutter.bgw.intercept

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import io.flutter.plugins.webviewflutter.bgw.BGWWebViewOptions
import io.flutter.plugins.webviewflutter.bgw.compat.BGWWebViewChannel
import io.flutter.plugins.webviewflutter.bgw.inspect.BGWRecordContext
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOffline25Runtime
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOfflinePageOpenReporter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BGWWebViewClientImplTest {

  /**
   * Holds (event id, name, attributes) in report order; polling with a timeout lets a test wait
   * for the collector's timer thread.
   */
  private val events = LinkedBlockingQueue<Triple<String, String, Map<String, String>>>()
  private lateinit var view: WebView
  private val client = BGWWebViewClientImpl(WebViewClientProxyApi())

  @Before
  fun setUp() {
    BGWWebViewChannel.setEventListener { id, name, attributes -> events.add(Triple(id, name, attributes)) }
    BGWOffline25Runtime.start(RuntimeEnvironment.getApplication(), emptyList())
    view = WebView(RuntimeEnvironment.getApplication())
  }

  private fun request(url: String, mainFrame: Boolean = false) =
    object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = mainFrame
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }

  /**
   * Returns null if no event arrives within 5 s.
   */
  private fun next() = events.poll(5, TimeUnit.SECONDS)

  @Test
  fun collectReportsOnlyTheCurrentPagesSubResourcesOnceAfterTheDelay() {
    client.onPageStarted(view, "https://old.test/", null)
    // This request belongs to the old page; the expected target_urls leaves it out, so starting a
    // new page drops what was collected before.
    client.shouldInterceptRequest(view, request("https://old.test/old.js"))
    client.onPageStarted(view, "https://shop.test/items/42?from=push", null)
    // A main-frame request is not collected.
    client.shouldInterceptRequest(view, request("https://shop.test/items/42", mainFrame = true))
    client.shouldInterceptRequest(view, request("https://cdn.test/app.js"))
    // Not http or https, so it is not collected.
    client.shouldInterceptRequest(view, request("data:text/plain,x"))
    client.onPageFinished(view, "https://shop.test/items/42")
    // The second finish cancels the first timer and schedules a new one, so only one report is
    // sent.
    client.onPageFinished(view, "https://shop.test/items/42")

    // Nothing arrives within 1 s, because the report waits REPORT_DELAY_MS (2000 ms).
    assertNull(events.poll(1, TimeUnit.SECONDS))
    // url is the started page's host plus its normalized path: the query is dropped and 42 becomes
    // :id.
    val attributes = mapOf("url" to "https://shop.test/items/:id", "target_urls" to "https://cdn.test/app.js")
    assertEquals(Triple("b21405", "bk_app_webview_url_collect_sys", attributes), next())
    // Checks that no second report follows.
    assertNull(events.poll(500, TimeUnit.MILLISECONDS))
  }

  @Test
  fun claimedRequestReturnsTheInterceptorsResponseAndUnclaimedOneCountsAsPassthrough() {
    val components = BGWOffline25Runtime.current!!
    // An empty apps object publishes an empty table, which still makes the table ready.
    components.loadManifest("""{"apps": {}}""", false, emptyMap())
    val options = BGWWebViewOptions.of(view)
    options.instanceId = "wv-1"
    options.initialUrl = "https://web.test/"
    options.initialHttpHost = "web.test"
    BGWOfflinePageOpenReporter.onOptionsSet(view, options)
    val claimed = WebResourceResponse("text/plain", "utf-8", null)
    val contexts = ArrayList<BGWRecordContext>()
    BGWRequestInterceptorChain.getInstance().add { _, request, context ->
      contexts.add(context)
      if (request.url.toString() == "https://web.test/claimed") claimed else null
    }

    assertSame(claimed, client.shouldInterceptRequest(view, request("https://web.test/claimed")))
    client.onPageStarted(view, "https://web.test/", null)
    assertNull(client.shouldInterceptRequest(view, request("https://web.test/free.js")))
    // Both requests pass through the chain, and each record carries the id from the options.
    assertEquals(listOf("wv-1", "wv-1"), contexts.map { it.instanceId })
    assertEquals(listOf(null, "https://web.test/"), contexts.map { it.pageUrl })

    BGWOfflinePageOpenReporter.onWebViewDestroyed(options)
    // Only free.js was unclaimed, so the count is 1; the claimed request does not count.
    assertEquals("1", events.last { it.second == "page_close" }.third["passthrough_count"])
  }

  @Test
  fun httpAndTransportErrorsAreReported() {
    val notFound = WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), null)
    // The expected path drops the query and turns 123 into :id.
    client.onReceivedHttpError(view, request("https://api.test/orders/123?token=x"), notFound)
    val lookupFailed =
      object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
      }
    client.onReceivedError(view, request("https://api.test/ping"), lookupFailed)

    val httpError = mapOf("host" to "api.test", "path" to "/orders/:id", "status_code" to "404")
    assertEquals(Triple("offline25", "http_error", httpError), next())
    // ERROR_HOST_LOOKUP arrives as the text "-2".
    val resourceError = mapOf("host" to "api.test", "path" to "/ping", "error_code" to "-2")
    assertEquals(Triple("offline25", "resource_error", resourceError), next())
  }

  @Test
  fun renderProcessGoneReportsCrashPriorityAndThePageOnceOneHasStarted() {
    val detail =
      object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
      }
    // The client reports the render process as handled by returning true.
    assertTrue(client.onRenderProcessGone(view, detail))
    // didCrash goes into click_type and the priority into task_name as text; no url is sent before
    // a page has started.
    val attributes = mapOf("click_type" to "true", "task_name" to "1")
    assertEquals(Triple("b21404", "bk_app_webview_render_process_gone_sys", attributes), next())

    client.onPageStarted(view, "https://shop.test/items/42#/detail", null)
    client.onRenderProcessGone(view, detail)
    // The fragment is kept after the normalized path.
    assertEquals("https://shop.test/items/:id#/detail", next()!!.third["url"])
  }
}
