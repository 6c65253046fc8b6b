/*
 * Times only the connection step of an outbound HTTP request, as a Call separate from the HTTPCall
 * for the whole exchange; ExtendedURLConnection creates one per connect attempt through
 * newInstance(), then calls start() and complete(). Unlike HTTPCall, it keeps the URL with its
 * query string and does not add to the request's data size.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.Map;

public class HTTPConnectionCall extends Call {

  private String url;
  private String hostName;
  private int port;

  public HTTPConnectionCall() {
    super();
    this.setCallType(ObjectMapper.getCodeForClass(HTTPConnectionCall.class));
  }

  // Start time is recorded relative to the start of the current request, if any
  public void start() {
    Request req = InstrumentManager.getCurrentRequest();
    // The absolute clock stays in startTime; setStartTime receives the offset, e.g. request
    // started at 1000 ms and now 1250 ms gives 250.
    this.startTime = System.currentTimeMillis();
    if(req != null) {
      this.setStartTime(this.startTime - req.getStartTime());
    }
  }

  public static HTTPConnectionCall newInstance(URL url) {
    HTTPConnectionCall connectionCall = new HTTPConnectionCall();
    connectionCall.setURL(url.toString());
    connectionCall.hostName = url.getHost();
    connectionCall.port = url.getPort();
    return connectionCall;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public String getURL() {
    return this.url;
  }

  public void complete() {
    super.complete();
    // An unset CONNECTION_CALL_DURATION counts as a threshold of 0.
    int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION);
    this.checkAndInstrument(thresholdDuration);
  }

  public Map<Object, Object> asMap() {
    Map map = super.asMap();
    map.put(HTTPConnectionCallMarshallerUtil.URL,this.getURL());
    return map;
  }

  protected String getDestination() {
    String param = this.hostName;
    if(InstrumentUtil.checkIsIP(param)) {
      param = param +":"+this.port;
    }
    return param;
  }

  static class HTTPConnectionCallMarshallerUtil {
    private static final Integer URL = 1;
  }

  public void loadValues(Map map) {
    super.loadValues(map);
    // A missing URL loads as "unknown".
    this.setURL(map.get(HTTPConnectionCallMarshallerUtil.URL) == null ? "unknown" :map.get(HTTPConnectionCallMarshallerUtil.URL).toString());
  }

}
