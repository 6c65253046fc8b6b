/*
 * Fallback counter that reports zero allocated bytes for every thread.
 */
package com.zoho.instrument.memory;

public class MemoryCalcImplOld implements MemoryCalc{
	
	public MemoryCalcImplOld(){
				
	}
	
	public long getAllocatedBytes(long threadId) {
		return 0;
	}
}
