package com.welvavex.mcs.rfid.v1;

/**
 * Stand-in for the vendor SDK's RFID failure (the device SDK is not available).
 */
public class RfidException extends Exception {
	private static final long serialVersionUID = 1L;

	public RfidException(String message) {
		super(message);
	}
}
