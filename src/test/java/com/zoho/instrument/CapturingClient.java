package com.zoho.instrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test helper: a StatsClient registered for one metric type that runs what its MetricHolder hands
 * it through Marshaller.marshall and Marshaller.unmarshall and keeps the decoded objects.
 */
public class CapturingClient implements StatsClient {

	private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	public static CapturingClient register(MetricHolder.MetricHolderType type) {
		CapturingClient client = new CapturingClient();
		MonitoringClient.setClient(type, client);
		return client;
	}

	public static Object roundTrip(Object metrics) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Marshaller.marshall(metrics, out);
		return Marshaller.unmarshall(new ByteArrayInputStream(out.toByteArray()));
	}

	@Override
	public void sendDataToServer(Object data) throws Exception {
		received.add(roundTrip(data));
	}

	public <T> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
		return await(type, match, () -> {});
	}

	/**
	 * Waits at most 90 s for a decoded object of the class that matches; others are dropped.
	 * Before each wait of at most a second it runs nudge, which may send what a timer would.
	 */
	public <T> T await(Class<T> type, Predicate<T> match, Runnable nudge) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			nudge.run();
			Object obj = received.poll(1, TimeUnit.SECONDS);
			if (type.isInstance(obj) && match.test(type.cast(obj)))
				return type.cast(obj);
		}
		throw new AssertionError("no matching " + type.getSimpleName() + " arrived");
	}

	@Override
	public void initialize(String host, int port) {
	}

	@Override
	public void send() {
	}

	@Override
	public ByteBuffer getByteBuffer() {
		return null;
	}
}
