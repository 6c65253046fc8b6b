package com.zoho.instrument.ma;

import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.StatsClient;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for managing the feature tracking data and pushing to the server.
 * <h4>Feature Tracker data managing Configurations</h4>
 * <ul>
 * <li>Data will flush to the server for every 10 seconds, by default.
 * </ul>
 */
public class TrackerDataStore extends TimerTask {

    private static Logger logger = Logger.getLogger(TrackerDataStore.class.getName());

    /**
     * Keys and values are the same instance, so a later lookup with an equal TrackerData returns
     * the object that is counted.
     */
    private static ConcurrentHashMap<TrackerData, TrackerData> currentDataMap = new ConcurrentHashMap<TrackerData, TrackerData>();

    private static ConcurrentHashMap<TrackerData, TrackerData> previousDataMap;

    private static boolean isInitialized = false;

    private StatsClient statsClient;


    /**
     * Initialize the data aggregation thread.
     *
     * @throws Exception
     */
    public static void initialize() throws Exception {
        // The flag is not synchronized, so two threads calling this at the same moment can each
        // start a timer.
        if (!isInitialized) {
            Timer timer = new Timer("mi-feature-tracking-thread", true);
            TrackerDataStore tds = new TrackerDataStore();
            tds.statsClient = MonitoringClient.getClient(MetricHolder.MetricHolderType.FEATURE_TRACKER);
            // After a 5 second delay, run() never returns, so the 100 ms period never starts a
            // second run; flushing is paced by the sleep inside run().
            timer.schedule(tds, 5000, 100);
            isInitialized = true;
        } else {
            logger.log(Level.INFO, "Already feature tracking thread is initialized");
        }
    }

    /**
     * Add TrackerData object to the map
     *
     * @param data TrackerData
     */
    public static void addTrackerData(TrackerData data) {
        TrackerData td = currentDataMap.putIfAbsent(data, data);
        // When an equal entry already exists, the hit goes to the stored instance that
        // putIfAbsent returned and the passed object is dropped.
        data = (td == null) ? data : td;
        data.hit();
    }

    public void run() {
        while (true) {
            try {
                // The map is swapped before the sleep, so the previous map goes on taking hits
                // that are still in progress until it is pushed 10 seconds later.
                previousDataMap = currentDataMap;
                currentDataMap = new ConcurrentHashMap<TrackerData, TrackerData>();
                Thread.sleep(10000);
                push(previousDataMap);
            } catch (Throwable excp) {
                logger.log(Level.INFO, "Exception while sending feature tracking data", excp);
            }
        }
    }

    /**
     * Push TrackerData set to the server
     *
     * @param dataMap ConcurrentHashMap
     * @throws Exception
     */
    private void push(ConcurrentHashMap<TrackerData, TrackerData> dataMap) throws Exception {
        // An empty interval sends nothing to the server.
        if (!dataMap.isEmpty()) {
            Set<TrackerData> dataSet = dataMap.keySet();
            statsClient.sendDataToServer(new TrackerDataContent(dataSet));
        }
    }

    public static class TrackerDataContent {
        public Set<TrackerData> dataSet;
        public int port;

        public TrackerDataContent(Set<TrackerData> dataSet) {
            this.dataSet = dataSet;
        }

        public Set<TrackerData> getTrackerData() {
            return dataSet;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }
    }

}
