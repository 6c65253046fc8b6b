/*
 * Checks what a finished request sends: the request itself with its calls to the REQUEST holder, a
 * streamed SQL query to the QUERY holder, and histogram entries to the HISTOGRAM holder.
 * runRequest drives a whole request on the current thread, completing each call in turn, and
 * calls() lists a request's remote calls in order. Each await filters on the URL because other
 * cases send to the same holders.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.common.KafkaCall;
import com.zoho.instrument.sql.SQLCall;
import com.zoho.instrument.sql.SQLHandler;
import com.zoho.instrument.sql.SQLObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class RequestReportingTest {

	static CapturingClient requests = CapturingClient.register(MetricHolder.MetricHolderType.REQUEST);
	static CapturingClient histograms = CapturingClient.register(MetricHolder.MetricHolderType.HISTOGRAM);
	static CapturingClient queries = CapturingClient.register(MetricHolder.MetricHolderType.QUERY);

	static List<Call> calls(Request req) {
		List<Call> calls = new ArrayList<Call>();
		// The iterator is raw, so each element is cast to Call.
		for (Iterator it = req.getRemoteCalls(); it.hasNext();)
			calls.add((Call) it.next());
		return calls;
	}

	static void runRequest(String url, Call... calls) {
		InstrumentManager.startInstrumentation();
		InstrumentManager.getCurrentRequest().setURL(url);
		for (Call call : calls) {
			call.start();
			// Kafka calls are completed with an IOException so that they count as failed; every
			// other call completes normally.
			if (call instanceof KafkaCall)
				call.complete(new IOException("broker down"));
			else
				call.complete();
		}
		InstrumentManager.getCurrentRequest().complete();
		InstrumentManager.finishInstrumentation();
	}

	@Test
	public void requestArrivesWithItsCalls() throws Exception {
		runRequest("/orders", SQLCall.newInstance("select * from orders", "10.1.1.1", 7L, null), new KafkaCall());

		Request req = requests.await(Request.class, r -> "/orders".equals(r.getURL()));
		// A single failed call is enough to mark the whole request failed.
		assertEquals(Request.FAILED_STATUS.intValue(), req.getISFailed());
		assertEquals(2, req.getNoOfRemoteCalls());
		List<Call> calls = calls(req);
		SQLCall sql = (SQLCall) calls.get(0);
		assertEquals("SQ", sql.getCallType());
		assertEquals("10.1.1.1", sql.getClusterIp());
		assertEquals(7L, sql.getUserId());
		assertEquals(0, sql.getISFailed());
		KafkaCall kafka = (KafkaCall) calls.get(1);
		assertEquals("KF", kafka.getCallType());
		assertEquals(1, kafka.getISFailed());
		assertEquals("java.io.IOException: broker down", kafka.getErrorMsg());
		assertTrue(kafka.getStartTime() >= req.getStartTime());
	}

	@Test
	public void streamedQueryGoesToTheQueryHolder() throws Exception {
		ConfigurationTest.load("<Constants stream-query-tcp=\"true\"/>");
		// SQLHandler is initialized after the stream-query-tcp constant is loaded.
		SQLHandler.initialize();
		runRequest("/report", SQLCall.newInstance("select count(*) from invoices", "10.1.1.2", 9L, "PGSQL"));

		SQLObject query = queries.await(SQLObject.class, q -> "/report".equals(q.getUrl()));
		assertEquals("select count(*) from invoices", query.getQuery());
		// The "PGSQL" given to newInstance turns into call type "PG".
		assertEquals("PG", query.getSqlCall().getCallType());
		assertEquals(1, query.getCallNo().intValue());
		Request req = requests.await(Request.class, r -> "/report".equals(r.getURL()));
		// The request's own copy of the SQL call holds "-" instead of the query text.
		assertEquals("-", ((SQLCall) calls(req).get(0)).getQuery());
	}

	@Test
	public void finishedRequestFeedsTheHistograms() throws Exception {
		MonitoringClient.initialize();
		runRequest("/histogram", new com.zoho.instrument.common.GenericCall(), new com.zoho.instrument.common.GenericCall());
		// The histogram dispatcher is run directly on this thread.
		InstrumentManager.getHistDispatcher().run();

		HistogramVO response = histogram("Jvm-Parameters", "Response");
		assertEquals("URL", response.getEntity());
		assertEquals(1, response.getOccurance());
		HistogramVO remoteCalls = histogram("DevURLDiff", "No. of RemoteCalls");
		assertEquals(0, remoteCalls.getBucket());
		// Both calls fall into bucket 0, for a total of 2.
		assertEquals(2, remoteCalls.getTotal().longValue());
	}

	private static HistogramVO histogram(String module, String category) throws InterruptedException {
		// The one-slot array lets the lambda hand back its match; across batches, the last match
		// found is the one kept.
		HistogramVO[] found = new HistogramVO[1];
		histograms.await(HistogramDispatcher.HistogramContent.class, content -> {
			for (Object vo : content.getHistogramList())
				if (vo instanceof HistogramVO && "/histogram".equals(((HistogramVO) vo).getURL())
						&& module.equals(((HistogramVO) vo).getModule()) && category.equals(((HistogramVO) vo).getCategory()))
					found[0] = (HistogramVO) vo;
			return found[0] != null;
		});
		return found[0];
	}
}
