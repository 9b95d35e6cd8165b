package com.welvavex.mcs.rfid.v1;

/**
 * Stand-in for the vendor SDK's RFID status listener (the device SDK is not available).
 */
public interface RfidStatusCallback {
}
