/*
 * Exposes static calls that read and change assisted GPS options, with no instance state. One pair
 * of calls takes an int mode, and a separate group handles the GPSAA flag. Every method may throw
 * the checked IOException, so callers must handle it.
 */
package com.welvavex.mcs.gps;

import java.io.IOException;

public class AssistedGps {
    /**
     * The three mode values are 0, 1 and 2. Only the two methods that take an aGpsMode also
     * declare IllegalArgumentException.
     */
    public static final int AGPS_ONLINE = 0;
    public static final int AGPS_OFFLINE = 1;
    public static final int AGPS_AUTONOMOUS = 2;
    
    public static boolean getAgpsEnabled(int aGpsMode) throws SecurityException, IllegalArgumentException, IOException {
        throw new RuntimeException("stub");
    }
    
    public static void setAgpsEnabled(int aGpsMode, boolean agpsFlag) throws SecurityException, IllegalArgumentException, IOException {
        throw new RuntimeException("stub");
    }
    
    public static boolean getGPSAAEnabled() throws SecurityException, IOException {
        throw new RuntimeException("stub");
    }
    
    /**
     * Unlike setAgpsEnabled, this setter returns a boolean instead of void.
     */
    public static boolean setGPSAAEnabled(boolean enableRealTime) throws SecurityException, IOException {
        throw new RuntimeException("stub");
    }
    
    public static boolean isGPSAASupported() throws SecurityException, IOException {
        throw new RuntimeException("stub");
    }
}
