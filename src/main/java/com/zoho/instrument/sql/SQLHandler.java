package com.zoho.instrument.sql;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.Request;

/**
 * Keeps the holder for streamed queries; until initialize() is called, sendQueryToServer does
 * nothing.
 */
public class SQLHandler {

    private static MetricHolder holder = null;

    public static synchronized void initialize() {
        // Made once: a holder replaced by a new one would keep its sender thread waiting on its
        // queue for ever.
        if (holder == null) {
            holder = new MetricHolder(MetricHolder.MetricHolderType.QUERY);
        }
    }

    public static void sendQueryToServer(SQLCall sqlCall, Boolean isProb) {
        if (holder != null) {
            Request req = InstrumentManager.getCurrentRequest();
            // Assumes a current request exists; the only shown caller checks for one first, and a
            // null request here would throw NullPointerException.
            SQLObject obj = new SQLObject(req.getStartTime(), req.getThreadID(), sqlCall.getCallNo(), sqlCall, sqlCall.getQuery(), isProb);
            obj.setUrl(req.getURL());
            obj.setReqType(req.getRequestType());
            // The query has already been copied into the SQLObject, so blanking it on the call
            // leaves one copy to send.
            sqlCall.setQuery("-");
            holder.addMetrics(obj);
        }
    }

}
