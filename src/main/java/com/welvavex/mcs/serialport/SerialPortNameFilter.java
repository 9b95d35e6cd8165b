package com.welvavex.mcs.serialport;

import java.io.File;
import java.io.FilenameFilter;

/*
Used by getSerialPortList() to only list valid serial ports.
*/

final class SerialPortNameFilter implements FilenameFilter {
	/**
	 * Decides by name which entries in the scanned directory getSerialPortList returns.
	 */
	@Override
	public boolean accept(File dir, String name) {
		throw new RuntimeException("stub");
	}
}
