package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Call implements CallInterface{
    
   /**
    * Values kept in isCompleted; complete() writes 0 there, and 0 is how a finished call is
    * detected.
    */
   static  private final Integer SUCCESS = 1;
   static  private final Integer FAILED  = 2;
   static  private final Integer HANGED  = 3;    
    

    /**
     * Time when a particular call is ended in ms.
     */
    private long endTime;

    /**
     * Time taken for a particular call to execute in ms.
     */
    private long duration;

    /**
     * Time when a particular call is started in ms.
     */
    private long _startTime;

    /**
     * Determines whether a particular call execution is failed or not.
     */
    private int isFailed;

    /**
     * Determines whether a particular call is completed or not.
     */
    private int isCompleted = SUCCESS;

    /**
     * call no.
     */
    private int callNo;

    /**
     * Name of the particular call.
     */
    private String callType;

    /**
     * Exception trace of this particular call if it throws an exception.
     */
    private String exceptionTrace;

    /**
     * Exception msg of this particular call if it throws an exception.
     */
    private String errMsg;
    
    private long rx = 0;
    
    private long tx = 0;
    
    protected long startTime;
    
    private boolean isProblematic = false;
    
    public enum METHOD_ENTRY {
        UNKNOWN,       //METHOD_ENTRY does'nt exist for others
        SINGLE,       //METHOD_ENTRY contains single call
        MULTI           //METHOD_ENTRY want to see the exact position   
    };

    protected static Set<Integer> payLoadEntries = new HashSet<Integer>();
    private METHOD_ENTRY methodEntry = METHOD_ENTRY.UNKNOWN ;

    /**
     * _startTime is relative with the request start time.
     * Sets the _startTime_field with startTime given as argument.
     * @param startTime {@link long} call startTime
     */
    public   void setStartTime(long startTime){
        this._startTime= startTime;
    }

    
    /**
     * Records the start time and registers this call with the current request, if any.
     */
    public void start(){
        // Kept as an absolute time for measuring duration; _startTime gets the offset from the
        // request start.
        startTime = System.currentTimeMillis();
        Request req=InstrumentManager.getCurrentRequest();
        if(req != null){
            // Example: call starts at 10500 ms, request started at 10000 ms, so the stored start
            // is 500.
            setStartTime(startTime - req.getStartTime());
            InstrumentManager.addCallToCurrentRequest(this);
            // Single-entry calls are bound to the thread here; MULTI calls bind in setMethodEntry
            // and unbind in setMethodExit.
            if(getMethodEntryType() == METHOD_ENTRY.SINGLE){
                IOAnalytics.setThreadLocal(this);           //set here only for single entry calls
            }
        }
    }
    
    public void setMethodEntryType(METHOD_ENTRY methodEntry)
    {
        this.methodEntry = methodEntry;
    }
    
    public METHOD_ENTRY getMethodEntryType()
    {
        return methodEntry;
    }
    
    public void setMethodEntry()
    {
        if(methodEntry ==  METHOD_ENTRY.MULTI)
        {
            IOAnalytics.setThreadLocal(this);
        }
    }
    
    public void setMethodExit()
    {
        if(methodEntry ==  METHOD_ENTRY.MULTI)
        {
            IOAnalytics.removeThreadLocal();
        }
    }
    
    /**
     * Returns the StartTime of a particular call 
     * @return {@link long} call startTime
     */
    public long getStartTime(){
        return _startTime;
    }
    
    /**
     * Sets the startTime 
     * @param startTime {@link long} call startTime
     */
    public void setActualStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the EndTime of a particular Call
     * @param endTime {@link long} Call endTime
     */
    public void setEndTime(long endTime){
        this.endTime= endTime;
    }
    
    /**
     * Returns the EndTime of a particular call 
     * @return {@link long} endTime value.
     */
    public long getEndTime(){
        return endTime;
    }
    
    /**
     * Set the present duration of this Call 
     * @param duration duration of this particular call 
     */
    public void setDuration(long duration){
        this.duration = duration;
    }

    /**
     * Returns the duration of this particular call
     * @return {@link long} duration
     */
    public long getDuration(){
        return duration;
    }
    
    /**
     * Sets the call status as a value.
     * @param isFailed {@link int} Indicates whether the call is failed or not.
     */
    public void setISFailed(int isFailed){
        this.isFailed = isFailed;
    }

    /**
     * Marks whether the call is problematic.
     * @param isProblematic {@link boolean} Indicates whether the call is problematic or not.
     */
    public void setIsProblematic(boolean isProblematic){
        this.isProblematic = isProblematic;
    }
    
    /**
     * Returns the call status whether a particular call is failed or not.
     * @return {@link int} status of the call
     */
    public int getISFailed(){
        return this.isFailed ;
    }
    
    /**
     * Sets the call status as a value
     * @param isCompleted {@link int} whether a particular call is completed or not.
     */
    public void setISCompleted(int isCompleted){
        this.isCompleted = isCompleted ;
    }
    
    /**
     * Returns the call status whether a call is completed or not
     * @return {@link int} status of the call
     */
    public int getISCompleted(){
        return this.isCompleted ; 
    }
    
    /**
     * Returns the type of this particular call
     * @return {@link String} type of this call
     */
    public String getCallType(){
        return callType ; 
    }
    
    /**
     * Set the exception trace to an exception thrown while call is 
     * complete with failure.
     * @param trace {@link String} exception trace.
     */
    public void setExceptionTrace(String trace){
        this.exceptionTrace = trace;
    }

    /**
     * Set the exception message to an exception thrown while call is 
     * complete with failure.
     * @param message {@link String} exception message.
     */    
    public void setErrMsg(String message){
        this.errMsg = message;
    }
    
    /**
     * Returns the exception trace thrown while call is executing.
     * @return {@link String} exception trace
     */
    
    public String getExceptionTrace(){
        return exceptionTrace ;
    }

    /**
     * Returns the exception message thrown while call is executing.
     * @return {@link String} exception message
     */
    public String getErrorMsg(){
        return errMsg;
    }
    
    /**
     * Used to set the name of the call.
     * @param className {@link String} type of a this call
     */
    public void setCallType(String className){
        this.callType = className;
    }

    public long getRx() {
        return rx;
    }

    public void addRx(long rx) {
        this.rx = this.rx + rx;
    }
    
    public void setRx(long rx){
        this.rx = rx;
    }
    
    public long getTx() {
        return tx;
    }
    
    public Boolean getIsProblematic() {
        return isProblematic;
    }

    public void addTx(long tx) {
        this.tx = this.tx + tx;
    }
    
    public void setTx(long tx){
        this.tx = tx;
    }
    
    public void setCallNo(int callNo){
        this.callNo = callNo;
    }
    
    public int getCallNo(){
        return this.callNo;
    }
    
    /**
     * It is used to complete the normal scenarios of a call,
     * where call is successfully completed without any 
     * exceptions.
     */
    public void complete(){
        // 0 marks a finished call, so a second complete() does nothing and nothing is counted
        // twice.
        if(getISCompleted() == 0){
            return;
        }
        // Always runs, whatever the entry type, before the call is marked finished.
        IOAnalytics.removeThreadLocal();//no problem the ThreadLocal is removed.It wont affect the subCall
        setISCompleted(0);
        // Relies on startTime from start() or setActualStartTime; if neither ran it is 0 and the
        // duration is the full clock value.
        setDuration(System.currentTimeMillis() - startTime);    
        Long duration = getDuration();
        Integer durationThres = Configuration.getFromConstantMap(Configuration.Constants.CALL_DURATION);
        // A threshold of 0, which is also what an unset constant returns, turns the slowness check
        // off.
        if(durationThres > 0 && duration > durationThres){
            setIsProblematic(true);
        }
        
        // Must follow setDuration, because addInCummulativeMap reads the duration.
        instrumentCompFailure(getISFailed() == 1);
        addInCummulativeMap();
    }
    
    protected String getDestination(){
        return null;
    }
    
    /**
     * Used to complete the call if Exception is thrown while executing
     * a call. 
     * 
     * @param exception {@link Throwable} Exception while executing a call.  
     */
    public void complete(Throwable exception)
    {
        if(getISCompleted() == 0){
            return;
        }
       
        // The failure flag has to be set before complete(), so that the metrics sent from it are
        // counted as failures.
        setIsProblematic(true);
        setISFailed(1);
        complete();
        // Runs after complete(), so the trace and message set below are not yet filled in while
        // the metrics are sent.
        Request.markAsFailed();
        String trace = convertArrayToString(exception.getStackTrace());
        setExceptionTrace(trace);
        setErrMsg(exception.toString());
    }

    protected static String convertArrayToString(Object[] objectArray){
        StringBuilder builder = new StringBuilder();
        Integer configuredLength = Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH);
        // At most the configured number of frames is written. Example: 10 frames with a limit of 5
        // gives 5 frames; 10 frames with a limit of 20 gives all 10.
        int stackTraceLength = configuredLength != null && objectArray.length >= configuredLength ? configuredLength : objectArray.length;
        for (int i=0; i<stackTraceLength; i++) {
          builder.append(objectArray[i]).append("\n");
        }
        return builder.toString();
    }

    protected boolean validateForConstants(){
        return false;
    }
    
    protected boolean isCompressable(Object key){
        return payLoadEntries.contains(key);
    }
    
    public void checkAndInstrument(int thresholdDuration){
        // The call is added when it has failed or when it ran at least the threshold long; a
        // threshold of 0 adds every call.
        if(getISFailed() != 0 || getDuration() >= thresholdDuration){
            Request req = InstrumentManager.getCurrentRequest();
            if(req != null){
                req.addCall(this);
            }
        }
    }

    static class CallMarshallerUtil{
        static final Integer CALL_START_TIME = 101;
        static final Integer CALL_DURATION = 102;
        static final Integer IS_FAILED = 103;
        static final Integer IS_COMPLETED = 104;
        static final Integer CALL_TYPE = 105;
        static final Integer CALL_END_TIME = 106;
        static final Integer CALL_ERR_MSG = 107;
        static final Integer CALL_EXCEPTION_TRACE = 108;
        static final Integer TX = 109;
        static final Integer RX = 110;
        static final Integer IS_PROBLEMATIC = 111;
        static final Integer CONN_LEAKED = 112;
    }

    public void loadValues(Map values)
    {
        // Each missing key falls back to a default: 0 for times and counts, 1 (not finished) for
        // IS_COMPLETED, false for IS_PROBLEMATIC. A value that is present must parse as a number.
        setStartTime(values.get(CallMarshallerUtil.CALL_START_TIME)==null? 0L:Long.valueOf(values.get(CallMarshallerUtil.CALL_START_TIME).toString()));       
        setDuration(values.get(CallMarshallerUtil.CALL_DURATION)==null? 0L:Long.valueOf(values.get(CallMarshallerUtil.CALL_DURATION).toString()));        
        setISFailed(values.get(CallMarshallerUtil.IS_FAILED)==null? 0:Integer.valueOf(values.get(CallMarshallerUtil.IS_FAILED).toString()));        
        setISCompleted(values.get(CallMarshallerUtil.IS_COMPLETED)==null? 1:Integer.valueOf(values.get(CallMarshallerUtil.IS_COMPLETED).toString()));        
        setCallType((String)values.get(CallMarshallerUtil.CALL_TYPE));        
        setEndTime(values.get(CallMarshallerUtil.CALL_END_TIME)==null? 0L:Long.valueOf(values.get(CallMarshallerUtil.CALL_END_TIME).toString()));
        setErrMsg((String)values.get(CallMarshallerUtil.CALL_ERR_MSG));
        setExceptionTrace((String)values.get(CallMarshallerUtil.CALL_EXCEPTION_TRACE));
        setTx(values.get(CallMarshallerUtil.TX)==null? 0L:Long.valueOf(values.get(CallMarshallerUtil.TX).toString()));
        setRx(values.get(CallMarshallerUtil.RX)==null? 0L:Long.valueOf(values.get(CallMarshallerUtil.RX).toString()));
        setIsProblematic(values.get(CallMarshallerUtil.IS_PROBLEMATIC)==null? false:Boolean.valueOf(values.get(CallMarshallerUtil.IS_PROBLEMATIC).toString()));
    }    
    
    public Map<Object,Object> asMap()
    {
        // The map is new on every call, so subclasses can add their own keys to it. Method entry,
        // call number and CONN_LEAKED are not written.
        Map<Object,Object> map = new HashMap<Object, Object>();  
        map.put(CallMarshallerUtil.CALL_START_TIME,getStartTime());
        map.put(CallMarshallerUtil.CALL_END_TIME,getEndTime());       
        map.put(CallMarshallerUtil.CALL_DURATION,getDuration());
        map.put(CallMarshallerUtil.CALL_TYPE,getCallType());
        map.put(CallMarshallerUtil.IS_FAILED,getISFailed());
        map.put(CallMarshallerUtil.CALL_TYPE,getCallType());
        map.put(CallMarshallerUtil.CALL_ERR_MSG,getErrorMsg());
        map.put(CallMarshallerUtil.CALL_EXCEPTION_TRACE,getExceptionTrace());
        map.put(CallMarshallerUtil.IS_COMPLETED,getISCompleted());
        map.put(CallMarshallerUtil.RX, getRx());
        map.put(CallMarshallerUtil.TX, getTx());
        map.put(CallMarshallerUtil.IS_PROBLEMATIC, getIsProblematic());
        return map;
    }
    
    protected String getChain(){
        Request req = InstrumentManager.getCurrentRequest();
        String source = InstrumentManager.getEncryptedIpPort();
	if((req != null) && (req.getReqChain() != null)){
	    // Earlier links in the chain come first, separated by commas, with this host's address
	    // last.
	    source = req.getReqChain() + "," + source;
	}
        // The chain has the form source$callType$destination; a call with no destination is
        // skipped before this point.
        String chain =  source + "$" + getCallType() + "$" + getDestination();
        return chain;
    }
    
    protected String getSlownessParam(){
        String chain =  InstrumentManager.getEncryptedIpPort() + "$" + getCallType() + "$" + getDestination();
        return chain;
    }
    
    public void addInCummulativeMap(){
        // Does nothing unless instrumentation is on, the call has a destination and a request is
        // active.
        if(InstrumentManager.instrumentRequestEnabled && getDestination() != null && InstrumentManager.getCurrentRequest() != null){
            Request req = InstrumentManager.getCurrentRequest();
            CummulativeMap map = req.getCummulativeMap();
            map.addInCummulativeMap(getDestination(), getCallType(), getDuration());
            if(getISFailed() >=  1){
                map.addInFailureSet(getChain(), getCallType());
            }
            sendCompFailureParams(getSlownessParam(), startTime, getDuration(), StatsVO.Space.COMP_SLOWNESS, StatsVO.AggregationPolicy.AVG.ordinal());
        }
    }
    
    public void instrumentCompFailure(boolean isFailed){
        if(InstrumentManager.instrumentRequestEnabled && getDestination() != null && InstrumentManager.getCurrentRequest() != null){
            String chain = getChain();
            if(isFailed){
                // The suffix "f" or "t" splits the SUM counters for failed and successful calls
                // under the same chain.
                sendCompFailureParams(chain + "$" + "f", startTime, 1.0);
            }
            else{
                sendCompFailureParams(chain + "$" + "t", startTime, 1.0);
            }
        }
    }
    
    protected static void sendCompFailureParams(String metricName, long time, double value){
        TimeSeriesDispatcher.getStatsHolder().add(metricName, time, value, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.GLOBAL, StatsVO.Space.COMP_FAILURE);    
    }
    
    protected static void sendCompFailureParams(String metricName, long time, double value, StatsVO.Space space, int policy){
        TimeSeriesDispatcher.getStatsHolder().add(metricName, time, value, policy, Stats.Scope.GLOBAL, space);    
    }
}
