/*
 * Drives one WebView end to end under Robolectric and prints every event that reaches
 * BGWWebViewChannel. It signs a one-app manifest with a fresh Ed25519 key pair, loads it into a
 * runtime started with a PROD config for that app, and adds an interceptor that claims one script
 * URL. It then sets the view's options and calls the client as a page would: start, three
 * sub-resource requests, an HTTP error, finish, a render-process crash, destroy. The listener must
 * be set first, because reportEvent drops events while no listener is set. The runtime must also
 * start before the manifest loads, since loadManifest is called on the components that start
 * returns.
 */
package io.flutter.plugins.webviewflutter.bgw.example;

import android.content.Context;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.crypto.tink.subtle.Base64;
import com.google.crypto.tink.subtle.Ed25519Sign;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import io.flutter.plugins.webviewflutter.bgw.BGWWebViewOptions;
import io.flutter.plugins.webviewflutter.bgw.compat.BGWWebViewChannel;
import io.flutter.plugins.webviewflutter.bgw.intercept.BGWRequestInterceptorChain;
import io.flutter.plugins.webviewflutter.bgw.intercept.BGWWebViewClientImpl;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOffline25Components;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOffline25Runtime;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOfflineAppConfig;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOfflineEnv;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOfflinePageOpenReporter;
import io.flutter.plugins.webviewflutter.bgw.offline25.BGWSignatureVerdict;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Flutter side for one WebView under Robolectric: starts the offline runtime with a
 * signed manifest, sets the view's options and drives its client as the WebView would, printing
 * each event. Run it with
 * mvn -q test -Dtest=BGWWebViewExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BGWWebViewExample {

  /**
   * The client test expects a numeric segment to normalize to :id, so this page and the manifest
   * entry /cart/1 should both read /cart/:id there.
   */
  private static final String PAGE = "https://shop.example/cart/42?from=push";
  private static final String CLAIMED = "https://shop.example/cart/app.js";

  @Test
  public void run() throws Exception {
    final CountDownLatch collected = new CountDownLatch(1);
    BGWWebViewChannel.setEventListener((eventId, eventName, attributes) -> {
      System.out.println("event " + eventId + " " + eventName + " " + attributes);
      if (eventId.equals("b21405")) {
        collected.countDown();
      }
    });

    // The offline server's part: a per-app manifest signed with a key pair made here.
    final Ed25519Sign.KeyPair keys = Ed25519Sign.KeyPair.newKeyPair();
    // The payload is signed as this exact string and stored as the "data" string, which appPayload
    // parses back, so the signed bytes and the stored text stay identical.
    final String data =
        "{\"appId\": \"shop\", \"biz\": [{\"bizId\": \"cart\", \"entries\": [\"https://shop.example/cart/1\"]}]}";
    final byte[] signature = new Ed25519Sign(keys.getPrivateKey()).sign(data.getBytes(StandardCharsets.UTF_8));
    // The per-app shape "apps" → appId → {data, signature}; loadManifest reads status from this
    // object and biz from the parsed data.
    final JSONObject app = new JSONObject().put("data", data).put("signature", Base64.encode(signature));
    final String manifest = new JSONObject().put("apps", new JSONObject().put("shop", app)).toString();

    final Context context = RuntimeEnvironment.getApplication();
    final BGWOffline25Components components = BGWOffline25Runtime.start(
        context, List.of(new BGWOfflineAppConfig("shop", BGWOfflineEnv.PROD, Set.of("shop.example"))));
    // Verification is on, and the public key is keyed by the same app id "shop"; an app listed in
    // failedApps adds no table entries.
    final BGWSignatureVerdict verdict =
        components.loadManifest(manifest, true, Map.of("shop", Base64.encode(keys.getPublicKey()))).getVerdict();
    System.out.println("manifest verdict: ok=" + verdict.getOk() + " skipped=" + verdict.getSkipped()
        + " reason=" + verdict.getReason());

    final WebView view = new WebView(context);
    final BGWWebViewClientImpl client = new BGWWebViewClientImpl(new WebViewClientProxyApi());
    view.setWebViewClient(client);
    // The chain is a singleton, so this interceptor stays for the rest of the process; returning
    // null leaves every other URL to later interceptors.
    BGWRequestInterceptorChain.getInstance().add((webView, request, record) ->
        request.getUrl().toString().equals(CLAIMED)
            ? new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream(new byte[0]))
            : null);

    // of() creates the options on the first call and keeps them per view, so the fields set below
    // stay on that object.
    final BGWWebViewOptions options = BGWWebViewOptions.of(view);
    options.instanceId = "wv-1";
    options.initialUrl = PAGE;
    options.initialHttpHost = "shop.example";
    // Called after all three fields are set, so the reporter sees the finished options.
    BGWOfflinePageOpenReporter.onOptionsSet(view, options);

    // The page must start before the requests; the client test shows pageUrl is null on a request
    // made before any page has started.
    client.onPageStarted(view, PAGE, null);
    System.out.println("claimed " + CLAIMED + ": " + (client.shouldInterceptRequest(view, request(CLAIMED)) != null));
    // Unclaimed non-main-frame http(s) requests are the ones the collector keeps for the report.
    client.shouldInterceptRequest(view, request("https://cdn.example/lib.js"));
    client.shouldInterceptRequest(view, request("https://cdn.example/style.css"));
    // The client test shows a 404 like this becoming an http_error event with host, normalized
    // path and status_code.
    client.onReceivedHttpError(view, request("https://cdn.example/style.css"),
        new WebResourceResponse("text/css", "utf-8", 404, "Not Found", Map.of(), null));
    client.onPageFinished(view, PAGE);
    // The await result is ignored, so the run goes on after 5 s even if no report came.
    collected.await(5, TimeUnit.SECONDS);
    // The client test maps didCrash to click_type and the priority to task_name on event b21404.
    client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return true;
      }

      @Override
      public int rendererPriorityAtExit() {
        return WebView.RENDERER_PRIORITY_IMPORTANT;
      }
    });
    // In the client test this closes the instance and reports page_close with its
    // passthrough_count.
    BGWOfflinePageOpenReporter.onWebViewDestroyed(options);
  }

  /** A sub-resource request as the WebView hands it to its client. */
  private static WebResourceRequest request(String url) {
    // isForMainFrame is always false here, so every http(s) URL built with this helper counts as a
    // sub-resource.
    return new WebResourceRequest() {
      @Override
      public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override
      public boolean isForMainFrame() {
        return false;
      }

      @Override
      public boolean isRedirect() {
        return false;
      }

      @Override
      public boolean hasGesture() {
        return false;
      }

      @Override
      public String getMethod() {
        return "GET";
      }

      @Override
      public Map<String, String> getRequestHeaders() {
        return Map.of();
      }
    };
  }
}
