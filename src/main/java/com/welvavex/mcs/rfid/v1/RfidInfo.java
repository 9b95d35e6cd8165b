package com.welvavex.mcs.rfid.v1;

/**
 * Class used for storing some information about reader and version.
 */
public class RfidInfo {

    /**
     * Reader model
     */
    public String getReaderModel() {
        // Values describe the reader, as returned by RfidManager.getInfo(); read them after init.
        throw new RuntimeException("stub");
    }

    /**
     * Reader vendor
     */
    public String getReaderVendor() {
        throw new RuntimeException("stub");
    }

    /**
     * Reader serial#
     */
    public String getReaderSerialNum() {
        throw new RuntimeException("stub");
    }

    /**
     * Reader hardware revision
     */
    public String getReaderHardwareRev() {
        throw new RuntimeException("stub");
    }

    /**
     * Reader firmware revision
     */
    public String getReaderFirmwareRev() {
        throw new RuntimeException("stub");
    }

    /**
     * Firmware app interface level
     */
    public int getAppInterfaceLevel() {
        // Returned as an int, unlike the string revisions above.
        throw new RuntimeException("stub");
    }

    /**
     * Radio control region
     */
    public String getRegion() {
        throw new RuntimeException("stub");
    }

    /**
     * Maximum possible value for the power parameter.
     */
    public int getPowerMax() {
        // Together with getPowerMin, this bounds the values RfidParameters.setReadPower accepts
        // for this reader.
        throw new RuntimeException("stub");
    }

    /**
     * Minimum possible value for the power parameter.
     */
    public int getPowerMin() {
        throw new RuntimeException("stub");
    }

    /**
     * Reader type
     */
    public String getReaderType() {
        throw new RuntimeException("stub");
    }
}
