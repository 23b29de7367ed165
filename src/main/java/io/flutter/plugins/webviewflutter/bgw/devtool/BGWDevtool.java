package io.flutter.plugins.webviewflutter.bgw.devtool;

import android.webkit.WebView;

import io.flutter.plugins.webviewflutter.bgw.inspect.BGWRecordContext;

/** Devtool hooks on the requests of a WebView. */
public class BGWDevtool {

  /** Marks a request's begin: stores the page it belongs to, null before any page has started. */
  public static void beginRequest(WebView view, String pageUrl, BGWRecordContext context) {
    context.pageUrl = pageUrl;
  }
}
