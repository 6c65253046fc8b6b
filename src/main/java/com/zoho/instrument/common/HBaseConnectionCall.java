/*
 * A Call tagged at construction with the code ObjectMapper gives HBaseConnectionCall, nothing
 * more.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class HBaseConnectionCall extends Call {

    public HBaseConnectionCall() {
        setCallType(ObjectMapper.getCodeForClass(HBaseConnectionCall.class));
    }
}
