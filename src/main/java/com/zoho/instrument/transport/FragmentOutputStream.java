/*
 * Writes a marshalled message into the UDPClient's shared buffer as a sequence of datagrams, each
 * starting with a 22-byte header: a continuation flag, the fragment number, a per-stream id, the
 * local ip, the client port and the class-load time in milliseconds. When the buffer fills, the
 * flag byte is set to 1 and that datagram is sent. close sends the last datagram, whose flag stays
 * 0.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.InstrumentUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FragmentOutputStream extends OutputStream {
  private int id;
  private UDPClient client;
  private int current_frag_no;
  private static AtomicInteger counter = new AtomicInteger();
  private static long server_start_time = System.currentTimeMillis();
  private static Logger logger = Logger.getLogger(FragmentOutputStream.class.getName());
  /**
   * The system property must hold an integer before this class loads, otherwise class
   * initialisation fails.
   */
  private static int port = Integer.valueOf(System.getProperty("com.zoho.instrument.client.port"));
  private static int ipNum;

  static {
    try {
      ipNum = InstrumentUtil.getIpAsInteger(InetAddress.getLocalHost().getHostAddress());
    } catch (Exception exc) {
      logger.log(Level.INFO, "Exception while getting local ip", exc);
    }
  }

  public FragmentOutputStream(UDPClient client) {
    this.client = client;
    this.id = counter.incrementAndGet();
    fillInHeaders();
  }

  @Override
  public void write(int b) throws IOException {
    ByteBuffer buffer = client.getByteBuffer();
    byte data = (byte) b;
    if (!buffer.hasRemaining()) {
      buffer.put(0, (byte) 1);
      client.send();
      current_frag_no++;
      fillInHeaders();
    }
    buffer.put(data);
  }

  private void fillInHeaders() {
    ByteBuffer buffer = client.getByteBuffer();
    buffer.clear();
    buffer.put((byte) 0);
    // The fragment number is stored as one byte, so it wraps after 255.
    buffer.put((byte) current_frag_no);
    buffer.putInt(id);
    buffer.putInt(ipNum);
    buffer.putInt(port);
    buffer.putLong(server_start_time);
  }

  @Override
  public void close() throws IOException {
    client.send();
  }
}
