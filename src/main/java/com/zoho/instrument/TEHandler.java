/*
 * Collects scheduled jobs passed in by RequestHolder's scan and, once a minute on a daemon timer,
 * reports those running longer than the limit configured for their custom string. Jobs whose
 * completion flag is 0 are dropped from the map; the rest are built into TERequest snapshots and
 * sent as one batch to RequestHolder's MetricHolder.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TEHandler {
	private static ConcurrentHashMap<Request,Long> map = new ConcurrentHashMap<Request,Long>();
	private static MetricHolder holder;
	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	private static Logger logger = Logger.getLogger(TEHandler.class.getName());

	// Registers a scheduled request in the long running jobs map
	static void sendLongRunningJobs(Request req, Long duration) {
		if (req.getCustomString()==null) {
			return;
		}
		// putIfAbsent keeps the first registration, since the same job arrives on every scan.
		map.putIfAbsent(req, duration);
	}

	static {
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				try{
					sendLongRunningJobs();
				}
				catch(Exception e){
					logger.log(Level.SEVERE,"Exception while sending TE Long Running Jobs to MI",e);
				}
			}
		};
		//Send the stats for every minute
		Timer timer = new Timer(true);
		// First run after 60 seconds, then every 60 seconds; the task catches Exception so one
		// failed run does not end the timer.
		timer.schedule(task,60000, 60000);
	}

	private static void sendLongRunningJobs(){
		// A HashSet, so snapshots equal by job id, start time and thread pool are sent once.
		Set<TERequest> jobs =new HashSet<TERequest>();
		for (Request req : map.keySet()) {
			Long duration=System.currentTimeMillis()-req.getStartTime();			
			// A request with completion flag 0 has finished: it is dropped from the map and not sent.
			if (req.getISCompleted()==0) {
				map.remove(req);
				continue;
			} 
			// A job stays in the map, so while it runs over its limit it is reported again on each
			// run.
			if(duration>Configuration.getTEConf(req.getCustomString())){
				String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
				long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getCpuTime();
				TERequest job = new TERequest(req.getStartTime(), duration, req.getCustomString(), req.getUserid(), req.getURL(), req.getCustomFieldID(), trace, currentCpuTime);
				jobs.add(job);
			}
		}
		holder= RequestHolder.getMetricHolder();
		if (!jobs.isEmpty()) {
			holder.addMetrics(new TELongRunningRequests(jobs));
		}
	}

	// Wrapper class for request Stored into SET
	public static class TELongRunningRequests {
		private Set<TERequest> requestSet;
		private int port;
		public TELongRunningRequests (Set<TERequest> set) {
			requestSet=set;
		}
		public Set<TERequest> getRequestSet() {
			return requestSet;
		}
		public void setRequestSet(Set<TERequest> tsSet) {
			requestSet = tsSet;
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
	}
}
