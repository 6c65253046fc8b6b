/*
 * Fetches the remote ip and port that each metric type should send to over HTTP, and caches them
 * for 15 seconds. getIpPortConf first calls getConfFromMI. Under the object's lock, that method
 * skips the request if the last success is recent. Otherwise it reads response headers chosen by
 * requestType into one map per metric type in requestConf. Each map has the keys remote-ip,
 * remote-port and excp, and any of them may be null when its header is absent.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.MetricHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HandShake {
  private long refreshTime;
  private static int connect_timeout = 5000;
  private String domain;
  private Map<MetricHolder.MetricHolderType, Map<String, String>> requestConf = new HashMap<MetricHolder.MetricHolderType, Map<String, String>>();
  private String requestType;
  private String port;
  private String ip;

  public HandShake(String domain, String requestType, String ip, String port) {
    this.domain = domain;
    this.requestType = requestType;
    this.port = port;
    this.ip = ip;
  }

  public String getUrl() {
    return "http://" + this.domain + "/InventoryServlet";
  }

  private void getConfFromMI() throws Exception {

    synchronized (this) {

      // refreshTime starts at 0, so the first call always fetches. It is set only after a request
      // finishes without an exception, so a failed fetch is retried on the next call.
      if (System.currentTimeMillis() - refreshTime < 15000)
        return;

      String mi_url = getUrl();
      URL url = new URL(mi_url);
      HttpURLConnection con = null;
      InputStream in = null;
      try {
        con = getConnection(url);
        in = con.getInputStream();
        if (requestType.equals("mi")) {
          String monitoring_server_ip = con
              .getHeaderField("monitoring-server-ip");
          String monitoring_server_port = con
              .getHeaderField("monitoring-server-port");
          String monitoring_server_ip_timeseries = con
              .getHeaderField("monitoring-server-ip-timeseries");
          String monitoring_server_port_timeseries = con
              .getHeaderField("monitoring-server-port-timeseries");
          String send_query_ip = con.getHeaderField("monitoring-server-ip-query");
          String send_query_port = con
              .getHeaderField("monitoring-server-port-query");
          String send_packetloss_ip = con
              .getHeaderField("monitoring-server-ip-packetloss");
          String send_packetloss_port = con
              .getHeaderField("monitoring-server-port-packetloss");
          String excMsg = con.getHeaderField("excp");
          Map<String, String> map = getPropMap(monitoring_server_ip,
              monitoring_server_port, excMsg);
          requestConf.put(MetricHolder.MetricHolderType.REQUEST, map);
          map = getPropMap(send_query_ip, send_query_port, excMsg);
          requestConf.put(MetricHolder.MetricHolderType.QUERY, map);
          map = getPropMap(monitoring_server_ip_timeseries,
              monitoring_server_port_timeseries, excMsg);
          requestConf.put(MetricHolder.MetricHolderType.LINE, map);
          // Line and histogram metrics share the timeseries address, and both keys point to the
          // same map.
          requestConf.put(MetricHolder.MetricHolderType.HISTOGRAM, map);
          map = getPropMap(send_packetloss_ip, send_packetloss_port, excMsg);
          requestConf.put(MetricHolder.MetricHolderType.PACKETLOSS, map);
        } else if (requestType.equals("mics")) {
          String mics_ip = con.getHeaderField("feature-tracking-ip");
          String mics_port = con.getHeaderField("feature-tracking-port");
          String excMsg = con.getHeaderField("excp");
          Map<String, String> map = getPropMap(mics_ip, mics_port, excMsg);
          requestConf.put(MetricHolder.MetricHolderType.FEATURE_TRACKER, map);
        }
      } finally {
        if (in != null) {
          in.close();
        }
      }
      refreshTime = System.currentTimeMillis();
    }
  }

  public Map<String, String> getIpPortConf(MetricHolder.MetricHolderType type)
      throws Exception {
    getConfFromMI();
    // Returns null for a type that this request type never fills, such as REQUEST when requestType
    // is mics.
    return requestConf.get(type);
  }

  private Map<String, String> getPropMap(String ip, String port, String excMsg) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("remote-ip", ip);
    map.put("remote-port", port);
    map.put("excp", excMsg);
    return map;
  }

  public HttpURLConnection getConnection(URL url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setConnectTimeout(connect_timeout);
    // The client's own ip, port and request type travel as request headers. Connects time out
    // after 5 seconds and reads after 30.
    con.setRequestProperty("ip", ip);
    con.setRequestProperty("port", port);
    con.setRequestProperty("requestType", requestType);
    con.setReadTimeout(30000);
    con.setDoInput(true);
    return con;
  }
}
