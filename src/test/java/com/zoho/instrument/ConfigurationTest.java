/*
 * Checks that a configuration file built on the shipped DTD header loads its constants and request
 * thresholds. It checks that isRequestEligibleToSend applies both file and runtime thresholds, and
 * that a non-numeric attribute makes the load throw.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ConfigurationTest {

	/**
	 * Writes a configuration with the shipped file's grammar and the given elements, and loads it.
	 */
	static void load(String elements) throws Exception {
		File file = File.createTempFile("instrument-configuration", ".xml");
		file.deleteOnExit();
		write(file, elements);
		Configuration.load(file.getPath(), true);
	}

	public static void write(File file, String elements) throws Exception {
		String shipped = new String(Files.readAllBytes(Paths.get("conf/instrument-configuration.xml")), "UTF-8");
		// Keeps the shipped text up to and including the first ]>, which closes its internal DTD.
		// Everything after it is replaced by a new instrumentation root, so only the given
		// elements are configured.
		Files.write(file.toPath(), (shipped.substring(0, shipped.indexOf("]>") + 2) + "<instrumentation>" + elements + "</instrumentation>").getBytes("UTF-8"));
	}

	@Test
	public void xmlAndRuntimeThresholdsDecideWhichRequestsAreSent() throws Exception {
		load("<Constants cpu-hogging-percentage-schedule=\"80\"/><Request type=\"APP_REQUEST\" duration=\"60000\"/>");
		assertEquals(80, Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES).intValue());
		// A constant left out of the file is expected to read as 0.
		assertEquals(0, Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES).intValue());

		Request app = new Request();
		app.setDuration(60000);
		// At exactly 60000 the request stays back and at 60001 it goes, so the duration must
		// exceed the threshold, not just reach it.
		assertFalse(Configuration.isRequestEligibleToSend(app));
		app.setDuration(60001);
		assertTrue(Configuration.isRequestEligibleToSend(app));

		int web = Request.requestType.WEB_REQUEST.ordinal();
		// The assertions below expect a web request with one call to stay back and one with two
		// calls to go, so the 1 given here is a count that must be passed.
		RuntimeConfiguration.addConfiguration(web, RuntimeConfiguration.getConfigMapForRequest(60000, 1, 0, 0, 0));
		Request webRequest = new Request();
		webRequest.setRequestType(web);
		webRequest.addCall(new com.zoho.instrument.common.GenericCall());
		assertFalse(Configuration.isRequestEligibleToSend(webRequest));
		webRequest.addCall(new com.zoho.instrument.common.GenericCall());
		assertTrue(Configuration.isRequestEligibleToSend(webRequest));

		// a type with no thresholds, and a request marked to send, always go
		Request schedule = new Request();
		schedule.setRequestType(Request.requestType.SCHEDULE_REQUEST.ordinal());
		assertTrue(Configuration.isRequestEligibleToSend(schedule));
		app.setDuration(0);
		app.markedToSend = true;
		assertTrue(Configuration.isRequestEligibleToSend(app));
	}

	@Test(expected = IllegalArgumentException.class)
	public void malformedAttributeFailsTheLoad() throws Exception {
		// duration is not a number, and the load is expected to throw IllegalArgumentException
		// rather than skip the element.
		load("<Request type=\"APP_REQUEST\" duration=\"ten\"/>");
	}
}
