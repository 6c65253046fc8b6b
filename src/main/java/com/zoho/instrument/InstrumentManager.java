/*
 * Keeps one Request per thread in a ThreadLocal from startInstrumentation to finishInstrumentation
 * and registers it with RequestHolder at both points. initialize must run first. It resolves the
 * local IP, turns on request chaining when a client port and the com.zoho.instrument.req.chain
 * property are present, and creates the histogram dispatchers. finishInstrumentation then sends a
 * response-time histogram through the main dispatcher. When the dev-diff constant is on, it also
 * sends per-request-type CPU, bandwidth and remote-call histograms through three more dispatchers.
 * Thread wait and block counts are stored at start and turned into deltas at finish.
 */
package com.zoho.instrument;

import com.zoho.instrument.memorymapping.DMRequestTracing;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InstrumentManager is the interface for starting Request(Instrumentation),
 * completing it and returning the corresponding object
 */

public class InstrumentManager {
	
	/**
	 * Cleared in finishInstrumentation's finally block, so a pooled thread does not carry a
	 * finished request into its next task.
	 */
	private static ThreadLocal<Request> threadLocal=new ThreadLocal<Request>();
	private static Logger logger = Logger.getLogger(InstrumentManager.class.getName());
	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();

	public static final String REQ_CHAIN="req-mi-chain";
	public static final String DELIMITER = "$";
	
	public static String ip;
	private static String localIpPort;
	public static String encryptedIpPort;
	/**
	 * Becomes true only in initialize, when chaining is enabled and both ip and port are known.
	 */
	static boolean instrumentRequestEnabled = false;
	private static HistogramDispatcher dispatcher;
	private static HistogramDispatcher urlRespAndCpuDispatcher;
	private static HistogramDispatcher bandwidthHistogramDispatcher;
	private static HistogramDispatcher remoteCallHistogramDispatcher;
	
	/**
	 * Set in initializeHistogram; while it is false the three extra dispatchers stay null and are
	 * never used.
	 */
	private static boolean enableDevDiff = false;
	
	static void initialize()
	{
		try{
			ip=InetAddress.getLocalHost().getHostAddress();
			String port = System.getProperty("com.zoho.instrument.client.port");
			// Unless all three conditions hold, localIpPort and encryptedIpPort stay null and
			// DMRequestTracing is not initialized.
			if(ip != null && port !=null && Boolean.getBoolean("com.zoho.instrument.req.chain")){
				 localIpPort=ip+":"+port;
				int ipNum = InstrumentUtil.getIpAsInteger(ip);
				encryptedIpPort = ipNum+":"+port;
				DMRequestTracing.initialize();
				instrumentRequestEnabled = true;
			}
			// Histograms and the other handlers are set up whether or not chaining was enabled.
			initializeHistogram();
			IOAnalyticsHandler.initialize();
			GCListener.initialize();
		}
		catch(Exception excp){
			logger.log(Level.SEVERE, "Exception while initializing InstrumentManager ",excp);
		}
	}
	
