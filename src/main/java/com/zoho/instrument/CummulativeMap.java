/*
 * Gathers per-request component timings and failures and turns them into time-series points.
 * addInCummulativeMap adds time under a "callType$key" name, and addInFailureSet records failing
 * names the same way. sendMetrics and sendFailureMetrics then emit one point for each recorded
 * name, plus summary points for the whole request.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CummulativeMap {
	
	private Map<String,TimeTaken> compMap = new HashMap<String,TimeTaken>();
	private Set<String> failureSet = new HashSet<String>();
	
	public CummulativeMap() {
		
	}
	
	
	public void addInCummulativeMap(String key,String callType,long val) {
		
		// Prefixing the call type keeps the same key apart under different call types: key "db"
		// with type "S" becomes "S$db".
		key = callType+"$"+key;
		TimeTaken value = compMap.get(key);
		if(value == null) {
			value = new TimeTaken();
			compMap.put(key,value);
		}
		value.inc(val);
		
	}
	
	public void  addInFailureSet(String key, String callType) {
		
		key = callType +"$"+key;
		
		failureSet.add(key);
		
	}
	
	
	public void sendMetrics(String url, long startTime, long duration) {
		Set<String> components = compMap.keySet();
		long callDuration = 0;
		
		for(String key : components) {
			
			TimeTaken value = compMap.get(key);
			callDuration +=	value.getTimeTaken();
			
			String param=InstrumentManager.getLocalIpPort() + "$" +key+ "$" + url;
			TimeSeriesDispatcher.add(param, startTime + duration, value.getTimeTaken(), StatsVO.AggregationPolicy.SUM, Stats.Scope.GLOBAL, StatsVO.Space.SLOWNESS);
				
			
		}
		
		String appCallType = ObjectMapper.getCodeForClass(APPCall.class);
	
		String codeParam=InstrumentManager.getLocalIpPort() + "$" + appCallType + "$" + url;
		// The application-code share is the request duration minus the summed component times:
		// with duration 500 and components reporting 120 and 80, this sends 300.
		TimeSeriesDispatcher.add(codeParam, startTime + duration, duration - callDuration, StatsVO.AggregationPolicy.SUM,  Stats.Scope.GLOBAL, StatsVO.Space.SLOWNESS);
		
		
		String reqParam=InstrumentManager.getLocalIpPort() + "$" + ObjectMapper.getCodeForClass(Request.class) + "$" + url;
		TimeSeriesDispatcher.add(reqParam, startTime + duration, duration, StatsVO.AggregationPolicy.SUM,  Stats.Scope.GLOBAL, StatsVO.Space.SLOWNESS);
		
	}
	
	public void sendFailureMetrics(String reqParam, long endTime, boolean failed) {
		
		for(String param : failureSet) {
			
			// Because failures are kept in a set, a name reported several times in one request
			// yields only one failure point.
			param = param + "$" + "f";
			TimeSeriesDispatcher.add(param, endTime, 1.0, StatsVO.AggregationPolicy.SUM,  Stats.Scope.GLOBAL, StatsVO.Space.NEW_COMP_FAILURE);
			
		}

		String addOn = failed ? "f":"t";
		TimeSeriesDispatcher.add(reqParam+"$"+addOn, endTime, 1.0, StatsVO.AggregationPolicy.SUM,  Stats.Scope.GLOBAL, StatsVO.Space.NEW_COMP_FAILURE);
		
		
	}
	
	
}
