/*
 * Holds process-wide settings in static maps: integer constants keyed by enum, threshold maps
 * keyed by request type, and integers keyed by queue name. load runs a scanner over a file.
 * isRequestEligibleToSend compares a request's own map against the thresholds for its type to
 * decide whether the request is sent. A request flagged by markCurrentRequestToSend skips that
 * comparison.
 */
package com.zoho.instrument;

import java.io.File;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Configuration {
	
	public static enum Constants {
		TRACE_LENGTH,CALL_DURATION,NO_OF_ROWS_ITERATED,SQL_CALL_DURATION,HAS_HTTP,CONNECTION_CALL_DURATION, QUEUE_SIZE,
                METRIC_GROUP_SIZE,METRIC_DATA_SIZE,MAX_METRIC_DATA_SIZE, INSTRUMENT_FOR_SCHEDULES, CPU_HOGGING_THRESHOLD_WEB,
                CPU_HOGGING_THRESHOLD_SCHEDULES, CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES,CPU_HOGGING_PERCENTAGE_FOR_WEB,INNER_ARRAY_SIZE,
                OUTER_ARRAY_SIZE,MAX_PARAMS_PER_PACKET,IO_DATA_INTERVAL,STREAM_QUERY,ENABLE_MEM_MAP,TOMCAT_METRIC_POLL_INTERVAL,
                ENABLE_HISTOGRAM,TOMCAT_THREADS_USED_THRES,DISABLE_GCLISTENER, GC_DURATION_THRESHOLD,MEM_POOL_FREE_PERCENTAGE_THRESHOLD,
                YOUNG_TO_OLD_PERCENTAGE,ENABLE_DEV_DIFF
	};
	private static EnumMap<Constants,Integer> constantsMap = new EnumMap<Constants, Integer>(Constants.class);
	private static Map<Integer, Map> configurationMap = new HashMap<Integer, Map>();
        private static Map<String, Integer> teConf = new HashMap<String, Integer>(); 
	private static boolean isConfigurationLoaded = false;
	
	static void markCurrentRequestToSend(){
		Request request = InstrumentManager.getCurrentRequest();
		if(request != null){
			request.markedToSend = true;
		}
	}
	
	static void addInConfigurationMap(int request_type, Map request) throws Exception{
		configurationMap.put(request_type, request);
	}
	
	static Map getConfigurationForRequest(int request_type){
		return configurationMap.get(request_type);
	}
	
	static void addInConstantsMap(Constants constant, Integer value){
		constantsMap.put(constant, value);
	}
        
        public static void addTEConf(String queueName, int delayNotification){
            teConf.put(queueName, delayNotification);
        }
        
        static Integer getTEConf(String queueName){
            Integer delayNotification = teConf.get(queueName);
            // Queues never registered through addTEConf get this fixed default.
            delayNotification = (delayNotification == null ? 3600000 : delayNotification);
            return delayNotification;
        }
	
	public static Integer getFromConstantMap(Constants constant){
		// Absent constants read as 0, so an unset limit compares as zero.
		return constantsMap.get(constant) == null ? new Integer(0) : constantsMap.get(constant);
	}
	
	public static void load(String path, boolean overrideConfiguration) throws Exception{
		File file = new File(path);
		// A missing file is ignored. After the first load, later calls rescan only when
		// overrideConfiguration is true.
		if(file.exists() && ( !isConfigurationLoaded || overrideConfiguration)){
			URL url = file.toURL();
			new ConfigurationScanner().scan(url);
			isConfigurationLoaded = true;
		}
	}
	
	static boolean isRequestEligibleToSend(Request request) throws Exception{
		boolean canBeSend = false;
		// Before any load, or once the request is marked, every request is sendable. The same
		// holds when the request's type has no threshold map.
		if(isConfigurationLoaded && !request.markedToSend){
			Map configuredRequestMap = getConfigurationForRequest(request.getRequestType());
			if(configuredRequestMap != null){
				Set<Object> keySet = configuredRequestMap.keySet();
				Map requestMap = request.asMap();
				for (Object obj : keySet) {
					// Thresholds and request values may be stored as Long or Integer, so both are
					// widened to Long before comparing.
					Long value = (configuredRequestMap.get(obj) instanceof Long ? (Long)configuredRequestMap.get(obj) : new Long(((Integer)configuredRequestMap.get(obj)).intValue()));
					Object tempValue = requestMap.get(obj);
					if(tempValue != null){
						Long requestValue = (tempValue instanceof Long ? (Long)tempValue : new Long(((Integer)tempValue).intValue()));
						// One key over its threshold is enough: with a threshold of 500 and a
						// request value of 700, the loop stops and returns true. Keys absent from
						// the request map are skipped.
						if(requestValue > value){
							canBeSend = true;
							break;
						}
					}
				}
			}
			else{
				canBeSend = true;
			}
		}
		else{
			canBeSend = true;
		}
		return canBeSend;
	}
}
