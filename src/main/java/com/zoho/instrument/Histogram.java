/*
 * Accumulates values into a concurrent map keyed by module, entity, category, resource, time
 * window, service id and address id, where each key holds counts and sums per fixed-width value
 * bucket. Every add rounds its timestamp down to the window and its value down to the bucket
 * width. It then finds or creates the key's Value through putIfAbsent and adds the count and raw
 * value into that bucket's BucketInfo. HistogramDispatcher reads and drains urlVsOccurance on its
 * timer. Value guards its min and max with its own lock, and BucketInfo uses atomic counters, so
 * concurrent adds into one bucket are not lost.
 */
package com.zoho.instrument;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Histogram 
{
    public ConcurrentHashMap<Key,Value> urlVsOccurance = new ConcurrentHashMap<Key,Value>();
    private long window;
    long bucket;
    boolean aggregate;
    /**
     * Read once when the class loads: sending is on unless ENABLE_HISTOGRAM is -1. Only the
     * six-argument add checks it; the other public adds always record.
     */
    private static Boolean sendHistogram = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_HISTOGRAM) != -1;    
    
    public Histogram(long window, long actBucket, boolean aggregate) {
        this.bucket = actBucket;
        this.window = window;
        this.aggregate = aggregate;
    }
    
    /**
     * The public overloads take the value before the timestamp while the private add takes the
     * timestamp first, so the arguments are swapped on the way through.
     */
    public void add(String resource, long responseTime, long time) {
        add("Jvm-Parameters", "URL", "Response", resource, time, responseTime, 1, 0, -1);
    }
    public void add(String module, String entity, String category, String param, long responseTime, long time) {
        if (sendHistogram){
            add(module, entity, category, param, time, responseTime, 1, 0, -1);
        }
    }
    
    /**
     * Records each sample twice, once under the given address id and once under -1, giving a
     * per-address series and an address-independent series.
     */
    public void addInJvmAndGlobalScope(String module, String entity, String category, String resource, long actualTime, long responseTime, long noOfOccurance, long serviceId, long addressId) {
        add(module, entity, category, resource, actualTime, responseTime, noOfOccurance, serviceId, addressId);
        add(module, entity, category, resource, actualTime, responseTime, noOfOccurance, serviceId, -1);
    }

    public void addInGlobalScope(String module, String entity, String category, String resource, long actualTime, long value, long noOfOccurance, long serviceId) {
        add(module, entity, category, resource, actualTime, value, noOfOccurance, serviceId, -1);
    }
    
    /**
     * window and bucket must be non-zero or the divisions throw ArithmeticException. E.g. window
     * 60,000 and time 125,000 give 120,000; bucket 100 and value 257 give bucket 200.
     */
    private void add(String module, String entity, String category, String resource, long actualTime, long responseTime, long noOfOccurance, long serviceId, long addressId) {
        Value value = null;
        long roundedOffTime = (actualTime / window) * (window);
        Key key = new Key(module, entity, category, resource, roundedOffTime, serviceId, addressId, bucket);
        long roundedOffResponseTime =  (responseTime / bucket) * (bucket);
        // The plain get avoids building a Value on the common path; if another thread inserts
        // first, putIfAbsent returns that thread's Value and both threads add into it.
        if(urlVsOccurance.get(key) == null) {
            value = new Value();
            Value oldValue = urlVsOccurance.putIfAbsent(key, value);
            if(oldValue != null) {
                value = oldValue;
            }
        }
        else {
            value = urlVsOccurance.get(key);
        }
        // The second get can return null when the dispatcher removed the entry after the first
        // lookup; that sample is then dropped.
        if(value != null) {
            value.addBucket(responseTime, roundedOffResponseTime, noOfOccurance);
        }
    }
    
    /**
     * definedBucket is carried for the dispatcher but takes no part in equals or hashCode; within
     * one Histogram every key has the same bucket width.
     */
    public static class Key{
        String url;
        long time;
        long serviceId;
        long addressId;
        long definedBucket;
        public String module;
        public String entity;
        public String category;
        
        Key(String module, String entity, String category, String url, long time, long serviceId, long addressId, long bucket) {
            this.module = module;
            this.entity = entity;
            this.category = category;
            this.url = url;
            this.time = time;
            this.serviceId = serviceId;
            this.addressId = addressId;
            this.definedBucket = bucket;
        }
        public String getURL() {
            return url;
        }
        public long getTime() {
            return time;
        }
        public long getAddressId() {
            return addressId;
        }
        public long getServiceId() {
            return serviceId;
        }
        public Long getBucketSize() {
            return definedBucket;
        }
        public String getUrl() {
            return url;
        }
        public String getModule() {
            return module;
        }
        public String getEntity() {
            return entity;
        }
        public String getCategory(){
            return category;
        }
        /**
         * Combines the same seven fields that equals compares, folding each long into an int by
         * xor of its high and low halves.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (addressId ^ (addressId >>> 32));
            result = prime * result + ((category == null) ? 0 : category.hashCode());
            result = prime * result + ((entity == null) ? 0 : entity.hashCode());
            result = prime * result + ((module == null) ? 0 : module.hashCode());
            result = prime * result + (int) (serviceId ^ (serviceId >>> 32));
            result = prime * result + (int) (time ^ (time >>> 32));
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            if (addressId != other.addressId)
                return false;
            if (category == null) {
                if (other.category != null)
                    return false;
            } else if (!category.equals(other.category))
                return false;
            if (entity == null) {
                if (other.entity != null)
                    return false;
            } else if (!entity.equals(other.entity))
                return false;
            if (module == null) {
                if (other.module != null)
                    return false;
            } else if (!module.equals(other.module))
                return false;
            if (serviceId != other.serviceId)
                return false;
            if (time != other.time)
                return false;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            return true;
        }
        
    }
    
    /**
     * minVal and maxVal hold rounded bucket values, not raw values, and stay null until the first
     * addBucket.
     */
    public static class Value{
        private Long minVal;
        private Long maxVal;
        ConcurrentHashMap<Long,BucketInfo> bucketMap = new ConcurrentHashMap<Long,BucketInfo>();
        
        public Long getMax() {
            return maxVal;
        }
        public Long getMin() {
            return minVal;
        }
        public void addBucket(Long actValue, Long roundedOffval, Long noOfOccurances) {
            // The lock covers only the min and max update; the bucket map is changed outside it
            // through concurrent-map operations.
            synchronized(this) {
                if(minVal == null || roundedOffval < minVal) {
                    minVal = roundedOffval;
                }
                if(maxVal == null || roundedOffval > maxVal) {
                    maxVal = roundedOffval;
                }
            }
            // Same get-then-putIfAbsent pattern: a thread that loses the race discards its fresh
            // BucketInfo and adds into the winner's, so each sample is counted once.
            BucketInfo oldInfo = bucketMap.get(roundedOffval);
            if(oldInfo == null) {
                oldInfo = new BucketInfo(actValue, noOfOccurances);
                BucketInfo newBucketInfo = bucketMap.putIfAbsent(roundedOffval, oldInfo);
                if(newBucketInfo != null) {
                    newBucketInfo.addAndGet(actValue, noOfOccurances);
                }
            }
            else {
                oldInfo.addAndGet(actValue, noOfOccurances);
            }
        }
        public ConcurrentHashMap<Long, BucketInfo> getMap() {
            return bucketMap;
        }
    }
    
    /**
     * Holds the occurrence count and the sum of raw, unrounded values for one bucket, so total
     * divided by count gives the bucket's mean.
     */
    public static class BucketInfo{
        private AtomicLong noOfOccurances = new AtomicLong(0);
        private AtomicLong totalValue = new AtomicLong(0);
        public BucketInfo(Long actValue, Long noOfOccurances) {
            totalValue.addAndGet(actValue);
            this.noOfOccurances.addAndGet(noOfOccurances);
        }
        public Long getNoOfOccurances() {
            return noOfOccurances.get();
        }
        /**
         * Two separate atomic adds, so a concurrent reader can see the count updated before the
         * total.
         */
        public void addAndGet(Long totalValue, Long noOfOccurances) {
            this.noOfOccurances.addAndGet(noOfOccurances);
            this.totalValue.addAndGet(totalValue);
        }
        public Long getTotalValue() {
            return totalValue.get();
        }
    }
}
