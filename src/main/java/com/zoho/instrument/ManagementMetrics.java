/*
 * Monitors the Tomcat connector thread pools found through the platform MBean server. The static
 * block runs once at class load and keeps only pools whose three attributes can be read. Each
 * timer run reads busy and maximum threads for every kept pool and records the busy count and the
 * busy percentage with TimeSeries.max. It raises a TOMCAT_THREADS_EXHAUSTED event when the
 * percentage is above the threshold. Pools registered after class load are never added to the set.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagementMetrics extends TimerTask {

	private static Logger logger = Logger.getLogger(ManagementMetrics.class.getName());

	/**
	 * A configured value of 0 falls back to 90 percent.
	 */
	private static Integer threshold= Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES)==0?90:Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES);

	private static Set<ObjectName> objectSet = new HashSet<>();

	private static boolean issuePrinted =false;

	static {
		// The regex must match the whole name, so only pools named with exactly type and name
		// keys, in that order, are kept; names with extra keys are ignored.
		String PATTERN = "Catalina:type=ThreadPool,name=[^,]*";
		Pattern pattern = Pattern.compile(PATTERN);

		try{
			MBeanServer beanServer =ManagementFactory.getPlatformMBeanServer();
			Set<ObjectName> set = beanServer.queryNames(new ObjectName("Catalina:type=ThreadPool,*"),null);

			for (ObjectName objectName : set) {
				if (pattern.matcher(objectName.toString()).matches()) {
					// The three attributes are probed here so that run() can read them without
					// failing; a pool missing any of them is logged and left out of objectSet.
					try{
						beanServer.getAttribute(objectName, "port");
						beanServer.getAttribute(objectName, "currentThreadsBusy");
						beanServer.getAttribute(objectName, "maxThreads");
						logger.info("Tomcat ThreadPool Matched Pattern:"+objectName);
						objectSet.add(objectName);
					}catch (Exception e){
						logger.info("Skipping objectName:"+objectName+",Exception:"+e);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while initializing Management metrics",e);
		}
	}

	public void run() {
		try {
			MBeanServer beanServer =ManagementFactory.getPlatformMBeanServer();
			for (ObjectName objectName : objectSet) {
				Integer port = (Integer) beanServer.getAttribute(objectName, "port");
				Integer bio_thread_busy = (Integer) beanServer.getAttribute(objectName, "currentThreadsBusy");
				Integer maxthreads = (Integer) beanServer.getAttribute(objectName, "maxThreads");
				ParamVO paramVO = new ParamVO("Jvm-Parameters", "Tomcat Busy Threads:" + port, "jvm", "instance", System.currentTimeMillis(), bio_thread_busy);
				TimeSeries.max(paramVO);
				// Dividing by maxthreads/100.0 gives a percentage, for example 45 busy of 200 max
				// gives 45/2.0 = 22.5; a max of 0 yields 0.0 instead of Infinity.
				double used_percentage = maxthreads == 0 ? 0.0 : bio_thread_busy/(maxthreads/100.0);
				ParamVO threadParamVO = new ParamVO("Jvm-Parameters", "Tomcat Busy Threads Percentage:" + port, "jvm", "instance", System.currentTimeMillis(), used_percentage);
				TimeSeries.max(threadParamVO);
				// The comparison is strict, so a percentage equal to the threshold raises no
				// event.
				if(used_percentage>threshold){
					Event.createEvent("TOMCAT_THREADS_EXHAUSTED", "Connector Port:" + port+" [Tomcat Busy Threads Percentage:"+Math.round(used_percentage)+"%,Threshold:"+threshold+"%]", ""+port,"JVM_EVENT");
				}
			}
		} catch (Exception e) {
			// issuePrinted is never reset, so only the first failure is logged for the life of the
			// class; any exception also stops the remaining pools for this run.
			if(!issuePrinted){
				logger.log(Level.SEVERE,"Unable to get tomcat metrics", e);
				issuePrinted=true;
			}
		}
	}

}
