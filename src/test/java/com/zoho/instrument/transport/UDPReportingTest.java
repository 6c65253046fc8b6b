/*
 * Starts two UDP receivers and writes instrument.properties into a temp app.home, pointing the
 * plain and timeseries monitoring ports at them. Then checks that initiate() sets up clients that
 * deliver a very large request and a Stats value over UDP. Each receiver joins fragments by stream
 * id and hands whole messages to its own CapturingClient, so requests and time-series lines are
 * captured apart.
 */
package com.zoho.instrument.transport;

import static org.junit.Assert.assertEquals;

import com.zoho.instrument.CapturingClient;
import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.Stats;
import com.zoho.instrument.StatsVO;
import com.zoho.instrument.TimeSeriesDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UDPReportingTest {

	/**
	 * A port of the monitoring server: joins the fragments of each stream id (a 22-byte header
	 * whose first byte says more fragments follow) and keeps the decoded message.
	 */
	static DatagramSocket receiver(CapturingClient sink) throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// One buffer per stream id, removed once its last fragment arrives. Fragments are
			// appended in arrival order, not by fragment number, so a message joins correctly only
			// when its fragments arrive in order.
			Map<Integer, ByteArrayOutputStream> streams = new HashMap<Integer, ByteArrayOutputStream>();
			// One array reused for every packet, sized to the largest UDP datagram. Each payload
			// is copied into its stream before the next receive overwrites the array.
			byte[] data = new byte[65535];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(data, data.length);
					socket.receive(packet);
					// getInt(2) reads bytes 2 to 5 as a big-endian int, ByteBuffer's default
					// order.
					ByteBuffer header = ByteBuffer.wrap(data);
					byte more = header.get(0);
					ByteArrayOutputStream stream = streams.computeIfAbsent(header.getInt(2), id -> new ByteArrayOutputStream());
					// The payload starts after the 22-byte header; for example, a 1500-byte
					// datagram adds 1478 bytes.
					stream.write(data, 22, packet.getLength() - 22);
					if (more == 0)
						sink.receive(streams.remove(header.getInt(2)).toByteArray());
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		return socket;
	}

	@Test
	public void initiatedClientsReportOverUdp() throws Exception {
		CapturingClient requests = new CapturingClient(), lines = new CapturingClient();
		File home = Files.createTempDirectory("app-home").toFile();
		new File(home, "conf").mkdir();
		// http.port sets the client port that is expected back as the second element of the stats
		// list.
		Files.write(new File(home, "conf/instrument.properties").toPath(), Arrays.asList("http.port=8080", "monitoring-server-ip=127.0.0.1",
				"monitoring-server-port=" + receiver(requests).getLocalPort(), "monitoring-server-port-timeseries=" + receiver(lines).getLocalPort()));
		System.setProperty("app.home", home.getPath());
		InstrumentInitiator.initiate();

		// At over 100000 characters, the URL alone is more than a 65535-byte datagram holds as
		// plain bytes, so the request is joined from several fragments.
		char[] query = new char[100000];
		Arrays.fill(query, 'q');
		String url = "/udp?" + new String(query);
		InstrumentManager.startInstrumentation();
		InstrumentManager.getCurrentRequest().setURL(url);
		InstrumentManager.getCurrentRequest().complete();
		InstrumentManager.finishInstrumentation();
		// No time is given here; the value is expected back as a StatsVO once dispatch runs.
		Stats.increment("udp.orders", 3L);

		requests.await(Request.class, r -> url.equals(r.getURL()));
		// Raw List: its first element must be a StatsVO, and its second is compared with the
		// http.port value 8080.
		List stats = lines.await(List.class, list -> list.get(0) instanceof StatsVO, TimeSeriesDispatcher::dispatch);
		assertEquals("udp.orders", ((StatsVO) stats.get(0)).getParamName());
		assertEquals(3.0, ((StatsVO) stats.get(0)).getValue(), 0);
		assertEquals(8080, stats.get(1));
	}
}
