package com.zoho.instrument;

/**
 * This SDK utility tool helps you to record calls between a source and a destination,
 * including the call type, the value measured and whether the call failed.
 * 
 * The metric is recorded with the below name
 * 
 *	source$callType$destination$state[$url]
 *
 */

public class InstrumentTools {
	
	
	/**
	 * @param source IP address or domain name of the source app
	 * @param destination IP address or domain name of the destination app
	 * @param callType http,tcp etc
	 * @param time time of the recorded value
	 * @param value value to be recorded
	 * @param failed whether the call failed
	 * 
	 */
	public static void instrument(String source,String destination,String callType,long time,double value,boolean failed)
	{
		// The state field is "f" for a failed call and "t" otherwise.
		String state = getStringForBoolean(failed);
		// Parts are joined with "$", e.g. a, http, b, success gives "a$http$b$t"; a "$" inside any
		// part makes the fields ambiguous.
		String chain = source+InstrumentManager.DELIMITER+callType+InstrumentManager.DELIMITER+destination+InstrumentManager.DELIMITER+state;
		// Values sharing the same chain are summed.
		TimeSeriesDispatcher.add(chain, time,value, StatsVO.AggregationPolicy.SUM, Stats.Scope.GLOBAL,StatsVO.Space.DNSWMS);
		
	   
	}
	
	/**
	 * Multiple sources or destinations are joined with "," into one field.
	 */
	public static void instrument(String []sourceArr,String []destinationArr,String callType,long time, double value,boolean failed)
	{
		String source = getString(sourceArr);
		String destination = getString(destinationArr);
		instrument(source,destination,callType,time,value,failed);
	}
	/**
	 * 
	 * @param source IP address or domain name of the source app
	 * @param destination IP address or domain name of the destination app
	 * @param callType http,tcp etc
	 * @param time time of the recorded value
	 * @param value value to be recorded
	 * @param failed whether the call failed
	 * @param url . Put this raw
	 */
	public static void instrument(String source,String destination,String callType,long time,double value,boolean failed,String url)
	{
		String state = getStringForBoolean(failed);
		// The url is appended as a fifth "$" field without escaping.
		String chain = source+InstrumentManager.DELIMITER+callType+InstrumentManager.DELIMITER+destination+InstrumentManager.DELIMITER+state+InstrumentManager.DELIMITER+url;
		TimeSeriesDispatcher.add(chain, time,value, StatsVO.AggregationPolicy.SUM, Stats.Scope.GLOBAL,StatsVO.Space.DNSWMS);
		
	   
	}
	
	/**
	 * Joins the source and destination arrays with "," and records them as a single call.
	 */
	
	public static void instrument(String []sourceArr,String []destinationArr,String callType,long time, double value,boolean failed,String url)
	{
		String source = getString(sourceArr);
		String destination = getString(destinationArr);
		instrument(source,destination,callType,time,value,failed,url);
	}
	
	private static String getStringForBoolean(boolean failed)
	{
		return failed?"f":"t"; // it represents to IsFailure
	}
	private static String getString(String []strArray)
	{
		StringBuilder stringbuilder = new StringBuilder();
		// An empty array yields an empty string; a null element is written as "null".
		for(int i=0;i<strArray.length;i++)
		{
			stringbuilder.append(strArray[i]);
			if(i<strArray.length-1)
			{	
				stringbuilder.append(",");
			}
		}
		
		return stringbuilder.toString();
	}
    
}
