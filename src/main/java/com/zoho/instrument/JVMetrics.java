/*
 * Samples JVM management beans on a timer and records each figure as a time-series sum under the
 * "Jvm-Parameters" module. init must be called once. It picks up the Unix OS bean if one is
 * present and lists the non-heap pools to watch. It then schedules dumpMetrics on a daemon timer,
 * 15 s after start and every 60 s after that, and schedules ManagementMetrics on its own interval.
 * Each dump reports GC, memory pool, compilation, free heap, file descriptor and buffer pool
 * figures. GC and compilation figures are deltas against totals kept from the previous dump.
 * Events are raised when GC time in an interval passes a threshold or a watched pool runs low on
 * free space.
 */
package com.zoho.instrument;

import com.sun.management.UnixOperatingSystemMXBean;
import com.zoho.instrument.event.Event;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JVMetrics
 * <p/>
 * This module aids in collecting and sending JVM level stats
 * 
 * <li>Collects Garbage collection metrics including time taken by various GC and also their count</li>
 * <li>Collects Compilation time stats</li>
 * <li>Collects Free memory percentage
 * <li>This instrumented data will be dumped into timeseries server</li>
 * 
 */
public class JVMetrics
{
    private static String framework_identifier = "com.zoho.sas";
    private static Logger logger = Logger.getLogger(JVMetrics.class.getName());
    /**
     * Holds each collector's cumulative totals from the previous dump, keyed by bean name, so that
     * each dump reports a difference.
     */
    private static Map<String, GarbageCollector> nameVsColl = new HashMap<String, GarbageCollector>();
    private static CompilationMXBean compBean = ManagementFactory.getCompilationMXBean();
    /**
     * Pool reporting is switched off when the system property named after this class plus
     * ".disableHeapMon" is "true".
     */
    private static boolean heap_mem_monitoring_disabled = Boolean.getBoolean(JVMetrics.class.getName() + ".disableHeapMon");
    /**
     * Stays null when the OS bean is not a Unix one, and file descriptor metrics are then skipped.
     */
    private static UnixOperatingSystemMXBean uosBean = null;
    /**
     * A configured value of 0 means the default of 30000 ms.
     */
    private static long gcDurationThreshold = (Configuration.getFromConstantMap(Configuration.Constants.GC_DURATION_THRESHOLD)==0?30000:Configuration.getFromConstantMap(Configuration.Constants.GC_DURATION_THRESHOLD));
    /**
     * A configured value of 0 means the default of 10 percent.
     */
    private static long memoryPoolThreshold = (Configuration.getFromConstantMap(Configuration.Constants.MEM_POOL_FREE_PERCENTAGE_THRESHOLD)==0?10:Configuration.getFromConstantMap(Configuration.Constants.MEM_POOL_FREE_PERCENTAGE_THRESHOLD));
    /**
     * Only pools named here are checked for the low-free-space event; every pool is still
     * reported.
     */
    private static List<String> memoryPool = new ArrayList<String>();
    private static long oldCompilationTime = 0l;
    private static Timer jvmMetrics;
    static
    {
        // A daemon timer does not keep the JVM alive. Both scheduled tasks share its single
        // thread, so a slow task delays the other.
        jvmMetrics = new Timer("JVMMetrics", true);
    }
    
