package com.zoho.instrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Test helper: a StatsClient registered for one metric type that runs what its MetricHolder hands
 * it through Marshaller.marshall and Marshaller.unmarshall and keeps the decoded objects.
 */
public class CapturingClient implements StatsClient {

	private final List<Object> received = new ArrayList<Object>();

	/**
	 * Replaces any client set for the type, so only this one receives its metrics.
	 */
	public static CapturingClient register(MetricHolder.MetricHolderType type) {
		CapturingClient client = new CapturingClient();
		MonitoringClient.setClient(type, client);
		return client;
	}

	/**
	 * A test sees only what survives marshalling, as a server would.
	 */
	public static Object roundTrip(Object metrics) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Marshaller.marshall(metrics, out);
		return Marshaller.unmarshall(new ByteArrayInputStream(out.toByteArray()));
	}

	@Override
	public void sendDataToServer(Object data) throws Exception {
		keep(roundTrip(data));
	}

	/**
	 * Keeps one message as a server would read it off the wire.
	 */
	public void receive(byte[] message) throws Exception {
		keep(Marshaller.unmarshall(new ByteArrayInputStream(message)));
	}

	private synchronized void keep(Object decoded) {
		received.add(decoded);
		// Wakes any await blocked in wait.
		notifyAll();
	}

	public <T> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
		return await(type, match, () -> {});
	}

	/**
	 * Waits at most 90 s for a decoded object of the class that matches. Objects of the class are
	 * taken as they are tested; others stay. Before each wait of at most a second it runs nudge,
	 * which may send what a timer would.
	 */
	public <T> T await(Class<T> type, Predicate<T> match, Runnable nudge) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			nudge.run();
			synchronized (this) {
				for (Iterator<Object> it = received.iterator(); it.hasNext();) {
					Object obj = it.next();
					if (type.isInstance(obj)) {
						// Taken even when it does not match, so no object is tested twice.
						it.remove();
						if (match.test(type.cast(obj)))
							return type.cast(obj);
					}
				}
				// Bounded, so nudge runs and the 90 s deadline is checked at least once a second.
				wait(1000);
			}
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
