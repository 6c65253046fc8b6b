/*
 * Checks how outgoing calls are recorded: HTTP and HTTPS fetches through the library's
 * URLConnection wrappers, connections refused by a closed port, and SocketChannel traffic counted
 * into IO analytics. servers() starts local HTTP and HTTPS servers on ephemeral ports and makes
 * every HttpsURLConnection in this JVM trust a key pair generated on the spot. get() runs one
 * fetch inside an instrumented request and returns that request's calls through
 * RequestReportingTest.calls.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.instrument.http.ExtendedURLConnection;
import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.https.ExtendedHttpsURLConnection;
import com.zoho.instrument.redis.RedisCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class OutgoingCallsTest {

	static CapturingClient requests = CapturingClient.register(MetricHolder.MetricHolderType.REQUEST);
	static CapturingClient lines = CapturingClient.register(MetricHolder.MetricHolderType.LINE);
	static int httpPort, httpsPort;

	/**
	 * An HTTP and an HTTPS server that answer "hello world"; the HTTPS one with a key made here,
	 * which the client trusts.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		File keyStore = File.createTempFile("test-key", ".p12");
		// The temp file is deleted so that keytool creates the store itself at that path;
		// deleteOnExit removes the store when the JVM ends.
		keyStore.delete();
		keyStore.deleteOnExit();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
				"-storepass", "secret", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
				.inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store supplies both the server key and the client trust, so the self-signed
		// certificate is accepted.
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// This replaces the default SSL factory for the whole JVM, not only for this class.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

		// Binding to port 0 picks a free port, which is read back once the servers have started.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/hello", exchange -> {
				// 11 is the byte length of "hello world", and it is the value later expected from
				// getRX.
				exchange.sendResponseHeaders(200, 11);
				exchange.getResponseBody().write("hello world".getBytes());
				exchange.close();
			});
			server.start();
		}
		httpPort = http.getAddress().getPort();
		httpsPort = https.getAddress().getPort();
	}

	/**
	 * Reads the URL inside a request, as a host does, and returns the request's calls.
	 */
	static List<Call> get(String url, Class<? extends URLConnection> wrapper) throws Exception {
		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		try {
			URLConnection connection = new URL(url).openConnection();
			// This assertion shows that openConnection returned the library's wrapper rather than
			// the plain JDK class.
			assertTrue(wrapper.isInstance(connection));
			try (InputStream in = connection.getInputStream()) {
				assertEquals("hello world", new String(in.readAllBytes()));
			}
		} finally {
			// Finishing in finally closes the thread's request even when the fetch or an assertion
			// fails.
			InstrumentManager.finishInstrumentation();
		}
		return RequestReportingTest.calls(req);
	}

	@Test
	public void httpAndHttpsCallsAreRecorded() throws Exception {
		for (String url : new String[] {"http://127.0.0.1:" + httpPort + "/hello", "https://127.0.0.1:" + httpsPort + "/hello"}) {
			// The query "?lang=en" is added to the fetched URL, yet the recorded call URL is
			// expected to equal the URL without it.
			List<Call> calls = get(url + "?lang=en", url.startsWith("https") ? ExtendedHttpsURLConnection.class : ExtendedURLConnection.class);
			// Each fetch yields a connection call first and the HTTP call second.
			assertTrue(calls.get(0) instanceof HTTPConnectionCall);
			HTTPCall call = (HTTPCall) calls.get(1);
			assertEquals(url, call.getURL());
			assertEquals(200, call.getStatus());
			assertEquals(11, call.getRX());
			assertEquals(0, call.getISCompleted());
			assertEquals(0, call.getISFailed());
		}
	}

	@Test
	public void refusedConnectionFailsTheCall() throws Exception {
		int closedPort;
		// Binding and then closing the socket gives a port on which nothing is listening.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		// The chain property is set before MonitoringClient.initialize, which then starts with
		// request chaining on.
		System.setProperty("com.zoho.instrument.req.chain", "true");
		MonitoringClient.initialize();
		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		req.setURL("/refused");
		for (String scheme : new String[] {"http", "https"}) {
			try {
				// Only ConnectException is swallowed; a successful connection throws the
				// AssertionError.
				new URL(scheme + "://127.0.0.1:" + closedPort + "/hello").openConnection().getInputStream();
				throw new AssertionError("connected to a closed port");
			} catch (ConnectException e) {
			}
		}
		try {
			new URL("http://127.0.0.1:" + closedPort + "/hello").getContent();
			throw new AssertionError("connected to a closed port");
		} catch (ConnectException e) {
		}
		req.complete();
		InstrumentManager.finishInstrumentation();
		List<Call> calls = RequestReportingTest.calls(req);
		assertEquals(2, calls.size());
		for (Call call : calls) {
			assertTrue(call instanceof HTTPConnectionCall);
			assertEquals(1, call.getISFailed());
		}
		// A request that holds failed calls is itself marked with FAILED_STATUS.
		assertEquals(Request.FAILED_STATUS.intValue(), req.getISFailed());

		// the failed HT call counts from the failure, for the time it took, and leaves app time >= 0
		String local = InstrumentManager.getLocalIpPort(), ht = InstrumentManager.getEncryptedIpPort() + "$HT$127.0.0.1:" + closedPort;
		Map<String, StatsVO> stats = TimeSeriesTest.dispatchedStats(lines, local + "$AP$/refused");
		assertTrue(stats.get(local + "$AP$/refused").getValue() >= 0);
		assertTrue(stats.get(ht).getValue() <= req.getDuration());
		// Stats times are cut down to the minute: a start of 125,000 ms gives 125,000 / 60000 ×
		// 60000 = 120,000, checked with a tolerance of one minute.
		assertEquals(req.getStartTime() / 60000 * 60000, stats.get(ht).getTime(), 60000);
		assertEquals(req.getStartTime() / 60000 * 60000, stats.get(ht + "$f").getTime(), 60000);
	}

	/**
	 * Checks the entry's IP and port, then adds its RX to rxTx[0] and its TX to rxTx[1].
	 */
	static void add(long[] rxTx, Map<Integer, Object> analytics, String ip, int port) {
		assertEquals(ip, analytics.get(IOAnalytics.IP));
		assertEquals(port, analytics.get(IOAnalytics.PORT));
		rxTx[0] += ((Number) analytics.get(IOAnalytics.RX)).longValue();
		rxTx[1] += ((Number) analytics.get(IOAnalytics.TX)).longValue();
	}

	@Test
	public void socketChannelTrafficIsCounted() throws Exception {
		// The echo server accepts a single client, reads exactly 5 bytes, writes them back, and
		// then closes the socket, which gives the client end-of-stream.
		ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = echo.accept()) {
				byte[] data = new byte[5];
				new java.io.DataInputStream(socket.getInputStream()).readFully(data);
				OutputStream out = socket.getOutputStream();
				out.write(data);
			} catch (Exception e) {
			}
		}).start();
		// The analytics handler is set up before any traffic, so the exchange gets counted.
		IOAnalyticsHandler.initialize();

		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		// The Redis call spans the whole channel exchange, so its RX and TX each come to 5.
		RedisCall call = RedisCall.getInstance("GET");
		call.start();
		try (SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
				Selector selector = Selector.open()) {
			assertEquals("MISocketChannel", channel.getClass().getSimpleName());
			ByteBuffer in = ByteBuffer.allocate(16);
			channel.configureBlocking(false);
			// nothing is sent yet: a non-blocking read returns at once, with no bytes
			assertEquals(0, (int) CompletableFuture.supplyAsync(() -> {
				try {
					return channel.read(in);
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}).get(30, TimeUnit.SECONDS));
			channel.write(ByteBuffer.wrap("hello".getBytes()));
			// a selector of the underlying provider takes the channel and wakes when the echo is there
			channel.register(selector, SelectionKey.OP_READ);
			// The loop selects and reads until read returns -1 at end-of-stream; by then the 5
			// echoed bytes are in the buffer.
			do {
				selector.select();
			} while (channel.read(in) >= 0);
			assertEquals(5, in.position());
		}
		call.complete();
		InstrumentManager.finishInstrumentation();
		assertEquals(5, call.getRx());
		assertEquals(5, call.getTx());
		assertEquals(5, req.getBytesIn());
		assertEquals(5, req.getBytesOut());

		// the handler's timer may split the exchange over two runs: the counts are added up
		long[] byIp = new long[2], bySocket = new long[2];
		requests.await(IOAnalyticsHandler.AnalyticsData.class, data -> {
			for (Object entry : data.getSet())
				add(byIp, (Map<Integer, Object>) entry, "127.0.0.1", 0);
			return byIp[0] == 5 && byIp[1] == 5;
		});
		requests.await(IOAnalyticsHandler.SocketData.class, data -> {
			for (Object entry : data.getSet())
				add(bySocket, IOAnalytics.asMap((IOAnalytics) entry), "127.0.0.1", echo.getLocalPort());
			return bySocket[0] == 5 && bySocket[1] == 5;
		});
	}
}
