/*
 * Emits a count of 1.0 for each call into the component-failure space, named
 * source$component$destination followed by $t for a success or $f for a failure, stamped with the
 * current time.
 */
package com.zoho.instrument;

public class FailureTracker {
	public static void success(String source, String destination,String component) {
		
		long time = System.currentTimeMillis();
		String chain = source+"$"+component+"$"+destination+"$"+"t"; 
		TimeSeriesDispatcher.add(chain,time, 1.0, StatsVO.AggregationPolicy.SUM,Stats.Scope.GLOBAL,StatsVO.Space.COMP_FAILURE);
		
	}
	
	public static void failed(String source, String destination,String component) {
		
		long time = System.currentTimeMillis();
		String chain = source+"$"+component+"$"+destination+"$"+"f"; 
		TimeSeriesDispatcher.add(chain,time, 1.0, StatsVO.AggregationPolicy.SUM,Stats.Scope.GLOBAL,StatsVO.Space.COMP_FAILURE);
		
	}
	
	
	
}
