package com.zoho.instrument;

/**
* Collects service based params such as threads and connections used in the JVM, and metered params such as
* requests/sec or schedules/sec, and hands them to the TimeSeriesDispatcher.
* 
*  meter     : values are averaged over the aggregation interval
*  increment : values are summed over the aggregation interval
*/ 
public class Stats {
	/**
     * A different namespace specific to JVM. Applicable to generic resources such as Threads, Sockets Active, FD Count
     * etc., 
     */
	public enum Scope{
		JVM , GLOBAL;
	}
	
	/**
	 * Meter values are stored with the AVG policy, so a minute bucket holds their sum and count,
	 * and the average is derived from them.
	 */
	public static void meter(Scope scope, String param , long time, long value){
		meter(scope, param, time, Double.valueOf(value));
	}
	
	public static void meter(Scope scope, String param , long time, double value){
		TimeSeriesDispatcher.add(param, time, value, StatsVO.AggregationPolicy.AVG, scope, StatsVO.Space.SERVICE);
	}
	

	/**
	 * Increment values use the SUM policy and GLOBAL scope unless a scope is passed.
	 */
	public static void increment(String param , long time, long value){
		increment(param, time, Double.valueOf(value));
	}
	
	/**
	 * These overloads stamp the value with the current time.
	 */
	public static void increment(String param , long value){
		increment(param, System.currentTimeMillis(), Double.valueOf(value));
	}
	
	public static void increment(String param , double value){
		increment(param, System.currentTimeMillis(), value);
	}
	
	public static void increment(String param , long time, double value){
		increment(Scope.GLOBAL,param, time, value);
	}
	
	public static void increment(Scope scope,String param , long time, double value){
		TimeSeriesDispatcher .add(param, time, value, StatsVO.AggregationPolicy.SUM, scope, StatsVO.Space.SERVICE);
	}
	
}
