/*
 * Marks a Call as KafkaCall with the code ObjectMapper maps that class to.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class KafkaCall extends Call {

    public KafkaCall() {
        setCallType(ObjectMapper.getCodeForClass(KafkaCall.class));
    }
}
