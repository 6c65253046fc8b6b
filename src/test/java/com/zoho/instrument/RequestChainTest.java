package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.sql.SQLCall;

import java.io.RandomAccessFile;
import java.util.Map;

import org.junit.Test;

public class RequestChainTest {

	static CapturingClient lines = CapturingClient.register(MetricHolder.MetricHolderType.LINE);

	static String tracingRecord(int position) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile("/tmp/mi_mm/" + ProcessHandle.current().pid() + "_MemMap", "r")) {
			byte[] record = new byte[300];
			file.seek(position);
			file.readFully(record);
			return new String(record, "UTF-8");
		}
	}

	@Test
	public void chainedRequestRecordsComponentsAndATracingRecord() throws Exception {
		System.setProperty("com.zoho.instrument.req.chain", "true");
		MonitoringClient.initialize();
		String local = InstrumentManager.getLocalIpPort(), encrypted = InstrumentManager.getEncryptedIpPort();
		assertEquals(InstrumentManager.ip + ":8080", local);

		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		req.setURL("/chain");
		req.setReqChain("1234:80");
		assertTrue(tracingRecord(req.getStartPosition()).startsWith("1$0   $0"));
		assertTrue(tracingRecord(req.getStartPosition()).contains("$/chain "));
		SQLCall sql = SQLCall.newInstance("select 1", "10.3.3.3", 1L, null);
		sql.start();
		sql.complete();
		req.complete();
		InstrumentManager.finishInstrumentation();
		assertTrue(tracingRecord(req.getStartPosition()).startsWith("2"));

		Map<String, StatsVO> stats = TimeSeriesTest.dispatchedStats(lines, local + "$RQ$/chain");
		assertEquals(req.getDuration(), stats.get(local + "$RQ$/chain").getValue(), 0);
		assertEquals(sql.getDuration(), stats.get(local + "$SQ$10.3.3.3$/chain").getValue(), 0);
		assertEquals(req.getDuration() - sql.getDuration(), stats.get(local + "$AP$/chain").getValue(), 0);
		assertEquals(StatsVO.Space.SLOWNESS, stats.get(local + "$AP$/chain").getSpace());
		assertEquals(1.0, stats.get("1234:80," + encrypted + "$SQ$10.3.3.3$t").getValue(), 0);
		assertEquals(1.0, stats.get("1234:80$RQ:0$" + encrypted + "$/chain$t").getValue(), 0);
		assertEquals(StatsVO.Space.COMP_SLOWNESS, stats.get(encrypted + "$SQ$10.3.3.3").getSpace());
	}
}
