/*
 * A Call tagged at construction with ObjectMapper's code for DNSCall.
 */
package com.zoho.instrument.dns;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class DNSCall extends Call {

    public DNSCall() {
        setCallType(ObjectMapper.getCodeForClass(DNSCall.class));
    }
}
