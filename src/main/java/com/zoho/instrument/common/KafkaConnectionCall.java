/*
 * A Call carrying the type code ObjectMapper assigns to KafkaConnectionCall, set on construction.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class KafkaConnectionCall extends Call {

    public KafkaConnectionCall() {
        setCallType(ObjectMapper.getCodeForClass(KafkaConnectionCall.class));
    }
}
