/*
 * Sets the call type to the code ObjectMapper holds for ClamAVConnectionCall when it is
 * constructed.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class ClamAVConnectionCall extends Call {

    public ClamAVConnectionCall() {
        setCallType(ObjectMapper.getCodeForClass(ClamAVConnectionCall.class));
    }
}
