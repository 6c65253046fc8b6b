/*
 * Carries the four values that describe a connection call and converts them to and from a map
 * keyed by small integer codes. asMap writes each field under its code, and loadValues reads them
 * back by parsing each value's string form, so a map produced by asMap rebuilds the same field
 * values.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains all the connection information.
 */
public class ConnectionInfo {
	
	
	private Integer callNo;
	private Integer connectionCall;
	private String destination;
	private Integer connectionId;
	
	
	public Integer getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(Integer connectionId) {
		this.connectionId = connectionId;
	}

	public Integer getCallNo() {
		return callNo;
	}

	public void setCallNo(Integer callNo) {
		this.callNo = callNo;
	}

	public Integer getConnectionCall() {
		return connectionCall;
	}

	public void setConnectionCall(Integer connectionCall) {
		this.connectionCall = connectionCall;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Parameters arrive as id, call number, call type and destination, an order that differs from
	 * the field declarations; callers must follow this parameter order.
	 */
	public ConnectionInfo(Integer connectionId,Integer callNo, Integer connectionCall, String destination) {
		this.connectionId = connectionId;
		this.connectionCall = connectionCall;
		this.destination = destination;
		this.callNo = callNo;
	}

	/**
	 * Keys used when marshalling the connection information into a map.
	 */
	static class ConnectionInfoMarshallerUtil {
		
		/**
		 * These codes are the map keys shared by asMap and loadValues; changing one means maps
		 * written with the old code no longer load that field.
		 */
		public static final Integer CALL_NO = 1;
		public static final Integer CONNECTION_CALLTYPE = 2;
		public static final Integer DESTINATION = 3;
		public static final Integer CONNECTION_ID = 4;
		
	}


	/**
	 * @return map containing all connection related information.
	 */
	public Map<Object, Object> asMap() {
		
		Map<Object,Object> conMap = new HashMap<Object,Object>();

		conMap.put(ConnectionInfoMarshallerUtil.CALL_NO,getCallNo());
		conMap.put(ConnectionInfoMarshallerUtil.CONNECTION_CALLTYPE ,getConnectionCall());
		conMap.put(ConnectionInfoMarshallerUtil.DESTINATION,getDestination());
		conMap.put(ConnectionInfoMarshallerUtil.CONNECTION_ID,getConnectionId());
		
		return conMap;
		
	}


	/**
	 * @param map contains all the connection related information.
	 * @return connectioninfo obtained from map passed respectively.
	 */
	public static ConnectionInfo loadValues(Map<Object, Object> map) {
		// A missing numeric key becomes 0 and a missing destination stays null. Present values are
		// parsed from toString, so "7" and 7 both load as 7, while non-integer text throws
		// NumberFormatException.
		ConnectionInfo connectioninfo = new ConnectionInfo(((map.get(ConnectionInfoMarshallerUtil.CONNECTION_ID) == null) ? 0 : Integer.valueOf(map.get(ConnectionInfoMarshallerUtil.CONNECTION_ID).toString())),
				(map.get(ConnectionInfoMarshallerUtil.CALL_NO) == null) ? 0 : Integer.valueOf(map.get(ConnectionInfoMarshallerUtil.CALL_NO).toString()),
				(map.get(ConnectionInfoMarshallerUtil.CONNECTION_CALLTYPE) == null) ? 0 : Integer.valueOf(map.get(ConnectionInfoMarshallerUtil.CONNECTION_CALLTYPE).toString()),
				((map.get(ConnectionInfoMarshallerUtil.DESTINATION)) == null) ? null : map.get(ConnectionInfoMarshallerUtil.DESTINATION).toString());
		return connectioninfo;
	}
	

}
