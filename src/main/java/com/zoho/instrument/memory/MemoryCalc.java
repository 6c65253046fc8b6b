/*
 * Contract for reporting the bytes a thread has allocated, given its id.
 */
package com.zoho.instrument.memory;

public interface MemoryCalc {
	public long getAllocatedBytes(long threadId);
}
