/*
 * Supplies its content as an input stream for sending.
 */
package com.zenlanex.sip;

import java.io.InputStream;

public interface Sendable {
    
    public InputStream getAsStream();
}
