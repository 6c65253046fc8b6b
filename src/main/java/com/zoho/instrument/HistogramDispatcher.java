/*
 * Periodically turns a Histogram's accumulated buckets into HistogramVO records and queues them,
 * in lists of about 50, on a shared MetricHolder of type HISTOGRAM. getInstance is the only way to
 * create an instance: it builds a fresh Histogram and schedules the instance on one shared daemon
 * Timer, first after 2 s and then every 30 s. Each run removes every key from the map while it
 * reads it. Without aggregation each bucket becomes one record; with aggregation buckets are
 * regrouped into ranges of roughly one fifth of the key's min-to-max spread.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistogramDispatcher extends TimerTask {

    private static final int MAX_PER_PACKET = 50;

    private static Logger logger = Logger.getLogger(HistogramDispatcher.class.getName());

    private Histogram histogram;


    private static MetricHolder metricHolder = new MetricHolder(MetricHolder.MetricHolderType.HISTOGRAM);
    /**
     * One daemon thread shared by every dispatcher, so all instances' runs happen one after
     * another on it.
     */
    private static Timer timer = new Timer("HistogramDispatcher", true);

    private HistogramDispatcher() {

    }

    public static HistogramDispatcher getInstance(long window, long bucket, boolean aggregate) {
        HistogramDispatcher disp = new HistogramDispatcher();
        disp.histogram = new Histogram(window, bucket, aggregate);
        timer.schedule(disp, 2000, 30000);
        return disp;
    }

    public void add(String resource, long responseTime, long time) {
        histogram.add(resource, responseTime, time);
    }

    public void add(ParamVO vo) {
        // The value is truncated to long and passed in the value position, so this path is subject
        // to the ENABLE_HISTOGRAM flag.
        histogram.add(vo.getModuleName(), vo.getEntity(), vo.getCategory(), vo.getParam(), (long) vo.getValue(), vo.getTime());
    }

    @Override
    public void run() {
        try {
            List<HistogramVO> histVOList = new LinkedList<HistogramVO>();
            ConcurrentHashMap<Histogram.Key, Histogram.Value> urlVsOccurance = histogram.urlVsOccurance;
            Set<Map.Entry<Histogram.Key, Histogram.Value>> entrySet = urlVsOccurance.entrySet();
            Iterator<Map.Entry<Histogram.Key, Histogram.Value>> it = entrySet.iterator();
            while(it.hasNext()) {
                Map.Entry<Histogram.Key, Histogram.Value> entry = it.next();
                // Removing through the iterator takes the entry out of the live map, so the next
                // add for this key starts a new Value that a later run sends.
                it.remove();
                Histogram.Key key = entry.getKey();
                Histogram.Value value = entry.getValue();
                ConcurrentHashMap<Long, Histogram.BucketInfo> bucketVsOccurance = value.getMap();
                Set<Long> keySet = bucketVsOccurance.keySet();
                Map<Long, HistogramVO> aggMap = new HashMap<Long, HistogramVO>();
                int noOfBuckets = 5;
                // E.g. min 200, max 1,300, bucket 100: 1,100 / 5 = 220, rounded down to 200.
                // Bucket 900 lands in group (900 - 200) / 200 = 3, starting at 800; bucket 1,300
                // lands in group 5, so up to six groups can appear. If the spread is under five
                // bucket widths, the interval becomes 0 and every bucket falls into group 0.
                Long interval = (value.getMax() - value.getMin()) / noOfBuckets;
                interval = (interval / histogram.bucket) * histogram.bucket;
                // min was already rounded to the bucket width in Histogram.add, so this leaves it
                // unchanged.
                Long minBucket = (value.getMin() / histogram.bucket) * histogram.bucket;
                for(Long bucket : keySet) {
                    Histogram.BucketInfo info = bucketVsOccurance.get(bucket);
                    if (!histogram.aggregate) {
                        HistogramVO histVO = new HistogramVO();
                        histVO.setURL(key.url);
                        histVO.setTime(key.time);
                        histVO.setBucket(bucket);
                        histVO.setBucketInterval(key.definedBucket);
                        histVO.setOccurance(info.getNoOfOccurances());
                        histVO.setModule(key.module);
                        histVO.setEntity(key.entity);
                        histVO.setCategory(key.category);
                        histVOList.add(histVO);
                        // Flushes as soon as the list reaches 50 records, starting a new list.
                        if(histVOList.size() >= MAX_PER_PACKET) {
                            histVOList = putInSendQueue(histVOList);
                        }
                    }
                    else {
                        Long no = interval == 0 ? 0 : (bucket - minBucket) / interval;
                        HistogramVO histVO = aggMap.get(no);
                        if (histVO == null) {
                            histVO = new HistogramVO();
                            histVO.setURL(key.url);
                            histVO.setTime(key.time);
                            histVO.setBucket(minBucket + (interval * no));
                            // Only aggregated records carry a total; non-aggregated ones report -1
                            // from getTotal.
                            histVO.setTotal(info.getTotalValue());
                            histVO.setBucketInterval(interval);
                            histVO.setOccurance(info.getNoOfOccurances());
                            histVO.setModule(key.module);
                            histVO.setEntity(key.entity);
                            histVO.setCategory(key.category);
                            aggMap.put(no, histVO);
                        } else {
                            Long occurances = histVO.getOccurance();
                            Long totalVal = histVO.getTotal();
                            histVO.setOccurance(occurances +info.getNoOfOccurances());
                            histVO.setTotal(totalVal+info.getTotalValue());
                        }
                    }

                }
                if (histogram.aggregate) {
                    // A key's groups are appended together and the size is checked only
                    // afterwards, so one queued list can exceed 50.
                    histVOList.addAll(aggMap.values());
                    if (histVOList.size() >= MAX_PER_PACKET) {
                        histVOList = putInSendQueue(histVOList);
                    }
                }
            }
            // Runs even when nothing is left, so each run ends by queuing one content object,
            // possibly empty.
            histVOList = putInSendQueue(histVOList);
        } catch(Exception exc) {
            logger.log(Level.INFO, "Exception while processing histogram vo", exc);
        }
    }
    /**
     * Hands the list over to the holder and returns a new empty list; callers must replace their
     * reference so they don't keep appending to the queued list.
     */
    private static List<HistogramVO> putInSendQueue(List<HistogramVO> voList) {    	
        metricHolder.addMetrics(new HistogramContent(voList));
        return new LinkedList<HistogramVO>();
    }
    
    public static class HistogramContent{
        public List<HistogramVO> voList;
        public HistogramContent(List<HistogramVO> list) {
            this.voList = list;
        }
        public List<HistogramVO> getHistogramList(){
            return voList;
        }
    }
}
