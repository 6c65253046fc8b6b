/*
 * Holds one histogram record as a map from small Integer ids (1 to 9) to values rather than in
 * fields. getValueMap exposes that map directly, and isCompressable tells the CompressVO consumer
 * which ids to compress, here only the URL. Getters return -1 or an empty string for ids never
 * set, so callers can tell unset from zero.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HistogramVO implements CompressVO {
    /**
     * These ids are the keys consumers of getValueMap see, so renumbering one changes the output.
     */
    private static final Integer URL = 1;
    private static final Integer TIME = 2;
    private static final Integer BUCKET = 3;
    private static final Integer OCCURANCE = 4;
    private static final Integer BUCKET_INTERVAL = 5;
    private static final Integer MODULE = 6;
    private static final Integer ENTITY = 7;
    private static final Integer CATEGORY = 8;
    private static final Integer TOTAL = 9;
    Map<Integer, Object> valueMap = new HashMap<Integer, Object>();

    /**
     * Static and shared by all instances; filled once with the URL id.
     */
    private static Set<Integer> payLoadEntries = new HashSet<Integer>();
    static {
        payLoadEntries.add(URL);
    }

    public void setURL(String url) {
        valueMap.put(URL, url);
    }
    public void setTime(long time) {
        valueMap.put(TIME,time);
    }
    public void setBucket(long bucket) {
        valueMap.put(BUCKET, bucket);
    }
    public void setOccurance(long occurance) {
        valueMap.put(OCCURANCE, occurance);
    }

    public String getURL() {
        return (String)valueMap.get(URL);
    }
    public long getTime() {
        return valueMap.get(TIME) == null ? -1 :(Long)valueMap.get(TIME);
    }
    public int getBucket() {
        // Reads the stored Long through its string form and returns it as an int.
        return valueMap.get(BUCKET) == null ? -1 : Integer.valueOf(valueMap.get(BUCKET).toString());
    }
    public long getOccurance() {
        return valueMap.get(OCCURANCE) == null ? -1 : Integer.valueOf(valueMap.get(OCCURANCE).toString());
    }
    public boolean isCompressable(Integer id) {
        return payLoadEntries.contains(id);
    }

    public long getBucketInterval() {
        return valueMap.get(BUCKET_INTERVAL) == null ? -1 : Long.valueOf(valueMap.get(BUCKET_INTERVAL).toString());
    }

    public void setBucketInterval(long interval) {
        valueMap.put(BUCKET_INTERVAL, interval);
    }
    
    public void setEntity(String entity) {
        valueMap.put(ENTITY, entity);
    }
    
    public String getEntity() {
        return valueMap.get(ENTITY) == null ? "" : valueMap.get(ENTITY).toString();
    }
    
    public void setCategory(String category) {
        valueMap.put(CATEGORY, category);
    }
    
    public String getCategory() {
        return valueMap.get(CATEGORY) == null ? "" : valueMap.get(CATEGORY).toString();
    }
    
    public void setModule(String moduleName) {
        valueMap.put(MODULE, moduleName);
    }
    
    public String getModule() {
        return valueMap.get(MODULE) == null ? "" : valueMap.get(MODULE).toString();
    }
    
    public Map getValueMap() {
        return this.valueMap;
    }
    
    public Long getTotal() {
        // -1 means no total was set, which happens for records built in non-aggregate mode.
        return valueMap.get(TOTAL) == null ? -1 : Long.valueOf(valueMap.get(TOTAL).toString());
    }
    
    public void setTotal(Long total) {
        valueMap.put(TOTAL, total);
    }
    
    /**
     * Prints the raw id-to-value map, so the numeric ids appear instead of field names.
     */
    public String toString() {
        return valueMap+"";
    }
}
