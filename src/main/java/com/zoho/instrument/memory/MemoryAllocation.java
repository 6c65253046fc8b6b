/*
 * Chooses a per-thread allocation counter once, when the class loads. If
 * com.sun.management.ThreadMXBean has getThreadAllocatedBytes(long), the class named by
 * memoryCalcEnabled is created reflectively; otherwise the one named by memoryCalcDisabled is.
 * getAllocatedBytes then delegates to that instance.
 */
package com.zoho.instrument.memory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uses Oracle JVMs internal mechanism to calculate memory allocation per thread
 */
public class MemoryAllocation {
	
	private static Logger logger = Logger.getLogger(MemoryAllocation.class.getName());
	private static boolean memory_monitoring_enabled=false;
	
	private static String memoryCalcEnabled = "com.zoho.instrument.memory.MemoryCalcImplNew";
	private static String memoryCalcDisabled = "com.zoho.instrument.memory.MemoryCalcImplOld";
	private static MemoryCalc memoryCalcImpl;
	
	static {
		try {
			// Only the method's presence is checked; any exception leaves the flag false.
			Class<?> cls = Class.forName("com.sun.management.ThreadMXBean");
			cls.getMethod("getThreadAllocatedBytes", new Class[]{long.class});
			memory_monitoring_enabled = true;
			logger.log(Level.INFO, "memory monitoring enabled");
		}catch(Exception exc) {
			logger.log(Level.INFO,"Memory monitoring disabled.  "+exc.getMessage());
		}
		init();
	}
	
	private static void init() {
		try{
			if(memory_monitoring_enabled ){
				memoryCalcImpl = (MemoryCalc) Class.forName(memoryCalcEnabled).newInstance();
			}else{
				memoryCalcImpl = (MemoryCalc) Class.forName(memoryCalcDisabled).newInstance();
			}
		}catch(Exception exc){
			logger.log(Level.INFO, "Exception while  memory monitoring init",exc);	
		}
	}
	
	public static long getAllocatedBytes(long threadId){
	    // If init could not create an implementation, the result is 0.
	    if(memoryCalcImpl == null){
	        return 0;
	    }
		return memoryCalcImpl.getAllocatedBytes(threadId);
	}
}
