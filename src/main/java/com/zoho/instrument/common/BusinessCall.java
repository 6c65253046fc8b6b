/*
 * Marks a Call as BusinessCall with the code ObjectMapper maps that class to.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class BusinessCall extends Call {

    public BusinessCall() {
        setCallType(ObjectMapper.getCodeForClass(BusinessCall.class));
    }
}
