/*
 * Exposes the body of a received message as an input stream.
 */
package com.zenlanex.sip;

import java.io.InputStream;

public interface Received {
    
    public InputStream getBody();
    
}
