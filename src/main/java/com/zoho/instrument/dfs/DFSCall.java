/*
 * Sets the call type to ObjectMapper's code for DFSCall when it is constructed.
 */
package com.zoho.instrument.dfs;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

public class DFSCall extends Call {

    public DFSCall() {
        setCallType(ObjectMapper.getCodeForClass(DFSCall.class));
    }
}
