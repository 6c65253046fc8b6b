/*
 * Checks that JVM, garbage-collection and Tomcat thread-pool figures reach the library's senders
 * as TimeSeries points, that events sharing the same entries 1 and 3 are counted once, and that a
 * host JVM running the library exits when its main returns. The static CapturingClient fields are
 * made for the LINE and REQUEST holders when the class loads, before tomcat() runs.
 * dispatchedPoints keeps running a nudge and gathering points until every wanted param/category
 * key has arrived.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.sql.SQLHandler;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.BeforeClass;
import org.junit.Test;

public class JVMetricsTest {

	static CapturingClient lines = CapturingClient.register(MetricHolder.MetricHolderType.LINE);
	static CapturingClient requests = CapturingClient.register(MetricHolder.MetricHolderType.REQUEST);

	/**
	 * Tomcat's attribute names start in lower case.
	 */
	public interface ThreadPoolMBean {
		/**
		 * With StandardMBean, the attribute name is what follows "get", so these getters expose
		 * "port", "currentThreadsBusy" and "maxThreads" in lower case.
		 */
		int getport();
		int getcurrentThreadsBusy();
		int getmaxThreads();
	}

	public static class ThreadPool implements ThreadPoolMBean {
		public int getport() { return 8080; }
		/**
		 * 19 busy out of 20 maximum gives the 19.0 and 95.0 (19 / 20 × 100) asserted later.
		 */
		public int getcurrentThreadsBusy() { return 19; }
		public int getmaxThreads() { return 20; }
	}

	/**
	 * A Tomcat thread pool exists before the library starts, and its poll interval is short.
	 */
	@BeforeClass
	public static void tomcat() throws Exception {
		// The pool is registered, and the poll interval set, before
		// RequestHolder.getMetricHolder() is called, so the pool is already in place when the
		// library starts.
		ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new ThreadPool(), ThreadPoolMBean.class),
				new ObjectName("Catalina:type=ThreadPool,name=\"http-nio-8080\""));
		Configuration.addInConstantsMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL, 100);
		RequestHolder.getMetricHolder();
	}

	/**
	 * Collects the TimeSeries points that arrive, by param/category, running nudge between waits,
	 * until all the keys are there.
	 */
	static Map<String, ParamVO> dispatchedPoints(CapturingClient lines, Runnable nudge, String... keys) throws InterruptedException {
		// The map persists across calls of the predicate, so keys gathered from earlier batches
		// still count; a later point with the same key replaces the earlier one.
		Map<String, ParamVO> points = new HashMap<String, ParamVO>();
		lines.await(TSHandler.TSDataContent.class, content -> {
			for (ParamVO vo : content.getTsSet())
				points.put(vo.getParam() + "/" + vo.getCategory(), vo);
			// Returns true only once every requested key has been seen, which ends the wait; for
			// example, all three keys in jvmMetricsArriveAsTimeSeries.
			return points.keySet().containsAll(Arrays.asList(keys));
		}, nudge);
		return points;
	}

	@Test
	public void jvmMetricsArriveAsTimeSeries() throws Exception {
		// The metrics are dumped once up front, and each nudge then dispatches what is pending.
		JVMetrics.dumpMetrics();
		Map<String, ParamVO> points = dispatchedPoints(lines, TimeSeriesDispatcher::dispatch, "com.zoho.sas_Compilation_Time/instance",
				"com.zoho.sas_Free_Memory_Percentage/instance", "G1 Eden Space/Used");
		ParamVO free = points.get("com.zoho.sas_Free_Memory_Percentage/instance");
		assertEquals("jvm", free.getEntity());
		// The free-memory percentage must lie in (0, 100].
		assertTrue(free.getValue() > 0 && free.getValue() <= 100);
	}

	@Test
	public void collectionsArriveAsFreedMemory() throws Exception {
		// The listener is set up before the nudge creates garbage, so the collections it forces
		// can be observed.
		GCListener.initialize();
		Map<String, ParamVO> points = dispatchedPoints(lines, () -> {
			byte[][] garbage = new byte[64][];
			for (int i = 0; i < garbage.length; i++)
				garbage[i] = new byte[1 << 16];
			System.gc();
			TimeSeriesDispatcher.dispatch();
		}, "G1 Eden Space/jvmgc");
		assertEquals("jvm", points.get("G1 Eden Space/jvmgc").getEntity());
		assertTrue(points.get("G1 Eden Space/jvmgc").getValue() > 0);
	}

	@Test
	public void busyTomcatPoolIsPolledAndRaisesOneEvent() throws Exception {
		Map<String, ParamVO> points = dispatchedPoints(lines, TimeSeriesDispatcher::dispatch, "Tomcat Busy Threads:8080/instance",
				"Tomcat Busy Threads Percentage:8080/instance");
		assertEquals(19.0, points.get("Tomcat Busy Threads:8080/instance").getValue(), 0);
		assertEquals(95.0, points.get("Tomcat Busy Threads Percentage:8080/instance").getValue(), 0);

		// Two DISK_FULL events carry a null third argument and one carries "/var"; the counts
		// later expect the two null ones to arrive as one.
		Event.createEvent("DISK_FULL", "first", null, "JVM_EVENT");
		Event.createEvent("DISK_FULL", "again", null, "JVM_EVENT");
		Event.createEvent("DISK_FULL", "other disk", "/var", "JVM_EVENT");
		Map<Object, Integer> seen = new HashMap<Object, Integer>();
		requests.await(EventHandler.EventListVO.class, list -> {
			for (Event event : list.getEvents())
				seen.merge(event.asMap().get(1) + "@" + event.asMap().get(3), 1, Integer::sum);
			// The wait ends only when both the null-key DISK_FULL event and the 8080
			// thread-exhaustion event have been seen.
			return seen.containsKey("DISK_FULL@null") && seen.containsKey("TOMCAT_THREADS_EXHAUSTED@8080");
		});
		assertEquals(Integer.valueOf(1), seen.get("DISK_FULL@null"));
		assertEquals(Integer.valueOf(1), seen.get("DISK_FULL@/var"));
		assertEquals(Integer.valueOf(1), seen.get("TOMCAT_THREADS_EXHAUSTED@8080"));
	}

	/**
	 * A host program that starts the library's parts, reports a request and an event, and ends.
	 */
	public static class Host {
		public static void main(String[] args) throws Exception {
			// Starts the library's parts, runs one "/exit" request, raises an event after
			// instrumentation is finished, and then returns from main without calling System.exit.
			MonitoringClient.initialize();
			TimeSeriesDispatcher.initialize();
			SQLHandler.initialize();
			TrackerDataStore.initialize();
			Class.forName(TEHandler.class.getName());
			InstrumentManager.startInstrumentation();
			InstrumentManager.getCurrentRequest().setURL("/exit");
			InstrumentManager.getCurrentRequest().complete();
			InstrumentManager.finishInstrumentation();
			Event.createEvent("DISK_FULL", "exit", null, "JVM_EVENT");
		}
	}

	@Test
	public void hostJvmExitsWhenItsMainEnds() throws Exception {
		// The child uses the same java binary and classpath as this JVM; inheritIO sends its
		// output to this console.
		Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Host.class.getName()).inheritIO().start();
		try {
			// the library's timer threads are daemons and hold no JVM whose host is done
			assertTrue("the host's JVM did not exit", host.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, host.exitValue());
		} finally {
			// This kills the child if it is still running when an assertion fails; if the child
			// has already exited, the call has no effect.
			host.destroyForcibly();
		}
	}
}
