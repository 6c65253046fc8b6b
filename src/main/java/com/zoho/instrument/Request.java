/*
 * Tracks one unit of work on a thread, from start() to complete(). start() sets the start time and
 * takes a first CPU and allocation reading. It also takes a log id from a shared counter and
 * writes a fixed-width row into a shared request-tracing store, keeping the row's position. While
 * the request runs, child calls go into callArray, byte counters grow through addTx/addRx and the
 * SQL adders, and each connection handed out by getConnectionId stays in connectionUnreturned
 * until connectionReturned removes it. complete() takes a second reading so the fields hold the
 * difference, marks the request for sending when its status counts as failed or connections are
 * still held, and then deletes the tracing row. asMap and loadValues move the fields to and from a
 * map keyed by the integer codes in RequestMarshallerUtil.
 */
package com.zoho.instrument;

import com.zoho.instrument.agent.CallReferenceHandler;
import com.zoho.instrument.memory.MemoryAllocation;
import com.zoho.instrument.memorymapping.DMRequestTracing;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class Request extends Call{

	private long userid;
	private long iamId;
	public enum requestType{APP_REQUEST, WEB_REQUEST, SCHEDULE_REQUEST, INMEMORY_REQUEST, MQCONSUMER_REQUEST};
	/**
	 * Shared by every Request, so log ids are unique across the JVM and start at 1 after class
	 * load.
	 */
	public static AtomicLong logCounter = new AtomicLong();
	private int _requestType;	
	private int responseStatus=-1;	
	private long cpuTime;
	private long userCpuTime;	
	private long memoryAllocated;	
	private long blockedCount;
	private long waitedCount;
	private long waitedTime;
	private long blockedTime;
	private long threadId;	
	private String ip;
	private String url;	
	private String reffererurl;
	private String port;
	private long bytesIn;
	private long bytesOut;	
	private String chain;
	private long sql_bytes_in;
	private long sql_bytes_out;
	private int noOfRemoteCalls;
	private int connectionId;
	private int txn_timedout;
	/**
	 * Stays -1 until start() or setStartPosition assigns a row in the tracing store.
	 */
	private int position = -1;//position in requesttracing file
	private long customField1;
	private Long customFieldID;
	private String customString;
	public static final Integer FAILED_STATUS=1;
	public static final Integer HANGED_STATUS=2;
	public static final Integer INCOMPLETE_STATUS=3;
	public static final Integer HIGH_CPU_STATUS=4;
	public boolean canBeInstrumented = true;
	private boolean holdQueries = false;
	private long logId;
	private static Logger logger = Logger.getLogger(Request.class.getName());
	/**
	 * Once this is true, markToSend never sets it back to false.
	 */
	boolean markedToSend=false;
	/**
	 * A configured size of 0 falls back to 100, and any other value is used as it is. Both sizes
	 * are declared before callArray, and field initializers run in order, so they are set when the
	 * array is built.
	 */
	private int innerArraySize = Configuration.getFromConstantMap(Configuration.Constants.INNER_ARRAY_SIZE)==0?100:Configuration.getFromConstantMap(Configuration.Constants.INNER_ARRAY_SIZE);
	private int outerArraySize = Configuration.getFromConstantMap(Configuration.Constants.OUTER_ARRAY_SIZE)==0?100:Configuration.getFromConstantMap(Configuration.Constants.OUTER_ARRAY_SIZE);
	public CallArray callArray = new CallArray(outerArraySize,innerArraySize);
	private CummulativeMap cummulativeMap = new CummulativeMap();
	private Map<Integer, ConnectionInfo> connectionUnreturned = new HashMap<Integer, ConnectionInfo>();
	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
	long oldCpuTime; //previously captured cpu time
	long oldThreadBlockedCount; // captured thread blocked count
	long noOfSameStateSeen; //number of times the thread was found in the same thread cpu time & block count
	long oldWaitedCount; //previously captured thread waited count
	public int currentDataSize; // size of all captured strings until request completion (URL,refererrURL,exceptions etc.,)
	/**
	 * Captured when the object is constructed. The CPU and allocation readings are always taken
	 * for this thread, whichever thread later calls complete().
	 */
	Thread currentThread = Thread.currentThread();
	/**
	 * Both switches are read once at class load. Boolean.getBoolean is true only when the system
	 * property equals "true", ignoring case.
	 */
	private static boolean memory_monitoring_disabled = Boolean.getBoolean(Request.class.getName() + ".disableMemMon");
	static boolean cpu_monitoring_disabled = Boolean.getBoolean(Request.class.getName() + ".disableCPUMon");
	/**
	 * Histograms stay on for any configured value except -1.
	 */
	private static Boolean enableHistogram = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_HISTOGRAM)!=-1;
	/**
	 * One tracing store is shared by all requests; each request owns only the row at its own
	 * position.
	 */
	private static DMRequestTracing reqTracing = new DMRequestTracing();
	
	public boolean hasCrossedSF = true;
	
	@Override
	public void start(){
		// startTime must be set before asStringArray runs below, because the tracing row includes
		// it.
		startTime = System.currentTimeMillis();
		setStartTime(startTime);		
		setCallType(ObjectMapper.getCodeForClass(Request.class));
		computeCpuTimeAndMemoryAllocated();
		setLogId(incrementAndGetLogId());
		// The URL is usually unset at this point, so the first row carries "NotSet" and setURL
		// rewrites the row later.
		position = reqTracing.addRequest(asStringArray());
		//To Handle io analytics
		IOAnalytics.setReqThreadLocal(this);
	}
	
	/**
	 * Returns -1 instead of failing start() if the counter throws.
	 */
	private long incrementAndGetLogId() {
		long value = 0l;
		try {
			value = logCounter.incrementAndGet();
		}catch(Throwable th) {
			value = -1l;
		}
		return value;
	}

	/**
	 * Called once from start() and once from complete(). At start the fields are 0, so they take
	 * the absolute thread readings. At complete the earlier reading is subtracted. For example,
	 * 1200 ms of CPU at start and 1450 ms at complete leave cpuTime at 250. The getters clamp
	 * negatives to 0, so a negative first reading is subtracted as 0.
	 */
	void computeCpuTimeAndMemoryAllocated(){
		if(!cpu_monitoring_disabled) {
			setCpuTime(TimeUnit.NANOSECONDS.toMillis(tBean.getThreadCpuTime(currentThread.getId())) - getCpuTime());
			setUserCpuTime(TimeUnit.NANOSECONDS.toMillis(tBean.getThreadUserTime(currentThread.getId())) - getUserCpuTime());
		}
		if(!memory_monitoring_disabled) {
			setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getMemoryAllocated());
		}
	}
	public void setStartPosition(int startPosition){
		this.position = startPosition;
	}
	/**
	 * Ids start at 1 and rise by one per call. Each entry also records how many remote calls had
	 * been counted when the connection was handed out.
	 */
	public Integer getConnectionId(int serviceCode,String destination){
		++connectionId;
		connectionUnreturned.put(connectionId, new ConnectionInfo(connectionId,getNoOfRemoteCalls(),serviceCode,destination));
		return connectionId;
	}
	public int getStartPosition(){
		return this.position;
	}
	public CummulativeMap getCummulativeMap(){
		return cummulativeMap;
	}

	public Iterator getRemoteCalls(){		
		return callArray.iterator();
	}	
	public String getIP() {
		return ip;
	}
	public String getPort() {
		return port;
	}
	public void setIP(String ip) {
		this.ip = ip;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public int getNoOfRemoteCalls() {
		return noOfRemoteCalls;
	}
	/**
	 * A later call with false cannot clear a mark that is already set.
	 */
	private void markToSend(boolean status) {
			if(markedToSend)
				return;
		markedToSend = status;
	}
	public Long getCustomFieldID() {
		return customFieldID;
	}
	public void setCustomFieldID(Long customFieldID) {
		this.customFieldID = customFieldID;
	}
	public String getCustomString() {
		return customString;
	}
	public void setCustomString(String customString) {
		this.customString = customString;
	}
	/**
	 * APPCall children are stored but not counted as remote calls. Any failed child marks this
	 * request failed with status 1. Each child is validated before it is stored.
	 */
	public void addCall(Call call){
		if(!(call instanceof APPCall))
			incrementNoOfRemoteCalls();
		if(call.getISFailed()>0)
			setISFailed(1);
		call.validateForConstants();
		callArray.add(call);
	}
	private void incrementNoOfRemoteCalls() {
		noOfRemoteCalls = getNoOfRemoteCalls() + 1;
	}
	void setNoOfRemoteCalls(int noOfCalls) {
		noOfRemoteCalls = noOfCalls;
	}
	public void setRequestType(int requestType) {
		_requestType=requestType;
	}
	public int getRequestType() {
		return _requestType;
	}
	public long getUserid() {
		return userid;
	}	
	public int getResponseStatus() {
		return responseStatus;
	}
	public void setBytesIn(long bytesIn) {
		this.bytesIn = bytesIn;
	}
	@Override
	public void addTx(long bytesWritten){
		this.bytesOut += bytesWritten;
	}
	@Override
	public void addRx(long bytesRead){
		this.bytesIn += bytesRead;
	}
	public void setBytesOut(long bytesOut) {
		this.bytesOut = bytesOut;
	}
	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}
	
	public String getURL() {
		return url;
	}
	
	public void setSQLBytesRead(long sqlBytesIn) {
		this.sql_bytes_in = sqlBytesIn;		
	}
	public long getSQLBytesRead() {
		return sql_bytes_in;		
	}
	
	public void setSQLBytesWritten(long sqlBytesOut){
		this.sql_bytes_out = sqlBytesOut;
	}
	public long getSQLBytesWritten(){
		return sql_bytes_out;
	}

	/**
	 * Adds to the stored value, so repeated calls accumulate. For example, 100 then 50 gives 150.
	 */
	public void addSQLBytesIn(long sqlBytesIn){
		setSQLBytesRead(sqlBytesIn + getSQLBytesRead());
	}
	public void addSQLBytesOut(long sqlBytesOut){
		setSQLBytesWritten(sqlBytesOut + getSQLBytesWritten());
	}
	
	/**
	 * currentDataSize keeps the summed lengths of captured strings, so the old URL length is taken
	 * off first. Replacing "/a" with "/abc" raises it by 2. The tracing row at position is then
	 * rewritten with the new URL.
	 */
	public void setURL(String url) {
		int currentLength = (getURL() == null) ? 0 : getURL().length();
		currentDataSize -= currentLength;	//removing the old size of url.,	
		currentDataSize += url.length();	//adding the newsize.,	
		this.url = url;		
		reqTracing.updateRequest(position, asStringArray());
	}
	public void setResponseStatus(int status){		
		this.responseStatus = status;
	}
	public String getReffererURL() {
		return reffererurl;
	}
	
	public void setReferrerURL(String url) {
		// As in setURL, the old referrer's length is taken off this request's size before the new
		// one is added. Throws if url is null.
		int currentLength = (getReffererURL() == null) ? 0 : getReffererURL().length();
		this.reffererurl=url;
		currentDataSize += url.length() - currentLength;
	}	
	public void setUserId(long userID) {
		userid = userID;
	}
	public void setIAMId(long id) {
		iamId = id;
	}
	public long getIAMId() {
		return iamId;
	}
	
	/**
	 * Negative readings are reported as 0, both here and in the delta computed at completion.
	 */
	public long getCpuTime() {
		return this.cpuTime < 0 ? 0 : this.cpuTime;
	}
	public void setCpuTime(long cpuTime) {
		this.cpuTime = cpuTime;
	}
	public long getUserCpuTime() {
		return this.userCpuTime < 0 ? 0 : this.userCpuTime;
	}
	public void setUserCpuTime(long userCpuTime) {
		this.userCpuTime = userCpuTime;
	}	
	public long getWaitedCount() {
		return waitedCount;
	}
	public void setWaitedCount(long count) {
		this.waitedCount = count;
	}
	public long getBlockedCount() {
		return blockedCount;
	}
	public void setTxnTimedOut(int isTimedout){
		this.txn_timedout = isTimedout;
	}
	public int getTxnTimedOut(){
		return txn_timedout;
	}

	/**
	 * Returns the live map, so changes through it affect the unreturned-connection check in
	 * complete().
	 */
	public Map<Integer,ConnectionInfo> getConnectionUnReturned(){
    	return connectionUnreturned;
    }
	public void setConnectionUnreturned(Map<Integer, ConnectionInfo> connectionUnReturned) {
		this.connectionUnreturned = connectionUnReturned;
	}
	public void setBlockedCount(long count) {
		this.blockedCount = count;
	}
	public long getWaitedTime() {
		return this.waitedTime;
	}
	public void setWaitedTime(long waitedTime) {
		this.waitedTime = waitedTime;
	}
	public long getBlockedTime() {
		return this.blockedTime;
	}
	public void setBlockedTime(long blockedTime) {
		this.blockedTime = blockedTime;
	}
	public long getMemoryAllocated() {
		return memoryAllocated;
	}
	public void setMemoryAllocated(long allocatedMemory) {
		this.memoryAllocated = allocatedMemory;
	}
	public void setThreadID(long threadID) {
		this.threadId=threadID;		
	}
	public long getThreadID() {
		return this.threadId;		
	}

	public void setReqChain(String chain){
		this.chain = chain;
	}
	public String getReqChain(){
		return this.chain;
	}
	
	public void setCustomField1(long id){
		this.customField1 = id;
	}

	public long getCustomField1(){
		return this.customField1;
	}
	public void setLogId(long logId) {
		this.logId = logId;
	}
	public long getLogId() {
		return this.logId;
	}
	public boolean getHoldQueries() {
		return holdQueries;
	}
	public void setHoldQueries(boolean holdQueries) {
		this.holdQueries = holdQueries;
	}
	/**
	 * Acts on the current thread's request found through InstrumentManager, not on any particular
	 * instance.
	 */
	static void markAsFailed() {
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null)
			return;
		req.markToSend(true);
		req.setISFailed(FAILED_STATUS);	
	}
	@Override
	public void complete(){
		IOAnalytics.removeReqThreadLocal();
		computeCpuTimeAndMemoryAllocated();
		
		if(checkReqFailed()){
			markAsFailed();
		}	

		// Any connection still held at completion marks the request to be sent.
		if(connectionUnreturned.size()>0)
			markToSend(true);
		
		CallReferenceHandler.removeThreadLocal();
		super.complete();
		reqTracing.deleteRequest(position);
	}
	
	/**
	 * Frees the tracing row without running the rest of complete().
	 */
	void freeMemorySlot(){
		reqTracing.deleteRequest(position);
	}

	/**
	 * Counts statuses 500 to 507 as failed, except 503. For example, 502 is failed, while 503, 508
	 * and the unset -1 are not.
	 */
	public boolean checkReqFailed() {
		return getResponseStatus()>=500 && getResponseStatus()!=503 && getResponseStatus() < 508;
	}
	static void sendHistogram(HistogramDispatcher dispatcher,
			String module, String entity, String category,
			Long value, Request request) {
		// Nothing is sent when there is no dispatcher, when histograms are configured off, or when
		// the request is marked failed or hanged.
		if(dispatcher == null || !enableHistogram)
			return;
		if(request.getISFailed() == FAILED_STATUS || request.getISFailed() == HANGED_STATUS)
			return;
		ParamVO vo = new ParamVO(module, request.getURL(), entity, category, request.getStartTime(), value);
		dispatcher.add(vo);
	}
	
	@Override
	public void addInCummulativeMap(){		
		// Metrics are sent only when request instrumentation is on, a destination can be built,
		// and a current request is bound to the thread.
		if(InstrumentManager.instrumentRequestEnabled && getDestination()!=null){
			if(InstrumentManager.getCurrentRequest()==null) return;
			cummulativeMap.sendMetrics(getURL(),getStartTime(), getDuration());
		}
	}
	
	@Override
	protected String getDestination(){
		
		// The destination is the encrypted ip/port, then "$", then the URL. Without an ip/port
		// there is no destination, and callers skip their work.
		if(InstrumentManager.getEncryptedIpPort()==null) return null;		
		return InstrumentManager.getEncryptedIpPort()+"$"+getURL();
		
	}
	
	@Override
	protected String getChain(){
		// The chain starts with the current thread's request chain, or "" if that chain is null.
		Request req = InstrumentManager.getCurrentRequest();
		String source = "";
		if(req.getReqChain()!=null)
			source = req.getReqChain();
		// The format is source$callType:requestType$destination. For example, with an empty
		// source, call type 5, request type 1 and destination "E$/a", the result is "$5:1$E$/a".
		String chain = source+"$"+getCallType()+":"+getRequestType()+"$"+getDestination();
		return chain;
	}
	
	public void connectionReturned(Integer connectionId){
		connectionUnreturned.remove(connectionId);
	}
	@Override
	public void instrumentCompFailure(boolean isFailed) {
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null || getDestination()==null)
			return;
		String chain = getChain();	
		
		if(checkReqFailed()) {	
			// A failed web request that has not crossed SF gets suffix "s". Other failed requests
			// get "f", and requests that did not fail get "t".
			String appendString = req.getRequestType()==requestType.WEB_REQUEST.ordinal() && !req.hasCrossedSF?"s":"f";
			sendCompFailureParams(chain+"$"+appendString,getStartTime(), 1d);
		}
		else
			sendCompFailureParams(chain+"$"+ "t",getStartTime(), 1d);
		
		//sending traffic stats		
		String param = chain.substring(0, chain.lastIndexOf("$"));
		// param is the chain cut at its last "$", which drops the URL part of the destination.
		// Byte totals are sent only when positive, under keys ending in "bi" and "bo", and are
		// summed per key.
		if(getBytesIn() > 0)
			TimeSeriesDispatcher.getStatsHolder().add(param+"$"+"bi", getStartTime(),
				getBytesIn(), StatsVO.AggregationPolicy.SUM.ordinal(),
				Stats.Scope.JVM, StatsVO.Space.COMP_RX);
		
		if(getBytesOut() > 0)
			TimeSeriesDispatcher.getStatsHolder().add(param+"$"+"bo", getStartTime(),
				getBytesOut(), StatsVO.AggregationPolicy.SUM.ordinal(), 
				Stats.Scope.JVM, StatsVO.Space.COMP_TX);
		
	}

	
	
	public void canBeInstrumented(boolean instrument){
		canBeInstrumented = instrument;
	}
	/**
	 * Integer keys shared by asMap and loadValues. Changing a code changes the map format on both
	 * sides, so it must match whatever reads these maps.
	 */
	static class RequestMarshallerUtil{
		public static final Integer USERID = 1;
		public static final Integer RESPONSE_STATUS = 2;
		public static final Integer REQ_URL = 3;
		
		public static final Integer CPUTIME = 11;
		public static final Integer USERCPUTIME = 12;
		public static final Integer WAITEDCOUNT = 13;
		public static final Integer BLOCKEDCOUNT = 14;
		public static final Integer WAITEDTIME = 15;
		public static final Integer BLOCKEDTIME = 16;
		public static final Integer THREADID = 17;
		public static final Integer IP = 18;
		public static final Integer PORT = 19;
		public static final Integer REQUEST_TYPE = 20;
		public static final Integer NO_OF_REMOTE_CALLS = 21;
		public static final Integer REFERRER_URL = 22;
		public static final Integer REQ_CHAIN = 23;
		public static final Integer THREAD_DUMP = 24;
		public static final Integer IAM_ID = 25;
		public static final Integer MEMORY_ALLOCATED = 26;
		public static final Integer BYTES_IN = 27;
		public static final Integer BYTES_OUT = 28;
		public static final Integer SQL_BYTES_IN = 29;
		public static final Integer SQL_BYTES_OUT = 30;
		public static final Integer TXN_TIMED_OUT = 31;
		public static final Integer CUSTOM_FIELD1 = 32;
		public static final Integer LOG_ID=33;
	}
	@Override
	public void loadValues(Map map){
		super.loadValues(map);
		// The base class fields load first, then this class's own keys.
		setUserId((map.get(RequestMarshallerUtil.USERID)==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.USERID).toString())));
		setResponseStatus((map.get(RequestMarshallerUtil.RESPONSE_STATUS)==null ? -1:Integer.valueOf(map.get(RequestMarshallerUtil.RESPONSE_STATUS).toString())));
		setURL((String)map.get(RequestMarshallerUtil.REQ_URL));		
		
		setCpuTime((map.get(RequestMarshallerUtil.CPUTIME)==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.CPUTIME).toString())));
		setUserCpuTime((map.get(RequestMarshallerUtil.USERCPUTIME)==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.USERCPUTIME).toString())));
		setWaitedCount((map.get(RequestMarshallerUtil.WAITEDCOUNT)==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.WAITEDCOUNT).toString())));
		setWaitedTime((map.get(RequestMarshallerUtil.WAITEDTIME)==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.WAITEDTIME).toString())));
		setBlockedTime((map.get(RequestMarshallerUtil.BLOCKEDTIME) ==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BLOCKEDTIME).toString())));
		setBlockedCount((map.get(RequestMarshallerUtil.BLOCKEDCOUNT) ==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BLOCKEDCOUNT).toString())));
		setIP((map.get(RequestMarshallerUtil.IP)==null ? null : map.get(RequestMarshallerUtil.IP).toString()));
		setPort((map.get(RequestMarshallerUtil.PORT) == null ? null : map.get(RequestMarshallerUtil.PORT).toString()));
		setRequestType((map.get(RequestMarshallerUtil.REQUEST_TYPE) == null ? 0 : Integer.valueOf(map.get(RequestMarshallerUtil.REQUEST_TYPE).toString())));
		setNoOfRemoteCalls((map.get(RequestMarshallerUtil.NO_OF_REMOTE_CALLS) == null ? 0 : Integer.valueOf(map.get(RequestMarshallerUtil.NO_OF_REMOTE_CALLS).toString())));
		// A missing referrer becomes "" rather than null, because setReferrerURL needs a non-null
		// value.
		setReferrerURL((map.get(RequestMarshallerUtil.REFERRER_URL) == null ? "" : map.get(RequestMarshallerUtil.REFERRER_URL).toString()));
		setReqChain((map.get(RequestMarshallerUtil.REQ_CHAIN) == null ? null : map.get(RequestMarshallerUtil.REQ_CHAIN).toString()));
		setThreadID(map.get(RequestMarshallerUtil.THREADID)==null?0:Integer.valueOf(map.get(RequestMarshallerUtil.THREADID).toString()));
		setIAMId((map.get(RequestMarshallerUtil.IAM_ID) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.IAM_ID).toString())));
		setMemoryAllocated((map.get(RequestMarshallerUtil.MEMORY_ALLOCATED) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.MEMORY_ALLOCATED).toString())));
		setBytesIn((map.get(RequestMarshallerUtil.BYTES_IN) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BYTES_IN).toString())));
		setBytesOut((map.get(RequestMarshallerUtil.BYTES_OUT) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BYTES_OUT).toString())));
		setSQLBytesRead((map.get(RequestMarshallerUtil.SQL_BYTES_IN)==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.SQL_BYTES_IN).toString())));
		setSQLBytesWritten((map.get(RequestMarshallerUtil.SQL_BYTES_OUT)==null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.SQL_BYTES_OUT).toString())));
		setTxnTimedOut((map.get(RequestMarshallerUtil.TXN_TIMED_OUT) == null ? 0 : Integer.valueOf(map.get(RequestMarshallerUtil.TXN_TIMED_OUT).toString())));
		setCustomField1((map.get(RequestMarshallerUtil.CUSTOM_FIELD1) == null ? 0l : Long.valueOf(map.get(RequestMarshallerUtil.CUSTOM_FIELD1).toString())));
		setLogId((map.get(RequestMarshallerUtil.LOG_ID) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.LOG_ID).toString())));
				
	}
	@Override
	public Map<Object,Object> asMap(){
		Map<Object, Object> requestMap = super.asMap();
		
		requestMap.put(RequestMarshallerUtil.USERID,getUserid());
		requestMap.put(RequestMarshallerUtil.REQUEST_TYPE, getRequestType());
		requestMap.put(RequestMarshallerUtil.RESPONSE_STATUS,getResponseStatus());
		requestMap.put(RequestMarshallerUtil.REQ_URL, (getURL() == null ? "" : getURL()));
		
		requestMap.put(RequestMarshallerUtil.CPUTIME,getCpuTime());
		requestMap.put(RequestMarshallerUtil.USERCPUTIME,getUserCpuTime());
		requestMap.put(RequestMarshallerUtil.WAITEDCOUNT, (getWaitedCount()));
		requestMap.put(RequestMarshallerUtil.WAITEDTIME,getWaitedTime());
		requestMap.put(RequestMarshallerUtil.BLOCKEDTIME,getBlockedTime());
		requestMap.put(RequestMarshallerUtil.THREADID,getThreadID());
		requestMap.put(RequestMarshallerUtil.REFERRER_URL, getReffererURL());
		requestMap.put(RequestMarshallerUtil.BLOCKEDCOUNT,getBlockedCount());
		requestMap.put(RequestMarshallerUtil.IAM_ID, getIAMId());
		requestMap.put(RequestMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
		requestMap.put(RequestMarshallerUtil.REQ_CHAIN, getReqChain());
		requestMap.put(RequestMarshallerUtil.NO_OF_REMOTE_CALLS, getNoOfRemoteCalls());
		requestMap.put(RequestMarshallerUtil.BYTES_IN,getBytesIn());
		requestMap.put(RequestMarshallerUtil.BYTES_OUT,getBytesOut());		
		requestMap.put(RequestMarshallerUtil.SQL_BYTES_IN, getSQLBytesRead());
		requestMap.put(RequestMarshallerUtil.SQL_BYTES_OUT, getSQLBytesWritten());	
		requestMap.put(RequestMarshallerUtil.TXN_TIMED_OUT, getTxnTimedOut());
		requestMap.put(RequestMarshallerUtil.CUSTOM_FIELD1, getCustomField1());
		requestMap.put(RequestMarshallerUtil.LOG_ID, getLogId());
		

		
		return requestMap;
	}
	
	@Override
	public String toString() {
		return "Request URL : "+getURL()+" bytes in : "+getBytesIn()+" bytes out : "+getBytesOut();
	}
	/**
	 * Builds the tracing row from fixed-width columns of 4, 19, 19, 19 and 231 characters, 292 in
	 * total. The user and IAM ids and the start time are read from the fields directly.
	 */
	private String[] asStringArray(){		
		String url = null;
		if(this.url==null)
			url = "NotSet";
		else
			url = this.url;
		return new String[]{fillSpace(String.valueOf(getRequestType()), 4), fillSpace(String.valueOf(userid), 19), fillSpace(String.valueOf(iamId), 19), fillSpace(String.valueOf(startTime), 19), fillSpace(url, 231)};
	}
	/**
	 * Cuts val to length characters or pads it with spaces on the right. For example, "42" at
	 * width 4 becomes "42" followed by two spaces, and a 300-character URL keeps its first 231
	 * characters.
	 */
	private String fillSpace(String val, int length){		
		if(val.length()>=length) {
			val = val.substring(0, length);
			return val;			 
		}
		char[] cr = new char[length-val.length()];
		Arrays.fill(cr, ' ');		
		return val+new String(cr);
	}

}
