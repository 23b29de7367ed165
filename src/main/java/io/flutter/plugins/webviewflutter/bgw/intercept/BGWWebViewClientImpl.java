package io.flutter.plugins.webviewflutter.bgw.intercept;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import io.flutter.plugins.webviewflutter.bgw.BGWWebViewOptions;
import io.flutter.plugins.webviewflutter.bgw.compat.BGWURLCollectManager;
import io.flutter.plugins.webviewflutter.bgw.compat.BGWWebViewChannel;
import io.flutter.plugins.webviewflutter.bgw.devtool.BGWDevtool;
import io.flutter.plugins.webviewflutter.bgw.inspect.BGWRecordContext;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOffline25TelemetryBridge;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOfflineEntryPath;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * WebView client that adds URL collection, the request interceptor chain, offline telemetry for
 * passthrough requests and errors, and a render-process-gone event.
 */
public class BGWWebViewClientImpl extends WebViewClientProxyApi.WebViewClientImpl {

  /** Event reported when the WebView's render process is gone. */
  private static final String RENDER_PROCESS_GONE_EVENT_NAME = "bk_app_webview_render_process_gone_sys";
  private static final String RENDER_PROCESS_GONE_EVENT_ID = "b21404";

  private final BGWURLCollectManager.PageData pageData = new BGWURLCollectManager.PageData();
  private Timer collectTimer;

  public BGWWebViewClientImpl(WebViewClientProxyApi api) {
    super(api);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    pageData.currentUrl = url;
    pageData.hostUrl = BGWURLCollectManager.hostOf(url);
    // Targets are cleared so URLs seen on the previous page are not reported with this one.
    pageData.targetUrls.clear();
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // delayed collect report; the previous timer is handed over to the manager
    collectTimer = BGWURLCollectManager.getInstance().scheduleReport(pageData, collectTimer);
    super.onPageFinished(view, url);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
    // URL-collect recall
    if (request.getUrl() != null) {
      // Every request with a URL is observed here, including ones an interceptor later claims.
      BGWURLCollectManager.getInstance().observe(pageData, request.getUrl().toString(), request.isForMainFrame());
    }
    // devtool request "begin" notification, then the interceptor chain
    final BGWRecordContext requestContext = new BGWRecordContext();
    requestContext.instanceId = BGWWebViewOptions.of(view).instanceId;
    // An empty currentUrl means no page has started yet, so the devtool receives null instead of
    // an empty string.
    BGWDevtool.beginRequest(view, pageData.currentUrl.isEmpty() ? null : pageData.currentUrl, requestContext);
    final WebResourceResponse intercepted =
        BGWRequestInterceptorChain.getInstance().intercept(view, request, requestContext);
    // A claimed request returns at once: no passthrough telemetry is sent and the default handler
    // never runs.
    if (intercepted != null) {
      return intercepted;
    }
    // no interceptor claimed the request: report it as a passthrough before falling back
    if (request.getUrl() != null) {
      BGWOffline25TelemetryBridge.afterInterceptPassthrough(
          requestContext, request.getUrl().toString());
    }
    return super.shouldInterceptRequest(view, request);
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    // HTTP-error telemetry, reported before the delegate
    if (request.getUrl() != null) {
      BGWOffline25TelemetryBridge.onReceivedHttpError(
          request.getUrl().toString(), errorResponse.getStatusCode());
    }
    super.onReceivedHttpError(view, request, errorResponse);
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // transport-error telemetry, reported before the delegate
    if (request.getUrl() != null) {
      BGWOffline25TelemetryBridge.onReceivedError(
          request.getUrl().toString(), error.getErrorCode());
    }
    super.onReceivedError(view, request, error);
  }

  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    final Map<String, String> attributes = new HashMap<>();
    // didCrash() is stored as "true" or "false", and the renderer priority as its int value in
    // decimal.
    attributes.put("click_type", String.valueOf(detail.didCrash()));
    attributes.put("task_name", String.valueOf(detail.rendererPriorityAtExit()));
    // The url attribute is left out when no host is known, so only a path is never sent.
    if (!pageData.hostUrl.isEmpty()) {
      attributes.put("url", pageData.hostUrl + BGWOfflineEntryPath.normalize(pageData.currentUrl));
    }
    BGWWebViewChannel.reportEvent(RENDER_PROCESS_GONE_EVENT_ID, RENDER_PROCESS_GONE_EVENT_NAME, attributes);
    // The loss is handled so the app process lives on; the Flutter side, told by b21404, disposes
    // of the view.
    return true;
  }
}
