/*
 * Runs the log replay on its own thread and feeds each line to the shared NMEA parser.
 * getLastGpsPacketData builds packets from whatever has been parsed so far. startReading first
 * stops any running replay, so a restart does not leave a second thread reading. stopReading
 * clears the flag, interrupts the sleep and waits for the thread to end. setAppContext must run
 * before reading, because it sets up the parser.
 */
package pl.com.norveno.android.libs.gps.service;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogMock;

/**
 * Replays an NMEA log file (setting mockNmeaLogPath) as if a receiver sent it: one epoch, from one
 * GGA to the next, a second. At the end of the file it starts over.
 */
public class GpsReaderMock extends GpsComponentBaseNmea implements GpsReader {

	private static final String TAG = GpsReaderMock.class.getSimpleName();

	private static final String NMEA_LOG_PATH_KEY = "mockNmeaLogPath";

	private static final int EPOCH_INTERVAL = 1000;

	/**
	 * This is volatile because the replay thread polls it between lines while other threads clear
	 * it.
	 */
	private volatile boolean reading = false;

	private GpsComponentState state = GpsComponentState.STATE_NOT_SEARCHING;

	private Thread replayThread;

	@Override
	public void startReading() {
		stopReading();
		final File nmeaLog = getNmeaLog();
		// When the file is missing, state stays NOT_SEARCHING and reading stays false, so
		// isReading reports NOT_READING.
		if (!nmeaLog.isFile()) {
			Log.w(TAG, "No NMEA log to replay: " + nmeaLog);
			return;
		}
		resetNmea();
		state = GpsComponentState.STATE_SEARCHING;
		reading = true;
		replayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				replay(nmeaLog);
			}
		}, TAG);
		replayThread.start();
	}

	private void replay(File nmeaLog) {
		try {
			while (reading) {
				boolean epochStarted = false;
				// The file is reopened on each pass of the outer loop, and that is how the replay
				// starts over.
				BufferedReader reader = new BufferedReader(new FileReader(nmeaLog));
				try {
					String line;
					while (reading && (line = reader.readLine()) != null) {
						// a GGA opens a new epoch: the previous one is given its second first
						if (line.contains("GGA")) {
							if (epochStarted) {
								// For a log of three GGA epochs, the thread sleeps at the second
								// and third GGA. The third epoch then gets its second from the
								// sleep after the end of the file.
								Thread.sleep(EPOCH_INTERVAL);
							}
							epochStarted = true;
						}
						parseNmeaSentence(line);
					}
				} finally {
					reader.close();
				}
				Thread.sleep(EPOCH_INTERVAL);
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "Replay stopped");
		} catch (IOException e) {
			Log.e(TAG, "Cannot read NMEA log: " + e.getMessage());
		}
		// Reached when the thread is interrupted, when a read fails, or when the flag is cleared,
		// so isReading then reports NOT_READING.
		reading = false;
	}

	@Override
	public void stopReading() {
		reading = false;
		state = GpsComponentState.STATE_NOT_SEARCHING;
		if (replayThread != null) {
			replayThread.interrupt();
			try {
				// Unless this wait is itself interrupted, no line of the old replay is parsed
				// after stopReading returns.
				replayThread.join();
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag rather than swallowing it.
				Thread.currentThread().interrupt();
			}
			replayThread = null;
		}
	}

	@Override
	public GpsReadingStatus isReading() {
		return reading ? GpsReadingStatus.READING : GpsReadingStatus.NOT_READING;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		return createPacketDataFromNmea(state);
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public boolean isConfigured() {
		return getNmeaLog().isFile();
	}

	@Override
	public void setAppContext(Context context) {
		initNmeaParser(context);
	}

	@Override
	public int getNameResId() {
		return R.string.mockGPS;
	}

	@Override
	public DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback feedback) {
		GpsComponentConfigDialogMock dialog = new GpsComponentConfigDialogMock();
		dialog.setGpsComponentConfigDialogFeedback(feedback);
		return dialog;
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return null;
	}

	@Override
	public ConfigType getConfigType() {
		return ConfigType.CONFIG_DIALOG;
	}

	@Override
	public boolean isAdvancedGps() {
		return false;
	}

	private File getNmeaLog() {
		return new File(GpsProperties.getInstance().getPreference(NMEA_LOG_PATH_KEY));
	}
}
