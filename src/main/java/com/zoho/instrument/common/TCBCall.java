/*
 * Sets the call type to ObjectMapper's code for TCBCall when it is constructed.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class TCBCall extends Call {

    public TCBCall() {
        setCallType(ObjectMapper.getCodeForClass(TCBCall.class));
    }
}
