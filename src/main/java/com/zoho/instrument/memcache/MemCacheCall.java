/*
 * Records one memcache operation as a call. The factory sets an integer operation code. setKey or
 * setKeys stores the key and charges its length against the current request's data-size budget.
 * complete takes a host that setIpPortInThreadLocal stored on the same thread and uses it as the
 * cluster IP, which getDestination reports. asMap and loadValues carry operation, key and cluster
 * IP under small integer map keys on top of the base call's entries.
 */
package com.zoho.instrument.memcache;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

/**
 * Class for all the memcache operations.
 * NOTE :For memcache operations which has multiple keys the key is comma seperated string.
 */
public class MemCacheCall extends Call {

	/**
	 * Each integer code equals the ordinal of the same-named Operation constant, so
	 * getOperationName can index the values array directly; for example, code 5 gives CHECKANDSET.
	 */
	public static final Integer GET = 0, GETMULTI = 1, PUT = 2, REMOVE = 3, GETFORSET = 4, CHECKANDSET = 5, ADDORINCREMENT = 6, INCREMENT = 7, APPEND = 8, PREPEND = 9, ADD = 10, PURGE = 11;
	private enum Operation {GET, GETMULTI, PUT, REMOVE, GETFORSET, CHECKANDSET, ADDORINCREMENT, INCREMENT, APPEND, PREPEND, ADD, PURGE};
	private static Operation[] operations = Operation.values();
    /** Operation */
	private int operation;
	/** Key */
	private String key;
	/** clusterIp */
	private String clusterIp;
	/**
	 * Holds a host per thread, passed from setIpPortInThreadLocal to the next complete on that
	 * thread.
	 */
	private static ThreadLocal<String> ipThreadLocal =  new ThreadLocal<String>();
	/**
	 * Returns MemCacheCall instance.
	 * @param operation integer
	 * @return MemCacheCall
	 */
	public static MemCacheCall getInstance(Integer operation) {
		MemCacheCall call = new MemCacheCall();
		call.setOperation(operation);
		return call;
	}

	/**
	 * Used to start the data capture.
	 */
	public void start() {
		setCallType(ObjectMapper.getCodeForClass(MemCacheCall.class));
		super.start();
	}
	
	/**
	 * Set Operation for the call
	 * @param operation integer
	 */
	public void setOperation(int operation) {
		this.operation = operation;
	}

	/**
	 * Flag to send memcache key
	 */
	public static boolean sendKey = Boolean.getBoolean("com.zoho.instrument.memcachekey.enable");

	/**
	 * Set Key value
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null) return;
		// The key length is added to the request's running size. If key sending is off or the sum
		// exceeds METRIC_DATA_SIZE, the key becomes "-" and the size grows by one instead. For
		// example, size 95, limit 100 and key "user:1" give 101, so "-" is kept and the size
		// becomes 96. With no current request the full key is kept whatever sendKey says.
		int totalDataSize = req.currentDataSize + key.length();
		if(sendKey && (totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue())) {
			req.currentDataSize = totalDataSize;
		} else {
			this.key = "-";
			req.currentDataSize++;
		}
	}
	/**
	 * Set Key value
	 * @param keys String[]
	 */
	public void setKeys(String[] keys) {
		// The joined string goes through the same budget check as a single key in setKey.
		String fullKeys = MemCacheCall.formCommaSeperatedValue(keys);
		this.key = fullKeys;
		
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null) return;
		int totalDataSize = req.currentDataSize + fullKeys.length();
		
		if(sendKey && (totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue())) {
			req.currentDataSize = totalDataSize;
		} else {
			this.key = "-";
			req.currentDataSize++;
		}
	}
	
       
    /**
     * Get the operation
     * @return
     */
	public Integer getOperation() {
		return operation;
	}
	
	/**
	 * Every key is followed by a comma, the last one included, so {"a","b"} gives "a,b,".
	 */
	private static String formCommaSeperatedValue(String[] keys){
		StringBuffer  allKeys = new StringBuffer();
		for(String key : keys){
			allKeys.append(key);
			allKeys.append(",");
		}
		return allKeys.toString();
	}
	
	/**
     * Get the key
     * @return
     */
	public String getKey() {
		return key;
	}		
	/**
	 * Get the cluster ip
	 * @return
	 */
	public String getClusterIP() {
		return clusterIp;
	}
	/**
	 * Set the cluster ip
	 * @param ip
	 */
	public void setClusterIp(String ip) {
		if(ip == null) {
			return;
		}
		clusterIp = ip;
	}
	
	
	public static String getOperationName(int operationType) {
		// A code outside 0 to 11, such as the -1 that loadValues stores for a missing operation,
		// indexes past the array and throws.
		Operation op = operations[operationType];
		return op.name();
	}
	
    public static void setIpPortInThreadLocal(String host) { // host : ip:port
    	ipThreadLocal.set(host);
    }
    
    /**
     * Clearing the value after reading it keeps a host from one call from being picked up by a
     * later call on the same thread.
     */
    private static String getAndUnsetIPThreadLocal() {
    	String host = ipThreadLocal.get();
    	ipThreadLocal.set(null);
    	return host;
    }
    
    @Override
    protected String getDestination() {
    	return getClusterIP();
    }
    
    /**
     * Used to complete the data capture. 
     */
    public void complete() {
    	// A null host leaves any cluster IP set earlier unchanged.
    	String host = getAndUnsetIPThreadLocal();
    	if(host != null) {
    		setClusterIp(host);
    	}
    	super.complete();
    }
	
    /**@exclude*/
    static class MemCacheMarshallerUtil {
	
		private static final Integer OPERATION = 1;
	    private static final Integer KEY = 2;
		private static final Integer CLUSTERIP = 3;
	}
	
    /**@exclude*/
	public void loadValues(Map map) {
		super.loadValues(map);		
		// Missing entries fall back to -1, "Not Set" and "unknown". The key passes through setKey,
		// so it is also subject to the current request's data-size budget.
		setOperation(map.get(MemCacheMarshallerUtil.OPERATION) == null ? -1 : Integer.valueOf(map.get(MemCacheMarshallerUtil.OPERATION).toString()));	
		setKey(map.get(MemCacheMarshallerUtil.KEY) == null ? "Not Set" : map.get(MemCacheMarshallerUtil.KEY).toString());
		setClusterIp(map.get(MemCacheMarshallerUtil.CLUSTERIP) == null ? "unknown" :(String)map.get(MemCacheMarshallerUtil.CLUSTERIP));
	}
	/**@exclude*/
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		map.put(MemCacheMarshallerUtil.OPERATION, getOperation());
		map.put(MemCacheMarshallerUtil.KEY, getKey());		
		map.put(MemCacheMarshallerUtil.CLUSTERIP, getClusterIP());
		return map;
	}
	
}
