package pl.com.norveno.android.libs.gps;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Sends the receiver's command set (asset sp60_config.nmea, one command a line) to a connected
 * Bluetooth receiver.
 */
public class GpsInitializer {

	private static final String COMMAND_FILE = "sp60_config.nmea";

	/**
	 * Pause after each command, so the receiver can take it in.
	 */
	private static final int COMMAND_INTERVAL = 200;

	public static void initialize(Context context, BluetoothSocket socket) throws IOException {
		if (socket == null) {
			throw new IOException("No connection with the receiver");
		}
		OutputStream os = socket.getOutputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(COMMAND_FILE), "US-ASCII"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				os.write((line + "\r\n").getBytes("US-ASCII"));
				os.flush();
				try {
					Thread.sleep(COMMAND_INTERVAL);
				} catch (InterruptedException e) {
					throw new IOException("Interrupted while sending commands");
				}
			}
		} finally {
			reader.close();
		}
	}
}
