/*
 * Marks a Call as FileCall with the code ObjectMapper maps that class to.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class FileCall extends Call {

    public FileCall() {
        setCallType(ObjectMapper.getCodeForClass(FileCall.class));
    }
}
