/*
 * Wraps a GPS connection that is opened when the object is built and ended by close. Read and
 * write move raw bytes, and isOpen reports the connection state. Because finalize is overridden,
 * collection of an unclosed instance runs extra work.
 */
package com.welvavex.mcs.gps;

import java.io.IOException;

public class DirectGps {

    public DirectGps() throws SecurityException, IOException {
        throw new RuntimeException("stub");
    }

    @Override
    protected void finalize() throws Throwable {
        throw new RuntimeException("stub");
    }
    
    /**
     * Works on the slice of data starting at offset and running for length bytes.
     * IllegalStateException, IndexOutOfBoundsException and SecurityException are unchecked, so
     * only IOException must be caught.
     */
    public int read(byte[] data, int offset, int length) throws SecurityException, IllegalStateException, IndexOutOfBoundsException, IOException {
        throw new RuntimeException("stub");
    }
    
    public void write(byte[] data, int offset, int length) throws SecurityException, IllegalStateException, IndexOutOfBoundsException, IOException {
        throw new RuntimeException("stub");
    }
    
    public void close() throws SecurityException, IOException {
        throw new RuntimeException("stub");
    }
    
    public boolean isOpen() {
        throw new RuntimeException("stub");
    }
}