    static void init() throws Exception {
    	OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    	if(osBean instanceof UnixOperatingSystemMXBean){
    		uosBean = (UnixOperatingSystemMXBean)osBean;
    	}
    	
    	//Memory Space to be validated are specified here.
    	//In java 8 MaxPermSize doesnot exist, MetaSpace is the equalent
    	memoryPool.add("Metaspace");
    	memoryPool.add("Compressed Class Space");
    	memoryPool.add("Code Cache");
    	
        //First run after 15 seconds, then every minute
        jvmMetrics.schedule(new TimerTask()
        {
            public void run()
            {
                // Catching Throwable keeps the timer running, because an exception escaping a
                // TimerTask cancels the whole Timer.
                try
                {
                    JVMetrics.dumpMetrics();
                }
                catch (Throwable exc)
                {
                    logger.log(Level.INFO, "Exception while jvm metrics", exc);
                }
            }
        }, 15000, 60000);
        // A configured interval of 0 means 60000 ms.
        long tomcatPollInterval = Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL) == 0 ? 60000 : Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL);
        // ManagementMetrics runs on the same timer thread, with a configured interval of 0 meaning
        // 60000 ms.
        jvmMetrics.schedule(new ManagementMetrics(), tomcatPollInterval, tomcatPollInterval);
    }
    
    public static void dumpMetrics(){
    	dumpGCMetrics();
    	dumpHeapSpaceMetrics();
    	dumpCompilationTimeMetrics();
    	dumpFreeMemoryPercentage();
    	dumpFDMetrics();
    	dumpDirectAndMappedMemoryAlloc();
    	
    }
    private static void dumpDirectAndMappedMemoryAlloc() {
    	List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
    		for(BufferPoolMXBean pool:pools){
    			// Buffer pools that currently hold no buffers are not reported.
    			if(pool.getCount()>0){
    				populateTSMetric("Memory Used By "+pool.getName()+" ByteBuffers", pool.getMemoryUsed(),"nonheap","jvm");
    		}
    	}
    }
    private static void dumpFDMetrics(){
    	if(uosBean!=null){
    		long count = uosBean.getOpenFileDescriptorCount();
    		populateTSMetric(constructFrameworkParameter("Open_FD"), count,"instance","jvm");
    	}
    }
    
    private static void dumpGCMetrics()
    {
        long currentGCTime = 0;
        long totalGCCollectionTime = 0;
        long totalGCCount = 0;
        long currentGCCount = 0;

        List<GarbageCollectorMXBean> garbageCollectorBeans = ManagementFactory.getGarbageCollectorMXBeans();


        for (GarbageCollectorMXBean bean : garbageCollectorBeans)
        {
            GarbageCollector collector = nameVsColl.get(bean.getName());

            if (collector == null)
            {
                collector = new GarbageCollector(bean);
                nameVsColl.put(bean.getName(), collector);
            }
            totalGCCollectionTime = bean.getCollectionTime();
            totalGCCount = bean.getCollectionCount();
            totalGCCount = totalGCCount == -1 ? 0 : totalGCCount; // If GC is disabled CollectionCount returns -1
            // The first dump reports totals since JVM start, because the stored values begin at 0.
            // Later dumps report differences: for example, totals of 40 and then 55 give 15.
            currentGCCount = (totalGCCount - collector.lastGCCount); // current GC cycle frequency

            currentGCTime = (totalGCCollectionTime - collector.lastGCCollectionTime); //Time taken by the collector in the current GC cycle

            populateTSMetric(bean.getName()+"_GC_Count", currentGCCount,"GC_Count","GC");
            populateTSMetric(bean.getName()+"_GC_Time", currentGCTime,"GC_Time","GC");

            // Stores the totals so the next dump computes its delta from them.
            collector.lastGCCollectionTime = totalGCCollectionTime;
            collector.lastGCCount = totalGCCount;
            
            // With the default 30000 ms threshold, a delta of 45000 ms raises an event reporting
            // 45 sec. A first-dump delta above 60000 raises no event.
            if(currentGCTime > gcDurationThreshold && currentGCTime <= 60000) // 60000 means 1 minute. this check is made as gc count/time collected for every 1 minute
            {
	            	Event.createEvent("LONG_RUNNING_GC",bean.getName()+" Garbage Collection time is "+(currentGCTime/1000)+" sec in 1 minute"+
	            			".Threshold time :"+(gcDurationThreshold/1000)+" sec in 1 minute", bean.getName(), "JVM_GC");
            }
        }
    }
    /**
     * Holds one collector's cumulative GC time and count from the previous dump.
     */
    static class GarbageCollector
    {
        long lastGCCollectionTime;
        String collectorName;
        long lastGCCount;

        GarbageCollector(GarbageCollectorMXBean bean)
        {
            this.collectorName = bean.getName();
        }

        public long lastCollectionTime()
        {
            return lastGCCollectionTime;
        }

        public long lastGcCount()
        {
            return lastGCCount;
        }
        @Override
        public int hashCode() {
        	return collectorName.hashCode();
        }
        @Override
        public boolean equals(Object other){
        	return collectorName.equals(((GarbageCollectorMXBean)other).getName());
        }
    }

    private static void dumpCompilationTimeMetrics()
    {
        long totalCompilationTime = compBean.getTotalCompilationTime();
        // The first call reports all compilation time since JVM start, because oldCompilationTime
        // begins at 0.
        long actualCompilationTime = totalCompilationTime - oldCompilationTime;
        oldCompilationTime = totalCompilationTime;
        populateTSMetric(constructFrameworkParameter("Compilation_Time"), actualCompilationTime,"instance","jvm");
    }
    private static void dumpFreeMemoryPercentage(){
    	long totalMemory = Runtime.getRuntime().totalMemory();
    	long freeMemory = Runtime.getRuntime().freeMemory();
    	long maxMemory = Runtime.getRuntime().maxMemory();
    	
    	// Free heap is the part not yet reserved (max minus total) plus the free part of the
    	// reserved heap. For example, max 1024 MB, total 512 MB and free 100 MB give 612 MB, which
    	// rounds to 60%.
    	long actualFreeMemory = maxMemory-totalMemory+freeMemory;
    	
    	long freeMemPercentage = Math.round(((double)actualFreeMemory/maxMemory)*100);
    	populateTSMetric(constructFrameworkParameter("Free_Memory_Percentage"), freeMemPercentage,"instance","jvm");
    }

    private static void dumpHeapSpaceMetrics()
    {
        if (heap_mem_monitoring_disabled)
        {
            return;
        }

        List<MemoryPoolMXBean> memoryBeans = ManagementFactory.getMemoryPoolMXBeans();

        for (MemoryPoolMXBean mxBean : memoryBeans)
        {
            String memoryName = mxBean.getName();
            MemoryUsage memObj = mxBean.getUsage();
            long used = memObj.getUsed();
            long max = memObj.getMax();
            long commited = memObj.getCommitted();
            // The max > 0 test skips pools with no defined maximum and avoids division by zero.
            // For example, max 100 MB and used 95 MB give 5% free, which is below the default 10%
            // and raises an event.
            if(memoryPool.contains(memoryName) && max > 0 && (max-used)*100/max < memoryPoolThreshold){
            		// Spaces become underscores, so "Code Cache" yields
            		// JVM_FREE_CODE_CACHE_TOO_LOW.
            		String eventName = "JVM_FREE_"+memoryName.replaceAll(" ","_").toUpperCase()+"_TOO_LOW"; 
            		Event.createEvent(eventName,"Total "+memoryName+": "+(max/1024/1024)+"MB. Critical free space i.e. "+memoryPoolThreshold+"% (threshold) of total space: "+(memoryPoolThreshold*max/(1024*1024*100))+"MB. Current free space :"+ (max-used)/1024/1024+"MB.", null, "JVM_GC");
            }
            // Every pool is reported, whether it is watched or not.
            instrumentHeapSpaceMetrics(memoryName, used, max, commited);
        }
    }


    private static void instrumentHeapSpaceMetrics(String memoryName, long used, long max, long committed)
    {
    	// Values are in whole megabytes, truncated by integer division; a max of -1 (undefined) is
    	// reported as 0.
    	populateTSMetric(memoryName,(used/1024/1024),"Used","jvmheap");
    	populateTSMetric(memoryName,(max/1024/1024) ,"Max","jvmheap");
    	populateTSMetric(memoryName,(committed/1024/1024),"Commited","jvmheap");
    }

    private static void populateTSMetric(String param,long value,String category,String entity)
    {
    	ParamVO vo = new ParamVO("Jvm-Parameters",param,entity,category,System.currentTimeMillis(),value);
        // Each metric is stamped with its own current time and recorded as a sum.
        TimeSeries.sum(vo);
    }
    
    private static String constructFrameworkParameter(String param)
    {
    	return framework_identifier+"_"+param;
    }

    private static void populateMetrics(String paramName, long value)
    {
    	String newParamName = constructFrameworkParameter(paramName);
    	TimeSeriesDispatcher.getStatsHolder().add(newParamName,System.currentTimeMillis(), value, StatsVO.AggregationPolicy.NONE.ordinal(), Stats.Scope.JVM,StatsVO.Space.FRAMEWORK);
    }

	

	
}
