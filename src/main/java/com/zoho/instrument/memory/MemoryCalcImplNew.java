/*
 * Reads a thread's allocated bytes from the JVM's com.sun.management ThreadMXBean, which is cast
 * once from the platform bean.
 */
package com.zoho.instrument.memory;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

public class MemoryCalcImplNew implements MemoryCalc{
	private static ThreadMXBean bean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
		
	public long getAllocatedBytes(long threadId) {
		return bean.getThreadAllocatedBytes(threadId);
	}

}
