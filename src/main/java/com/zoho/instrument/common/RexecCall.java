/*
 * A Call carrying ObjectMapper's type code for RexecCall, set on construction.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class RexecCall extends Call {

    public RexecCall() {
        setCallType(ObjectMapper.getCodeForClass(RexecCall.class));
    }
}
