/*
 * Finds the attached USB device whose vendor and product ids match the chosen SupportedDevices
 * entry, claims its first interface with a bulk IN endpoint, sets the serial line and sends the
 * start command; a background thread then copies each bulk read to a TCP socket on localhost.
 * Start and Stop are synchronized and share the connection, the claimed interface and the running
 * flag with the read thread. Stop clears the flag, waits for the thread and only then releases the
 * interface and closes the connection.
 */
package pl.com.norveno.android.libs.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Thread-backed reader of a USB serial GNSS receiver: sets the line (CDC-ACM), sends the device's
 * start command and forwards every raw read to rtklib, which listens on port 5617 of this device.
 * With debugToFile the data is also copied to a file on external storage.
 */
public class UsbReceiver {

	private static final String TAG = UsbReceiver.class.getSimpleName();

	private static final int RTKLIB_PORT = 5617;
	/**
	 * Milliseconds; it bounds each control and bulk transfer, so the read loop checks the running
	 * flag at least once a second, and Stop waits twice this long for the thread.
	 */
	private static final int READ_TIMEOUT = 1000;
	// CDC-ACM SET_LINE_CODING request
	private static final int CDC_REQUEST_TYPE = 0x21;
	private static final int CDC_SET_LINE_CODING = 0x20;

	private final Context context;
	private final SupportedDevices device;
	private final boolean debugToFile;

	/**
	 * Start and Stop set it on the caller's thread, and the read thread reads it and clears it
	 * when it ends; volatile so the loop sees each change.
	 */
	private volatile boolean running;
	private Thread readThread;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;

	public UsbReceiver(Context context, SupportedDevices device, boolean debugToFile) {
		this.context = context;
		this.device = device;
		this.debugToFile = debugToFile;
	}

	/**
	 * Returns false when the device is not attached, cannot be opened or has no bulk endpoints.
	 */
	public synchronized boolean Start() {
		// An already running receiver returns true without reopening; a null or None device
		// returns false.
		if (running || device == null || device == SupportedDevices.None) {
			return running;
		}
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice usbDevice = null;
		for (UsbDevice d : usbManager.getDeviceList().values()) {
			if (d.getVendorId() == device.VID() && d.getProductId() == device.PID()) {
				usbDevice = d;
				break;
			}
		}
		if (usbDevice == null) {
			return false;
		}
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		// The loop condition stops at the first interface that has a bulk IN endpoint; within it
		// the last bulk IN and OUT endpoints found win, and OUT may stay null.
		for (int i = 0; i < usbDevice.getInterfaceCount() && in == null; i++) {
			UsbInterface candidate = usbDevice.getInterface(i);
			UsbEndpoint candidateIn = null;
			UsbEndpoint candidateOut = null;
			for (int e = 0; e < candidate.getEndpointCount(); e++) {
				UsbEndpoint endpoint = candidate.getEndpoint(e);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
					continue;
				}
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					candidateIn = endpoint;
				} else {
					candidateOut = endpoint;
				}
			}
			if (candidateIn != null) {
				usbInterface = candidate;
				in = candidateIn;
				out = candidateOut;
			}
		}
		if (in == null) {
			return false;
		}
		connection = usbManager.openDevice(usbDevice);
		// A connection whose interface cannot be claimed is closed, so no connection stays open
		// after a failed Start.
		if (connection == null || !connection.claimInterface(usbInterface, true)) {
			if (connection != null) {
				connection.close();
				connection = null;
			}
			return false;
		}
		setLineCoding();
		byte[] startCmd = device.GetStartCmd();
		// An empty start command, or no bulk OUT endpoint, sends nothing; the transfer's result is
		// not checked.
		if (startCmd.length > 0 && out != null) {
			connection.bulkTransfer(out, startCmd, startCmd.length, READ_TIMEOUT);
		}
		final UsbEndpoint inEndpoint = in;
		// Set before the thread starts, so its loop does not exit at once.
		running = true;
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				forward(inEndpoint);
			}
		}, TAG);
		readThread.start();
		return true;
	}

	/**
	 * Baud rate, 8 data bits, one stop bit and the device's parity for raw data.
	 */
	private void setLineCoding() {
		int baud = device.BaudRate();
		// Seven-byte CDC line coding: the rate as four little-endian bytes, then stop bits (0 is
		// one), parity and data bits; 115200 (0x0001C200) gives 00 C2 01 00.
		byte[] lineCoding = new byte[] { (byte) (baud & 0xff), (byte) ((baud >> 8) & 0xff),
				(byte) ((baud >> 16) & 0xff), (byte) ((baud >> 24) & 0xff), 0, (byte) device.Parity(true), 8 };
		connection.controlTransfer(CDC_REQUEST_TYPE, CDC_SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length,
				READ_TIMEOUT);
	}

	private void forward(UsbEndpoint in) {
		Socket socket = new Socket();
		OutputStream fileStream = null;
		try {
			// A failed connect ends the thread through the catch, and the finally block then
			// clears running.
			socket.connect(new InetSocketAddress("127.0.0.1", RTKLIB_PORT));
			OutputStream outputStream = socket.getOutputStream();
			if (debugToFile) {
				fileStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
						"GpsDebug_" + System.currentTimeMillis() + ".txt"));
			}
			byte[] buffer = new byte[4096];
			while (running) {
				// A timeout or error gives zero or a negative count and is skipped, so only Stop
				// or a failed write ends the loop.
				int bytesRead = connection.bulkTransfer(in, buffer, buffer.length, READ_TIMEOUT);
				if (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
					if (fileStream != null) {
						fileStream.write(buffer, 0, bytesRead);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "USB forwarding stopped: " + e.getMessage());
		} finally {
			try {
				socket.close();
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			}
			// Once the thread has ended by itself, Start no longer reports it as running.
			running = false;
		}
	}

	public synchronized void Stop() {
		running = false;
		if (readThread != null) {
			try {
				// Bounded wait: a read blocks at most READ_TIMEOUT, so two of them normally
				// suffice before the interface is released.
				readThread.join(2 * READ_TIMEOUT);
			} catch (InterruptedException e) {
				Log.w(TAG, "Interrupted while stopping");
			}
			readThread = null;
		}
		if (connection != null) {
			if (usbInterface != null) {
				connection.releaseInterface(usbInterface);
			}
			connection.close();
			connection = null;
		}
	}
}
