/*
 * Stand-in for the monitoring server and its InventoryServlet, which can't be had here. It
 * listens on 127.0.0.1 only, answers the handshake, reads the TCP chunk stream and the UDP
 * fragments, decodes each message with the library's own Marshaller.unmarshall and prints what
 * came back.
 *
 *   java -cp target/instrument-1.0-SNAPSHOT.jar stubs/MonitoringServer.java HTTP_PORT TCP_PORT [UDP_PORT ...]
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zoho.instrument.Call;
import com.zoho.instrument.HistogramDispatcher;
import com.zoho.instrument.IOAnalytics;
import com.zoho.instrument.IOAnalyticsHandler;
import com.zoho.instrument.Marshaller;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.TEHandler;
import com.zoho.instrument.TSHandler;
import com.zoho.instrument.ThreadDataHandler;
import com.zoho.instrument.ThreadInfoVO;
import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.sql.SQLObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MonitoringServer {

	public static void main(String[] args) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		String tcpPort = args[1];
		HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(args[0])), 0);
		http.createContext("/InventoryServlet", exchange -> {
			Headers request = exchange.getRequestHeaders(), headers = exchange.getResponseHeaders();
			System.out.println("inventory: " + request.getFirst("requestType") + " client " + request.getFirst("ip") + ":" + request.getFirst("port"));
			if ("mics".equals(request.getFirst("requestType"))) {
				headers.add("feature-tracking-ip", "127.0.0.1");
				headers.add("feature-tracking-port", tcpPort);
			}
			for (String suffix : new String[] {"", "-timeseries", "-query", "-packetloss"}) {
				headers.add("monitoring-server-ip" + suffix, "127.0.0.1");
				headers.add("monitoring-server-port" + suffix, tcpPort);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.createContext("/", exchange -> {
			byte[] body = ("answer to " + exchange.getRequestURI()).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		ServerSocket tcp = new ServerSocket(Integer.parseInt(tcpPort), 50, local);
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = tcp.accept();
					new Thread(() -> readChunks(socket)).start();
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		for (int i = 2; i < args.length; i++) {
			DatagramSocket udp = new DatagramSocket(Integer.parseInt(args[i]), local);
			new Thread(() -> readFragments(udp)).start();
		}
		System.out.println("monitoring server stand-in: http " + args[0] + ", tcp " + tcpPort + ", udp " + String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)));
	}

	/**
	 * Each message is a run of chunks with a 3-byte header: 16-bit big-endian length, then a flag
	 * that is 1 on a message's last chunk. A connection's first message is its handshake.
	 */
	static void readChunks(Socket socket) {
		try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
			for (boolean first = true;; first = false) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				byte[] header = new byte[3];
				do {
					in.readFully(header);
					byte[] chunk = new byte[((header[0] & 0xff) << 8) | (header[1] & 0xff)];
					in.readFully(chunk);
					message.write(chunk);
				} while (header[2] != 1);
				if (first)
					System.out.println("tcp handshake from " + socket.getRemoteSocketAddress() + ": " + message.toString("UTF-8").replaceAll("#.*\n|\n+", " ").trim());
				else
					print("tcp", message.toByteArray());
			}
		} catch (Exception e) {
			System.out.println("tcp connection " + socket.getRemoteSocketAddress() + " ended: " + e);
		}
	}

	/**
	 * Each datagram has a 22-byte header: more-fragments flag, fragment number, stream id, IP,
	 * port and start time; the fragments of a stream id are joined until one says no more follow.
	 */
	static void readFragments(DatagramSocket socket) {
		Map<Integer, ByteArrayOutputStream> streams = new HashMap<Integer, ByteArrayOutputStream>();
		byte[] data = new byte[65535];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(data, data.length);
				socket.receive(packet);
				ByteBuffer header = ByteBuffer.wrap(data);
				int id = header.getInt(2);
				streams.computeIfAbsent(id, k -> new ByteArrayOutputStream()).write(data, 22, packet.getLength() - 22);
				if (header.get(0) == 0)
					print("udp " + socket.getLocalPort(), streams.remove(id).toByteArray());
			} catch (Exception e) {
				System.out.println("udp " + socket.getLocalPort() + ": " + e);
			}
		}
	}

	static synchronized void print(String from, byte[] message) throws Exception {
		Object decoded = Marshaller.unmarshall(new ByteArrayInputStream(message));
		System.out.println(from + ": " + decoded.getClass().getSimpleName());
		if (decoded instanceof Request) {
			Request req = (Request) decoded;
			System.out.println("  request " + req.getURL() + " failed=" + req.getISFailed() + " duration=" + req.getDuration() + "ms calls=" + req.getNoOfRemoteCalls());
			for (Iterator it = req.getRemoteCalls(); it.hasNext();) {
				Call call = (Call) it.next();
				System.out.println("    call " + call.getCallType() + " failed=" + call.getISFailed() + " " + call.asMap());
			}
		} else if (decoded instanceof TSHandler.TSDataContent) {
			for (ParamVO vo : ((TSHandler.TSDataContent) decoded).getTsSet())
				System.out.println("  " + TSHandler.asMap(vo));
		} else if (decoded instanceof HistogramDispatcher.HistogramContent) {
			printAll(((HistogramDispatcher.HistogramContent) decoded).getHistogramList());
		} else if (decoded instanceof SQLObject) {
			System.out.println("  " + decoded + " query: " + ((SQLObject) decoded).getQuery());
		} else if (decoded instanceof EventHandler.EventListVO) {
			for (Event event : ((EventHandler.EventListVO) decoded).getEvents())
				System.out.println("  " + event.asMap());
		} else if (decoded instanceof ThreadDataHandler.ThreadDataContent) {
			for (ThreadInfoVO info : ((ThreadDataHandler.ThreadDataContent) decoded).getThreadInfoSet())
				System.out.println("  " + info.asMap());
		} else if (decoded instanceof TEHandler.TELongRunningRequests) {
			((TEHandler.TELongRunningRequests) decoded).getRequestSet().forEach(job -> System.out.println("  " + job.asMap()));
		} else if (decoded instanceof IOAnalyticsHandler.AnalyticsData) {
			printAll(((IOAnalyticsHandler.AnalyticsData) decoded).getSet());
		} else if (decoded instanceof IOAnalyticsHandler.SocketData) {
			for (Object analytics : ((IOAnalyticsHandler.SocketData) decoded).getSet())
				System.out.println("  " + IOAnalytics.asMap((IOAnalytics) analytics));
		} else if (decoded instanceof TrackerDataStore.TrackerDataContent) {
			printAll(((TrackerDataStore.TrackerDataContent) decoded).getTrackerData());
		} else if (decoded instanceof Collection) {
			printAll((Collection) decoded);
		}
	}

	static void printAll(Collection entries) {
		for (Object entry : entries)
			System.out.println("  " + entry);
	}
}
