/*
 * Converts instrumentation objects to and from maps keyed by small integers, and reads those maps
 * back from MessagePack values. The public marshall entry picks an encoder by runtime type. Each
 * encoder stores its items under consecutive keys from 1, or from 150 for request calls. It adds
 * header entries under negative keys for count, port and data type, plus a value-to-ID payload
 * table where repeated values are replaced by IDs. The public unmarshall entry first turns a
 * MessagePack MapValue into plain Java maps, then switches on the data-type header to the matching
 * decoder. That decoder reads the count, rebuilds the items and swaps IDs back to values through a
 * reversed payload table. The client port is read once from a system property at class load and
 * written into the map of every encoder.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;
import com.zoho.instrument.ma.TrackerData;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.sql.SQLObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

/**
 * This class is used to marshall the instrumentation data into integer keyed maps
 * and unmarshall it back from those maps.
 */
public class MarshallerV1 {

	
	/**
	 * Negative constants are header keys or data-type codes sharing a map with item entries, which
	 * use positive keys from 1 (METR_TYPE, HISTOGRAM_TYPE and TRACKER_TYPE all equal 1) or from
	 * CALL_PREFIX, so headers and items never land on the same key.
	 */
	static final Integer NO_OF_REQ = -1;
	static final Integer CPU_CALL = -4;
    static final Integer REQ_DATA_TYPE = -5;
    static final Integer PARAM_METRIC_TYPE = -6;
    static final Integer APPINST_DATA_TYPE = -7;
    static final Integer NO_OF_METRICS = -8;
    static final Integer PORT_NO = -9;
    /**
     * Every encoder writes one of the negative type codes under this key; unmarshall removes it
     * and compares it by intValue to choose the decoder.
     */
    static final Integer DATA_TYPE = -10;
    static final Integer PAY_LOAD = -12; 
    static final Integer HISTOGRAM_DATA_TYPE = -13;
    /**
     * Request calls start at 150, away from the header keys; unreturned connections follow
     * straight after the last call.
     */
    static final Integer CALL_PREFIX = 150;
    static final Integer METR_TYPE = 1;
    static final Integer HISTOGRAM_TYPE = 1;
    static final Integer TRACKER_TYPE = 1;
    static final Integer TD_DATA_TYPE = -3;
    static final Integer IO_ANALYTICS = -15;
    static final Integer VERSION = -16;
    static final Integer TIMESERIES_DATA = -17;
    static final Integer HANGED_THREAD = -18;
    static final Integer QUERY = -19;
    static final Integer LONG_RUNNING_JOBS = -14;
	static final Integer SOCKET_DATA = -20;
	static final Integer EVENTS = -21;
	static final Integer NO_OF_CONN_LEAK = -22;
	/**
	 * Used only as the extra buffer capacity reserved for the marker in getByteArray.
	 */
	static final Integer DATA_TYPE_LENGTH = 3;
	
    /**
     * Null when the property is unset, and every encoder still writes it under PORT_NO, so
     * decoders must cope with a null port.
     */
    private static Integer portNo ;
    private static Logger logger;
    
    static{
    	
    	// A non-numeric property value makes parseInt throw during class initialisation, which
    	// surfaces as ExceptionInInitializerError.
    	String port = System.getProperty("com.zoho.instrument.client.port");
    	if( port != null ){
    		portNo = Integer.parseInt(port);
    	}
    	logger = Logger.getLogger(Marshaller.class.getName() );
    }
    
    public static Integer getClientPort(){
    	return portNo;
    }
    
    /**
     * Each element goes through valueToJavaObject, so nested arrays and maps are converted
     * recursively into ArrayList and HashMap.
     */
    private static List asArray(ArrayValue arrayValue)throws IOException{

    	ArrayList list = new ArrayList();

      	for(int i = 0; i < arrayValue.size(); i++){
      		Value val = arrayValue.get(i);
            Object obj = valueToJavaObject(val);
        	
        	list.add(obj);
        }
        return list;
    }
    
    /**
     * Keys are converted by the same rules as values, so an integer key arrives as Integer when it
     * fits, which lets the decoders look entries up with the Integer constants above.
     */
    private static Map asMap(MapValue mapValue) throws IOException{
    	
    	HashMap finalMap = new HashMap();
      	Value[] valueArray = mapValue.getKeyValueArray();
    	
      	Object key = null;
      	Object value = null;
      	
    	// the array holds keys and values alternately, so only every second entry is a key
    	for(int i = 0; i < valueArray.length; i += 2){
	
    		Value key_mess = valueArray[i];
    		key = valueToJavaObject(key_mess);
    		
    		Value value_mess = mapValue.get(key_mess);
    		value = valueToJavaObject(value_mess);
    			
    		finalMap.put(key, value);
    	
    	}
    	
    	return finalMap;
    }
    
