package io.flutter.plugins.webviewflutter.bgw.inspect;

/** The record of one request. */
public class BGWRecordContext {
  public String instanceId;
  public String pageUrl;
}
