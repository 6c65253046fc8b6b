package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

/**
 * Stores Redis Connection (Redis Connection Pool) Details
 * <br><br>
 * <b>Collects Below Details :</b>
 * <ul>
 * <li>Cluster IP</li>
 * <li>Redis Pool Name</li>
 * <li>Redis Databse Name</li>
 * <li>Duration it took to create a connection</li>
 * </ul>
 *
 * @see Call
 *
 */
public class RedisConnectionCall extends Call {

    private int dbName;
    private String clusterIp;
    private String poolName;


    /**
     * Records the time taken to obtain a Redis connection from a pool, with cluster IP, pool name
     * and database number.
     */
    public RedisConnectionCall() {
        setCallType(ObjectMapper.getCodeForClass(RedisConnectionCall.class));
    }

    @Override
    public void start() {

        // Unlike the superclass start, this only records times; the start time is kept relative to
        // the current request when one exists, otherwise only the absolute time is set.
        Request req = InstrumentManager.getCurrentRequest();
        startTime = System.currentTimeMillis();
        if (req != null) {
            // Example: a request started at 1000 ms and a connection started at 1250 ms gives a
            // stored start time of 250.
            setStartTime(startTime - req.getStartTime());
        }
    }

    /**
     * Creates an Instance of RedisConnectionCall Object
     *
     * @param clusterIP cluster ip of the redis server
     * @param poolName  redis pool name
     * @param dbName    redis database name
     *
     * @return RedisConnectionCall object with the given details
     *
     */
    public static RedisConnectionCall newInstance(String clusterIP, String poolName, int dbName) {
        RedisConnectionCall connCall = new RedisConnectionCall();
        connCall.setClusterIP(clusterIP);
        connCall.setPoolName(poolName);
        connCall.setDBName(dbName);
        return connCall;
    }

    /**
     * Sets the clusterIP of the redis server
     *
     * @param clusterIP clusterIP to be set
     *
     */
    public void setClusterIP(String clusterIP) {
        this.clusterIp = clusterIP;
    }

    /**
     * Sets the pool name of redis
     *
     * @param poolName pool name to be set
     *
     */
    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    /**
     * Returns the pool name
     *
     * @return pool name as String
     *
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * Returns the database name
     *
     * @return database name of integer type
     *
     */
    public Integer getDBName() {
        return dbName;
    }

    /**
     * Sets the database name of redis
     *
     * @param dbName database name to be set
     *
     */
    public void setDBName(Integer dbName) {
        // Unboxing a null argument here throws NullPointerException because the field is a
        // primitive int.
        this.dbName = dbName;
    }

    /**
     * Returns the clusterIP of the redis server
     *
     * @return clusterIP of the redis server
     *
     */
    public String getClusterIP() {
        return clusterIp;
    }

    protected String getDestination() {
        return getClusterIP();
    }

    /**
     * Stops collection of data
     */
    public void complete() {
        super.complete();
        // With no configured threshold, 0 is passed, so the threshold check gets no lower bound
        // from configuration.
        int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
        checkAndInstrument(thresholdDuration);
    }

    static class RedisConnectionCallMarshallerUtil {
        public static final Integer CLUSTER_IP = 1;
        public static final Integer POOL_NAME = 2;
        public static final Integer DB_NAME = 3;
    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        this.setClusterIP(map.get(RedisConnectionCallMarshallerUtil.CLUSTER_IP) == null ? null : map.get(RedisConnectionCallMarshallerUtil.CLUSTER_IP).toString());
        this.setPoolName(map.get(RedisConnectionCallMarshallerUtil.POOL_NAME) == null ? null : map.get(RedisConnectionCallMarshallerUtil.POOL_NAME).toString());
        // Unlike the other keys, DB_NAME is required; a missing entry throws NullPointerException
        // and a non-numeric one throws NumberFormatException.
        this.setDBName(Integer.valueOf(map.get(RedisConnectionCallMarshallerUtil.DB_NAME).toString()));
    }


    @Override
    public Map<Object, Object> asMap()
    {
        Map<Object, Object> requestMap = super.asMap();
        requestMap.put(RedisConnectionCallMarshallerUtil.CLUSTER_IP, this.getClusterIP());
        requestMap.put(RedisConnectionCallMarshallerUtil.POOL_NAME, this.getPoolName());
        requestMap.put(RedisConnectionCallMarshallerUtil.DB_NAME, this.getDBName());
        return requestMap;
    }
}