    /**
     * The cast throws ClassCastException if the top-level packed value is not a map.
     */
    private static Map asMap(byte [] rawData) throws IOException{
    	
    	MessagePack msgPack = new MessagePack();
    	MapValue mapValue = (MapValue) msgPack.read(rawData);
    	return asMap(mapValue);
    }
    
    
    /**
     * Returns Boolean, UTF-8 String, Integer or Long, Double, HashMap or ArrayList; any other
     * type, such as nil, falls to the default branch and yields null.
     */
    private static Object valueToJavaObject(Value value) throws IOException{
    	
    	Object obj = null;
    	
    	switch (value.getType()) {
        case BOOLEAN:
        	obj = value.asBooleanValue().getBoolean();
        	break;
        case RAW:
        	obj = new String(value.asRawValue().getByteArray(), "utf-8");
        	break;
        case INTEGER:
        	long longValue = value.asIntegerValue().longValue();
        	// Integers that fit are returned as Integer so the many (Integer) casts on header
        	// values work; larger and smaller values stay Long.
        	if( longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE){ //values that fit are kept as Integer
        		obj = (int) longValue;
        	}
        	else{
    			obj = longValue;
        	}
        	break;
        // Both float and double encodings come back as Double.
        case FLOAT:
        	obj = value.asFloatValue().getDouble();
        	break;
        case MAP:
        	MapValue mapValue = value.asMapValue();
        	obj = asMap(mapValue);
        	break;
        case ARRAY:
        	List list = asArray( value.asArrayValue() );
        	obj = list;
        	break;
		default:
			break;
    	}
    	return obj;
	}
    
	/**The method is used to convert the given object to an integer keyed map
     * after processing all the child Objects.
     * 
     * @param metrics
     * @return
     * @throws Exception 
     */
    public static Map marshall(Object metrics) throws Exception{
    	
    	// Branches are tried in this order, and each overload is fixed at compile time by the
    	// static type of the cast or getter. A Set passed here always goes to marshaller as
    	// IO-analytics maps. Any unmatched object is cast to a List and throws ClassCastException
    	// if it is not one.
    	if( metrics instanceof Request ){
    		return marshall( (Request) metrics);
    	}
    	else if( metrics instanceof TrackerDataStore.TrackerDataContent ){
    		return marshall( ((TrackerDataStore.TrackerDataContent)metrics).getTrackerData() );
    	}
    	else if( metrics instanceof HistogramDispatcher.HistogramContent ){
    		return marshall( (HistogramDispatcher.HistogramContent)metrics );
    	}
    	else if( metrics instanceof Set){
    		return marshaller((Set<Map<Integer, Object>>) metrics);
    	}
    	else if( metrics instanceof TSHandler.TSDataContent ){
    		return marshallTSData((TSHandler.TSDataContent) metrics);
    	}
    	else if( metrics instanceof ThreadDataHandler.ThreadDataContent ){
    		return marshallThreadData((ThreadDataHandler.ThreadDataContent) metrics);
    	}
    	else if( metrics instanceof SQLObject){
    		return marshallSQLObject( (SQLObject) metrics);
    	}
    	else if( metrics instanceof TEHandler.TELongRunningRequests){
    		return marshallTERequest((TEHandler.TELongRunningRequests)metrics);
    	}
    	else if( metrics instanceof IOAnalyticsHandler.SocketData ){
    		return marshallSocketData((IOAnalyticsHandler.SocketData)metrics);
    	}
    	else if( metrics instanceof EventHandler.EventListVO ){
    		return marshallEventList((EventHandler.EventListVO)metrics);
    	}
    	else{
    		return marshall( (List<StatsVO>) metrics);
    	}
    }
    
    /**
     * Items go under keys 1..n in the set's iteration order with n under NO_OF_METRICS, so an
     * empty set yields only the three header entries.
     */
    private static Map marshallSocketData(IOAnalyticsHandler.SocketData metrics) {
		Set set = metrics.getSet();
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Iterator iterator = set.iterator();
		int index = 0 ;
		while( iterator.hasNext() ){
			map.put(METR_TYPE + index, iterator.next());
			index++;
		}
		map.put(PORT_NO, portNo);
		map.put(NO_OF_METRICS, index);
		map.put(DATA_TYPE, SOCKET_DATA);
		return map;
	}

