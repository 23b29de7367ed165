package io.flutter.plugins.webviewflutter.bgw.compat;

import android.net.Uri;

import io.flutter.plugins.webviewflutter.bgw.offline25.BGWOfflineEntryPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/** Collects the sub-resource URLs of a page and reports them after the page has finished. */
public class BGWURLCollectManager {

  /** Event reported with the URLs that a page requested. */
  private static final String URL_COLLECT_EVENT_NAME = "bk_app_webview_url_collect_sys";
  private static final String URL_COLLECT_EVENT_ID = "b21405";
  static final long REPORT_DELAY_MS = 2000;

  private static final BGWURLCollectManager INSTANCE = new BGWURLCollectManager();

  /** What one WebView's current page has collected. */
  public static class PageData {
    public String currentUrl = "";
    public String hostUrl = "";
    public final Set<String> targetUrls = Collections.synchronizedSet(new LinkedHashSet<>());
  }

  public static BGWURLCollectManager getInstance() {
    return INSTANCE;
  }

  /** Returns the URL's scheme://authority, or "" when it has none. */
  public static String hostOf(String url) {
    final Uri uri = Uri.parse(url);
    if (uri.getScheme() == null || uri.getAuthority() == null) {
      return "";
    }
    return uri.getScheme() + "://" + uri.getAuthority();
  }

  /** Adds the URL of each http or https request that is not for the main frame. */
  public void observe(PageData page, String url, boolean isMainFrame) {
    if (!isMainFrame && (url.startsWith("http://") || url.startsWith("https://"))) {
      page.targetUrls.add(url);
    }
  }

  /** Cancels the previous report and schedules a new one after REPORT_DELAY_MS. */
  public Timer scheduleReport(final PageData page, Timer previous) {
    if (previous != null) {
      previous.cancel();
    }
    final Timer timer = new Timer(true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        report(page);
      }
    }, REPORT_DELAY_MS);
    return timer;
  }

  private void report(PageData page) {
    final String targets;
    synchronized (page.targetUrls) {
      targets = String.join(",", page.targetUrls);
    }
    if (targets.isEmpty()) {
      return;
    }
    final Map<String, String> attributes = new HashMap<>();
    attributes.put("url", page.hostUrl + BGWOfflineEntryPath.normalize(page.currentUrl));
    attributes.put("target_urls", targets);
    BGWWebViewChannel.reportEvent(URL_COLLECT_EVENT_ID, URL_COLLECT_EVENT_NAME, attributes);
  }
}
