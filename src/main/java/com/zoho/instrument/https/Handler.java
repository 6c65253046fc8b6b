package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Replaces the JDK https handler so every connection it opens is wrapped for instrumentation and
 * carries the chain header.
 */
public class Handler extends sun.net.www.protocol.https.Handler {

  public Handler() {
    super();
  }

  public Handler(String proxy, int port) {
    // The proxy host and port go to the JDK handler unchanged.
    super(proxy, port);
  }

  /**
   * The metric exists before opening so a failed open is still recorded as a completed call with
   * its error.
   */
  protected URLConnection openConnection(URL u, Proxy p) throws IOException {
    HTTPCall metric = HTTPCall.newInstance(u);
    try {
      // The JDK https handler opens an HttpsURLConnection, which the cast relies on.
      HttpsURLConnection conn = (HttpsURLConnection) super.openConnection(u, p);
      ExtendedHttpsURLConnection connection = new ExtendedHttpsURLConnection(u, conn, metric);
      // The header is set on the wrapper, which is what the caller gets.
      com.zoho.instrument.http.Handler.setReqChainHeader(u, connection);
      return connection;
    } catch(IOException ioExc) {
      metric.complete(ioExc);
      // Rethrown unchanged, so the caller sees the same failure it would without instrumentation.
      throw ioExc;
    }
  }
}
