/*
 * Static accessors for device facts: storage sizes, model, OS build and revision, serial number,
 * CPU speed, RAM size, feature availability, and removable SD card and USB storage locations and
 * states. Every method throws a RuntimeException instead of returning, so callers get no value,
 * and no state is shared between calls.
 */
package com.welvavex.mcs.systeminfo;

import java.io.File;

public class SystemInfo {

    /**
     * Public int constant of the same type that getDeviceModel declares as its result, so the two
     * can be compared with ==.
     */
    public static final int WELVAVEX_MODEL_JUNO_T41 = 14;

    static public int getInternalStorageSize() {
        throw new RuntimeException("stub");
    }

    static public int getSharedStorageSize() {
        throw new RuntimeException("stub");
    }

    static public int getDeviceModel() {
        throw new RuntimeException("stub");
    }

    static public int getOSBuild() {
        throw new RuntimeException("stub");
    }

    static public String getOSRevision() {
        throw new RuntimeException("stub");
    }

    static public String getSerialNumber() {
        throw new RuntimeException("stub");
    }

    static public int getCPUSpeed() {
        throw new RuntimeException("stub");
    }

    static public int getRAMSize() {
        throw new RuntimeException("stub");
    }

    /**
     * The availability queries from here on declare int results, not boolean.
     */
    static public int getCameraAvailable() {
        throw new RuntimeException("stub");
    }

    static public int getScannerAvailable() {
        throw new RuntimeException("stub");
    }

    static public int getGPSAvailable() {
        throw new RuntimeException("stub");
    }

    static public int getBluetoothAvailable() {
        throw new RuntimeException("stub");
    }

    static public int getWWANAvailable() {
        throw new RuntimeException("stub");
    }

    static public int getWifiAvailable() {
        throw new RuntimeException("stub");
    }

    static public int getRFIDAvailable() {
        throw new RuntimeException("stub");
    }

    /**
     * Storage locations come back as File objects, while the matching state queries below return
     * String.
     */
    public static File getRemovableSDCardStorageDirectory() {
        throw new RuntimeException("stub");
    }

    public static File getUsbStorageDirectory() {
        throw new RuntimeException("stub");
    }

    public static String getRemovableSDCardStorageState() {
        throw new RuntimeException("stub");
    }

    public static String getUsbStorageState() {
        throw new RuntimeException("stub");
    }

}
