/*
 * A Call carrying the type code ObjectMapper assigns to ZKConnectionCall, set on construction.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class ZKConnectionCall extends Call {

    public ZKConnectionCall() {
        setCallType(ObjectMapper.getCodeForClass(ZKConnectionCall.class));
    }
}
