/*
 * Protocol name and headers, where each header name maps to a list of values.
 */
package com.zenlanex.sip;

import java.util.List;
import java.util.Map;

public interface Message {
    
    public String getProtocol();
    
    public Map<String, List<Object>> getHeaders();
    
}
