package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread that reads text lines (NMEA sentences) from a Bluetooth socket and hands each one to the
 * handler. When the stream ends or fails it calls handler.onReadFinished, unless cancelled.
 */
public class BluetoothDataReader extends Thread {

	private static final String TAG = BluetoothDataReader.class.getSimpleName();

	private final BluetoothSocket socket;
	private final BluetoothDataReadHandler handler;
	private final AtomicBoolean running;
	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	public BluetoothDataReader(BluetoothSocket socket, BluetoothDataReadHandler handler) {
		this.socket = socket;
		this.handler = handler;
		this.running = new AtomicBoolean(false);
	}

	/**
	 * Only clears the flag; a blocked read ends when the socket is closed.
	 */
	public void cancel() {
		cancelled.set(true);
		running.set(false);
	}

	public boolean isReading() {
		return running.get();
	}

	@Override
	public void run() {
		running.set(true);
		if (cancelled.get()) {
			running.set(false);
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			String line;
			while (running.get() && (line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					handler.onDataRead(line);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Error reading bluetooth socket: " + e.getMessage());
		}
		if (running.getAndSet(false)) {
			handler.onReadFinished();
		}
	}

	public interface BluetoothDataReadHandler {
		void onDataRead(String data);

		void onReadFinished();
	}
}
