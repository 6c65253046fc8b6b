/*
 * Sends marshalled metrics over TCP to an address that HandShake gives for one metric type, so
 * setHandShake and setMetricType must be called before initialize. connect looks up the address,
 * opens the socket, wraps it in a ChunkedOutputStream and sends a version 1 properties message.
 * retryConnect repeats connect until it succeeds. Each metrics object is then written as one
 * message ended by pushLastChunk. Any failure closes the connection, reconnects and resends the
 * same object.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.Marshaller;
import com.zoho.instrument.MarshallerV1;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.StatsClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP Client
 * 
 */
public class TCPClient implements StatsClient {
  private Socket socket;
  private OutputStream out;
  private HandShake handShake;
  private MetricHolder.MetricHolderType type;
  private int timeout = 5000;
  private static Logger logger = Logger.getLogger(TCPClient.class.getName());

  @Override
  public void initialize(String remote_ip, int port) throws Exception {
  }

  public void initialize() throws Exception {
    retryConnect(5000);
  }

  public void connect(int timeout) throws Exception {
    try {
      Map<String, String> prop = handShake.getIpPortConf(type);
      String ip = prop.get("remote-ip");
      // A missing remote ip means the server does not know this client. retryConnect waits five
      // minutes before asking again in that case.
      if (ip == null)
        throw new MINotInInventoryException(prop.get("excp"));
      int port = Integer.parseInt(prop.get("remote-port"));
      socket = new Socket();
      SocketAddress address = new InetSocketAddress(ip, port);
      socket.connect(address, timeout);
      out = new ChunkedOutputStream(socket.getOutputStream());
      sendHandShakeProp();
    } catch (Exception e) {
      // Closes any half-open stream and socket before rethrowing, so a retry starts from fresh
      // objects.
      safeClose();
      throw e;
    }
  }

  private void safeClose() throws IOException {
    if (out != null)
      out.close();
    if (socket != null)
      socket.close();
  }

  public void setHandShake(HandShake hs) {
    this.handShake = hs;
  }

  public void setMetricType(MetricHolder.MetricHolderType type) {
    this.type = type;
  }

  private void sendHandShakeProp() throws Exception {

    try {
      Properties prop = new Properties();
      prop.put("version", "1");
      prop.put("clientport", "" + MarshallerV1.getClientPort());
      byte[] src = TransportPropUtil.getPropertyAsString(prop, logger)
          .getBytes("utf8");
      out.write(src);
      ((ChunkedOutputStream) out).pushLastChunk();
      logger.info("HandShake is complete");
    } catch (Exception e) {
      logger.log(Level.SEVERE,
          "Exception during sending handshake prop object to MI Server", e);
      throw e;
    }
  }

  public void retryConnect(int sleepTime) throws Exception {
    // Loops until connect succeeds. Apart from that, only an exception from sleeping, such as an
    // interruption, ends the loop.
    while (true) {
      try {
        connect(timeout);
        return;
      } catch (MINotInInventoryException e) {
        logger.info("Connection to MI server failed :" + e.getMessage());
        Thread.sleep(300000);
      } catch (Exception e) {
        logger.log(Level.INFO,
            "Connection to MI server refused" + e.getMessage());
        Thread.sleep(sleepTime);
      }
    }
  }

  public OutputStream getOutputStream() {
    return out;
  }

  @Override
  public void sendDataToServer(Object metrics) {

    try {
      while (true) {
        try {
          Marshaller.marshall(metrics, out);
          ((ChunkedOutputStream) out).pushLastChunk();
          return;
        } catch (Exception e) {
          safeClose();
          logger.log(Level.INFO,
              "Retrying to establish connection to MI Server" + e.getMessage());
          // Blocks until reconnected. The handshake message is sent again on the new connection
          // before the loop retries the same metrics.
          retryConnect(5000);
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while sending metrics data to server", e);
    }
  }

  @Override
  public void send() throws Exception {
  }

  @Override
  public ByteBuffer getByteBuffer() {
    return null;
  }
}
