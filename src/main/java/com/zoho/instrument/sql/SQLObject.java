/*
 * Carries one SQL query together with the request and call it came from, as built by
 * SQLHandler.sendQueryToServer, and converts it to and from a map with integer keys. asMap starts
 * from the wrapped SQLCall's own map and adds this object's fields under keys 11 to 17. getObject
 * reads that layout back. When key 11 is absent, it reads a second layout whose keys start at 1
 * and fills only the request start time, thread id, call number and query.
 */
package com.zoho.instrument.sql;

import java.util.Map;
import java.util.logging.Logger;

public class SQLObject {

    private Long reqStartTime;
    private Long threadID;
    private String query;
    /**
     * Held as primitives, so a null Integer passed to the constructor, setCallNo, setPort or
     * setReqType throws NullPointerException on unboxing.
     */
    private int callNo;
    private int portNo;
    /**
     * asMap begins with this call's map, so it must be set before asMap is called.
     */
    private SQLCall sqlCall;
    private Boolean isProblematic;
    private String url;
    private int reqType;
    private static Logger logger = Logger.getLogger(SQLObject.class.getName());

    /**
     * URL and request type are not arguments here; SQLHandler sets them right after construction,
     * and the port stays 0 unless setPort is called.
     */
    public SQLObject(Long reqStartTime, Long threadID, Integer callNo, SQLCall call, String query, Boolean isProb) {
        this.reqStartTime = reqStartTime;
        this.threadID = threadID;
        this.callNo = callNo;
        this.sqlCall = call;
        this.query = query;
        this.isProblematic = isProb;
    }

    public Integer getReqType() {
        return reqType;
    }

