/*
 * Implements the older msgpack layout. A Request is packed as its own map plus each remote call,
 * encoded separately as bytes under c0, c1 and so on, with the count under nr. A list of StatsVO
 * is packed under metr0, metr1 and so on, with the count under nm. Both also carry the port and a
 * data-type tag under dt. unmarshall converts the top map with asMap, branches on dt, and then
 * decodes each nested byte entry a second time. On read, each call's start time is shifted by the
 * request's start time, and a zero end time is rebuilt as start plus duration.
 */
package com.zoho.instrument;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class MarshallerV0 {

	static final String NO_OF_REQ = "nr";
	static final String CALL_PREFIX = "c";
	static final String CALL_TYPE= "105";
	static final String CPU_CALL= "cp";
	static final String REQ_DATA_TYPE= "Req";
	static final String PARAM_METRIC_TYPE= "par";
	static final String APPINST_DATA_TYPE= "App";
	static final String NO_OF_METRICS = "nm";
	static final String PORT_NO = "por";
	static final String DATA_TYPE = "dt";
	static final String METR_TYPE = "metr";
	static final Integer DATA_TYPE_LENGTH = 3;
	/**
	 * Read from a system property and null when it is unset; it is written into every packed map.
	 */
	private static Integer portNo ;

	private static Logger logger;
	static{
		String port = System.getProperty("com.zoho.instrument.client.port");
		if(port != null){
			portNo = Integer.parseInt(port);
		}

		logger=Logger.getLogger(Marshaller.class.getName());
	}

	
	/**
	 * Keys are read as strings. Raw values under keys that begin with "c" or "metr" are kept as
	 * bytes, because they hold nested msgpack. Other raw values are decoded as UTF-8 text.
	 */
	private static Map asMap(MapValue mapValue)throws IOException {
		HashMap finalMap = new HashMap();
		Value[] valueArray = 	mapValue.getKeyValueArray();
		Object key = null;
		Object value = null;
		for( int i = 0; i < valueArray.length; i += 2 ){

			Value key_mess = valueArray[i];
			key = key_mess.asRawValue().getString();
			Value value_mess = mapValue.get(key_mess);

			switch(	value_mess.getType() ){
			case RAW:
				if(key instanceof String && (((String)key).startsWith(CALL_PREFIX)|| ((String)key).startsWith(METR_TYPE)) ){
					value = value_mess.asRawValue().getByteArray();
				}
				else {												 
					value = new String(value_mess.asRawValue().getByteArray(),"utf-8");
				}
				break;
			case BOOLEAN:
				value = value_mess.asBooleanValue().getBoolean() ;
				break;
			case FLOAT:
				value =value_mess.asFloatValue().getDouble() ;
				break;
			case INTEGER:
				long longValue = value_mess.asIntegerValue().longValue();
				// Values up to Integer.MAX_VALUE become Integer and larger ones stay Long, for
				// example 3000000000 stays a Long.
				if( longValue <= Integer.MAX_VALUE){
					value = new Integer(longValue+"");
				}
				else{
					value = longValue;
				}
				break;
			case MAP:
				// Nested maps are left as MapValue and are not converted.
				value = value_mess.asMapValue();
				break;
			default:
				logger.log(Level.INFO,"default");
				// Any other type, such as nil or an array, becomes this placeholder string.
				value = "-------";
			}

			// The conversion runs after the prefix test, so that test sees the string key; numeric
			// keys such as "105" are stored as Integer 105.
			key = checkAndConvertKey(key);
			finalMap.put(key,value);
		}

		return finalMap;
	}

	private static Map asMap(byte[] rawData)throws IOException {
		MessagePack msgPack = new MessagePack();
		MapValue mapValue = (MapValue)msgPack.read(rawData);
		return asMap(mapValue);
	}

	private static Object checkAndConvertKey(Object key){
		try{
			key = Integer.parseInt((String)key);
		}catch(Exception exc){};

		return key;
	}









	/**
	 * Anything that is not a Request is cast to List, so any other type throws ClassCastException.
	 */
	static byte[] marshall(Object metrics) throws Exception {

		if(metrics instanceof Request){
			return marshall((Request)metrics);
		}

		return marshall((List)metrics);
	}

	/**
	 *
	 *
	 * @param request - request to be packed
	 * @return Packed data for socket transmission
	 */
	public static byte[] marshall(Request request) throws Exception {
		int noOfCalls = 0;
		Map requestMap = request.asMap();
		Iterator iterator = request.getRemoteCalls();
		while(iterator.hasNext()){
			Call call = (Call)iterator.next();
			// The keys c0 to c(n-1) must match the nr count, because unmarshallRequest loops on
			// that count to find them.
			requestMap.put(CALL_PREFIX+noOfCalls,new MessagePack().write(call.asMap()));
			noOfCalls++;
		}

		requestMap.put(NO_OF_REQ, noOfCalls);
		requestMap.put(PORT_NO,portNo);
		requestMap.put(DATA_TYPE,REQ_DATA_TYPE);

		return new MessagePack().write(requestMap);
	}

	public static byte[] marshall(List<StatsVO> statsList) throws Exception {
		Map<String,Object> outerMap = new HashMap<String,Object>();
		int index = 0;
		for ( StatsVO stats: statsList) {
			outerMap.put(METR_TYPE+index,new MessagePack().write(stats.valueMap));
			index++;
		}
		outerMap.put(NO_OF_METRICS,index);
		outerMap.put(PORT_NO,portNo);
		outerMap.put(DATA_TYPE,PARAM_METRIC_TYPE);
		return new MessagePack().write(outerMap);
	}

	private static Request unmarshallRequest(Map requestMap) throws Exception {
		Request req = (Request)createCall(requestMap);
		req.loadValues(requestMap);
		// The unboxing cast throws NullPointerException if nr is missing.
		int noOfRequest = (Integer) requestMap.remove(NO_OF_REQ);

		req.setPort(requestMap.get(PORT_NO) == null ? null : requestMap.get(PORT_NO).toString());

		setEndTime(req);

		for(int i=0;i<noOfRequest;i++){
			byte[] rawCallData = (byte[]) requestMap.remove(CALL_PREFIX +i);

			Map callMap = asMap((MapValue)new MessagePack().read(rawCallData));
			Call call = createCall(callMap);
			call.loadValues(callMap);
			req.callArray.add(call);
			// The start time is made absolute before setEndTime, so a derived end time uses it.
			// For example, request start 1000, call start 20 and duration 5 give start 1020 and
			// end 1025.
			setStartTimeForCall(req, call);
			setEndTime(call);
		}

		return req;
	}



	public static Object unmarshall(MapValue mapValue) throws Exception {
		Map map = asMap(mapValue);
		// A missing dt throws NullPointerException, and an unrecognised value throws the exception
		// below.
		String dataType = (String) map.remove(DATA_TYPE);
		if(dataType.equals(REQ_DATA_TYPE)){
			return unmarshallRequest(map);
		}else if(dataType.equals(PARAM_METRIC_TYPE)){
			return unmarshallParamMetric(map);
		}
		throw new Exception("Illegal data type");
	}


	private static Call createCall(Map callMap) throws Exception{
		return ObjectMapper.createCall(callMap);

	}



	private static List unmarshallParamMetric(Map allmetricMap) throws Exception {
		int index = (int)allmetricMap.get(NO_OF_METRICS);
		List paramStatsLists = new LinkedList();

		for(int i=0;i<index;i++){
			byte[] paramMetricbyte = (byte[])allmetricMap.get(METR_TYPE+i);
			Map metricMap =  asMap(paramMetricbyte);
			StatsVO paramStats = new StatsVO();
			paramStats.valueMap = metricMap;
			paramStatsLists.add(paramStats);
		}

		// The port is appended after the nm StatsVO entries, so callers find it as the last
		// element, which may be null.
		paramStatsLists.add(allmetricMap.get(PORT_NO));
		return paramStatsLists;
	}

	public static Integer getPortNo(Request req){
		// Integer.valueOf throws NumberFormatException when the port is null or not numeric.
		return Integer.valueOf(req.getPort());
	}

	private static void setEndTime(Call call) {
		// An end time of 0 is treated as unset.
		if(call.getEndTime() ==0 ){
			call.setEndTime(call.getStartTime()+call.getDuration() );
		}
	}

	private static void setStartTimeForCall(Request request, Call call) {
		call.setStartTime(call.getStartTime()+request.getStartTime());
	}
}
