/*
 * Holds one thread snapshot and converts it to and from a map keyed by the integer codes in
 * MarshallerThreadInfo. asMap writes and getObject reads the same six keys, so an object survives
 * the round trip field for field.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * A hung request's thread as sent to the server: id, name, state and stack trace, with the
 * request's start time and URL.
 */
public class ThreadInfoVO {

	Long threadId, reqStartTime;
	String threadName, threadState, stackTrace, url;

	public ThreadInfoVO(Long threadId, String threadName, String threadState, String stackTrace, Long reqStartTime, String url) {
		this.threadId = threadId;
		this.threadName = threadName;
		this.threadState = threadState;
		this.stackTrace = stackTrace;
		this.reqStartTime = reqStartTime;
		this.url = url;
	}

	/**
	 * These codes are the keys of the map form. Changing one changes where getObject looks, so
	 * maps written under the old code would read back as null or 0.
	 */
	static class MarshallerThreadInfo {
		public static final Integer THREADID = 1;
		public static final Integer THREADNAME = 2;
		public static final Integer THREADSTATE = 3;
		public static final Integer STACKTRACE = 4;
		public static final Integer REQSTARTTIME = 5;
		public static final Integer URL = 6;
	}

	/**
	 * Missing numbers become 0.
	 */
	public static ThreadInfoVO getObject(Map<Integer, Object> map) {
		// Numbers are parsed from toString, so a Long, an Integer or a numeric String all load. A
		// present but non-numeric value throws NumberFormatException, and a non-String text value
		// throws ClassCastException.
		return new ThreadInfoVO(
				(map.get(MarshallerThreadInfo.THREADID) == null ? 0 : Long.valueOf(map.get(MarshallerThreadInfo.THREADID).toString())),
				(String) map.get(MarshallerThreadInfo.THREADNAME),
				(String) map.get(MarshallerThreadInfo.THREADSTATE),
				(String) map.get(MarshallerThreadInfo.STACKTRACE),
				(map.get(MarshallerThreadInfo.REQSTARTTIME) == null ? 0 : Long.valueOf(map.get(MarshallerThreadInfo.REQSTARTTIME).toString())),
				(String) map.get(MarshallerThreadInfo.URL));
	}

	/**
	 * Null fields are stored as null under their key, so every one of the six keys is always
	 * present.
	 */
	public Map<Integer, Object> asMap() {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(MarshallerThreadInfo.THREADID, threadId);
		map.put(MarshallerThreadInfo.THREADNAME, threadName);
		map.put(MarshallerThreadInfo.THREADSTATE, threadState);
		map.put(MarshallerThreadInfo.STACKTRACE, stackTrace);
		map.put(MarshallerThreadInfo.REQSTARTTIME, reqStartTime);
		map.put(MarshallerThreadInfo.URL, url);
		return map;
	}
}