    public void setReqType(Integer reqType) {
        this.reqType = reqType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public SQLCall getSqlCall() {
        return sqlCall;
    }

    public void setSqlCall(SQLCall sqlCall) {
        this.sqlCall = sqlCall;
    }

    public Long getRequestStartTime() {
        return reqStartTime;
    }

    public void setRequestStartTime(Long reqStartTime) {
        this.reqStartTime = reqStartTime;
    }

    public Long getThreadID() {
        return threadID;
    }

    public void setThreadID(Long threadID) {
        this.threadID = threadID;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Integer getCallNo() {
        return callNo;
    }

    public void setCallNo(Integer callNo) {
        this.callNo = callNo;
    }

    /**
     * The port is neither written by asMap nor read by getObject, so it is lost in a map round
     * trip.
     */
    public void setPort(Integer portNo) {
        this.portNo = portNo;
    }
    public Integer getPort() {
        return this.portNo;
    }

    /**
     * Keys 11 to 17 differ from the 1-to-7 keys SQLCall's asMap adds, so both sets fit in one map;
     * the V_ keys describe the other layout getObject accepts.
     */
    static class SQLObjectMarshallerUtil {

        public static final Integer REQ_START_TIME = 11;
        public static final Integer THREAD_ID = 12;
        public static final Integer CALL_NO = 13;
        public static final Integer QUERY = 14;
        public static final Integer IS_PROBLEMATIC = 15;
        public static final Integer URL = 16;
        public static final Integer REQ_TYPE = 17;
        public static final Integer V_REQ_START_TIME = 1;
        public static final Integer V_CALL_START_TIME = 2;
        public static final Integer V_QUERY = 3;
        public static final Integer V_THREAD_ID = 4;
        public static final Integer V_CALL_NO = 5;
        public static final Integer V_CLUSTERIP = 6;
    }

    public static SQLObject getObject(Map map) {
        SQLCall call = new SQLCall();
        // The presence of key 11 alone selects which layout is read.
        if (map.get(SQLObjectMarshallerUtil.REQ_START_TIME) == null) {
            // Here the SQLCall stays empty, absent numbers become 0, the query may be null and
            // isProblematic is false. For example, {1:"500", 3:"select 1"} gives start time 500,
            // thread id 0, call number 0 and query "select 1".
            return new SQLObject(map.get(SQLObjectMarshallerUtil.V_REQ_START_TIME) == null ? 0 : Long.valueOf(map.get(SQLObjectMarshallerUtil.V_REQ_START_TIME).toString()),
                    map.get(SQLObjectMarshallerUtil.V_THREAD_ID) == null ? 0 : Long.valueOf(map.get(SQLObjectMarshallerUtil.V_THREAD_ID).toString()),
                    map.get(SQLObjectMarshallerUtil.V_CALL_NO) == null ? 0 : Integer.valueOf(map.get(SQLObjectMarshallerUtil.V_CALL_NO).toString()),
                    call,
                    map.get(SQLObjectMarshallerUtil.V_QUERY) == null ? null : map.get(SQLObjectMarshallerUtil.V_QUERY).toString(),
                    false);
        } else {
            // The same map first fills the call's own fields from SQLCall's keys, and then this
            // object's keys are read.
            call.loadValues(map);
            // Boolean.valueOf on the string form gives true only for "true" in any letter case, so
            // a value such as "1" loads as false.
            SQLObject obj = new SQLObject(map.get(SQLObjectMarshallerUtil.REQ_START_TIME) == null ? 0 : Long.valueOf(map.get(SQLObjectMarshallerUtil.REQ_START_TIME).toString()),
                    map.get(SQLObjectMarshallerUtil.THREAD_ID) == null ? 0 : Long.valueOf(map.get(SQLObjectMarshallerUtil.THREAD_ID).toString()),
                    map.get(SQLObjectMarshallerUtil.CALL_NO) == null ? 0 : Integer.valueOf(map.get(SQLObjectMarshallerUtil.CALL_NO).toString()),
                    call,
                    map.get(SQLObjectMarshallerUtil.QUERY) == null ? null : map.get(SQLObjectMarshallerUtil.QUERY).toString(),
                    map.get(SQLObjectMarshallerUtil.IS_PROBLEMATIC) == null ? false : Boolean.valueOf(map.get(SQLObjectMarshallerUtil.IS_PROBLEMATIC).toString()));
            obj.setUrl(map.get(SQLObjectMarshallerUtil.URL) == null ? null : map.get(SQLObjectMarshallerUtil.URL).toString());
            // A missing request type loads as 0.
            obj.setReqType(map.get(SQLObjectMarshallerUtil.REQ_TYPE) == null ? 0 : Integer.valueOf(map.get(SQLObjectMarshallerUtil.REQ_TYPE).toString()));
            return obj;
        }
    }

    public Map<Object, Object> asMap() {
        // This object's keys are added into the map the call returns, so one map holds both.
        Map<Object, Object> map = sqlCall.asMap();
        map.put(SQLObjectMarshallerUtil.REQ_START_TIME, this.getRequestStartTime());
        // Key 14 holds the query text; SQLHandler sets the wrapped call's own query to "-" after
        // building this object, so the call's query key carries "-".
        map.put(SQLObjectMarshallerUtil.QUERY, this.getQuery());
        map.put(SQLObjectMarshallerUtil.THREAD_ID, this.getThreadID());
        map.put(SQLObjectMarshallerUtil.CALL_NO, this.getCallNo());
        map.put(SQLObjectMarshallerUtil.IS_PROBLEMATIC, this.getIsProblematic());
        map.put(SQLObjectMarshallerUtil.URL, this.getUrl());
        map.put(SQLObjectMarshallerUtil.REQ_TYPE, this.getReqType());
        return map;
    }

    public Boolean getIsProblematic() {
        return this.isProblematic;
    }

    public void setIsProblematic(Boolean isProblematic) {
        this.isProblematic = isProblematic;
    }

    @Override
    public String toString()
    {
        // Leaves out the query and the call, printing only the fields that identify the request.
        return "[CallNo:"+getCallNo()+",ReqStartTime:"+getRequestStartTime()+",ThreadID:"+getThreadID()+",URL:"+getUrl()+",ReqType:"+getReqType()+"]";
    }
}