	/**
	 * Two threads, for example, land at keys 1 and 2 with NO_OF_METRICS 2, which
	 * unmarshallThreadData reads back with its inclusive loop from 1 to 2.
	 */
	private static Map marshallThreadData(ThreadDataHandler.ThreadDataContent metrics) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Set<ThreadInfoVO> set = metrics.getThreadInfoSet();
		int index = 0;
		for(ThreadInfoVO th : set){
			map.put( (METR_TYPE + index), th.asMap() );
			index++;
		}
		map.put(PORT_NO, portNo);
		map.put(NO_OF_METRICS, index);
		map.put(DATA_TYPE, HANGED_THREAD);
		return map;
	}
	
	/**
	 * Entries that rebuild to equal ThreadInfoVO objects collapse in the HashSet, and a missing
	 * NO_OF_METRICS throws when unboxed for the loop.
	 */
	private static ThreadDataHandler.ThreadDataContent unmarshallThreadData(Map<Integer, Object> map) {
		Set<ThreadInfoVO> set = new HashSet<ThreadInfoVO>();
		Integer index = (Integer) map.get(NO_OF_METRICS);
		for(int i=METR_TYPE; i<=index; i++){
			set.add(ThreadInfoVO.getObject( (Map<Integer, Object> )map.get(i)));
		}
		return new ThreadDataHandler.ThreadDataContent(set);
	}
	/**
	 * Same layout as thread data, with each TERequest flattened by asMap and the map tagged
	 * LONG_RUNNING_JOBS.
	 */
	private static Map marshallTERequest(TEHandler.TELongRunningRequests metrics) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Set<TERequest> set = metrics.getRequestSet();
		int index = 0;
		for(TERequest req : set){
			map.put( (METR_TYPE + index), req.asMap() );
			index++;
		}
		map.put(PORT_NO, portNo);
		map.put(NO_OF_METRICS, index);
		map.put(DATA_TYPE, LONG_RUNNING_JOBS);
		return map;
	}

	/**
	 * Mirrors unmarshallThreadData, reading keys 1 to the stored count and rebuilding each entry
	 * with TERequest.getObject.
	 */
	private static TEHandler.TELongRunningRequests unmarshallTERequests(Map<Integer, Object> map) {
		Set<TERequest> set = new HashSet<TERequest>();
		Integer index = (Integer) map.get(NO_OF_METRICS);
		for(int i=METR_TYPE; i<=index; i++){
			set.add(TERequest.getObject( (Map<Integer, Object> )map.get(i)));
		}
		return new TEHandler.TELongRunningRequests(set);
	}
	
	
    /**This method is used to compress the histogram data if any
     * duplicate keys and values.
     * @param hisCon 
     * @return
     */
    private static Map marshall(HistogramDispatcher.HistogramContent hisCon) {
		
    	
		// compressStats rewrites compressable values inside each VO's map with payload IDs, so it
		// runs before those maps are stored under keys 1..n; its value-to-ID table travels under
		// PAY_LOAD.
		Map payLoadMap = compressStats( hisCon.voList );
		Map<Integer, Object> outerMap = new HashMap();
    	List<HistogramVO> voList = hisCon.getHistogramList();
    	int index = 0;
    	for( HistogramVO vo : voList ){
    		outerMap.put(HISTOGRAM_TYPE + index, vo.valueMap);
    		index++;
    	}
    	
    	outerMap.put(NO_OF_METRICS, index);
    	outerMap.put(PORT_NO, portNo);
    	outerMap.put(DATA_TYPE, HISTOGRAM_DATA_TYPE);
    	outerMap.put(PAY_LOAD, payLoadMap);
		return outerMap;
	}

	/**This method is used to convert the given request, its calls and
     * its unreturned connections into a map
     * 
     * @param request The instance of Request that has to be converted 
     * @return The map of the request along with the port of the device 
	 * @throws Exception 
     */
    private static Map marshall(Request request) throws Exception {
    	
    	// Call maps come back with compressable values already replaced by payload IDs, in the
    	// order getRemoteCalls yields them.
    	CompresssionVO vo = compressRequest(request);
    	Map payLoad = vo.payLoadMap;
    	int noOfCalls = 0;
    	// The request's own fields share this map, so a field key equal to a header key or to 150
    	// and above would be overwritten by the entries added below.
    	Map requestMap = request.asMap();
    	for( Map map : vo.mapList ){
    		// Three calls, for example, land at 150, 151 and 152, and NO_OF_REQ becomes 3.
    		requestMap.put(CALL_PREFIX + noOfCalls, map);
    		noOfCalls++;
    	}
    	requestMap.put(NO_OF_REQ, noOfCalls);
    	Map<Integer,ConnectionInfo> conMap = request.getConnectionUnReturned();
    	int noOfConnectionLeaks = 0;
    	for(Integer connectionId : conMap.keySet() ){
    		// Leaks continue after the calls, so with three calls and two leaks they take 153 and
    		// 154; connection IDs are not used as keys, only the running count.
    		requestMap.put(CALL_PREFIX + noOfCalls+noOfConnectionLeaks , conMap.get(connectionId).asMap() );
    		noOfConnectionLeaks++;
    	}
    	requestMap.put(NO_OF_CONN_LEAK, noOfConnectionLeaks);
    	requestMap.put(PORT_NO, portNo);
    	requestMap.put(DATA_TYPE, REQ_DATA_TYPE);
    	requestMap.put(PAY_LOAD, payLoad);
    	return requestMap;
    }
    
    /**This method is used to convert the list of StatsVO to a map
     * 
     * @param statsList
     * @return
     * @throws Exception 
     */
    private static Map marshall(List<StatsVO> statsList) throws Exception {
    	
    	// Runs before the loop because it replaces compressable values in each StatsVO's map with
    	// IDs counted from 1.
    	Map payLoadMap = compressStats(statsList);

		Map<Integer, Object> outerMap = new HashMap();
    	int index = 0;
    	for( StatsVO stats : statsList ){
    		outerMap.put(METR_TYPE + index, stats.valueMap);
    		index++;
    	}
    	outerMap.put(PAY_LOAD, payLoadMap);
    	outerMap.put(NO_OF_METRICS, index);
    	outerMap.put(PORT_NO, portNo);
    	outerMap.put(DATA_TYPE, PARAM_METRIC_TYPE);
    	return outerMap;
    }
    
    /**This method is used to convert the set of TrackerData to a map
     * 
     * @param tdSet
     * @return
     * @throws Exception 
     */
    private static Map marshall(Set<TrackerData> tdSet) throws Exception {
    	
    	// Version 1 makes compressTrackerData skip the per-field ID substitution, and writing it
    	// under VERSION makes the decoder take the same path.
    	int version  = 1; 
    	CompresssionVO vo = compressTrackerData(tdSet, version);
    	Map payLoadMap = vo.payLoadMap;
    	
    	List<Map> mapList = vo.mapList;
    	Map<Integer, Object> outerMap = new HashMap();
    	int index = 0;
    	for( Map map : mapList ){
    		outerMap.put(TRACKER_TYPE + index, map);
    		index++;
    	}
    	outerMap.put(PAY_LOAD, payLoadMap);
    	outerMap.put(NO_OF_METRICS, index);
    	outerMap.put(PORT_NO, portNo);
    	outerMap.put(DATA_TYPE, TD_DATA_TYPE);
    	outerMap.put(VERSION, version);
    	return outerMap;
    }
    
    /**This method is used to return the set of TrackerData from the map
     * 
     * @param tdMap
     * @return
     * @throws Exception 
     */
    public static Set<TrackerData> unmarshallTrackerData(Map tdMap) throws Exception{
    	
    	int noOfRecords = (Integer)tdMap.remove(NO_OF_METRICS);
    	// A map without VERSION is treated as version 0, which turns on the per-field ID lookup in
    	// deCompressTrackerData.
    	int version = tdMap.get(VERSION)==null ? 0 : (Integer) tdMap.get(VERSION);
    	Set<TrackerData> returnSet = new HashSet();
    	// The payload table arrives as value-to-ID and is reversed once into ID-to-value for all
    	// records.
    	Map reversePayLoadMap = reverseMap( (Map)tdMap.remove(PAY_LOAD) );

    	// Records are read from keys 1..n; decompression runs before loadValues so each
    	// TrackerData is filled from restored values.
    	for( int i = 0; i < noOfRecords; i++){
    		Map oneMap = (Map)tdMap.get( TRACKER_TYPE+i );
    		TrackerData data = new TrackerData();
    		deCompressTrackerData( data, oneMap, reversePayLoadMap, version );
    		data.loadValues(oneMap);
    		returnSet.add(data);
    	}
    	
		return returnSet;
    }
        
    /**This method is used to return the Request from the map
     * 
     * @param requestMap
     * @return
     * @throws Exception 
     */
    private static Request unmarshallRequest(final Map requestMap) throws Exception{
    	
    	// The request map is decoded through ObjectMapper as a Call and cast, so it must describe
    	// a Request or the cast throws.
    	Request req = (Request) createCall( requestMap );  
    	req.loadValues(requestMap);
    	// The port is kept as a string, and a missing PORT_NO leaves it null rather than 0.
    	req.setPort( requestMap.get(PORT_NO) == null ? null : requestMap.get(PORT_NO).toString() );
    	int noOfRequest = (Integer) requestMap.remove(NO_OF_REQ);
    	Map payLoadMap = (Map) requestMap.remove(PAY_LOAD);
    	// Fills a zero end time on the request from its start plus duration before the calls are
    	// processed.
    	setEndTime(req);

		
    	for( int i = 0; i < noOfRequest; i++ ){	
    		Map callMap = (Map) requestMap.get(CALL_PREFIX+i);	
    		Call call = createCall( callMap );
    		// deCompressCallMap reverses the payload table again on each call, so the map passed
    		// here stays in value-to-ID form.
    		deCompressCallMap( call, callMap, payLoadMap );
    		call.loadValues(callMap);
			req.callArray.add(call);
			// Call start times arrive as offsets from the request start and are made absolute
			// before setEndTime. A request at 1000 with a call at offset 25, duration 10 and no
			// end time gives start 1025 and end 1035. Running setEndTime first would compute the
			// end from the offset.
			setStartTimeForCall( req, call );
			setEndTime(call);
    	}
    	// Without NO_OF_CONN_LEAK the request's unreturned connections are left unset.
    	Integer noOfCon = (Integer) requestMap.remove(NO_OF_CONN_LEAK);
    	if( noOfCon != null ){
    		Map<Integer, ConnectionInfo> connectionUnReturned = new HashMap<Integer, ConnectionInfo>();
	    	for(int i=0; i<noOfCon; i++){
	    		// Matches the encoder: leaks follow the last call at 150 plus the call count.
	    		Map conMap = (Map) requestMap.get(CALL_PREFIX+noOfRequest+i);
	    		ConnectionInfo info = ConnectionInfo.loadValues(conMap);
	    		connectionUnReturned.put(info.getConnectionId(), info);
	    	}
	    	req.setConnectionUnreturned(connectionUnReturned);
    	}
		return req;
    }
    
    /**This method is used to return the metric object from the given MapValue
     * 
     * @param mapValue
     * @return
     * @throws Exception 
     */
    public static Object unmarshall(MapValue mapValue) throws Exception{
    	
    	// Everything below works on plain Java maps with Integer keys from asMap; a missing
    	// DATA_TYPE makes the intValue call throw NullPointerException.
    	Map map = asMap(mapValue);
    	Integer dataType = (Integer) map.remove(DATA_TYPE);
    	// A client running without the port property sends a null port, which reads as 0.
    	int port = map.get(PORT_NO) == null ? 0 : (Integer) map.get(PORT_NO);
    	// Header values are boxed Integers, so they are compared by intValue and boxing identity
    	// plays no part.
    	if( dataType.intValue() == REQ_DATA_TYPE.intValue() ){
    		return unmarshallRequest(map);
    	}
    	else if( dataType.intValue() == PARAM_METRIC_TYPE.intValue() ){
    		// The param-metric and histogram decoders carry the port as the last list element
    		// instead of setting it on an object.
    		return unmarshallParamMetric(map);
    	}
    	else if( dataType.intValue() == HISTOGRAM_DATA_TYPE.intValue() ){
    		return unmarshallHistogram(map);
    	}
    	else if( dataType.intValue() == TD_DATA_TYPE.intValue() ){
    		Set<TrackerData> trackerDataSet = unmarshallTrackerData(map);
    		TrackerDataStore.TrackerDataContent content = new TrackerDataStore.TrackerDataContent(trackerDataSet);
    		content.setPort(port);
    		return content;
    	}
    	else if( dataType.intValue() == IO_ANALYTICS.intValue() ){
    		Set set = unmarshall(map);
    		IOAnalyticsHandler.AnalyticsData obj = new IOAnalyticsHandler.AnalyticsData(set);
    		obj.setPort(port);
    		return obj;
    	}
    	else if( dataType.intValue() == TIMESERIES_DATA.intValue() ){
    		TSHandler.TSDataContent content = unmarshallTSData(map);
    		content.setPort(port);
    		return content;
    	}
    	else if( dataType.intValue() == HANGED_THREAD.intValue() ){
    		ThreadDataHandler.ThreadDataContent content = unmarshallThreadData(map);
    		content.setPort(port);
    		return content;
    	}
    	else if( dataType.intValue() == QUERY.intValue() ){
    		SQLObject obj = unmarshallSQLObject(map);
    		obj.setPort(port);
    		return obj;
    	}
    	else if( dataType.intValue() == LONG_RUNNING_JOBS.intValue()){
    		TEHandler.TELongRunningRequests req = unmarshallTERequests(map);
    		req.setPort(port);
    		return req;
    	}
    	else if( dataType.intValue() == SOCKET_DATA.intValue() ){
    		IOAnalyticsHandler.SocketData data = unmarshallSocketData(map);
    		data.setPort(port);
    		return data;
    	}
    	else if( dataType.intValue() == EVENTS.intValue() ){
    		EventHandler.EventListVO data = unmarshallEventList(map);
    		// This branch passes the raw PORT_NO value, so a missing port stays null here instead
    		// of becoming 0.
    		data.setPort((Integer)map.get(PORT_NO));
    		return data;
    	}
    	else{
    		// Reached for any data-type code not handled above.
    		throw new Exception( "Illegal data type" );
    	}		
    }

	private static Call createCall( Map callMap ) throws Exception{

		return ObjectMapper.createCall(callMap);
	}
	
	/**
	 * Wraps each map from keys 1..n in a StatsVO without copying, decompresses them together, then
	 * appends the port. Appending afterwards matters because deCompressStats casts every element
	 * to CompressVO.
	 */
	private static List unmarshallParamMetric( Map allmetricMap ) throws Exception{
		
		int index = (Integer) allmetricMap.get(NO_OF_METRICS);
		List paramStatsLists = new LinkedList();
		
		for(int i=0; i<index; i++ ){
			Map metricMap = (Map) allmetricMap.get(METR_TYPE+i);
			StatsVO paramStats = new StatsVO();
			paramStats.valueMap = metricMap;
			paramStatsLists.add(paramStats);
		}
		
		deCompressStats(paramStatsLists, (Map) allmetricMap.get(PAY_LOAD) );
		paramStatsLists.add(allmetricMap.get(PORT_NO));
		return paramStatsLists;
	}

	/**
	 * Same steps as unmarshallParamMetric with HistogramVO, adding the port last for the same cast
	 * reason.
	 */
	private static HistogramDispatcher.HistogramContent unmarshallHistogram( Map allmetricMap ) throws Exception{
		
		int index = (Integer) allmetricMap.get(NO_OF_METRICS);
		List histVoList = new LinkedList();
		
		for(int i=0; i<index; i++ ){
			Map metricMap = (Map) allmetricMap.get(HISTOGRAM_TYPE+i);
			HistogramVO histVo = new HistogramVO();
			histVo.valueMap = metricMap;
			histVoList.add(histVo);
		}
		
		deCompressStats(histVoList, (Map) allmetricMap.get(PAY_LOAD) );
		histVoList.add(allmetricMap.get(PORT_NO));
		
		return new HistogramDispatcher.HistogramContent( histVoList );
	}
	
	/**
	 * Prefixes the marker's UTF-8 bytes to the data; the capacity reserves DATA_TYPE_LENGTH bytes
	 * for it, and the stream grows if the marker encodes longer.
	 */
	private static byte[] getByteArray( byte[] data, String markerData) throws Exception{
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length + DATA_TYPE_LENGTH);
		baos.write(markerData.getBytes("UTF-8") );
		baos.write(data);
		return baos.toByteArray();
	}
	
	/**
	 * Throws NullPointerException when the request has no port and NumberFormatException when it
	 * is not numeric.
	 */
	public static Integer getPortNo(Request req){
		return Integer.valueOf( req.getPort().toString() );
	}
	
	/**
	 * Only a zero end time is filled, so a call that already carries one keeps it.
	 */
	private static void setEndTime(Call call){
		if( call.getEndTime() == 0){
			call.setEndTime( call.getStartTime() + call.getDuration() );
		}
	}
	
	private static void setStartTimeForCall( Request request, Call call ){
		call.setStartTime( call.getStartTime() + request.getStartTime() );
	}
	
    private static CompresssionVO compressRequest( Request req ){
    	
    	// IDs are pre-incremented from -33, so the first distinct compressable value gets -32 and
    	// the next -31, and a value seen again reuses its ID.
    	int counter = -33;
    	CompresssionVO vo = new CompresssionVO();
    	Map payloadMap = new HashMap();
    	Iterator iterator = req.getRemoteCalls();
    	while( iterator.hasNext() ){
    		Call call = (Call) iterator.next();
    		Map callMap = call.asMap();
    		Set callSet = callMap.keySet();
    		for( Object key : callSet ){
    			if( call.isCompressable(key) ){
    				Object value = callMap.get(key);
    				Object payloadID = payloadMap.get(value);
    				if( payloadID == null ){
    					payloadID = ++counter;
    					payloadMap.put(value, payloadID);
    				}
    				// Replacing the value of an existing key is not a structural change, so
    				// updating callMap while iterating its key set does not throw
    				// ConcurrentModificationException.
    				callMap.put(key, payloadID);
    			}
    		}
    		vo.mapList.add(callMap);
    	}
    	
    	vo.payLoadMap = payloadMap;
    	return vo;
    }
    
    private static void deCompressCallMap( Call call, Map callMap, Map payLoadMap ){
    	
    	// Turns the value-to-ID table into ID-to-value for the lookups below.
    	payLoadMap = reverseMap(payLoadMap);
		Set set = callMap.keySet();
		Object value;
		
		for( Object callKey : set ){
			if( call.isCompressable(callKey) ){
				
				value = payLoadMap.get( callMap.get(callKey) );
				// An ID with no table entry leaves the field as received instead of setting it to
				// null.
				if( value == null ){
					continue;
				}
				callMap.put(callKey, value);
			}
		}
    }
    
    private static CompresssionVO compressTrackerData( Set<TrackerData> tdSet, int version ){
    	
    	CompresssionVO vo = new CompresssionVO();
    	Map<Object, Object> payLoadMap = new HashMap();
    	// Starts at 50 and is shared with compressMap, so IDs from 51 upward stay unique across
    	// field values and nested map keys and values in one table.
    	AtomicInteger counter = new AtomicInteger(50);

    	for( TrackerData data : tdSet ){
    		Map<Integer, Object> map = data.asMap();
    		Set<Integer> keyList = map.keySet();
    		for( Integer key : keyList ){
    			Object value = map.get(key);
    			if( value instanceof Map){
    				value = compressMap((Map<Object, Object>) value, counter, payLoadMap);
    			}
				// The per-field substitution runs only for version 0; marshall passes 1, so
				// top-level field values are then left as they are.
				if( version == 0 && data.isCompressable(key) ){
    				Object payLoadID = payLoadMap.get(value);
    				if( payLoadID == null ){
    					payLoadID = counter.incrementAndGet();
    					payLoadMap.put(value, payLoadID);
    				}
    				map.put( key, payLoadID );
    			}
    		}
    		vo.mapList.add(map);
    	}
    	vo.payLoadMap = payLoadMap;
    	return vo;
    }
    
    /**
     * Keys and values share one table and counter, so a key equal to an earlier value reuses its
     * ID. With the counter at 50, "a"->"b" becomes 51->52, and a later "b"->"a" becomes 52->51.
     */
    private static Map<Object,Object> compressMap( Map<Object, Object> map, AtomicInteger count, Map<Object, Object> payLoadMap ){
    	
    	Map<Object, Object> returnMap  = new HashMap<Object, Object>();
    	Set<Object> set = map.keySet();
    	for( Object key : set ){
    		Object value = map.get(key);
    		Object payLoadKeyID = payLoadMap.get(key);
    		if( payLoadKeyID == null ){
    			payLoadKeyID = count.incrementAndGet();
    			payLoadMap.put( key, payLoadKeyID );
    		}
    		Object payLoadValueID = payLoadMap.get(value);
    		if( payLoadValueID == null ){
    			payLoadValueID = count.incrementAndGet();
    			payLoadMap.put( value, payLoadValueID );
    		}
    		returnMap.put(payLoadKeyID, payLoadValueID);
    	}
    	return returnMap;
    }
    
    /**
     * An ID missing from the reversed table becomes a null key or value, and several unknown key
     * IDs collapse into the single null key.
     */
    private static Map<Object,Object> deCompressMap( Map<Object, Object> map,  Map<Object, Object> payLoadReverseMap ){
    	
     	Map<Object, Object> returnMap  = new HashMap<Object, Object>();
     	Set<Object> set = map.keySet();
    	for( Object key : set ){
    		Object value = map.get(key);
    		Object payLoadKeyID = payLoadReverseMap.get(key);
      		Object payLoadValueID = payLoadReverseMap.get(value);
    		returnMap.put( payLoadKeyID, payLoadValueID);
    	}
    	return returnMap;
    }
    
    private static Map compressStats( List<?> voList ){
   
    	CompressVO stats;
    	Map<Object, Integer> payLoadMap = new HashMap<Object, Integer>();
    	// IDs count up from 1 per call, and each element must be a CompressVO. The VOs' own maps
    	// are rewritten in place, so after marshalling they hold IDs, not the original values.
    	int counter = 0;
    	for( Object statsObj : voList ){
    		stats = (CompressVO) statsObj;
    		
    		Set<Integer> statsKeySet = stats.getValueMap().keySet();
    		for( Integer key : statsKeySet ){
    			if( stats.isCompressable(key) ){
    				Object value = stats.getValueMap().get(key);
    				Integer payLoadID = payLoadMap.get(value);
    				if( payLoadID == null ){
    					payLoadID = ++counter;
    					payLoadMap.put(value, payLoadID);
    				}
    				stats.getValueMap().put(key, payLoadID);
    			}
    		}
    	}
    	return payLoadMap;
    }
   
    private static void deCompressTrackerData( TrackerData data, Map<Integer, Object> valueMap, Map payLoadMap, int version ){
    	
 		Set<Integer> keySet = valueMap.keySet();
 		for( Integer key : keySet ){
 			Object value = valueMap.get(key);
 			if( value instanceof Map){
 				value = deCompressMap((Map<Object, Object>) value, payLoadMap);
 			}
 			// For version 0, a value is replaced only when the reversed table knows it; otherwise
 			// the field keeps what was received.
 			if( version == 0 && data.isCompressable(key) ){
 				Object actualValue = payLoadMap.get(value);
     			if( actualValue != null ){
     				valueMap.put(key, actualValue);
     			}
     		} 
    	}
    }
    
    private static void deCompressStats( List<?> voList, Map payLoadMap ){
   
    	CompressVO compressVO;
    	Map<Integer, Object> statsMap;
    	
    	// Reverses to ID-to-value, then swaps IDs back only for compressable keys whose ID is
    	// known.
    	payLoadMap = reverseMap(payLoadMap);
    	for( Object voObj : voList ){
    		compressVO = (CompressVO) voObj;
    		statsMap = compressVO.getValueMap();
    		Set<Integer> statsKeySet = statsMap.keySet();
    		for( Integer key : statsKeySet ){
    			Object payLoadID = statsMap.get(key);
    			if( compressVO.isCompressable(key) ){
	    			Object value = payLoadMap.get(payLoadID);
	    			if( value != null ){
	    				statsMap.put(key, value);
	    			}
    			}
    		}
    	}
    }

    /**
     * Swaps keys and values, and when two keys share a value only the one iterated last survives;
     * the payload tables avoid this by giving each distinct value its own ID.
     */
    private static Map reverseMap(Map map){
    	
		HashMap newMap = new HashMap();
		Set set = map.keySet();
		for( Object key : set ){
			newMap.put( map.get(key), key);
		}
		return newMap;
    }
    
    /**
     * This method is used to compress the Map of IOAnalytics object
     * <IP, IOAnalytics> and obtain the Set<Map<Integer, Object>>
     * @param map Map<IP, IOAnalytics>
     * @return Set<Map<Integer, Object>>
     */
    public static Set<Map<Integer, Object>> compressMap( ConcurrentHashMap map){
    	
    	// The addresses are dropped and only the IOAnalytics maps are kept, and the HashSet
    	// collapses maps that are equal.
    	Set<Map<Integer, Object>> payLoad = new HashSet<Map<Integer, Object>>();
    	Set<Object> keySet = map.keySet();
    	for( Object address : keySet ){
    		IOAnalytics analytics = (IOAnalytics) map.get(address);
    		Map localMap = IOAnalytics.asMap(analytics);
    		payLoad.add(localMap);
    	}
    	return payLoad;
    }
    
    public static Set<IOAnalytics> decompressMap( Set<Map<Integer, Object>> set ){
	
    	// Rebuilds each IOAnalytics from its map; the sender's set order is not preserved.
    	Set<IOAnalytics> finalSet = new HashSet<IOAnalytics>();
		Iterator iterator = set.iterator();
		Map localMap;
		while(iterator.hasNext()){
			localMap = (Map)iterator.next();
			IOAnalytics analytics = IOAnalytics.getObject(localMap);
			finalSet.add(analytics);
		}
		return finalSet;
    }
    
    /**
     * Stores IO-analytics maps under keys 1..n tagged IO_ANALYTICS, which unmarshall(MapValue)
     * sends back through unmarshall(Map).
     */
    public static Map<Integer, Object> marshaller( Set<Map<Integer, Object>> set) {
    	
    	Map<Integer, Object> map = new HashMap();
		Iterator iterator = set.iterator();
		int index = 0;
		while( iterator.hasNext() ){
			map.put( METR_TYPE+index, iterator.next() );
			index++;
		}
		map.put(DATA_TYPE, IO_ANALYTICS);
		map.put(PORT_NO, portNo);
		map.put(NO_OF_METRICS, index);
		return map;
    }
    
	/**
	 * Reads keys 1 to NO_OF_METRICS back into a set; a missing NO_OF_METRICS fails on unboxing.
	 */
	public static Set unmarshall( Map<Integer, Object> map ){
    	
    	Set<Map>set = new HashSet();
    	int index = (Integer) map.get(NO_OF_METRICS);
    	// The loop is inclusive because items sit at 1..n, and a missing key adds null to the set.
    	for( int i = METR_TYPE; i<=index; i++ ){
    		set.add( (Map) map.get(i) );
    	}
		return set;
	}

	/**
	 * Each ParamVO is flattened by TSHandler.asMap, and equal maps collapse in the HashSet.
	 */
	public static Set<Map<Integer, Object>> compressTSDataSet(Set<ParamVO> set) {
		
		Set<Map<Integer, Object>> returnSet = new HashSet<Map<Integer, Object>>();
		for( ParamVO vo : set ){
			returnSet.add( TSHandler.asMap(vo) );
		}
		return returnSet;
	}
	
	
	public static Set<ParamVO> decompressTSDataSet(Set<Map<Integer, Object>> set) throws Exception {
		
		Set<ParamVO> returnSet = new HashSet<ParamVO>();
		for( Map<Integer, Object> map : set ){
			returnSet.add( TSHandler.getObject(map) );
		}
		return returnSet;
	}
	
	public static Map<Integer, Object> marshallTSData(TSHandler.TSDataContent content) {
		
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Set<Map<Integer, Object>> set = compressTSDataSet( content.getTsSet() );
		Iterator iterator = set.iterator();
		int index = 0;
		while( iterator.hasNext() ){
			map.put(METR_TYPE+index, iterator.next() );
			index++;
		}
		map.put(PORT_NO, portNo);
		map.put(DATA_TYPE, TIMESERIES_DATA);
		map.put(NO_OF_METRICS, index);
		return map;
	}

	public static TSHandler.TSDataContent unmarshallTSData(Map<Integer, Object> map) throws Exception {
		
		Set<Map<Integer, Object>> tsSet = new HashSet<Map<Integer, Object>>();
		// Reading the count through toString accepts it whether it was decoded as Integer or Long.
		int index = Integer.valueOf( map.get(NO_OF_METRICS).toString() );
		for(int i=METR_TYPE; i<=index; i++){
			tsSet.add( (Map) map.get(i) );
		}
		return new TSHandler.TSDataContent(decompressTSDataSet(tsSet));
	}
	
    /**
     * Same layout as time-series data, with each Event flattened by asMap and the map tagged
     * EVENTS.
     */
    private static Map marshallEventList(EventHandler.EventListVO metrics) {
		
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Set<Map<Integer, Object>> set = compressEventList( metrics.getSet() );
		Iterator iterator = set.iterator();
		int index = 0;
		while( iterator.hasNext() ){
			map.put(METR_TYPE+index, iterator.next() );
			index++;
		}
		map.put(PORT_NO, portNo);
		map.put(DATA_TYPE, EVENTS);
		map.put(NO_OF_METRICS, index);
		return map;
	}
    
    private static Set<Map<Integer, Object>> compressEventList(Set<Event> set) {
		
		Set<Map<Integer, Object>> obj = new HashSet<Map<Integer,Object>>();
		for( Event event : set ){
			obj.add(event.asMap());
		}
		return obj;
	}	
    
    private static EventHandler.EventListVO unmarshallEventList( Map<Integer, Object> map ){
		
		Set<Map<Integer, Object>> eventSet = new HashSet<Map<Integer, Object>>();
		// Keys 1 to the count are read inclusively, matching marshallEventList.
		int index = Integer.valueOf( map.get(NO_OF_METRICS).toString() );
		for(int i=METR_TYPE; i<=index; i++){
			eventSet.add( (Map<Integer, Object>) map.get(i) );
		}
		return new EventHandler.EventListVO(decompressEventList(eventSet));
	}
    
    private static Set<Event> decompressEventList(Set<Map<Integer, Object>> eventSet) {
		
    	Set<Event> set = new HashSet<Event>();
		for( Map<Integer, Object> eventAsMap : eventSet ){
			set.add( Event.getObject( eventAsMap ) );
		}
		return set;
	}
    
	
    private static IOAnalyticsHandler.SocketData unmarshallSocketData(Map map){
    	
    	Set<Map<Integer, Object>>set = new HashSet<Map<Integer, Object>>();
    	// Same inclusive read as the other set decoders, with the maps rebuilt into IOAnalytics by
    	// decompressMap.
    	int index = Integer.valueOf( map.get(NO_OF_METRICS).toString() );
    	for( int i = METR_TYPE; i<=index; i++ ){
    		set.add( (Map<Integer, Object>) map.get(i) );
    	}
    	return new IOAnalyticsHandler.SocketData(decompressMap(set));
    }

	   
	/**
	 * Holds an encoder's output: item maps in input iteration order, and the value-to-ID table
	 * later sent under PAY_LOAD.
	 */
	static class CompresssionVO{
    	List<Map> mapList = new ArrayList<Map>();
    	Map<Object, Object> payLoadMap = new HashMap<Object, Object>();
    }
	
	private static Map<Integer, Object> marshallSQLObject(SQLObject obj){
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(PORT_NO, portNo);
		map.put(DATA_TYPE, QUERY);
		map.put(NO_OF_METRICS, 1);
		// A single query goes under key 2 (METR_TYPE + 1) with a count of 1.
		map.put(METR_TYPE+1, obj.asMap());
		return map;
	}
	
	private static SQLObject unmarshallSQLObject(Map<Integer, Object> map){
		int index = Integer.valueOf( map.get(NO_OF_METRICS).toString() );
    	// METR_TYPE plus the stored count 1 lands on the same key 2 that marshallSQLObject wrote.
    	Map<Integer, Object>sqlMap = (Map<Integer, Object>) map.get(METR_TYPE+index);
		return SQLObject.getObject(sqlMap);
	}
}
