package com.zoho.instrument;

/**
 * Running total of the time spent in one component of a request.
 */
public class TimeTaken {

	private long timeTaken;

	/**
	 * Unsynchronized, so one TimeTaken must be updated from one thread at a time.
	 */
	public void inc(long value) {
		timeTaken += value;
	}

	public long getTimeTaken() {
		return timeTaken;
	}
}
