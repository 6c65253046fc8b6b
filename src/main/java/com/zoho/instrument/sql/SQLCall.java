package com.zoho.instrument.sql;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;
import com.zoho.instrument.memory.MemoryAllocation;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Stores JDBC Call Details
 * <br><br>
 * <b>Collects Below Details :</b>
 * <ul>
 * <li>Cluster IP of the DB Server</li>
 * <li>Query</li>
 * <li>Rows Iterated</li>
 * <li>Duration it took to complete</li>
 * <li>User ID</li>
 * </ul>
 *
 * @see Call
 * 
 */

public class SQLCall extends Call {

    private String clusterIp;
    private String query;
    private int rowsIterated;
    private long userId;
    private long memoryAllocated;
    /**
     * Captured when the object is built, so memory figures describe the creating thread even if
     * complete() runs on another thread.
     */
    private Thread currentThread = Thread.currentThread();
    /**
     * Memory tracking is on only when the system property "<class name>.enableMemory" is set to
     * true at class load time.
     */
    private static boolean memory_monitoring_enabled = Boolean.getBoolean(SQLCall.class.getName() + ".enableMemory");
    private MeteredSocket mSocket;
    private long bytesRead;
    private long bytesWritten;
    private static Logger logger = Logger.getLogger(SQLCall.class.getName());


    public SQLCall() {
        setCallType(ObjectMapper.getCodeForClass(SQLCall.class));
    }

    public void start() {

        super.start();
        // The first call stores the thread's allocated-bytes counter, and the second call in
        // complete() turns it into a difference.
        computeMemoryAllocated();

    }

    /**
     * Creates a SQLCall object with the given details.
     *
     * @param meteredSocket MeteredSocket object
     * @param query  db query
     * @param clusterIp  cluster ip of the DB server
     * @param userId  useer id
     *
     * @return SQLCall object with the given details
     *
     */
    @Deprecated
    public static SQLCall newInstance(MeteredSocket meteredSocket, String query, String clusterIp, Long userId) {
        SQLCall sqlCall = new SQLCall();
        sqlCall.setQuery(query);
        sqlCall.setClusterIP(clusterIp);
        sqlCall.setUserId(userId);
        sqlCall.mSocket = meteredSocket;
        // Marks the call as multi-entry, unlike RedisCall, which uses SINGLE.
        sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
        return sqlCall;

    }

    /**
     * Creates a SQLCall object with the given details.
     *
     * @param query        db query
     * @param clusterIp    cluster ip of the DB server
     * @param userId       useer id
     * @param callDisplayName  SQL call display name
     *
     * @return SQLCall object with the given details
     *
     */

    public static SQLCall newInstance(String query, String clusterIp, Long userId, String callDisplayName) {
        SQLCall sqlCall = new SQLCall();
        if (callDisplayName != null) {
            // Unlike ConnectionCall, the display name is looked up as-is, with no suffix; an
            // unknown name keeps the default class code.
            String callCode = ObjectMapper.getCodeForName(callDisplayName);
            if (callCode != null) {
                sqlCall.setCallType(callCode);
            }
        }
        sqlCall.setQuery(query);
        sqlCall.setClusterIP(clusterIp);
        sqlCall.setUserId(userId);
        sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
        return sqlCall;
    }

    /**
     * Sets number of rows iterated to the SQLCall object.
     *
     * @param rowsIterated number of rows iterated
     *
     */
    public void setNoOfRowsIterated(int rowsIterated) {
        this.rowsIterated = rowsIterated;
    }

