/*
 * Marks a Call as ZKCall with the code ObjectMapper maps that class to.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class ZKCall extends Call {

    public ZKCall() {
        setCallType(ObjectMapper.getCodeForClass(ZKCall.class));
    }
}
