package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Ease of access to UPC-E settings.
 */
public class UPCESettings {

	/**
	 * Every member is static, so callers use the class directly and never need an instance.
	 */
	public UPCESettings() {
		throw new RuntimeException("stub");
	}
	
	/**
	 * Enable the UPC-E barcode scanner.
	 * 
	 * @param enable Set true to enable, false to disable.
	 * @return Status of the {@code enable} operation.
	 */
	public static int enable(boolean enable){
		// The int result reports the status of the operation, not the new state; read it back with
		// getEnabled.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns whether or not the UPC-E barcode scanner is enabled.
	 * 
	 * @return Status of whether or not the UPC-E barcode scanner
	 * is enabled.
	 */
	public static int getEnabled(){
		// The enabled state comes back as an int status rather than a boolean.
		throw new RuntimeException("stub");
	}
    
    /**
     * Returns the key used to {@code enable} the UPC-E
     * symbology.
     * @return key used to {@code enable} the UPC-E.
     */
    public static String getEnableKey(){
    	throw new RuntimeException("stub");
    }
	
	/**
	 * Enable or disable transmission of the UPC-E number system digit
	 * in the barcode data.
	 * 
	 * @param enable Set true to enable, false to disable.
	 * @return Status of the {@code enable} operation.
	 */
	public static int setTransmitNumberSystem(boolean enable){
		// Only the number system digit is affected; the check digit has its own setting and key.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns whether or not the transmission of the UPC-E number system digit
	 * in the barcode data is enabled.
	 * 
	 * @return Status of whether or not the transmission of the UPC-E number system digit
	 * is enabled.
	 */
	public static int getTransmitNumberSystem(){
		throw new RuntimeException("stub");
	}
	
    /**
     * Returns the key used to {@code setTransmitNumberSystem} or
     * {@code getTransmitNumberSystem} for this symbology.
     * @return key used to {@code setTransmitNumberSystem} or
     *         {@code getTransmitNumberSystem} for this symbology.
     */
    public static String getTransmitNumberSystemKey(){
    	throw new RuntimeException("stub");
    }
	
	/**
	 * Enable or disable transmission of the UPC-E check digit
	 * in the barcode data.
	 * 
	 * @param enable Set true to enable, false to disable.
	 * @return Status of the {@code enable} operation.
	 */
	public static int setTransmitCheckDigit(boolean enable){
		// Independent of the number system setting, so both digits can be on, off or mixed.
		throw new RuntimeException("stub");
	}
	
	/**
	 * Returns whether or not the transmission of the UPC-E check digit
	 * in the barcode data is enabled.
	 * 
	 * @return Status of whether or not the transmission of the UPC-E check digit
	 * is enabled.
	 */
	public static int getTransmitCheckDigit(){
		throw new RuntimeException("stub");
	}
	
    /**
     * Returns the key used to {@code setTransmitCheckDigit} or
     * {@code getTransmitCheckDigit} for this symbology.
     * @return key used to {@code setTransmitCheckDigit} or
     *         {@code getTransmitCheckDigit} for this symbology.
     */
    public static String getTransmitCheckDigitKey(){
    	// Each of the three settings has its own key, so a key from one cannot read or write
    	// another.
    	throw new RuntimeException("stub");
    }

}
