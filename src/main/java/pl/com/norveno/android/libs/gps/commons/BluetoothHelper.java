package pl.com.norveno.android.libs.gps.commons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothHelper {

	private static final String TAG = BluetoothHelper.class.getSimpleName();

	/**
	 * Serial Port Profile, the service NMEA receivers offer.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Connects to the serial port service of the device with the given address. Returns null when
	 * Bluetooth is missing or off, the address is invalid or the connection fails.
	 */
	public static BluetoothSocket getConnectedBluetoothSocket(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return null;
		}
		BluetoothSocket socket = null;
		try {
			// discovery slows the connection down
			adapter.cancelDiscovery();
			BluetoothDevice device = adapter.getRemoteDevice(address);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return socket;
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "Cannot connect to " + address + ": " + e.getMessage());
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
					Log.w(TAG, e1.getMessage());
				}
			}
			return null;
		}
	}
}
