/*
 * Records one outbound HTTP request as a Call: its URL without the query, host and port, bytes
 * sent and received, timeouts, status, chunking, content length and connect time.
 * ExtendedURLConnection and InputStreamWrapper fill it in while the request runs. asMap() flattens
 * it into a map keyed by the integers in HTTPMarshallerUtil, on top of the superclass's entries,
 * and loadValues() rebuilds an instance from such a map.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPCall extends Call {

  /**
   * A copy of the superclass's payload keys plus the URL key; the static block below adds that
   * key, and it runs after this initializer because it comes later in the class. isCompressable()
   * checks keys against this set.
   */
  private static Set<Integer> payLoadParams = new HashSet<Integer>(Call.payLoadEntries);
  String hostName;
  String url;
  int port;
  int rx;
  int tx;
  int readTimeout;
  int connectionTimeout;
  int status;
  int chunkSize;
  /**
   * -1 means unknown; it stays so unless a Content-Length header or fixed-length mode sets it.
   */
  int contentLength = -1;
  boolean isChunked;

  private URL urlObject;
  long connectTime;

  static {
    payLoadParams.add(HTTPMarshallerUtil.URL);
  }

  public HTTPCall() {
    super();
    this.setCallType(ObjectMapper.getCodeForClass(HTTPCall.class));
  }

  /**
   * getPort() is -1 when the URL names no explicit port, and getDestination() would then append
   * -1.
   */
  public static HTTPCall newInstance(URL url) {
    HTTPCall call = new HTTPCall();
    call.urlObject = url;
    call.setURL(url.toString());
    call.hostName = url.getHost();
    call.port = url.getPort();
    return call;
  }

  public int getRX() {
    return rx;
  }

  public URL getURLObject() {
    return this.urlObject;
  }

  /**
   * Adds to the running total rather than replacing it, e.g. reads of 512 and 300 bytes give 812;
   * the sum is an int, so it wraps past Integer.MAX_VALUE.
   */
  public void addRX(int rx) {
    int oldRx = this.getRX();
    this.rx = oldRx + rx;
  }

  public int getTX() {
    return tx;
  }

  public void addTX(int tx) {
    int oldTx = this.getTX();
    this.tx = tx + oldTx;
  }

  public int getReadTimeout() {
    return this.readTimeout;
  }

  public int getConnectionTimeout() {
    return this.connectionTimeout;
  }

  public void setReadTimeout(int timeout) {
    this.readTimeout = timeout;
  }

  public void setConnectionTimeout(int timeout) {
    this.connectionTimeout = timeout;
  }

  public String getURL() {
    return url;
  }

  // Stores the URL without its query string
  public void setURL(String url) {
    this.url = url.split("[?]", 2)[0];
    // The stripped URL's length is added to the current request's data size, also when called from
    // loadValues(); with no current request nothing is counted.
    Request req = InstrumentManager.getCurrentRequest();
    if(req == null) return;
    req.currentDataSize += this.url.length();
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public boolean isChunked() {
    return this.isChunked;
  }

  public void setChunked(boolean isChunked) {
    this.isChunked = isChunked;
  }

  public int getContentLength() {
    return this.contentLength; 
  }

  public void setChunkSize(int chunkSize) {
    this.chunkSize = chunkSize;
  }

  public int getChunkSize() {
    return this.chunkSize;
  }

  public void setConnectTime(long time) {
    this.connectTime = time;
  }

  public long getConnectTime() {
    return this.connectTime;
  }

  public void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  public boolean isCompressable(Object key) {
    return payLoadParams.contains(key);
  }

  public String toString() {
    return "URL : " + this.getURL() + " Transferred: " + this.getTX() + " bytes" + " Received: " + this.getRX() + " bytes Completed: " + this.getISCompleted() + " status : " + this.getStatus();
  }

  /**
   * Only hosts that InstrumentUtil.checkIsIP accepts get the port appended, e.g. "host:8080";
   * other hosts are reported without a port.
   */
  protected String getDestination() {
    String param = this.hostName;
    if(InstrumentUtil.checkIsIP(param)) {
      param = param +":"+this.port;
    }
    return param;
  }

  public Map<Object, Object> asMap() {
    Map map = super.asMap();
    map.put(HTTPMarshallerUtil.RX, this.getRX());
    map.put(HTTPMarshallerUtil.TX, this.getTX());
    map.put(HTTPMarshallerUtil.STATUS, this.getStatus());
    map.put(HTTPMarshallerUtil.URL, this.getURL());
    map.put(HTTPMarshallerUtil.READ_TIME_OUT, this.getReadTimeout());
    map.put(HTTPMarshallerUtil.CONNECTION_TIME_OUT, this.getConnectionTimeout());
    map.put(HTTPMarshallerUtil.IS_CHUNKED, this.isChunked());
    map.put(HTTPMarshallerUtil.CONTENT_LENGTH, this.getContentLength());
    map.put(HTTPMarshallerUtil.CHUNK_SIZE, this.getChunkSize());
    map.put(HTTPMarshallerUtil.CONNECT_TIME, this.getConnectTime());
    return map;
  }

  /**
   * Integer keys shared by asMap() and loadValues(); changing one stops maps written under the old
   * key from loading that field.
   */
  static class HTTPMarshallerUtil {

    private static final Integer RX = 1;
    private static final Integer TX = 2;
    private static final Integer STATUS = 3;
    private static final Integer URL = 4;
    private static final Integer READ_TIME_OUT = 5;
    private static final Integer CONNECTION_TIME_OUT = 6;
    private static final Integer IS_CHUNKED = 7;
    private static final Integer CONTENT_LENGTH = 8;
    private static final Integer CHUNK_SIZE = 9;
    private static final Integer CONNECT_TIME = 10;
    
  }

  /**
   * Values are read through toString(), so both numbers and numeric strings load. TX and RX are
   * added to the current totals, so they equal the stored values only on a fresh instance. A
   * missing status, timeout, content length, chunk size or connect time loads as -1, a missing
   * chunked flag as false, and missing byte counts as 0.
   */
  public void loadValues(Map map) {
    super.loadValues(map);
    this.addTX(map.get(HTTPMarshallerUtil.TX) == null ? 0 : Integer.valueOf(map.get(HTTPMarshallerUtil.TX).toString()));
    this.addRX(map.get(HTTPMarshallerUtil.RX) == null ? 0 : Integer.valueOf(map.get(HTTPMarshallerUtil.RX).toString()));
    this.setStatus(map.get(HTTPMarshallerUtil.STATUS) == null ? -1 : Integer.valueOf(map.get(HTTPMarshallerUtil.STATUS).toString()));
    this.setURL(map.get(HTTPMarshallerUtil.URL) ==null ? null : map.get(HTTPMarshallerUtil.URL).toString());
    this.setReadTimeout(map.get(HTTPMarshallerUtil.READ_TIME_OUT) == null ? -1 : Integer.parseInt(map.get(HTTPMarshallerUtil.READ_TIME_OUT).toString()));
    this.setConnectionTimeout(map.get(HTTPMarshallerUtil.CONNECTION_TIME_OUT) == null ? -1 : Integer.parseInt(map.get(HTTPMarshallerUtil.CONNECTION_TIME_OUT).toString()));
    this.setChunked(map.get(HTTPMarshallerUtil.IS_CHUNKED) == null ? false : Boolean.parseBoolean(map.get(HTTPMarshallerUtil.IS_CHUNKED).toString()));
    this.setContentLength(map.get(HTTPMarshallerUtil.CONTENT_LENGTH) == null ? -1 : Integer.parseInt(map.get(HTTPMarshallerUtil.CONTENT_LENGTH).toString()));
    this.setChunkSize(map.get(HTTPMarshallerUtil.CHUNK_SIZE) == null ? -1 : Integer.parseInt(map.get(HTTPMarshallerUtil.CHUNK_SIZE).toString()));
    this.setConnectTime(map.get(HTTPMarshallerUtil.CONNECT_TIME) == null ? -1 : Long.valueOf(map.get(HTTPMarshallerUtil.CONNECT_TIME).toString()));
  }

}
