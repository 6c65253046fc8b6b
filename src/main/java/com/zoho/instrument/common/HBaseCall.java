/*
 * Sets the call type to ObjectMapper's code for HBaseCall when it is constructed.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class HBaseCall extends Call {

    public HBaseCall() {
        setCallType(ObjectMapper.getCodeForClass(HBaseCall.class));
    }
}
