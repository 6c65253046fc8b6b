/*
 * A Call carrying the type code ObjectMapper assigns to ClamAVCall, set on construction.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class ClamAVCall extends Call {

    public ClamAVCall() {
        setCallType(ObjectMapper.getCodeForClass(ClamAVCall.class));
    }
}
