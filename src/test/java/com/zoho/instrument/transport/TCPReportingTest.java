/*
 * Starts a local monitoring socket and an inventory HTTP endpoint, points the library's TCP
 * clients at them and checks what arrives. The inventory answers with the socket's port for every
 * address header it gives, so every client connects to the same ServerSocket. Each connection's
 * first message is kept as handshake text; later ones go to the shared CapturingClient. Tests wait
 * on that client for a Request, an SQLObject or tracker data. One test checks that an inventory
 * error header surfaces as MINotInInventoryException.
 */
package com.zoho.instrument.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zoho.instrument.CapturingClient;
import com.zoho.instrument.ConfigurationTest;
import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.Request;
import com.zoho.instrument.ma.TrackerData;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.sql.SQLCall;
import com.zoho.instrument.sql.SQLObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class TCPReportingTest {

	/**
	 * Shared by every connection and test, so predicates on the URL pick out this test's messages.
	 */
	static CapturingClient wire = new CapturingClient();
	/**
	 * Copy-on-write, because reader threads add to it while the test thread iterates.
	 */
	static List<String> handShakes = new CopyOnWriteArrayList<String>();
	static ServerSocket monitoring;
	static HttpServer inventory;

	/**
	 * The monitoring server: each connection sends its handshake properties, then metrics, each
	 * message as chunks with a 3-byte header (length, last-chunk flag).
	 */
	@BeforeClass
	public static void servers() throws Exception {
		monitoring = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Accept loop with one reader thread per connection. It ends when accept throws, for
		// example once the socket is closed.
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = monitoring.accept();
					new Thread(() -> read(socket)).start();
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		inventory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		inventory.createContext("/InventoryServlet", exchange -> {
			Headers headers = exchange.getResponseHeaders();
			String port = "" + monitoring.getLocalPort();
			// A client registered on port 9999 gets only an excp header and no address. The last
			// test expects that text as the exception's message.
			if ("9999".equals(exchange.getRequestHeaders().getFirst("port"))) {
				headers.add("excp", "9999 is not in the inventory");
			} else if ("mics".equals(exchange.getRequestHeaders().getFirst("requestType"))) {
				headers.add("feature-tracking-ip", "127.0.0.1");
				headers.add("feature-tracking-port", port);
			} else {
				for (String suffix : new String[] {"", "-timeseries", "-query", "-packetloss"}) {
					headers.add("monitoring-server-ip" + suffix, "127.0.0.1");
					headers.add("monitoring-server-port" + suffix, port);
				}
			}
			// A length of -1 sends no body, so the answer is carried in headers only.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		inventory.start();
	}

	/**
	 * Reads until the stream fails; readFully throws EOFException when the client closes, and the
	 * empty catch ends the thread quietly.
	 */
	private static void read(Socket socket) {
		try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
			for (int messages = 0;; messages++) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				byte[] header = new byte[3];
				do {
					in.readFully(header);
					// The chunk length is an unsigned 16-bit big-endian value. For example, header
					// bytes 0x01 0x2C give (1<<8)|44 = 300. Masking with 0xff keeps a byte such as
					// 0x80 at 128 instead of -128.
					byte[] chunk = new byte[((header[0] & 0xff) << 8) | (header[1] & 0xff)];
					in.readFully(chunk);
					message.write(chunk);
				} while (header[2] != 1);
				// Counted per connection, so only each connection's first message is taken as a
				// handshake and kept as UTF-8 text.
				if (messages == 0)
					handShakes.add(message.toString("UTF-8"));
				else
					wire.receive(message.toByteArray());
			}
		} catch (Exception e) {
		}
	}

	static String domain() {
		return "127.0.0.1:" + inventory.getAddress().getPort();
	}

	@Test
	public void initiatedClientsReportOverTcp() throws Exception {
		// A temp app.home holds conf/instrument-configuration.xml with stream-query-tcp turned on;
		// the app.home property points initiation at it.
		File home = Files.createTempDirectory("app-home").toFile();
		new File(home, "conf").mkdir();
		ConfigurationTest.write(new File(home, "conf/instrument-configuration.xml"), "<Constants stream-query-tcp=\"true\"/>");
		System.setProperty("app.home", home.getPath());
		InstrumentInitiator.initiateTCPClient(domain(), "8080");
		// Five handshakes are expected, each with version 1 and client port 8080.
		assertEquals(5, handShakes.size());
		for (String handShake : handShakes)
			assertTrue(handShake, handShake.contains("version=1") && handShake.contains("clientport=8080"));

		InstrumentManager.startInstrumentation();
		InstrumentManager.getCurrentRequest().setURL("/tcp");
		// A SQL call started and completed inside the request is expected as the request's single
		// remote call. The query also arrives on its own as an SQLObject tagged with the request's
		// URL.
		SQLCall sql = SQLCall.newInstance("select 1", "10.2.2.2", 1L, null);
		sql.start();
		sql.complete();
		InstrumentManager.getCurrentRequest().complete();
		InstrumentManager.finishInstrumentation();

		Request req = wire.await(Request.class, r -> "/tcp".equals(r.getURL()));
		assertEquals(1, req.getNoOfRemoteCalls());
		assertEquals("select 1", wire.await(SQLObject.class, q -> "/tcp".equals(q.getUrl())).getQuery());
	}

	@Test
	public void featureTrackingReportsOverTcp() throws Exception {
		// A mics handshake, so the inventory answers with feature-tracking-* headers that point at
		// the same socket.
		MonitoringClient.initializeTCPClient(new HandShake(domain(), "mics", "127.0.0.1", "8080"), MetricHolder.MetricHolderType.FEATURE_TRACKER);
		TrackerDataStore.initialize();
		TrackerData data = new TrackerData("export", "/reports/export");
		data.addParam("format", "csv");
		data.setBrowserVersion("120.0");
		// Set to one hour earlier (3600000 ms); the received entry must keep that time.
		data.setCustomTime(System.currentTimeMillis() - 3600000);
		TrackerDataStore.addTrackerData(data);
		// The same data added twice is expected to arrive as one entry with count 2.
		TrackerDataStore.addTrackerData(data);

		TrackerDataStore.TrackerDataContent content = wire.await(TrackerDataStore.TrackerDataContent.class, c -> true);
		TrackerData got = content.getTrackerData().iterator().next();
		assertEquals("export", got.getFeatureName());
		assertEquals("/reports/export", got.getFeatureURL());
		assertEquals("csv", got.getParams().get("format"));
		assertEquals(2, got.getCount());
		assertEquals("120.0", got.getBrowser_version());
		assertEquals(data.getTime(), got.getTime());
		assertEquals(data, got);
	}

	@Test
	public void inventoryAnswerWithoutAddressRefusesTheConnection() throws Exception {
		// Handshake and metric type are set before connect, which is expected to ask the inventory
		// for an address.
		TCPClient client = new TCPClient();
		client.setHandShake(new HandShake(domain(), "mi", "127.0.0.1", "9999"));
		client.setMetricType(MetricHolder.MetricHolderType.REQUEST);
		try {
			client.connect(1000);
			// Outside the catch, so a connect that succeeds fails the test.
			throw new AssertionError("connected without an address");
		} catch (MINotInInventoryException e) {
			assertEquals("9999 is not in the inventory", e.getMessage());
		}
	}
}
