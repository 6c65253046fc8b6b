package com.zoho.instrument.sql;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

/**
 * Stores JDBC Connection (Connection Pool) Details
 * <br><br>
 * <b>Collects Below Details :</b>
 * <ul>
 * <li>Cluster IP</li>
 * <li>Duration it took to create a connection</li>
 * </ul>
 *
 * @see Call
 * 
 */
public class ConnectionCall extends Call {

    private String clusterIP;

    /**
     * Records the time taken to obtain a JDBC connection, tagged with the DB server cluster IP.
     */
    public ConnectionCall() {
        setCallType(ObjectMapper.getCodeForClass(ConnectionCall.class));
    }

    @Override
    public void start() {

        // Records only the start time, relative to the current request when one exists, and does
        // not call super.start().
        Request req = InstrumentManager.getCurrentRequest();
        startTime = System.currentTimeMillis();
        if (req != null) {
            setStartTime(startTime - req.getStartTime());
        }
    }

    /**
     * Creates an connection call object with the given details.
     *
     * @param clusterIP cluster ip of the DB server
     *
     * @return ConnectionCall object with the given details
     *
     */
    public static ConnectionCall newInstance(String clusterIP) {
        ConnectionCall connCall = new ConnectionCall();
        connCall.setClusterIP(clusterIP);
        return connCall;
    }

    /**
     * Creates an connection call object with the given details.
     *
     * @param clusterIP     cluster ip of the DB server
     * @param callDisplayName  SQL call display name
     *
     * @return ConnectionCall object with the given details
     *
     */
    public static ConnectionCall newInstance(String clusterIP, String callDisplayName) {
        ConnectionCall connCall = new ConnectionCall();
        if (callDisplayName != null) {
            // The display name plus "_CONNECTION" selects a per-source call type; if no code is
            // mapped, the default from the constructor stays.
            String callCode = ObjectMapper.getCodeForName(callDisplayName + "_CONNECTION");
            if (callCode != null) {
                connCall.setCallType(callCode);
            }
        }
        connCall.setClusterIP(clusterIP);
        return connCall;
    }

    public void setClusterIP(String clusterIP) {
        this.clusterIP = clusterIP;
    }

    public String getClusterIP() {
        return clusterIP;
    }

    protected String getDestination() {
        return getClusterIP();
    }

    public void complete() {
        super.complete();
        // A missing threshold is treated as 0 before it is handed to checkAndInstrument.
        int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
        checkAndInstrument(thresholdDuration);
    }


    public Map<Object, Object> asMap() {
        Map map = super.asMap();
        map.put(ConnectionCallMarshallerUtil.CLUSTER_IP, this.getClusterIP());
        return map;
    }

    static class ConnectionCallMarshallerUtil {
        private static final Integer CLUSTER_IP = 1;
    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        this.setClusterIP(map.get(ConnectionCallMarshallerUtil.CLUSTER_IP) == null ? null : map.get(ConnectionCallMarshallerUtil.CLUSTER_IP).toString());
    }
}
