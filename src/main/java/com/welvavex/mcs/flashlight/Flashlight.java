package com.welvavex.mcs.flashlight;

import java.io.IOException;

/**
 * This class allows developers to access the flashlight of a device
 * if that capability is available.
 */
public class Flashlight {
    
    /**
     * This mode allows the client to turn on the flashlight. 
     */
    public static final int MODE_ON = 1;
    
    /**
     * This mode allows the client to turn off the flashlight. 
     */
    public static final int MODE_OFF = 0;
    
    /**
     * Returns the current mode of the flashlight.  It may either be {@link Flashlight#MODE_ON}
     * or {@link Flashlight#MODE_OFF}
     * 
     * @return mode of the flashlight - either {@link Flashlight#MODE_ON} or {@link Flashlight#MODE_OFF}
     * @throws IOException Thrown if there was a problem interacting with the flashlight.
     */
    public static int getMode() throws SecurityException, IOException{
        // SecurityException is unchecked, so callers must be ready for it even though only
        // IOException is documented.
        throw new RuntimeException("stub");
    }
    
    /**
     * Sets the mode of the flashlight.  Mode may either be {@link Flashlight#MODE_OFF} or
     * {@link Flashlight#MODE_ON}
     * 
     * @param mode The mode to be set.
     * @throws IllegalArgumentException Thrown if mode is not a supported mode.
     * @throws IOException An error occurred while trying to set the mode.
     */
    public static void setMode(int mode) throws SecurityException, IllegalArgumentException, IOException{
        // Only MODE_ON (1) and MODE_OFF (0) are valid; any other int, such as 2, raises
        // IllegalArgumentException.
        throw new RuntimeException("stub");
    }

}
