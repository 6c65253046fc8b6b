/*
 * A Call tagged at construction with the code ObjectMapper gives CassandraCall.
 */
package com.zoho.instrument.cassandra;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class CassandraCall extends Call {

    public CassandraCall() {
        setCallType(ObjectMapper.getCodeForClass(CassandraCall.class));
    }
}
