/*
 * Manages GPS reading through a bound GPSService. startReading starts and binds the service on a
 * background thread, and once connected it hands the current GpsReader to the service if that
 * reader is configured. Status goes from STOPPED to START_READING on startReading, to READING only
 * when a connection arrives with a configured reader, and back to STOPPED on stopReading.
 * startReading, stopReading and the starter thread's bind step all synchronize on the provider.
 * This lets the starter check that its captured connection is still current before binding.
 * Reading-state and last-packet queries return NOT_READING or null while no service is bound.
 */
package pl.com.norveno.android.gps;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;

public class GpsLocalizationProvider {

	static final String TAG = "GpsLocalizationProvider";
	static final boolean DEBUG = false;

	public enum Status {
		STOPPED, START_READING, READING
	};

	private Context ctx;
	private Status status;
	private GpsReader gpsReader;
	/**
	 * Set in onServiceConnected and cleared only by onServiceDisconnected; unbindService does not
	 * invoke that callback, so the reference stays set after stopReading.
	 */
	private GPSService gpsService;
	/**
	 * Replaced on each startReading and set to null once stopReading has unbound it.
	 */
	private ServiceConnection mConnection = null;

	public GpsLocalizationProvider(Context ctx, GpsReader gpsReader) {
		this.ctx = ctx;
		status = Status.STOPPED;
		this.gpsReader = gpsReader;
	}

	public boolean inReadingStatus() {
		return status == Status.READING;
	}

	/**
	 * Check if GPS reading is being started.
	 */
	public boolean inStartReadingStatus() {
		return status == Status.START_READING;
	}

	/**
	 * Check if GPS reading is stopped.
	 */
	public boolean inStoppedStatus() {
		return status == Status.STOPPED;
	}

	private void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Gets current GPS reader.
	 */
	public GpsReader getGpsReader() {
		return gpsReader;
	}

	/**
	 * Sets current GPS reader to use.
	 */
	public void setGpsReader(GpsReader reader) {
		// The old reader is stopped before the swap; the new one is not started, so reading
		// resumes only through a later startReading.
		gpsReader.stopReading();
		gpsReader = reader;
	}

	public GpsReader.ConfigType getConfigType() {
		return gpsReader.getConfigType();
	}

	public boolean isConfigured() {
		return gpsReader.isConfigured();
	}

	/**
	 * Get dialog with GPS configuration fragment.
	 */
	public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback resultListener) {
		return gpsReader.getConfigDialog(ctx, resultListener);
	}

	/**
	 * Get intent with GPS configuration activity.
	 */
	public Intent getConfigActivityIntent() {
		return gpsReader.getConfigActivityIntent(ctx);
	}

	/**
	 * Gets status of GPS reading from the service.
	 * 
	 * @see GPSService#isReadingGPS()
	 */
	public GpsReaderAdapter.GpsReadingStatus readGpsData() {
		if (gpsService == null) {
			return GpsReaderAdapter.GpsReadingStatus.NOT_READING;
		}

		return gpsService.isReadingGPS();
	}

	/**
	 * Gets last GPS data packet from the service, or null when the service
	 * is not bound.
	 * 
	 * @see GPSService#getLastGpsPacket()
	 */
	public GpsPacketData getLastGpsPacket() {
		if (gpsService == null) {
			return null;
		}

		return gpsService.getLastGpsPacket();
	}

	/**
	 * Starts GPS reading.
	 */
	public void startReading() {
		synchronized (this) {
			if (status != Status.STOPPED) {
				// A restart first unbinds the previous connection so two bindings are never held
				// at once.
				stopReading();
			}

			// A new connection object per start; the starter thread compares its identity with
			// mConnection to detect a newer start or a stop.
			this.mConnection = new ServiceConnection() {

				public void onServiceConnected(ComponentName className,
						IBinder service) {
					GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
					gpsService = binder.getService();
					// With an unconfigured reader the service stays bound but status remains
					// START_READING.
					if (gpsReader.isConfigured()) {
						gpsService.startReading(gpsReader);
						setStatus(Status.READING);
					}
				}

				public void onServiceDisconnected(ComponentName className) {
					gpsService = null;
				}
			};

			// Must be built after mConnection is assigned, because the starter's field initializer
			// captures mConnection at construction.
			GPSServiceStarter starter = new GPSServiceStarter();
			setStatus(Status.START_READING);
			starter.start();
		}
	}

	/**
	 * Stop GPS reading.
	 * 
	 * @see Context#unbindService(ServiceConnection)
	 */
	public void stopReading() {
		synchronized (this) {
            // Setting STOPPED first makes a starter thread that has not yet bound skip its bind.
            setStatus(Status.STOPPED);
			try {
				if (mConnection != null) {
					// If stop comes before the starter has bound, unbindService throws
					// IllegalArgumentException, which the catch below logs.
					ctx.unbindService(mConnection);
					mConnection = null;
				}
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Invalid GPS service to stop: " + e.getMessage());
			}
		}
	}

	/**
	 * Start and bind GPS service to initiate GPS reading.
	 */
	private class GPSServiceStarter extends Thread {
		/**
		 * Captured on the calling thread while it holds the provider's lock, and later compared
		 * against the current mConnection.
		 */
		private final ServiceConnection connection = mConnection;

		public GPSServiceStarter() {
		}

		public void run() {
			Intent gpsService = new Intent(ctx, GPSService.class);

			// From API 26 a service started in the background must be started as a foreground
			// service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(gpsService);
			} else {
				ctx.startService(gpsService);
			}

			synchronized (GpsLocalizationProvider.this) {
				// E.g. startReading then stopReading before this point leaves status STOPPED, and
				// two quick startReading calls make the first starter's connection stale; either
				// way it returns without binding.
				if (connection != mConnection || status == Status.STOPPED) {
					return;
				}
				// BIND_AUTO_CREATE creates the service if needed; the binding stays until
				// stopReading calls unbindService.
				ctx.bindService(gpsService, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
	}
}
