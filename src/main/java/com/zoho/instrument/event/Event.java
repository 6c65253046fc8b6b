/*
 * Events are stamped with the current time and handed to EventHandler. asMap and getObject convert
 * an event to and from a map keyed by the integer codes NAME to TIME.
 */
package com.zoho.instrument.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A JVM or framework event. Events with the same name, resource and type are equal, so
 * EventHandler reports a repeated event once per flush.
 */
public class Event {

	static final Integer NAME = 1;
	static final Integer MESSAGE = 2;
	static final Integer RESOURCE = 3;
	static final Integer TYPE = 4;
	static final Integer TIME = 5;

	private String name, message, resource, type;
	private long time;

	Event(String name, String message, String resource, String type, long time) {
		this.name = name;
		this.message = message;
		this.resource = resource;
		this.type = type;
		this.time = time;
	}

	/**
	 * The time is wall-clock milliseconds taken at this call, not a time supplied by the caller.
	 */
	public static void createEvent(String name, String message, String resource, String type) {
		EventHandler.add(new Event(name, message, resource, type, System.currentTimeMillis()));
	}

	public Map<Integer, Object> asMap() {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(NAME, name);
		map.put(MESSAGE, message);
		map.put(RESOURCE, resource);
		map.put(TYPE, type);
		map.put(TIME, time);
		return map;
	}

	/**
	 * A missing time becomes 0.
	 */
	public static Event getObject(Map<Integer, Object> map) {
		// The time is parsed through toString, so a Long, an Integer or a numeric String in the
		// map loads.
		return new Event((String) map.get(NAME), (String) map.get(MESSAGE), (String) map.get(RESOURCE), (String) map.get(TYPE),
				(map.get(TIME) == null ? 0 : Long.valueOf(map.get(TIME).toString())));
	}

	/**
	 * Hashes the same three fields that equals compares and leaves out message and time, so equal
	 * events always share a hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, resource, type);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without a cast.
		if (!(obj instanceof Event))
			return false;
		Event other = (Event) obj;
		return Objects.equals(name, other.name) && Objects.equals(resource, other.resource) && Objects.equals(type, other.type);
	}
}
