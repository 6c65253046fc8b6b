/*
 * Marks a Call as RabbitMQCall with the code ObjectMapper maps that class to.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class RabbitMQCall extends Call {

    public RabbitMQCall() {
        setCallType(ObjectMapper.getCodeForClass(RabbitMQCall.class));
    }
}
