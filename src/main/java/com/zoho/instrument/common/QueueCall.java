/*
 * A Call tagged at construction with ObjectMapper's code for QueueCall.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class QueueCall extends Call {

    public QueueCall() {
        setCallType(ObjectMapper.getCodeForClass(QueueCall.class));
    }
}
