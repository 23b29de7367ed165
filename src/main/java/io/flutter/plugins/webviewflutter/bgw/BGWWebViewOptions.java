package io.flutter.plugins.webviewflutter.bgw;

import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The options that the Flutter side sets on one WebView. */
public class BGWWebViewOptions {

  // shouldInterceptRequest reads the options off the main thread.
  private static final Map<WebView, BGWWebViewOptions> OPTIONS =
      Collections.synchronizedMap(new WeakHashMap<>());

  public String instanceId = "";
  public String initialUrl;
  public String initialHttpHost;

  /** Returns the options kept for the view, created empty on the first call. */
  public static BGWWebViewOptions of(WebView view) {
    return OPTIONS.computeIfAbsent(view, key -> new BGWWebViewOptions());
  }
}
