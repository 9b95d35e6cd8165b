package com.welvavex.mcs.rfid.v1;

/**
 * Class of constants for use with the RFID API.
 */
public class RfidConstants {

    /* valid values for the OUTPUT_MODE parameter */
    public static final String OUTPUT_MODE_KBD_WEDGE = "wedge";
    /**
     * Compare output modes against these constants, not their names; OUTPUT_MODE_INTENT holds
     * "tag". Any other string makes setOutputMode throw IllegalArgumentException.
     */
    public static final String OUTPUT_MODE_INTENT = "tag";

    /* valid values for the SCAN_MODE parameter */
    public static final String SCAN_MODE_SINGLE_TAG = "Single-Tag";
    /**
     * Values are mixed-case strings. A literal that differs only in case is not one of the listed
     * values.
     */
    public static final String SCAN_MODE_MULTI_TAG = "Multi-Tag";

    /* valid values for the METADATA_DELIMITER parameter */
    public static final String DELIMITER_PIPE = "Pipe";   // ASCII: | (pipe); Name: VERTICAL LINE
    /**
     * These delimiter constants and DELIMITER_PIPE are names, not the delimiter characters. Pass
     * "Comma", not ",", to setMetadataDelimiter; the trailing notes give the character each name
     * selects.
     */
    public static final String DELIMITER_COMMA = "Comma"; // ASCII: , (comma)
    public static final String DELIMITER_SPACE = "Space"; // ASCII: (space); Name: BLANK
    public static final String DELIMITER_TAB = "Tab";     // ASCII: ^I (tab); Name: CHARACTER TABULATION

    /* valid values for the TAG_DELIMITER parameter */
    public static final String DELIMITER_NEWLINE = "Newline"; // ASCII: ^J (LF); Name: LINE FEED

    /* valid values for the POPULATION_SIZE parameter */
    public static final String POP_SIZE_SMALL = "Small";
    /**
     * Only these three strings are accepted by setPopulationSize.
     */
    public static final String POP_SIZE_MEDIUM = "Medium";
    public static final String POP_SIZE_LARGE = "Large";

    /* valid values for the TRIGGER_MODE parameter */
    public static final String TRIGGER_MODE_TOGGLE = "Toggle";
    /**
     * Only these two strings are accepted by setTriggerMode.
     */
    public static final String TRIGGER_MODE_HOLD = "Hold";

    /* memory bank names */
    public static final String MEM_BANK_EPC = "EPC";
    /**
     * Bank names for writeTag's bank argument and the Gen2 and selection bank setters; "User" is
     * mixed case.
     */
    public static final String MEM_BANK_TID = "TID";
    public static final String MEM_BANK_USER = "User";

    /* session scope values */
    public static final int SESSION_SCOPE_PRIVATE = 0;
    /**
     * Integer scope codes, 0 and 1, not strings like the other groups.
     */
    public static final int SESSION_SCOPE_GLOBAL = 1;

    /* valid values for the TAG_TYPE parameter */
    public static final String TAG_TYPE_EPCGEN2 = "EPC.Gen2";
    /**
     * These strings also appear as the value of the RFID_FIELD_TAG_TYPE extra.
     */
    public static final String TAG_TYPE_ISO18K6B = "ISO18000.6b";

    /* maximum value for the SELECTION_ADDR parameter */
    public static final int SELECTION_ADDR_MAX = 9999;

    /* repeat/loop duration values */
    public static final int SCAN_TIMEOUT_MAX = 300;
    /**
     * setScanTimeout accepts 0 to SCAN_TIMEOUT_MAX (300). setScanMaxRefreshRate accepts
     * SCAN_REFRESH_NEVER (0) to SCAN_REFRESH_MAX (10), inclusive.
     */
    public static final int SCAN_REFRESH_NEVER = 0;
    public static final int SCAN_REFRESH_MAX = 10;

    /**
     * Action String for use with Intent to broadcast RFID status updates.
     */
    public static final String ACTION_RFID_STATUS_NOTIFICATION = "com.sdgsystems.android.rfid.RFID_STATUS_NOTIFICATION";

    /**
     * Action String for use with Intent to broadcast start of scanning
     * operation.
     */
    public static final String ACTION_RFID_START_SCAN_NOTIFICATION = "com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION";

    /**
     * Action String for use with Intent to broadcast completion of scanning operation.
     */
    public static final String ACTION_RFID_STOP_SCAN_NOTIFICATION = "com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION";