    /**
     * Sets the query to the SQLCall attribute.
     *
     * @param query DB query to be set
     *
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Decides whether the query text stays on this call, is streamed out separately, or is
     * replaced by "-" to keep the request under its size limit.
     */
    public void checkAndSetQueryIfEligibleToSend() {
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null)
        {
            return;
        }
        // This throws NullPointerException if the query was never set.
        int totalDataSize = req.currentDataSize + query.length();
        // In streaming mode, the query goes out through SQLHandler and the call keeps "-", which
        // counts as one character toward the request size.
        if(Configuration.getFromConstantMap(Configuration.Constants.STREAM_QUERY) == 1 && !req.getHoldQueries())
        {
            boolean isProb = checkIsProblematic();
            setIsProblematic(isProb);
            SQLHandler.sendQueryToServer(this,isProb);
            setQuery("-");
            req.currentDataSize+=1;
        }
        else if(totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE) && !req.getHoldQueries())
        {
            req.currentDataSize = totalDataSize;
        }
        else
        {
            setQuery("-");
            req.currentDataSize+=1;
        }
    }

    /**
     * A call is problematic if it runs longer than the duration limit, iterates more rows than the
     * row limit, or failed; a limit of 0 switches that check off.
     */
    public boolean checkIsProblematic()
    {
        if((Configuration.getFromConstantMap(Configuration.Constants.SQL_CALL_DURATION) != 0 && getDuration() > Configuration.getFromConstantMap(Configuration.Constants.SQL_CALL_DURATION))
                || (Configuration.getFromConstantMap(Configuration.Constants.NO_OF_ROWS_ITERATED) !=0 && getNoOfRowsIterated() > Configuration.getFromConstantMap(Configuration.Constants.NO_OF_ROWS_ITERATED))
                || getISFailed() == 1)
        {
            return true;
        }

        return false;
    }

    /**
     * Sets the cluster ip of the DB server
     *
     * @param clusterIP cluster ip of the DB server
     */
    public void setClusterIP(String clusterIP) {
        this.clusterIp = clusterIP;
    }

    /**
     * Returns the cluster ip of the DB server
     *
     * @return cluster ip
     */

    public String getClusterIp() {
        return clusterIp;
    }

    /**
     * Sets UserID to the SQLCall attribute.
     *
     * @param userID userID to be set
     *
     */
    public void setUserId(long userID) {
        this.userId = userID;
    }

    /**
     * Returns UserID
     */
    public Number getUserId() {
        return this.userId;
    }

    /**
     * Returns the DB query
     */
    public String getQuery() {
        return this.query;
    }

    /**
     * Sets Memory allocated to the SQLCall attribute.
     *
     * @param memoryAllocated memory allocated
     *
     */
    public void setMemoryAllocated(long memoryAllocated) {
        this.memoryAllocated = memoryAllocated;

    }

    /**
     * Returns Memory allocated
     *
     * @return memory allocated
     *
     */
    public long getMemoryAllocated() {
        return this.memoryAllocated;
    }

    /**
     * Returns number of rows iterated
     * @return number of rows iterated
     */
    public int getNoOfRowsIterated() {
        return this.rowsIterated;
    }

    public void computeMemoryAllocated() {

        if (!memory_monitoring_enabled)
        {
            return;
        }
        // At start, memoryAllocated is 0, so this stores the absolute counter; at completion, it
        // stores the counter minus that value. Example: 5000 at start and 7200 at completion gives
        // 2200.
        this.setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getMemoryAllocated());

    }

    /**
     * Returns SQLCall Destination i.e. Cluster IP
     *
     * @return destination
     */

    protected String getDestination() {
        return getClusterIp();
    }

    public void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    public void setBytesWritten(long bytes) {
        this.bytesWritten = bytes;
    }
    public long getBytesRead() {
        return bytesRead;
    }
    public long getBytesWritten() {
        return bytesWritten;
    }

    private void setBytesToRequest() {
        Request request = InstrumentManager.getCurrentRequest();
        if(request==null)
        {
            return;
        }
        request.addSQLBytesIn(getBytesRead());
        request.addSQLBytesOut(getBytesWritten());
    }

    public void complete() {
        // A new call's completed flag is 1 and Call.complete() sets it to 0, so this returns early
        // only for a call that has already completed.
        if (getISCompleted() == 0) {
            return;
        }
        // Memory and bytes are finalised before super.complete() and the query check, so the
        // problematic check sees the final duration.
        computeMemoryAllocated();
        setBytesToRequest();
        super.complete();
        checkAndSetQueryIfEligibleToSend();
    }

    static class SQLMarshallerUtil {
        private static final Integer CLUSTER_IP = 1;
        private static final Integer QUERY = 2;
        private static final Integer ROWS_ITERATED = 3;
        private static final Integer USER_ID = 4;
        private static final Integer MEMORY_ALLOCATED = 5;
        private static final Integer BYTES_READ = 6;
        private static final Integer BYTES_WRITTEN = 7;
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> sqlMap = super.asMap();
        sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, this.getClusterIp());
        sqlMap.put(SQLMarshallerUtil.QUERY, this.getQuery());
        sqlMap.put(SQLMarshallerUtil.ROWS_ITERATED, this.getNoOfRowsIterated());
        sqlMap.put(SQLMarshallerUtil.USER_ID, this.getUserId());
        sqlMap.put(SQLMarshallerUtil.MEMORY_ALLOCATED, this.getMemoryAllocated());
        sqlMap.put(SQLMarshallerUtil.BYTES_READ, this.getBytesRead());
        sqlMap.put(SQLMarshallerUtil.BYTES_WRITTEN, this.getBytesWritten());
        return sqlMap;
    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        this.setClusterIP(map.get(SQLMarshallerUtil.CLUSTER_IP) == null ? null : map.get(SQLMarshallerUtil.CLUSTER_IP).toString());
        this.setQuery(map.get(SQLMarshallerUtil.QUERY) == null ? null : map.get(SQLMarshallerUtil.QUERY).toString());
        // Missing numeric fields load as 0; text that is present but not a number throws
        // NumberFormatException.
        this.setNoOfRowsIterated(map.get(SQLMarshallerUtil.ROWS_ITERATED) == null ? 0 : Integer.valueOf(map.get(SQLMarshallerUtil.ROWS_ITERATED).toString()).intValue());
        this.setUserId(map.get(SQLMarshallerUtil.USER_ID) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.USER_ID).toString()));
        this.setMemoryAllocated(map.get(SQLMarshallerUtil.MEMORY_ALLOCATED) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.MEMORY_ALLOCATED).toString()));
        this.setBytesRead(map.get(SQLMarshallerUtil.BYTES_READ) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.BYTES_READ).toString()));
        this.setBytesWritten(map.get(SQLMarshallerUtil.BYTES_WRITTEN) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.BYTES_WRITTEN).toString()));
    }

}
