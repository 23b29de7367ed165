package io.flutter.plugins.webviewflutter.bgw.compat;

import java.util.Map;

/** The plug-in's event line to the Flutter side. */
public class BGWWebViewChannel {

  /** Set by the Flutter side to receive the plug-in's events. */
  public interface EventListener {
    void onEvent(String eventId, String eventName, Map<String, String> attributes);
  }

  private static volatile EventListener eventListener;

  public static void setEventListener(EventListener listener) {
    eventListener = listener;
  }

  /** Hands the event to the listener; it is dropped when none is set. */
  public static void reportEvent(String eventId, String eventName, Map<String, String> attributes) {
    final EventListener listener = eventListener;
    if (listener != null) {
      listener.onEvent(eventId, eventName, attributes);
    }
  }
}
