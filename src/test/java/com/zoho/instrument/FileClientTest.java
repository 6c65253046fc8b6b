/*
 * Drives FileClient through completed requests and direct sends, then decodes its files. Each file
 * starts with a length$bytes record. With a rotation threshold of 0, the first request must end up
 * in a rotated file and the second in the _wri file. When rotation fails, records must keep being
 * appended to the same file.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.ma.TrackerData;
import com.zoho.instrument.ma.TrackerDataStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FileClientTest {

	/**
	 * Reads the first "length$bytes" record of a file and decodes it.
	 */
	static Object firstRecord(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps each byte to one char, so the string index of the first $ is also its
		// byte offset.
		int separator = new String(data, "ISO-8859-1").indexOf('$');
		int length = Integer.parseInt(new String(data, 0, separator, "ISO-8859-1"));
		// The file must hold exactly one record: the length digits, the separator and that many
		// bytes, with nothing after them.
		assertEquals(data.length, separator + 1 + length);
		return Marshaller.unmarshall(new ByteArrayInputStream(data, separator + 1, length));
	}

	@Test
	public void requestsAreWrittenToRotatingFiles() throws Exception {
		File dir = Files.createTempDirectory("metrics").toFile();
		FileClient client = new FileClient("requests", 0, dir.getPath() + "/");
		client.initialize();
		// Registering for REQUEST makes this client the one that writes the requests completed
		// below.
		MonitoringClient.setClient(MetricHolder.MetricHolderType.REQUEST, client);

		for (String url : new String[] {"/first", "/second"}) {
			InstrumentManager.startInstrumentation();
			InstrumentManager.getCurrentRequest().setURL(url);
			InstrumentManager.getCurrentRequest().complete();
			InstrumentManager.finishInstrumentation();
		}
		// a threshold of 0 MB rotates before every write: the second write moves the first away
		File writing = new File(dir, "requests_wri");
		long end = System.currentTimeMillis() + 90000;
		File[] rotated;
		// Polls every 100 ms until a non-empty file other than the _wri one exists and the _wri
		// file itself has data. After 90 s it fails, showing the directory listing.
		while ((rotated = dir.listFiles((d, name) -> !name.endsWith("_wri") && new File(d, name).length() > 0)).length == 0 || writing.length() == 0) {
			assertTrue(Arrays.toString(dir.list()), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		assertTrue(rotated[0].getName().startsWith("requests"));
		assertEquals("/first", ((Request) firstRecord(rotated[0])).getURL());
		assertEquals("/second", ((Request) firstRecord(writing)).getURL());
	}

	@Test
	public void failedRotationKeepsTheRecords() throws Exception {
		File dir = Files.createTempDirectory("metrics").toFile();
		// the rotated name, with its 13-digit time, is longer than a file name may be: the rename fails
		String name = "r".repeat(245);
		FileClient client = new FileClient(name, 0, dir.getPath() + "/");
		client.initialize();
		Object hit = new TrackerDataStore.TrackerDataContent(Collections.singleton(new TrackerData("export", "/reports/export")));

		client.sendDataToServer(hit);
		// Size of one record. After the second send the file must be exactly twice this, so the
		// failed rename neither dropped nor cut the first record.
		long oneRecord = new File(dir, name + "_wri").length();
		client.sendDataToServer(hit);
		assertEquals(2 * oneRecord, new File(dir, name + "_wri").length());
	}
}
