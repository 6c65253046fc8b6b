/*
 * A Call carrying the type code ObjectMapper assigns to GenericCall, set on construction.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class GenericCall extends Call {

    public GenericCall() {
        setCallType(ObjectMapper.getCodeForClass(GenericCall.class));
    }
}
