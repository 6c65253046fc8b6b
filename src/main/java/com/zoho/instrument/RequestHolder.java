/*
 * Tracks requests that are still running and reports each one once, either when it completes or
 * when a background scan finds it stuck. A daemon timer started in the static initializer scans
 * the running set every 30 seconds after a 15 second delay. It reports requests that hog CPU, or
 * whose thread state has stopped changing, to the shared MetricHolder with their current stack
 * trace. Whichever path removes a request from the map first is the one that reports it.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder {
	/**
	 * Used as a concurrent set; the empty string value only lets remove() show, by returning
	 * non-null, which caller took the request out.
	 */
	private static ConcurrentHashMap<Request,String> startedRequest=new ConcurrentHashMap<Request,String>();	
	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	private static long hang_thread_start_delay = 15000;
	private static long hang_thread_interval = 30000;
	/**
	 * Alive time, in milliseconds, before a request is checked for CPU hogging; configured values
	 * replace these unless zero.
	 */
	private static int cpu_hogging_threshold_web = 30 * 1000;
	private static int cpu_hogging_threshold_schedules = 60 * 1000;
	private static MetricHolder holder=null;
	private static Logger logger = Logger.getLogger(RequestHolder.class.getName());

	public static void addStartedRequest(Request req){//add started request
		startedRequest.put(req,"");
	}

	public static void removeRequest(Request req){//remove if the request fails.
		startedRequest.remove(req);
	}

	public static void addCompletedRequest(Request req) throws Exception{//add completed request.
		// Removing before the eligibility test keeps the scanner from reporting the request later;
		// a null value means the scanner already reported it or it was never added, so it is not
		// sent twice.
		String value=startedRequest.remove(req);
		if(!Configuration.isRequestEligibleToSend(req) || value==null)//if request is not eligible to send to server
			return;//then return.
		if(req.canBeInstrumented)
			holder.addMetrics(req);
	}

	static {
		try {
			JVMetrics.init();
			holder=new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
			Timer hangThreadIdentifier= new Timer("Hang-Thread-Identifier", true) ;
			cpu_hogging_threshold_web = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB) == 0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB); //ms
			cpu_hogging_threshold_schedules = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES) == 0 ? cpu_hogging_threshold_schedules : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES); //ms
			hangThreadIdentifier.schedule(new TimerTask() {
				@Override
				public void run() {
					try{
						sendProblematicRequestsToServer();
						holder.sendMetricQueueFullStats();
						TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
					} catch (Throwable exc) {
						logger.log(Level.INFO ,"Exception while sending hanged request to server", exc);
					}
				}
			}, hang_thread_start_delay, hang_thread_interval);
		}catch(Throwable t){
			logger.log(Level.SEVERE,"Exception in RequestHolder initializing ",t);
		}
	}

	private static void sendProblematicRequestsToServer(){//get the started request map, iterate over and get the started request for which thread hasnt completed yet.

		Iterator<Map.Entry<Request,String>> iterator=startedRequest.entrySet().iterator();

		while(iterator.hasNext()){
			
			Map.Entry<Request,String> entry=iterator.next();
			Request req = entry.getKey();
			// The CPU check runs first; when it is true, isHanged is skipped, so the hang counter
			// does not move on that scan.
			boolean isProblematicRequest=isCPUHoggingRequest(req) || isHanged(req);
			if(isProblematicRequest){
				// only report it if it has not completed in the meantime
				if(startedRequest.remove(req)!=null){
					// The stack is read from the request's thread while it still runs, showing
					// where it is stuck or busy.
					String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
					req.setExceptionTrace(trace);
					req.setErrMsg("");
					req.computeCpuTimeAndMemoryAllocated();
					holder.addMetrics(req);//send it to metricholder.
				}
			}
		}
	}

	/**
	 * A request with duration still 0 counts as hung when its thread's CPU time, blocked count and
	 * waited count match the previous scan five times in a row; any change stores the new values
	 * and resets the count.
	 */
	private static boolean isHanged(Request req){
		if(req.getDuration() == 0){
			ThreadInfo threadInfo = mxBean.getThreadInfo(req.getThreadID());
			if(threadInfo == null) {
				return false;
			}
			long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
			long blockedCount = threadInfo.getBlockedCount();
			long waitedCount = threadInfo.getWaitedCount();
			if( req.oldCpuTime != currentCpuTime || req.oldThreadBlockedCount != blockedCount || req.oldWaitedCount != waitedCount ) {
				req.oldCpuTime = currentCpuTime;
				req.oldThreadBlockedCount = blockedCount;
				req.oldWaitedCount = waitedCount;
				req.noOfSameStateSeen = 0;
			}
			else {
				req.noOfSameStateSeen += 1;
				if(req.noOfSameStateSeen >= 5) {
					req.setISFailed(Request.HANGED_STATUS);
					ThreadDataHandler.addThreadInfo(req);
					return true;
				}
			}
			// Running scheduled jobs with a custom string are passed to TEHandler on each scan
			// that does not find them hung.
			if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal() && (req.getCustomString() != null)){
				TEHandler.sendLongRunningJobs(req,System.currentTimeMillis()-req.getStartTime());
			}
		}
		return false;
	}

	/**
	 * Hogging needs alive time above the type's threshold and CPU used since the request's
	 * recorded CPU time of at least 80% of alive time. Example: web threshold 30000 ms, alive
	 * 40000 ms, CPU 34000 ms gives 85, so HIGH_CPU_STATUS is set.
	 */
	private static boolean isCPUHoggingRequest(Request req){
		long threshold = 0;
		if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal()){
			threshold = cpu_hogging_threshold_schedules;
		}
		else{
			threshold = cpu_hogging_threshold_web;
		}
		logger.log(Level.FINE,"Threshold for request is {0}",threshold);

		long currentTime = System.currentTimeMillis();
		long requestCurrentAliveTime = currentTime - req.getStartTime();
		logger.log(Level.FINE,"request alive time "+  requestCurrentAliveTime);
		if(requestCurrentAliveTime <= threshold){//if request is not meets eligibility for sending problamatic
			return false;//request to server,then return false immediately
		}
		//if this is reached that means, thread is alive for more than threshold.
		long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getCpuTime();
		if(currentCpuTime == 0 || requestCurrentAliveTime == 0){
			return false;
		}
		int percentageOfTimeTaken = (int)((currentCpuTime * 100) / requestCurrentAliveTime);
		logger.log(Level.FINE,"percentage of time taken "+  percentageOfTimeTaken);
		if(percentageOfTimeTaken >= 80){
			req.setISFailed(Request.HIGH_CPU_STATUS);
			return true;
		}
		return false;
	}

	public static MetricHolder getMetricHolder(){
		return RequestHolder.holder;
	}
}