    /**
     * Action String for use with Intent to broadcast RFID tag scan data.
     *
     * @attribute <b>RFID_FIELD_ID</b>   ID of tag.
     * @attribute <b>RFID_FIELD_MEMORY</b>   Memory information (if requested).
     * @attribute <b>RFID_FIELD_TIME_STAMP</b>   Time of scan (if requested).
     * @attribute <b>RFID_FIELD_READ_COUNT</b>   Read count (if requested).
     * @attribute <b>RFID_FIELD_RSSI</b>   RSSI (if requested).
     */
    public static final String ACTION_RFID_TAG_SCANNED = "com.sdgsystems.android.rfid.RFID_TAG_SCANNED";

    /**
     * Action String for use with Intent to broadcast completion of setting a
     * parameter.
     *
     * @attribute <b>RFID_FIELD_SETTING</b> Name of the setting.
     * @attribute <b>RFID_FIELD_SETTING_VALUE</b> Value of the setting.
     */
    public static final String ACTION_RFID_SETTING_NOTIFICATION = "com.sdgsystems.android.rfid.RFID_SETTING_NOTIFICATION";

    /**
     * RFID Intent Field: Tag ID
     * <p/>
     * Tag ID from the ACTION_RFID_TAG_SCANNED broadcast.
     */
    public static final String RFID_FIELD_ID = "com.sdgsystems.android.rfid.FIELD_ID";

    /**
     * RFID Intent Field: Tag Type
     * <p/>
     * Values can be TAG_TYPE_EPCGEN2 or TAG_TYPE_ISO18K6B
     */
    public static final String RFID_FIELD_TAG_TYPE = "com.sdgsystems.android.rfid.FIELD_TAG_TYPE";

    /**
     * RFID Intent Field: Tag Memory
     * <p/>
     * Tag memory from the ACTION_RFID_TAG_SCANNED broadcast.
     */
    public static final String RFID_FIELD_MEMORY = "com.sdgsystems.android.rfid.FIELD_MEMORY";

    /**
     * RFID Intent Field: Tag Timestamp
     * <p/>
     * Tag date and time from the ACTION_RFID_TAG_SCANNED broadcast.
     */
    public static final String RFID_FIELD_TIME_STAMP = "com.sdgsystems.android.rfid.FIELD_TIME_STAMP";

    /**
     * RFID Intent Field: Tag Read Count
     * <p/>
     * Number of times a tag has been scanned, from the
     * ACTION_RFID_TAG_SCANNED broadcast.
     */
    public static final String RFID_FIELD_READ_COUNT = "com.sdgsystems.android.rfid.FIELD_READ_COUNT";

    /**
     * RFID Intent Field: Tag RSSI
     * <p/>
     * Tag RSSI value from the ACTION_RFID_TAG_SCANNED broadcast.
     */
    public static final String RFID_FIELD_RSSI = "com.sdgsystems.android.rfid.FIELD_RSSI";

    /**
     * RFID Intent Field: Status Operation
     * <p/>
     * RFID operation for ACTION_RFID_STATUS_NOTIFICATION broadcast.
     */
    public static final String RFID_FIELD_STATUS_OP = "com.sdgsystems.android.rfid.FIELD_STATUS_OP";

    /**
     * RFID Intent Field: Status Code
     * <p/>
     * RFID status code for ACTION_RFID_STATUS_NOTIFICATION broadcast.
     */
    public static final String RFID_FIELD_STATUS_CODE = "com.sdgsystems.android.rfid.FIELD_STATUS_CODE";

    /**
     * RFID Intent Field: Status Message
     * <p/>
     * RFID status message for ACTION_RFID_STATUS_NOTIFICATION broadcast.
     */
    public static final String RFID_FIELD_STATUS_MSG = "com.sdgsystems.android.rfid.FIELD_STATUS_MSG";

    /**
     * RFID Intent Field: Setting Name
     * <p/>
     * Name of the setting that was changed, for use with
     * ACTION_RFID_SETTING_NOTIFICATION broadcast.
     */
    public static final String RFID_FIELD_SETTING = "com.sdgsystems.android.rfid.FIELD_SETTING";

    /**
     * RFID Intent Field: Setting Value
     * <p/>
     * New setting value, for use with
     * ACTION_RFID_SETTING_NOTIFICATION broadcast.
     */
    public static final String RFID_FIELD_SETTING_VALUE = "com.sdgsystems.android.rfid.FIELD_SETTING_VALUE";

    /**
     * Every member is static, so refer to it through the class name. This constructor throws
     * RuntimeException, so no instance is ever created.
     */
    public RfidConstants() {
        throw new RuntimeException("stub");
    }
}
