/*
 * Checks how problem requests are reported: a request thread that is stuck yields thread info with
 * its name, state, URL and stack, and a long-running scheduled job yields a TERequest through
 * TEHandler. traceLength loads trace_length 50 before the cases run. stuckRequest holds a worker
 * thread inside an open request, blocked on a latch, so its state and stack trace are predictable
 * until it is released.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProblemRequestTest {

	static CapturingClient requests = CapturingClient.register(MetricHolder.MetricHolderType.REQUEST);

	@BeforeClass
	public static void traceLength() throws Exception {
		ConfigurationTest.load("<Constants trace_length=\"50\"/>");
	}

	/**
	 * Starts a request on a thread of its own that then waits until released; returns once the
	 * thread waits (at most 10 s).
	 */
	static Request stuckRequest(String url, CountDownLatch release) throws InterruptedException {
		// The one-slot array lets the lambda publish its request; the running latch makes the
		// write visible to the caller.
		Request[] started = new Request[1];
		CountDownLatch running = new CountDownLatch(1);
		Thread thread = new Thread(() -> {
			InstrumentManager.startInstrumentation();
			started[0] = InstrumentManager.getCurrentRequest();
			started[0].setURL(url);
			running.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}, "stuck-worker");
		thread.start();
		// The latch only proves that the request exists; the loop then polls every 10 ms, up to
		// 1000 times (10 s), until the thread is WAITING, and returns either way.
		running.await();
		for (int i = 0; i < 1000 && thread.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
		return started[0];
	}

	@Test
	public void hungThreadIsReported() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		Request req = stuckRequest("/stuck", release);
		// Thread info is taken while the worker is still blocked, and the worker is released only
		// afterwards so that it can end.
		ThreadDataHandler.addThreadInfo(req);
		release.countDown();

		ThreadDataHandler.ThreadDataContent content = requests.await(ThreadDataHandler.ThreadDataContent.class, c -> true);
		Map<Integer, Object> info = content.getThreadInfoSet().iterator().next().asMap();
		assertEquals("stuck-worker", info.get(ThreadInfoVO.MarshallerThreadInfo.THREADNAME));
		assertEquals("WAITING", info.get(ThreadInfoVO.MarshallerThreadInfo.THREADSTATE));
		assertEquals("/stuck", info.get(ThreadInfoVO.MarshallerThreadInfo.URL));
		assertEquals(req.getStartTime(), info.get(ThreadInfoVO.MarshallerThreadInfo.REQSTARTTIME));
		// On failure, the assertion message shows the captured stack trace.
		assertTrue((String) info.get(ThreadInfoVO.MarshallerThreadInfo.STACKTRACE), ((String) info.get(ThreadInfoVO.MarshallerThreadInfo.STACKTRACE)).contains("CountDownLatch.await"));
	}

	@Test
	public void longRunningScheduleIsReported() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		Request req = stuckRequest("com.example.NightlyJob", release);
		req.setRequestType(Request.requestType.SCHEDULE_REQUEST.ordinal());
		req.setCustomString("nightly-pool");
		req.setCustomFieldID(42L);
		// The stuck job's pool is configured with 0, while the pool of the request finished below
		// is configured with 1000.
		Configuration.addTEConf("nightly-pool", 0);
		TEHandler.sendLongRunningJobs(req, 0L);
		// a job that finished under its threshold is dropped at the next pass, not sent
		InstrumentManager.startInstrumentation();
		Request finished = InstrumentManager.getCurrentRequest();
		finished.setCustomString("short-pool");
		Configuration.addTEConf("short-pool", 1000);
		TEHandler.sendLongRunningJobs(finished, 0L);
		finished.complete();
		InstrumentManager.finishInstrumentation();

		TEHandler.TELongRunningRequests jobs = requests.await(TEHandler.TELongRunningRequests.class, c -> true);
		// The thread's CPU time is read before release and serves as the upper bound for the CPU
		// time the report gives the job.
		long threadCpuMillis = TimeUnit.NANOSECONDS.toMillis(ManagementFactory.getThreadMXBean().getThreadCpuTime(req.getThreadID()));
		release.countDown();
		// Only the stuck job arrives; the finished short-pool job is not sent.
		assertEquals(1, jobs.getRequestSet().size());
		TERequest job = jobs.getRequestSet().iterator().next();
		assertTrue(job.getCpuTime() + " ms", job.getCpuTime() >= 0 && job.getCpuTime() <= threadCpuMillis);
		assertEquals("nightly-pool", job.getThreadPool());
		assertEquals("com.example.NightlyJob", job.getClassName());
		assertEquals(42L, job.getJobID().longValue());
		assertTrue(job.getStackTrace().contains("CountDownLatch.await"));
	}
}
