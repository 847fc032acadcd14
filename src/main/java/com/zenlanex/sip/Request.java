/*
 * A message that also carries a request method and a target URI.
 */
package com.zenlanex.sip;

public interface Request extends Message {
    
    String getMethod();
    
    String getUri();
    
}
