/*
 * A one-shot reader thread. run opens a Bluetooth socket to the address and reports CONNECTING,
 * then CONNECTED or DISCONNECTED, through the callback. It then feeds each trimmed line to an
 * NmeaParser and passes on new PLTIT results. cancel may be called from another thread: it clears
 * the volatile running flag and closes the socket, which makes a blocked read fail and ends the
 * loop.
 */
package pl.com.norveno.android.rangefinder;

import android.bluetooth.BluetoothSocket;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import pl.com.norveno.android.libs.gps.commons.BluetoothHelper;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;

/**
 * Reads NMEA sentences from a Bluetooth rangefinder in its own thread and hands on each
 * "$PLTIT,HV" measurement.
 */
public class RangefinderConnection extends Thread {

	private static final String TAG = RangefinderConnection.class.getSimpleName();

	public interface OnRangefinderStateChange {
		void onRangefinderStateChange(SurveyToolState newState);
	}

	interface Callback {
		void onState(SurveyToolState state);

		void onMeasurement(PLTIT measurement);
	}

	private final String address;
	private final Resources resources;
	private final Callback callback;
	private volatile boolean running = true;
	private volatile BluetoothSocket socket = null;

	RangefinderConnection(String address, Resources resources, Callback callback) {
		super("RangefinderConnection");
		this.address = address;
		this.resources = resources;
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.onState(SurveyToolState.CONNECTING);
		socket = BluetoothHelper.getConnectedBluetoothSocket(address);
		// A cancel may arrive while the connect call blocks. In that case the just-opened socket
		// is closed at once and DISCONNECTED is reported instead of CONNECTED.
		if (socket == null || !running) {
			close();
			callback.onState(SurveyToolState.DISCONNECTED);
			return;
		}
		callback.onState(SurveyToolState.CONNECTED);
		try {
			read(socket.getInputStream());
		} catch (IOException e) {
			Log.w(TAG, "Rangefinder connection lost: " + e.getMessage());
		} finally {
			// DISCONNECTED is reported however reading ends: end of stream, cancellation, or an
			// IOException.
			close();
			callback.onState(SurveyToolState.DISCONNECTED);
		}
	}

	/**
	 * Reads sentences until the stream ends or the connection is cancelled.
	 */
	void read(InputStream in) throws IOException {
		NmeaParser parser = new NmeaParser(resources);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
		String line;
		PLTIT last = null;
		// running is checked before each readLine, so a cancel during parsing stops the loop
		// before the next line is read.
		while (running && (line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || !parser.parseSentence(line))
				continue;
			PLTIT pltit = parser.getPltit();
			// Compares by reference: the same PLTIT instance returned again, for example after a
			// sentence of another kind, is not reported a second time.
			if (pltit != null && pltit != last) {
				last = pltit;
				callback.onMeasurement(pltit);
			}
		}
	}

	void cancel() {
		running = false;
		close();
	}

	private void close() {
		// The field is read and cleared before closing, so a later close by the other path finds
		// null and does nothing.
		BluetoothSocket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}
}
