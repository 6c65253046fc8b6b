package com.zoho.instrument;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bytes read and written per remote address. Each count also goes to the call and the request
 * bound to the thread that moved the bytes.
 */
public class IOAnalytics {

	/**
	 * Per thread, so bytes are credited to whatever call and request the moving thread has bound;
	 * with none bound, only the maps count them.
	 */
	private static ThreadLocal<Call> callThreadLocal = new ThreadLocal<Call>();
	private static ThreadLocal<Request> reqThreadLocal = new ThreadLocal<Request>();
	/**
	 * Null until initialize; each get swaps in a fresh map, so a map holds what moved since the
	 * last get.
	 */
	private static ConcurrentHashMap<String, IOAnalytics> ipMap = null;
	private static ConcurrentHashMap<String, IOAnalytics> socketMap = null;

	/**
	 * Keys of the asMap form; getObject must read the same keys.
	 */
	static final Integer IP = 1;
	static final Integer PORT = 2;
	static final Integer RX = 3;
	static final Integer TX = 4;

	private String ip;
	private int port;
	/**
	 * Counted under the class lock and read once getMap or getSocketMap has handed the map on.
	 */
	private long rx, tx;

	/**
	 * Per-IP entries use port 0; per-socket entries carry the real port.
	 */
	IOAnalytics(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Replaces both maps and drops any counts not yet taken; before this runs, add credits only
	 * the call and the request.
	 */
	public static synchronized void initialize() {
		ipMap = new ConcurrentHashMap<String, IOAnalytics>();
		socketMap = new ConcurrentHashMap<String, IOAnalytics>();
	}

	/**
	 * Bound to the current thread only; remove it when the call ends so later work on the same
	 * thread is not credited to it.
	 */
	public static void setThreadLocal(Call call) {
		callThreadLocal.set(call);
	}

	public static void removeThreadLocal() {
		callThreadLocal.remove();
	}

	public static void setReqThreadLocal(Request req) {
		reqThreadLocal.set(req);
	}

	public static void removeReqThreadLocal() {
		reqThreadLocal.remove();
	}

	public static void addRX(InetAddress address, long bytes, int port) {
		add(address, bytes, port, true);
	}

	public static void addTX(InetAddress address, long bytes, int port) {
		add(address, bytes, port, false);
	}

	/**
	 * A read at the end of the stream reports -1 and a non-blocking call may move 0 bytes; neither
	 * is counted.
	 */
	private static void add(InetAddress address, long bytes, int port, boolean read) {
		if (bytes <= 0) {
			return;
		}
		Call call = callThreadLocal.get();
		Request req = reqThreadLocal.get();
		if (read) {
			if (call != null) call.addRx(bytes);
			if (req != null) req.addRx(bytes);
		} else {
			if (call != null) call.addTx(bytes);
			if (req != null) req.addTx(bytes);
		}
		// under the lock of the swaps in getMap and getSocketMap, so no count lands in a map
		// that has already been handed on
		synchronized (IOAnalytics.class) {
			if (ipMap == null) {
				return;
			}
			String ip = address.getHostAddress();
			// Each transfer is counted twice: once under the IP with port 0 and once under
			// IP:port.
			ipMap.computeIfAbsent(ip, key -> new IOAnalytics(ip, 0)).add(bytes, read);
			socketMap.computeIfAbsent(ip + ":" + port, key -> new IOAnalytics(ip, port)).add(bytes, read);
		}
	}

	/**
	 * Only called under the class lock from the static add.
	 */
	private void add(long bytes, boolean read) {
		if (read) rx += bytes;
		else tx += bytes;
	}

	/**
	 * Map of remote IP to IOAnalytics collected since the last call.
	 */
	public static synchronized ConcurrentHashMap<String, IOAnalytics> getMap() {
		// Null before initialize; otherwise the caller owns the old map, and later counts go to
		// the new one.
		ConcurrentHashMap<String, IOAnalytics> map = ipMap;
		if (map != null) {
			ipMap = new ConcurrentHashMap<String, IOAnalytics>();
		}
		return map;
	}

	/**
	 * Map of remote IP and port to IOAnalytics collected since the last call.
	 */
	public static synchronized ConcurrentHashMap<String, IOAnalytics> getSocketMap() {
		ConcurrentHashMap<String, IOAnalytics> map = socketMap;
		if (map != null) {
			socketMap = new ConcurrentHashMap<String, IOAnalytics>();
		}
		return map;
	}

	public static Map<Integer, Object> asMap(IOAnalytics analytics) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(IP, analytics.ip);
		map.put(PORT, analytics.port);
		map.put(RX, analytics.rx);
		map.put(TX, analytics.tx);
		return map;
	}

	public static IOAnalytics getObject(Map<Integer, Object> map) {
		// Numbers are read through toString, so any numeric type loads; missing numbers become 0.
		IOAnalytics analytics = new IOAnalytics((String) map.get(IP), map.get(PORT) == null ? 0 : Integer.valueOf(map.get(PORT).toString()));
		analytics.rx = map.get(RX) == null ? 0 : Long.valueOf(map.get(RX).toString());
		analytics.tx = map.get(TX) == null ? 0 : Long.valueOf(map.get(TX).toString());
		return analytics;
	}
}
