/*
 * Watches garbage collections and records, for each heap pool a collection shrank, how many bytes
 * it freed as a time-series average under "Jvm-Parameters". A static table maps each supported
 * collector name to a GCHeapInfo naming the survivor, eden and old-generation pools of its heap
 * layout. initialize first checks a configuration flag, then requires every collector in the JVM
 * to appear in that table, and only then attaches one listener per collector bean. On each
 * collection notification the listener compares pool usage before and after, and reports only
 * pools that both shrank and belong to that collector's layout.
 */
package com.zoho.instrument;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class GCListener {
    private static Logger logger = Logger.getLogger(GCListener.class.getName());
    /**
     * Both collectors of a pair are keyed to the same GCHeapInfo instance, so either name resolves
     * to the same three pool names. Filled once in the static block and only read afterwards.
     */
    private static Map<String, GCHeapInfo> gcVsMemorySpaces = new HashMap<>();

    static {
        GCHeapInfo cmsInfo = new GCHeapInfo("Par Survivor Space", "Par Eden Space", "CMS Old Gen", "ParNew", "ConcurrentMarkSweep");
        gcVsMemorySpaces.put("ParNew", cmsInfo);
        gcVsMemorySpaces.put("ConcurrentMarkSweep", cmsInfo);

        GCHeapInfo g1Info = new GCHeapInfo("G1 Survivor Space", "G1 Eden Space", "G1 Old Gen", "G1 Young Generation", "G1 Old Generation");
        gcVsMemorySpaces.put("G1 Young Generation", g1Info);
        gcVsMemorySpaces.put("G1 Old Generation", g1Info);
    }

    public static void initialize() {
        // A value of 1 turns GC monitoring off; any other value lets initialization continue.
        if (Configuration.getFromConstantMap(Configuration.Constants.DISABLE_GCLISTENER) == 1) {
            return;
        }

        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();

        // All or nothing: one collector whose name is not among the four keys returns before any
        // listener is registered, so no collector is monitored.
        for(GarbageCollectorMXBean gcbean : gcbeans) {
            if (!gcVsMemorySpaces.containsKey(gcbean.getName())) {
                logger.info("GC Monitoring is disabled as " + gcbean.getName() + " is not supported");
                return;
            }
        }

        addNotificationForGC(gcbeans);

        logger.info("MIGCListener is initialized");
    }

    private static void addNotificationForGC(List<GarbageCollectorMXBean> gcbeans) {
        for (GarbageCollectorMXBean gcbean : gcbeans) {

            // The cast works only when the collector bean also implements NotificationEmitter;
            // otherwise ClassCastException leaves initialize.
            NotificationEmitter emitter = (NotificationEmitter) gcbean;

            NotificationListener listener = new NotificationListener() {
                public void handleNotification(Notification notification, Object handback) {
                    // Notifications of any other type are ignored.
                    if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                        GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
                        String gcName = info.getGcName();
                        // GcInfo end time counts milliseconds from JVM start, so adding the JVM
                        // start time gives epoch milliseconds; e.g. start 1,000,000 and end 2,500
                        // give 1,002,500.
                        Long endTime = ManagementFactory.getRuntimeMXBean().getStartTime() + info.getGcInfo().getEndTime();
                        Map<String, MemoryUsage> membefore = info.getGcInfo().getMemoryUsageBeforeGc();

                        Map<String, MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();
                        Map<String, Long> memDiff = new HashMap<>();


                        // Change per pool is after minus before, so a negative number means the
                        // collection freed memory; e.g. Eden at 300 MB before and 0 after gives
                        // -300 MB.
                        for (Map.Entry<String, MemoryUsage> entry : mem.entrySet()) {
                            String name = entry.getKey();
                            MemoryUsage memdetail = entry.getValue();
                            long memUsed = memdetail.getUsed();
                            MemoryUsage before = membefore.get(name);
                            memDiff.put(name, memUsed - before.getUsed());
                        }
                        GCHeapInfo gcHeapInfo = gcVsMemorySpaces.get(gcName);

                        // Pools that grew or stayed level, such as an old generation receiving
                        // promoted objects, are skipped, as are pools not named in this
                        // collector's GCHeapInfo.
                        for (String memPool : memDiff.keySet()) {
                            Long diff = memDiff.get(memPool);
                            if (diff < 0 && gcHeapInfo.containsMemPool(memPool)) {
                                // The pool name becomes the parameter name and the freed bytes are
                                // reported as a positive number, e.g. -300 MB becomes 300 MB.
                                TimeSeries.avg(new ParamVO("Jvm-Parameters", memPool, "jvm", "jvmgc", endTime, Math.abs(diff)));
                            }
                        }
                    }
                }
            };

            // With no filter and no handback every notification from this bean reaches the
            // listener; calling initialize again adds a second listener per bean.
            emitter.addNotificationListener(listener, null, null);
        }
    }

    /**
     * Holds the pool and collector names of one heap layout; memPool keeps only the three pool
     * names, which containsMemPool searches.
     */
    public static class GCHeapInfo {
        private String survivorSpace;
        private String edenSpace;
        private String oldGenSpace;
        private String youngGCName;
        private String oldGCName;
        List<String> memPool = new ArrayList<>();

        GCHeapInfo(String survivorSpace, String edenSpace, String oldGenSpace, String youngGCName, String oldGCName) {
            this.survivorSpace = survivorSpace;
            this.edenSpace = edenSpace;
            this.oldGenSpace = oldGenSpace;
            this.youngGCName = youngGCName;
            this.oldGCName = oldGCName;
            memPool.add(survivorSpace);
            memPool.add(edenSpace);
            memPool.add(oldGenSpace);
        }

        public String getSurvivorSpace() {
            return survivorSpace;
        }

        public String getEdenSpace() {
            return edenSpace;
        }

        public String getOldGenSpace() {
            return oldGenSpace;
        }

        public String getOldGCName() {
            return oldGCName;
        }

        public String getYoungGCName() {
            return youngGCName;
        }

        /**
         * Exact, case-sensitive string match against the three pool names.
         */
        public boolean containsMemPool(String memory) {
            return memPool.contains(memory);
        }
    }

}
