/*
 * A message that also carries a status code and status name, both as strings.
 */
package com.zenlanex.sip;

public interface Response extends Message {
    
    String getStatusCode();
    
    String getStatusName();
}
