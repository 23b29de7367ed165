package io.flutter.plugins.webviewflutter.bgw.intercept;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.flutter.plugins.webviewflutter.bgw.inspect.BGWRecordContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The request interceptors, asked in the order they were added. */
public class BGWRequestInterceptorChain {

  /** Claims a request by returning its response, or leaves it with null. */
  public interface Interceptor {
    WebResourceResponse intercept(WebView view, WebResourceRequest request, BGWRecordContext context);
  }

  private static final BGWRequestInterceptorChain INSTANCE = new BGWRequestInterceptorChain();

  private final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

  public static BGWRequestInterceptorChain getInstance() {
    return INSTANCE;
  }

  public void add(Interceptor interceptor) {
    interceptors.add(interceptor);
  }

  /** Returns the first interceptor's response that is not null, else null. */
  public WebResourceResponse intercept(WebView view, WebResourceRequest request, BGWRecordContext context) {
    for (Interceptor interceptor : interceptors) {
      final WebResourceResponse response = interceptor.intercept(view, request, context);
      if (response != null) {
        return response;
      }
    }
    return null;
  }
}
