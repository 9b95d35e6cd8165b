package com.welvavex.mcs.rfid.v1;

import android.content.Context;

/**
 * Class for the main RFID Application Programming Interface (API).
 *
 * @code
 * RfidManager.init(context, appId, rfidStatusListener);
 * RfidManager.startScan();
 *             .
 * RfidManager.stopScan();
 *             .
 * RfidManager.setParameters(rfidParameters);
 *             .
 * RfidParameters rfidParameters = RfidManager.getParameters();
 *             .
 * RfidInfo rfidInfo = RfidManager.getInfo();
 *             .
 * RfidManager.deinit();
 * @endcode
 */
public class RfidManager {

    /**
     * Initializes the RFID API.
     *
     * @param context           Calling activity context.
     * @param app_id            Application ID.
     * @param rfidStatusListener Optional reference to instance of RfidStatusCallback.
     * @throws RfidException          If any subsystem fails.
     * @throws IllegalArgumentException If parameters are out of bounds.
     */
    public static void init(Context context, int app_id, RfidStatusCallback rfidStatusListener)
            throws RfidException, IllegalArgumentException {
        // Per the class example, call this first and call deinit last. An out-of-bounds app_id
        // throws IllegalArgumentException. The listener is documented as optional.
        throw new RuntimeException("stub");
    }

    /**
     * Deinitializes the RFID API.
     *
     * @throws RfidException If any subsystem fails.
     */
    public static void deinit() throws RfidException {
        // Ends the session opened by init; per the class example, no other call follows it.
        throw new RuntimeException("stub");
    }

    /**
     * Triggers start of RFID scan operation.
     *
     * @throws RfidException If any subsystem fails.
     */
    public static void startScan() throws RfidException {
        throw new RuntimeException("stub");
    }

    /**
     * Triggers start of RFID scan operation, for a specific duration.
     *
     * @param scanTimeout Time to run scan.
     * @throws RfidException            If any subsystem fails.
     * @throws IllegalArgumentException If timeout parameter is out of bounds.
     */
    public static void startScan(int scanTimeout) throws RfidException, IllegalArgumentException {
        // An out-of-bounds scanTimeout throws IllegalArgumentException. The no-argument overload
        // takes no duration and runs until stopScan.
        throw new RuntimeException("stub");
    }

    /**
     * Stops an in-progress scan operation.
     *
     * @throws RfidException If any subsystem fails.
     */
    public static void stopScan() throws RfidException {
        throw new RuntimeException("stub");
    }

    /**
     * Writes a value to a tag's EPC memory.
     *
     * @param value  Contents for the tag.
     * @param filter Prefix used to filter tags.
     * @throws RfidException  If any subsystem fails.
     * @throws IllegalArgumentException If value is out of bounds.
     */
    public static boolean writeEpc(String value, String filter) throws RfidException,
            IllegalArgumentException {
        // The filter is a prefix that selects which tags are written. The boolean result reports
        // the write; subsystem failures throw RfidException instead.
        throw new RuntimeException("stub");
    }

    /**
     * Allows writing to a specific tag's memory.
     *
     * @param bank     One of the MEM_BANK_EPC, MEM_BANK_TID, or MEM_BANK_USER strings.
     * @param tagEPC  EPC for the tag (contents of EPC memory bank).
     * @param filter   Prefix used to filter tags.
     * @param offset   Offset within bank at which write operation should begin.
     * @param value    Data to be written to the tag and bank.
     * @throws RfidException            If any subsystem fails.
     * @throws IllegalArgumentException If any parameters are out of bounds.
     */
    public static boolean writeTag(String bank, String tagEPC, String filter, int offset,
                                   String value) throws RfidException
            ,IllegalArgumentException {
        // bank must be MEM_BANK_EPC, MEM_BANK_TID or MEM_BANK_USER. offset counts from the start
        // of that bank. Any out-of-bounds argument throws IllegalArgumentException.
        throw new RuntimeException("stub");
    }

    /**
     * Sets advanced parameter values.
     *
     * @param rfidParameters Advanced parameter settings object.
     * @throws RfidException            If any subsystem fails.
     */
    public static void setParameters(RfidParameters rfidParameters) throws RfidException {
        // Applies every field of the object. Start from getParameters and change only what is
        // needed, as in the RfidParameters example, so other settings keep their current values.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the advanced settings object.
     *
     * @return Advanced parameter values.
     * @throws RfidException If any subsystem fails.
     */
    public static RfidParameters getParameters() throws RfidException {
        // Edits to the returned object are applied only when it is passed back to setParameters.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the information about the reader in use.
     *
     * @return Information about set of reader properties.
     * @throws RfidException If any subsystem fails.
     */
    public static RfidInfo getInfo() throws RfidException {
        throw new RuntimeException("stub");
    }

}
