/*
 * Sets the call type to the code ObjectMapper holds for NetworkCall when it is constructed.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class NetworkCall extends Call {

    public NetworkCall() {
        setCallType(ObjectMapper.getCodeForClass(NetworkCall.class));
    }
}
