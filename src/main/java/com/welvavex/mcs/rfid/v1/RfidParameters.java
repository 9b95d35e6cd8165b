package com.welvavex.mcs.rfid.v1;

/**
 * Advanced RFID settings
 * <p/>
 * This is the list of the configurable parameters for the reader and scanner.
 *
 * @code
 * RfidParameters rfidParameters = RfidManager.getParameters();
 * rfidParameters.setScanTimeout(120);
 * RfidManager.setParameters(rfidParameters);
 * @endcode
 */
public class RfidParameters {

    /**
     * Output mode parameter.
     * <p/>
     * Determines whether the scanned RFID ID will be sent as an intent or
     * directly at the cursor as if from a keyboard/keypad (Keyboard wedge).
     * <p/>
     * Valid values are OUTPUT_MODE_KBD_WEDGE, or OUTPUT_MODE_INTENT.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setOutputMode(String valueToSet) throws IllegalArgumentException {
        // Accepts only OUTPUT_MODE_KBD_WEDGE ("wedge") or OUTPUT_MODE_INTENT ("tag"). Like every
        // setter here, it changes only this object until it is passed to
        // RfidManager.setParameters.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the output mode parameter.
     *
     * @return Current value of the parameter.
     */
    public String getOutputMode() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the scan mode parameter.
     * <p/>
     * Valid values are SCAN_MODE_SINGLE_TAG, or SCAN_MODE_MULTI_TAG.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setScanMode(String valueToSet) throws IllegalArgumentException {
        // Accepts only SCAN_MODE_SINGLE_TAG or SCAN_MODE_MULTI_TAG, exact case.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the scan mode parameter.
     *
     * @return Current value of the parameter.
     */
    public String getScanMode() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the population size parameter.
     * <p/>
     * Valid values are POP_SIZE_SMALL, POP_SIZE_MEDIUM, or POP_SIZE_LARGE.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setPopulationSize(String valueToSet) throws IllegalArgumentException {
        // Accepts only POP_SIZE_SMALL, POP_SIZE_MEDIUM or POP_SIZE_LARGE.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the population size parameter.
     *
     * @return Current value of the parameter.
     */
    public String getPopulationSize() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the trigger mode parameter.
     * <p/>
     * Valid values are TRIGGER_MODE_TOGGLE, or TRIGGER_MODE_HOLD.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setTriggerMode(String valueToSet) throws IllegalArgumentException {
        // Accepts only TRIGGER_MODE_TOGGLE or TRIGGER_MODE_HOLD.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the trigger mode parameter.
     *
     * @return Current value of the parameter.
     */
    public String getTriggerMode() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the read power parameter.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is out of bounds.
     */
    public void setReadPower(int valueToSet) throws IllegalArgumentException {
        // The valid range depends on the reader; read it from RfidInfo.getPowerMin and
        // getPowerMax. Values outside it throw IllegalArgumentException.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the read power parameter.
     *
     * @return Current value of the parameter.
     */
    public int getReadPower() {
        throw new RuntimeException("stub");
    }

    /**
     * Set indicator of whether to include the RFID ID in the broadcast.
     *
     * @param valueToSet true: Include ID.
     */
    public void setIncludeID(boolean valueToSet) {
        // The boolean include setters declare no exception; any value is accepted. This one
        // governs RFID_FIELD_ID.
        throw new RuntimeException("stub");
    }

    /**
     * Get indicator of whether or not to include the RFID ID in the broadcast.
     *
     * @return true: include ID, false: do not include ID.
     */
    public boolean getIncludeID() {
        throw new RuntimeException("stub");
    }

    /**
     * Set indicator of whether to include the tag timestamp in the broadcast.
     *
     * @param valueToSet true: Include timestamp.
     */
    public void setIncludeTimeStamp(boolean valueToSet) {
        // Governs the RFID_FIELD_TIME_STAMP extra.
        throw new RuntimeException("stub");
    }

    /**
     * Get indicator of whether or not to include the tag timestamp in the
     * broadcast.
     *
     * @return true: include timestamp, false: do not include timestamp.
     */
    public boolean getIncludeTimeStamp() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the String delimiter used to separate the ID and metadata values in
     * the broadcast.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setMetadataDelimiter(String valueToSet) throws IllegalArgumentException {
        // Expects a delimiter name (DELIMITER_PIPE, DELIMITER_COMMA, DELIMITER_SPACE or
        // DELIMITER_TAB), not the character itself. For example "|" is rejected, while "Pipe" is
        // accepted.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the String delimiter used to separate the ID and metadata values in
     * the broadcast.
     *
     * @return Current value of the parameter.
     */
    public String getMetadataDelimiter() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the String delimiter used to separate tags in the broadcast.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setTagDelimiter(String valueToSet) throws IllegalArgumentException {
        // The only listed value is DELIMITER_NEWLINE ("Newline").
        throw new RuntimeException("stub");
    }

    /**
     * Gets the String delimiter used to separate tags in the broadcast.
     *
     * @return Current value of the parameter.
     */
    public String getTagDelimiter() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the start address in a tag bank to use for including data in the
     * broadcast.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is out of bounds.
     */
    public void setMemStart(int valueToSet) throws IllegalArgumentException {
        // setMemStart and setMemEnd bound the bank addresses whose data is reported. It appears in
        // RFID_FIELD_MEMORY only when includeMemory is true.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the start address in a tag bank to use for including data in the
     * broadcast.
     *
     * @return current value of the parameter.
     */
    public int getMemStart() {
        throw new RuntimeException("stub");
    }

    /**
     * Set indicator of whether to include Received Signal Strength Indicator (RSSI) in the broadcast.
     *
     * @param valueToSet true: Include RSSI.
     */
    public void setIncludeRssi(boolean valueToSet) {
        // Governs the RFID_FIELD_RSSI extra.
        throw new RuntimeException("stub");
    }

    /**
     * Gets indicator of whether or not to include the Received Signal Strength
     * Indicator (RSSI) in the broadcast.
     *
     * @return true: Include RSSI, false: do not include RSSI.
     */
    public boolean getIncludeRssi() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the end address in a tag bank to use for including data in the
     * broadcast.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is out of bounds.
     */
    public void setMemEnd(int valueToSet) throws IllegalArgumentException {
        // Upper end of the address range started by setMemStart.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the end address in a tag bank to use for including data in the
     * broadcast.
     *
     * @return current value of the parameter.
     */
    public int getMemEnd() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets indicator of whether to include the memory value in the broadcast.
     *
     * @param valueToSet true: Include memory.
     */
    public void setIncludeMemory(boolean valueToSet) {
        // Without this flag, setMemStart and setMemEnd do not add data to the broadcast.
        throw new RuntimeException("stub");
    }

    /**
     * Gets indicator of whether or not to include the memory value in the broadcast.
     *
     * @return true: Include memory, false: do not include memory.
     */
    public boolean getIncludeMemory() {
        throw new RuntimeException("stub");
    }

    /**
     * Set indicator of whether to include the tag read count in the broadcast.
     *
     * @param valueToSet true: Include Read Count.
     */
    public void setIncludeReadCount(boolean valueToSet) {
        // Governs the RFID_FIELD_READ_COUNT extra.
        throw new RuntimeException("stub");
    }

    /**
     * Get indicator of whether or not to include the tag read count in the
     * broadcast.
     *
     * @return true: Include Read Count, false: do not include Read Count.
     */
    public boolean getIncludeReadCount() {
        throw new RuntimeException("stub");
    }

    /**
     * Gets the prefix to be used when in keyboard wedge mode. Most commonly
     * used with OUTPUT_MODE_KBD_WEDGE.
     *
     * @return current value of the parameter.
     */
    public String getWedgePrefix() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the prefix to be used when in keyboard wedge mode. Most commonly
     * used with OUTPUT_MODE_KBD_WEDGE.
     *
     * @param valueToSet Value used to set the parameter.
     */
    public void setWedgePrefix(String valueToSet) {
        // No validation is declared, so any string is accepted as the prefix.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the suffix to be used when in keyboard wedge mode. Most commonly
     * used with OUTPUT_MODE_KBD_WEDGE.
     *
     * @return current value of the parameter.
     */
    public String getWedgeSuffix() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the suffix to be used when in keyboard wedge mode. Most commonly
     * used with OUTPUT_MODE_KBD_WEDGE.
     *
     * @param valueToSet Value used to set the parameter.
     */
    public void setWedgeSuffix(String valueToSet) {
        // No validation is declared, so any string is accepted as the suffix.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the scan timeout parameter.
     *
     * @return Value of the parameter.
     */
    public int getScanTimeout() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the scan timeout parameter, from 0 to SCAN_TIMEOUT_MAX.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is out of bounds.
     */
    public void setScanTimeout(int valueToSet) throws IllegalArgumentException {
        // The inclusive range is 0 to SCAN_TIMEOUT_MAX. 300 is accepted; 301 or -1 throws
        // IllegalArgumentException.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the scan max refresh rate parameter.
     *
     * @return Value of the parameter.
     */
    public int getScanMaxRefreshRate() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the scan max refresh rate parameter, from SCAN_REFRESH_NEVER to
     * SCAN_REFRESH_MAX.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is out of bounds.
     */
    public void setScanMaxRefreshRate(int valueToSet) throws IllegalArgumentException {
        // The inclusive range is 0 to 10. 0 equals SCAN_REFRESH_NEVER, and 11 throws.
        throw new RuntimeException("stub");
    }

    /**
     * Get Gen2 memory bank.
     *
     * @return Current value of the parameter.
     */
    public String getGen2MemoryBank() {
        throw new RuntimeException("stub");
    }

    /**
     * Set Gen2 memory bank to access.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setGen2MemoryBank(String valueToSet) throws IllegalArgumentException {
        // Expected values are the MEM_BANK_* names: "EPC", "TID" or "User".
        throw new RuntimeException("stub");
    }

    /**
     * Gets the bitmask to use when narrowing down/filtering tags for
     * selection/singulation.
     *
     * @return current value of the parameter.
     */
    public String getSelectionMask() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the bitmask to use when narrowing down/filtering tags for
     * selection/singulation.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setSelectionMask(String valueToSet) throws IllegalArgumentException {
        // The mask is passed as a string. A string not in the expected form throws
        // IllegalArgumentException.
        throw new RuntimeException("stub");
    }

    /**
     * Gets the address in the selection bank to start comparison and
     * masking for tag selection.
     *
     * @return current value of the parameter.
     */
    public int getSelectionAddr() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets the address in the selection bank to start comparison and
     * masking for tag selection.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is out of bounds.
     */
    public void setSelectionAddr(int valueToSet) throws IllegalArgumentException {
        // SELECTION_ADDR_MAX (9999) is the documented maximum, so 10000 throws
        // IllegalArgumentException.
        throw new RuntimeException("stub");
    }

    /**
     * Gets bank specification for tag selection setting.
     *
     * @return current value of the parameter.
     */
    public String getSelectionBank() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets bank specification for tag selection setting.
     *
     * @param valueToSet Value used to set the parameter.
     * @throws IllegalArgumentException If parameter is not one of the expected types.
     */
    public void setSelectionBank(String valueToSet) throws IllegalArgumentException {
        // Expected values are the MEM_BANK_* names; this bank is the one the mask is compared
        // against.
        throw new RuntimeException("stub");
    }

    /**
     * Gets whether tag selection acts upon tags not matching the selection mask.
     *
     * @return current value of the parameter.
     */
    public boolean getSelectNonMatching() {
        throw new RuntimeException("stub");
    }

    /**
     * Sets whether tag selection acts upon tags not matching the selection mask.
     *
     * @param valueToSet Value used to set the parameter.
     */
    public void setSelectNonMatching(boolean valueToSet) {
        // True makes selection act on the tags that do not match the mask.
        throw new RuntimeException("stub");
    }

}
