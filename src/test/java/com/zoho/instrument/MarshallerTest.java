/*
 * Checks Marshaller.unmarshall on messages built here as MessagePack maps: a format-zero request
 * with string keys and no version entry, a live request sent through a round trip, version-1
 * messages with the port entry removed, and a message whose call code is unknown. The format-zero
 * case also shows how relative times are rebuilt into absolute ones.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;

import com.zoho.instrument.common.HBaseConnectionCall;
import com.zoho.instrument.sql.SQLCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.msgpack.MessagePack;

public class MarshallerTest {

	@Test
	public void formatZeroRequestDecodes() throws Exception {
		// By the assertions below, "101" and "102" are read relative to the request: the call
		// starts at 1000 + 40 = 1040 and ends at 1040 + 25 = 1065.
		Map<String, Object> call = new HashMap<String, Object>();
		call.put("105", "SQ");
		call.put("101", 40);
		call.put("102", 25);
		call.put("1", "10.0.0.9");
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("dt", "Req");
		request.put("105", "RQ");
		// The request's end time is 1000 + 300 = 1300, and the integer port 8080 comes back as the
		// string "8080".
		request.put("101", 1000L);
		request.put("102", 300);
		request.put("3", "/old");
		request.put("por", 8080);
		request.put("nr", 1);
		// The single call is nested as its own MessagePack bytes under "c0", alongside "nr" = 1.
		request.put("c0", new MessagePack().write(call));

		// No Marshaller.VERSION entry is put here, unlike in the version-1 messages built further
		// down.
		Request req = (Request) Marshaller.unmarshall(new ByteArrayInputStream(new MessagePack().write(request)));
		assertEquals("/old", req.getURL());
		assertEquals(1300, req.getEndTime());
		assertEquals("8080", req.getPort());
		SQLCall sql = (SQLCall) req.getRemoteCalls().next();
		assertEquals("10.0.0.9", sql.getClusterIp());
		assertEquals(1040, sql.getStartTime());
		assertEquals(1065, sql.getEndTime());
	}

	@Test
	public void decodedRequestKeepsWhatWasSent() throws Exception {
		InstrumentManager.startInstrumentation();
		Request sent = InstrumentManager.getCurrentRequest();
		HBaseConnectionCall connection = new HBaseConnectionCall();
		connection.start();
		connection.complete(new java.io.IOException("region server down"));
		InstrumentManager.finishInstrumentation();
		// The blocked count is set after instrumentation finishes and must still survive the round
		// trip.
		sent.setBlockedCount(3);

		Request req = (Request) CapturingClient.roundTrip(sent);
		assertEquals(3, req.getBlockedCount());
		Call call = (Call) req.getRemoteCalls().next();
		assertEquals(HBaseConnectionCall.class, call.getClass());
		assertEquals("HB_CN", call.getCallType());
		// Also checks that the display-name map holds the RABBITMQ_CONNECTION name under its code
		// cast to long.
		assertEquals("RABBITMQ_CONNECTION", ObjectMapper.getDisplayNameMap().get((long) ObjectMapper.RABBITMQ_CONNECTION));
	}

	static Object decodeWithoutPort(Map map) throws Exception {
		// Changes the caller's map in place: it removes the port entry and forces version 1 before
		// encoding and decoding.
		map.remove(MarshallerV1.PORT_NO);
		map.put(Marshaller.VERSION, 1);
		return Marshaller.unmarshall(new ByteArrayInputStream(new MessagePack().write(map)));
	}

	@Test
	public void messagesFromAClientWithoutAPortDecode() throws Exception {
		InstrumentManager.startInstrumentation();
		Request sent = InstrumentManager.getCurrentRequest();
		sent.setURL("/no-port");
		InstrumentManager.finishInstrumentation();
		Request req = (Request) decodeWithoutPort(MarshallerV1.marshall(sent));
		assertEquals("/no-port", req.getURL());
		// Without a port entry, a decoded Request has a null port while AnalyticsData has port 0.
		assertEquals(null, req.getPort());

		Map<Integer, Object> analytics = new HashMap<Integer, Object>();
		analytics.put(IOAnalytics.IP, "10.0.0.7");
		Set<Map<Integer, Object>> set = new HashSet<Map<Integer, Object>>();
		set.add(analytics);
		IOAnalyticsHandler.AnalyticsData data = (IOAnalyticsHandler.AnalyticsData) decodeWithoutPort(MarshallerV1.marshaller(set));
		assertEquals("10.0.0.7", ((Map) data.getSet().iterator().next()).get(IOAnalytics.IP));
		assertEquals(0, data.getPort());
	}

	@Test
	public void unknownCallCodeIsRejected() throws Exception {
		InstrumentManager.startInstrumentation();
		new com.zoho.instrument.common.GenericCall().start();
		Request req = InstrumentManager.getCurrentRequest();
		InstrumentManager.finishInstrumentation();
		Map map = MarshallerV1.marshall(req);
		((Map) map.get(MarshallerV1.CALL_PREFIX)).put(Call.CallMarshallerUtil.CALL_TYPE, "ZZ");
		map.put(Marshaller.VERSION, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MessagePack().write(out, map);
		try {
			Marshaller.unmarshall(new ByteArrayInputStream(out.toByteArray()));
			throw new AssertionError("decoded a call of an unknown type");
		} catch (NullPointerException e) {
			assertEquals(ObjectMapper.class.getName(), e.getStackTrace()[0].getClassName());
		}
	}
}
