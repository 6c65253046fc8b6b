/*
 * Reads the request's thread at the moment this runs, so its state and stack trace show what it is
 * doing now, not when the request started. The snapshot goes into a one-element set, wrapped in
 * ThreadDataContent, and that is handed to the request MetricHolder.
 */
package com.zoho.instrument;

import java.util.HashSet;
import java.util.Set;

/**
 * Sends the thread of a hung request to the request MetricHolder.
 */
public class ThreadDataHandler {

	static void addThreadInfo(Request req) {
		// currentThread is dereferenced directly, so a request with no recorded thread fails here
		// with a NullPointerException.
		Thread thread = req.currentThread;
		Set<ThreadInfoVO> set = new HashSet<ThreadInfoVO>();
		set.add(new ThreadInfoVO(thread.getId(), thread.getName(), thread.getState().name(),
				Request.convertArrayToString(thread.getStackTrace()), req.getStartTime(), req.getURL()));
		RequestHolder.getMetricHolder().addMetrics(new ThreadDataContent(set));
	}

	public static class ThreadDataContent {
		private Set<ThreadInfoVO> threadInfoSet;
		/**
		 * Stays 0 until setPort is called; the constructor leaves it unset.
		 */
		private int port;

		public ThreadDataContent(Set<ThreadInfoVO> set) {
			threadInfoSet = set;
		}

		public Set<ThreadInfoVO> getThreadInfoSet() {
			return threadInfoSet;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getPort() {
			return port;
		}
	}
}
