/*
 * Sends each metrics object as one or more datagrams to a fixed remote address. It uses a single
 * 65000-byte buffer that FragmentOutputStream fills directly and send drains. initialize must run
 * first, since it creates the channel and the buffer.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.Marshaller;
import com.zoho.instrument.StatsClient;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPClient implements StatsClient {
  private ByteBuffer buffer;
  private DatagramChannel channel;
  private static Logger logger = Logger.getLogger(UDPClient.class.getName());

  @Override
  public void initialize(String remote_ip, int remote_port) throws Exception {
    this.channel = DatagramChannel.open();
    DatagramSocket sock = this.channel.socket();
    // Binding to null picks an ephemeral local port and address.
    sock.bind(null);
    this.channel.connect(new InetSocketAddress(remote_ip, remote_port));
    buffer = ByteBuffer.allocate(65000);
  }

  @Override
  public void send() throws IOException {
    try {
      // flip limits the write to the bytes put so far, and FragmentOutputStream clears the buffer
      // before refilling it. Write errors are logged, not thrown.
      this.buffer.flip();
      channel.write(this.buffer);
    } catch (IOException exc) {
      logger.log(Level.INFO, "Exception while sending data" + exc.toString());
    }
  }

  @Override
  public ByteBuffer getByteBuffer() {
    return buffer;
  }

  @Override
  public void sendDataToServer(Object metrics) throws Exception {
    FragmentOutputStream out = new FragmentOutputStream(this);
    Marshaller.marshall(metrics, out);
    out.close();
  }
}
