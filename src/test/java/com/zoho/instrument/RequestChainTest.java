/*
 * Checks request chaining: with the chain property set, MonitoringClient.initialize creates a
 * per-process tracing file under /tmp/mi_mm that only its owner can read and write. Each request
 * has a record at its start position, marked "1" while running and "2" once finished. The
 * dispatched stats include per-component slowness keys and chain keys that combine the caller
 * "1234:80" with the encrypted IP and port.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.sql.SQLCall;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.junit.Test;

public class RequestChainTest {

	static CapturingClient lines = CapturingClient.register(MetricHolder.MetricHolderType.LINE);

	/**
	 * The file name is built from this process's pid.
	 */
	static Path tracingFile = Paths.get("/tmp/mi_mm/" + ProcessHandle.current().pid() + "_MemMap");

	/**
	 * Reads 300 bytes from the given position and decodes them as UTF-8; readFully throws
	 * EOFException if fewer bytes remain.
	 */
	static String tracingRecord(int position) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(tracingFile.toFile(), "r")) {
			byte[] record = new byte[300];
			file.seek(position);
			file.readFully(record);
			return new String(record, "UTF-8");
		}
	}

	@Test
	public void chainedRequestRecordsComponentsAndATracingRecord() throws Exception {
		System.setProperty("com.zoho.instrument.req.chain", "true");
		// a file left by an earlier process with this pid would keep that process's mode
		Files.deleteIfExists(tracingFile);
		MonitoringClient.initialize();
		// "rw-------" means owner read and write only, that is mode 0600.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(tracingFile)));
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
		// The AP value is the request time minus the SQL time; for example, a 120 ms request with
		// a 30 ms query gives 90.
		assertEquals(req.getDuration(), stats.get(local + "$RQ$/chain").getValue(), 0);
		assertEquals(sql.getDuration(), stats.get(local + "$SQ$10.3.3.3$/chain").getValue(), 0);
		assertEquals(req.getDuration() - sql.getDuration(), stats.get(local + "$AP$/chain").getValue(), 0);
		assertEquals(StatsVO.Space.SLOWNESS, stats.get(local + "$AP$/chain").getSpace());
		// Chain keys end in "$t" and count the single call, so their value is 1.0.
		assertEquals(1.0, stats.get("1234:80," + encrypted + "$SQ$10.3.3.3$t").getValue(), 0);
		assertEquals(1.0, stats.get("1234:80$RQ:0$" + encrypted + "$/chain$t").getValue(), 0);
		assertEquals(StatsVO.Space.COMP_SLOWNESS, stats.get(encrypted + "$SQ$10.3.3.3").getSpace());

		// a record of more bytes than its slot, from a URL of two-byte characters, is cut at the slot's end
		InstrumentManager.startInstrumentation();
		Request longUrl = InstrumentManager.getCurrentRequest();
		// 300 two-byte characters make 600 bytes of URL, more than the 300-byte read, yet the
		// record still opens with "1$" and holds the start of the URL.
		longUrl.setURL("/" + "\u00e9".repeat(300));
		String record = tracingRecord(longUrl.getStartPosition());
		assertTrue(record, record.startsWith("1$") && record.contains("$/\u00e9\u00e9\u00e9"));
		InstrumentManager.finishInstrumentation();
	}
}
