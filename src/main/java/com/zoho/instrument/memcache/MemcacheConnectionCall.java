package com.zoho.instrument.memcache;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

/** Class for Memcache Connection Call operations. */
public class MemcacheConnectionCall extends Call {

	/** memcached cluster ip */
	private String clusterIp;
	/** Pool name */
	private String poolName;
	
	
	public MemcacheConnectionCall() {
		// The call type is set at construction, not in start() as MemCacheCall does.
		setCallType(ObjectMapper.getCodeForClass(MemcacheConnectionCall.class));
	}
	
	/** Used to start the data capture of connection. */
	public void start() {
		Request req = InstrumentManager.getCurrentRequest();
		// This overrides Call.start() without calling super, so only timing is recorded; the start
		// time is relative to the request when one exists, otherwise it stays absolute.
		startTime = System.currentTimeMillis();
		if (req != null) {
			setStartTime(startTime - req.getStartTime());
		}
	}

	/**
	 * Returns the instance of memcache connection call {@link MemcacheConnectionCall}.
	 * @param poolName PoolName
	 * @return MemecacheConnection call instance
	 */
	public static MemcacheConnectionCall newInstance(String poolName){
		MemcacheConnectionCall connCall = new MemcacheConnectionCall();		
		connCall.setPoolName(poolName);		
		return connCall;
	}
	
	/**
	 * Set the clusterIP
	 * @param clusterIP
	 */
	public void setClusterIP(String clusterIP) {
		this.clusterIp = clusterIP;
	}
	
	 /**
	 * Set the poolName
	 * @param poolName
     */
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	
    /**
     * @return poolName
     */
	public String getPoolName() {
		return poolName;
	}
	
	 /**
     * @return clusterIp
     */
	public String getClusterIP() {
		return clusterIp;
	}
	  
    /**
     * @return clusterIp
     */
	@Override
    protected String getDestination() {
		return getClusterIP();
	}
	
	 /**Used to complete the data capture and create a instrument data of connection */
	public void complete() {
	    // super.complete() must run first so the duration is known before the threshold check.
	    super.complete();
		int thresholdDuration ;
		// A missing setting gives a threshold of 0.
		thresholdDuration = (Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null) ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
		checkAndInstrument(thresholdDuration);
	}
	
	/**@exclude*/
	static class MemCacheConnectionMarshallerUtil {
		
		private static final Integer CLUSTER_IP = 1; 
		private static final Integer POOL_NAME = 2;
		
    }		
	
	/**@exclude*/
	public void loadValues(Map map) {
		super.loadValues(map);
		setClusterIP(map.get(MemCacheConnectionMarshallerUtil.CLUSTER_IP) == null ? null : map.get(MemCacheConnectionMarshallerUtil.CLUSTER_IP).toString());
		setPoolName(map.get(MemCacheConnectionMarshallerUtil.POOL_NAME) == null ? null : map.get(MemCacheConnectionMarshallerUtil.POOL_NAME).toString());
	}
	
	/**@exclude*/
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		map.put(MemCacheConnectionMarshallerUtil.POOL_NAME, getPoolName());
		map.put(MemCacheConnectionMarshallerUtil.CLUSTER_IP, getClusterIP());
		return map;
	}
	
}
