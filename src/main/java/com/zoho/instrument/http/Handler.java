/*
 * Replaces the JDK's http protocol handler, so each connection it opens is returned as an
 * ExtendedURLConnection recording an HTTPCall. It also sends a request header carrying this node's
 * encrypted ip:port ahead of the chain received with the current request. isInternalCall()
 * classifies a host name against a fixed pattern.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Handler extends sun.net.www.protocol.http.Handler {
  // Internal domains, IPv4 addresses and localhost
  private static Pattern pattern = Pattern.compile("(.*\\.examplecorp\\..*)|(.*\\.localexamplecorp\\..*)|(.*\\.examplecorpstatic\\..*)|(.*\\.lab.examplecorpin\\..*)|(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]))|(localhost)");
  private static Logger logger = Logger.getLogger(Handler.class.getName());

  public Handler() {
    super();
  }

  public Handler(String proxy, int port) {
    super(proxy, port);
  }

  /**
   * The metric exists before opening, so a failure to open still completes it with the exception
   * before rethrowing.
   */
  protected URLConnection openConnection(URL u, Proxy p) throws IOException {
    HTTPCall metric = HTTPCall.newInstance(u);
    try {
      HttpURLConnection conn = (HttpURLConnection) super.openConnection(u, p);
      ExtendedURLConnection connection = new ExtendedURLConnection(u, conn, metric);
      setReqChainHeader(u, connection);
      return connection;
    } catch(IOException ioExc) {
      metric.complete(ioExc);
      throw ioExc;
    }
  }

  /**
   * matches() requires the whole host to fit, so "localhost" matches but "localhost.other" does
   * not; a null host throws inside matcher() and is reported as not internal.
   */
  public static boolean isInternalCall(String hostName)
  {
    try {
    Matcher matcher = pattern.matcher(hostName);
    return matcher.matches();
    }
    catch(Exception excp) {
      return false;
    }
  }

  // Passes this node's encrypted ip:port, followed by the incoming chain, on to the callee
  public static void setReqChainHeader(URL url, HttpURLConnection connection) {
    try {
      url.getHost();
      Request req = InstrumentManager.getCurrentRequest();
      String chain = InstrumentManager.getEncryptedIpPort();
      // Without a current request or an encrypted ip:port, no header is set.
      if(req == null || chain == null) {
        return;
      }
      String reqChain = req.getReqChain();
      if(reqChain != null) {
        // E.g. own "A" and incoming "B,C" give "A,B,C".
        chain = chain + ","+reqChain;
      }
      connection.setRequestProperty(InstrumentManager.REQ_CHAIN,chain);
    } catch(Throwable excp) {
      logger.log(Level.SEVERE,"exception in http handler ",excp);
    }
  }

}
