/*
 * Records a Redis call on top of Call. One factory stores an enum operation as its ordinal and the
 * other stores a string op. start() fixes the call type and the SINGLE entry mode, and asMap and
 * loadValues carry the operation, cluster IP and op under integer keys 1 to 3.
 */
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;

public class RedisCall extends Call {

    private int operation;
    private String clusterIp;
    private String op;

    /**
     * Reordering the enum's constants changes the number stored for the same operation; op stays
     * null.
     */
    public static RedisCall getInstance(Enum operation) {
        RedisCall call = new RedisCall();
        call.setOperation(operation.ordinal());
        return call;
    }

    /**
     * Only op is set, so operation keeps its default 0.
     */
    public static RedisCall getInstance(String operation) {
        RedisCall call = new RedisCall();
        call.setOp(operation);
        return call;
    }

    public void setOp(String operation) {
        this.op = operation;
    }

    public String getOp() {
        return op;
    }

    /**
     * Both values are set before super.start() runs, so the base start already sees them.
     */
    @Override
    public void start() {
        setMethodEntryType(Call.METHOD_ENTRY.SINGLE);
        setCallType(ObjectMapper.getCodeForClass(RedisCall.class));
        super.start();
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setClusterIp(String ip) {
        this.clusterIp = ip;
    }

    public String getClusterIP() {
        return clusterIp;
    }

    public Integer getOperation() {
        return this.operation;
    }

    protected String getDestination() {
        return getClusterIP();
    }

    /**
     * Keys shared by asMap and loadValues; changing one stops maps written with the old key from
     * loading that field.
     */
    static class RedisMarshallerUtil {
        private static final Integer OPERATION = 1;
        private static final Integer CLUSTERIP = 2;
        private static final Integer OP = 3;
    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        // A missing operation loads as -1, unlike the 0 of a call built from a string. A present
        // value is parsed from its string form, so 3 and "3" both give 3.
        this.setOperation(map.get(RedisMarshallerUtil.OPERATION) == null ? -1 : Integer.valueOf(map.get(RedisMarshallerUtil.OPERATION).toString()));
        this.setClusterIp(map.get(RedisMarshallerUtil.CLUSTERIP) == null ? null : map.get(RedisMarshallerUtil.CLUSTERIP).toString());
        this.setOp(map.get(RedisMarshallerUtil.OP) == null ? null : map.get(RedisMarshallerUtil.OP).toString());
    }

    @Override
    public Map<Object, Object> asMap()
    {
        Map<Object, Object> map = super.asMap();
        map.put(RedisMarshallerUtil.OPERATION, this.getOperation());
        map.put(RedisMarshallerUtil.CLUSTERIP, this.getClusterIP());
        map.put(RedisMarshallerUtil.OP, this.getOp());
        return map;
    }

}
