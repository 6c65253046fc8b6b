/*
 * Static helpers around Configuration: one stores a settings map for a request type, the other
 * builds such a map holding only a call duration and a remote-call count.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class RuntimeConfiguration {
	public static void addConfiguration(int requestType, Map<Integer,Long> map) throws Exception{
		Configuration.addInConfigurationMap(requestType, map);
	}
	
	public static Map<Integer,Long> getConfigMapForRequest(long duration, long noOfRemoteCalls, long memoryAllocated, long bytesIn, long bytesOut ) throws Exception{
		Map<Integer, Long> requestMap = new HashMap<Integer, Long>();
		requestMap.put(Call.CallMarshallerUtil.CALL_DURATION, Long.valueOf(duration));
		requestMap.put(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS, Long.valueOf(noOfRemoteCalls));
		return requestMap;
	}
}
