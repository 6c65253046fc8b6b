/*
 * Contract for values that expose a map and report compressable keys.
 */
package com.zoho.instrument;

import java.util.Map;

public interface CompressVO {
    public boolean isCompressable(Integer key);
    public Map getValueMap();
}
