/*
 * A Call tagged at construction with the code ObjectMapper gives CommonCall.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class CommonCall extends Call {

    public CommonCall() {
        setCallType(ObjectMapper.getCodeForClass(CommonCall.class));
    }
}