	public static void initializeHistogram(){
		dispatcher = HistogramDispatcher.getInstance(60000, 100, false);
		// Any constant value of zero or more turns dev-diff on; only a negative value leaves it
		// off.
		enableDevDiff = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_DEV_DIFF)>=0;
		if(enableDevDiff){
			urlRespAndCpuDispatcher = HistogramDispatcher.getInstance(60000, 100, true);
			bandwidthHistogramDispatcher = HistogramDispatcher.getInstance(60000, 1000, true);
			// The integer expression 10000/1000 evaluates to 10.
			remoteCallHistogramDispatcher = HistogramDispatcher.getInstance(60000, 10000/1000, true);
		}
	}
	
	public static HistogramDispatcher getHistDispatcher(){
		return dispatcher;
	}
	
	public static void startInstrumentation()
	{
		try
		{
			Request req= new Request();
			
			// An unfinished request already on this thread is freed and removed from
			// RequestHolder, so it is never reported as completed.
			Request oldReq = InstrumentManager.getCurrentRequest();
			if(oldReq != null){
				logger.info("Request already started for this thread:Req{"+oldReq.getURL()+"}");
				deleteRequest(oldReq);
			}
			req.start();
			threadLocal.set(req);
			long thID = Thread.currentThread().getId();
			req.setThreadID(thID);
			// Must follow setThreadID, because startCPUProfile looks up thread info by the stored
			// thread ID.
			startCPUProfile(req);
			RequestHolder.addStartedRequest(req);
		}
		catch(Exception excp){
			logger.log(Level.INFO, "Exception while starting instrument",excp);
		}
	}
	/*
	 * Starts Instrumentation Afresh
	 * 	1. used to reset valid entries of Request Object and creates new Object
	 *  2. To be used before starting Instrumentation. To ensure there are no leaks
	 */
	public static void startInstrumentationAfresh(){
		try{
			// Clearing the ThreadLocal here means startInstrumentation finds no old request and
			// does not log one.
			Request req = getCurrentRequest();
			deleteRequest(req);
			threadLocal.set(null);
			startInstrumentation();
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while starting instrument afresh",e);
		}
	}
	
	private static void deleteRequest(Request req) {
		if(req!= null){
			req.freeMemorySlot();
			RequestHolder.removeRequest(req);
		}
	}

	/**
	 * Calls made while no request is active on this thread are silently dropped.
	 */
	static void addCallToCurrentRequest(Call call)
	{
		Request req= threadLocal.get();
		if(req!=null)
		{
			req.addCall(call);
		}
		
	}
	
	public static Request getCurrentRequest()
	{
		return threadLocal.get();
	}
	
	public static void finishInstrumentation()
	{
		try
		{
			Request req=threadLocal.get();
			// Finishing without a matching start does nothing, though the finally block still
			// clears the ThreadLocal.
			if(req==null)
				return;
			// Turns the start-time wait and block counts into deltas before the request is passed
			// to RequestHolder.
			completeCpuProfile(req);
			Request.sendHistogram(dispatcher,"Jvm-Parameters","URL","Response",req.getDuration(),req);

			if(enableDevDiff){
				String moduleName = "DevURLDiff";
				// Dev-diff histograms are grouped by the request type in its string form.
				String entity = req.getRequestType()+"";
				Request.sendHistogram(urlRespAndCpuDispatcher,moduleName,entity,"CPU Time",req.getCpuTime(),req);
				Request.sendHistogram(urlRespAndCpuDispatcher,moduleName,entity,"Response Time",req.getDuration(),req);
				Request.sendHistogram(bandwidthHistogramDispatcher,moduleName,entity,"Received Bytes",req.getBytesIn(),req);
				Request.sendHistogram(bandwidthHistogramDispatcher,moduleName,entity,"Transmitted Bytes",req.getBytesOut(),req);
				Request.sendHistogram(remoteCallHistogramDispatcher,moduleName,entity,"No. of RemoteCalls",(long)req.getNoOfRemoteCalls(),req);
			}
			RequestHolder.addCompletedRequest(req);
		}
		catch(Exception exc)
		{
			logger.log(Level.INFO, "Exception while completing Instrument",exc);
		}
		finally
		{
			// Runs even when sending fails, so a broken finish cannot leak the request to the
			// thread's next use.
			threadLocal.set(null);
		}
	
	}
	
	public static void holdInstrumentedQueries(boolean holdQueries){
		try
		{
			Request req=threadLocal.get();
			// Has no effect unless a request is active on the calling thread.
			if(req==null)
				return;
			req.setHoldQueries(holdQueries);
		}
		catch(Exception exc)
		{
			logger.log(Level.INFO, "Exception while setting hold instrumented queries",exc);
		}
	}
	
	public static String getLocalIpPort(){
		return localIpPort;
	}
	public static String getEncryptedIpPort(){
		return encryptedIpPort;
	}
	
    private static void startCPUProfile(Request req) {
        // Stores the thread's absolute wait and block counts; completeCpuProfile later subtracts
        // them.
        if(!Request.cpu_monitoring_disabled) {
            ThreadInfo info =  tBean.getThreadInfo(req.getThreadID());
            req.setWaitedCount(info.getWaitedCount());
            req.setBlockedCount(info.getBlockedCount());
        }
    }

    private static void completeCpuProfile(Request req) {
        if(!Request.cpu_monitoring_disabled) {
            ThreadInfo info =  tBean.getThreadInfo(req.getThreadID());
            // For example, a waited count of 5 at start and 12 at finish stores 7.
            req.setWaitedCount(info.getWaitedCount() - req.getWaitedCount());
            req.setBlockedCount(info.getBlockedCount()- req.getBlockedCount());
        }
    }
   
}
