/*
 * A Call tagged at construction with the code ObjectMapper gives TaranTool.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class TaranTool extends Call {

    public TaranTool() {
        setCallType(ObjectMapper.getCodeForClass(TaranTool.class));
    }
}
