/*
 * Stand-in for the webview_flutter plug-in's WebViewClientProxyApi, which the Flutter side owns
 * and which can't be had here. It holds only what BGWWebViewClientImpl uses; the callbacks fall
 * through to android.webkit.WebViewClient.
 */
package io.flutter.plugins.webviewflutter;

import android.webkit.WebViewClient;

public class WebViewClientProxyApi {

  public WebViewClientProxyApi() {}

  public static class WebViewClientImpl extends WebViewClient {

    public WebViewClientImpl(WebViewClientProxyApi api) {}
  }
}
