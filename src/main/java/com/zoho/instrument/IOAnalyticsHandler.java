/*
 * Starts IO analytics and a daemon timer that pushes its collected data to the request metric
 * holder. The task runs at once and then every IO_DATA_INTERVAL milliseconds. Each run compresses
 * the IO map and the socket map with MarshallerV1, skipping either one when it is null or empty.
 * IO data is queued as a bare set, while socket data is wrapped in SocketData so consumers can
 * tell the two apart.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOAnalyticsHandler {

    private static Logger logger = Logger.getLogger(IOAnalyticsHandler.class.getName());
    
    /**
     * Fetched again from RequestHolder on each run before adding, not cached at startup.
     */
    private static MetricHolder holder;

    private static Timer timer;

    public static void initialize() {
        try {
            IOAnalytics.initialize();
            timer = new Timer(true);
            TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        ConcurrentHashMap map = IOAnalytics.getMap();
                        if (map != null && map.size() > 0) {
                            Set<Map<Integer,Object>> set = MarshallerV1.compressMap(map);
                            holder = RequestHolder.getMetricHolder();
                            holder.addMetrics(set);
                        }
                        map = IOAnalytics.getSocketMap();
                        if (map != null && map.size() > 0) {
                            holder = RequestHolder.getMetricHolder();
                            Set<Map<Integer, Object>> set = MarshallerV1.compressMap(map);
                            holder.addMetrics(new SocketData(set));
                        }
                    } catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception while adding IO data to queue" ,e);
                    }
                }
            };
            // A configured 0 means 5,000 ms; any other value is used as milliseconds, and a
            // negative one makes schedule throw, which the outer catch logs.
            long timeInterval = (Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL) == 0 ? 5000 : Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL));
            timer.schedule(task, 0, timeInterval);
        } catch(Throwable e) {
            logger.log(Level.INFO, "Exception while initializing IOAnalytics");
        }
    }
    
    /**
     * Pairs a compressed set with a port, which stays 0 until setPort is called; same shape as
     * SocketData.
     */
    public static class AnalyticsData {
        Set set;
        int port;
        public AnalyticsData(Set set) {
            this.set = set;
        }
        public void setPort(int port) {
            this.port = port;
        }
        public int getPort() {
            return port;
        }
        public Set getSet() {
            return set;
        }
    }
    
    public static class SocketData {
        Set set;
        int port;
        public SocketData(Set set) {
            this.set = set;
        }
        public void setPort(int port) {
            this.port = port;
        }
        public int getPort() {
            return port;
        }
        
        public Set getSet() {
            return set;
        }
    }
}
