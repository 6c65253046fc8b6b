package com.zoho.instrument.agent;

import com.zoho.instrument.Call;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * CallReferenceHandler maps the Call instance with other objects
 *
 */
public class CallReferenceHandler {
	private static ThreadLocal<Map<Object, Call>> threadLocal = new ThreadLocal<Map<Object, Call>>();
	
	/**Returns the call instance which is mapped to Object ref*/
	public static Call getRef(Object ref) {
		if (threadLocal.get() != null) {
			return threadLocal.get().get(ref);
		}
		return null;

	}

	/**Maps Object with Call*/
	public static void addRef(Object ref, Call call) {
		// The map is created on first use for each thread and compares keys by identity, not
		// equals.
		if (threadLocal.get() == null) {
			setThreadLocal(new IdentityHashMap<Object, Call>());
		}
		threadLocal.get().put(ref, call);
	}
	
	/**Sets a map of Object,Call*/
	public static void setThreadLocal(Map<Object, Call> map) {
		threadLocal.set(map);
	}
	
	/**
	 * Clears only this thread's map.
	 */
	public static void removeThreadLocal() {
		threadLocal.set(null);
	}
}
