/*
 * Android service that runs in the foreground with an ongoing notification and hands itself to
 * bound clients through LocalBinder. A client binds, gets the service and passes a non-null
 * GpsReader to startReading. Status and the last packet are then read through that reader.
 * Unbinding or destroying the service stops the reader and calls stopSelf, and startReading and
 * stopReading are synchronized on the service.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;

public class GPSService extends Service {

	private final static String TAG = GPSService.class.getSimpleName();

	private final static boolean DEBUG = false;

	private final IBinder mBinder = new LocalBinder();

	private GpsReader gpsReader;

	@Override
	public IBinder onBind(Intent intent) {
		if (DEBUG) {
			Log.d(TAG, "Service is binded");
		}
		return mBinder;
	}

	/**
	 * Returns the enclosing service instance, so clients in the same process call its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public GPSService getService() {
			return GPSService.this;
		}
	}

	@Override
	public void onCreate() {
		if (DEBUG) {
			Log.d(TAG, "Service is started");
		}
		startInForeground();

	}

	private void startInForeground() {
		final NotificationCompat.Builder notifications;
		// From Android O the builder takes a channel id, here the app_name string, the same value
		// that setChannelId receives below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			notifications = new NotificationCompat.Builder(getApplicationContext(),
					getString(R.string.app_name));

		} else {
			notifications = new NotificationCompat.Builder(getApplicationContext());
		}

		notifications
			.setContentInfo(getString(R.string.app_notification_gps_title))
			.setVibrate(null)
			.setSmallIcon(R.drawable.ic_launcher)
			.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(getString(R.string.app_notification_gps)))
			.setOngoing(true).setChannelId(getString(R.string.app_name))
			.setAutoCancel(false).setCategory(NotificationCompat.CATEGORY_MESSAGE)
			.setPriority(NotificationCompat.PRIORITY_MAX);

		final Notification notification = notifications.build();

		startForeground(4324, notification);
	}

	@Override
	public void onDestroy() {
		if (DEBUG) {
			Log.d(TAG, "Service is destroied");
		}
		stopReading();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (DEBUG) Log.d(TAG, "Service unbinded");
		// Unbinding stops both reading and the service, so reading lasts only while a client stays
		// bound.
		stopReading();
		return super.onUnbind(intent);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is replaced by the one LocaleManager.updateResources returns before any
		// getString call, so the notification texts are looked up through it.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	/**
	 *
	 * @return Status of GPSService.
	 */
	public GpsReaderAdapter.GpsReadingStatus isReadingGPS() {
		// Reports NOT_READING until startReading has set a reader.
		if (gpsReader == null) {
			return GpsReaderAdapter.GpsReadingStatus.NOT_READING;
		}
		return gpsReader.isReading();
	}

	public GpsPacketData getLastGpsPacket() {
		// Uses the reader set by startReading; isReadingGPS is the call that tolerates a missing
		// reader.
		return gpsReader.getLastGpsPacketData();
	}

	private synchronized void stopReading() {
		try {
			if (DEBUG) {
				Log.d(TAG, "Stop reading");
			}
			if (gpsReader != null) gpsReader.stopReading();
		} finally {
			// Placed in finally so the service stops even if the reader throws while stopping.
			stopSelf();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void startReading(GpsReader gpsReader) {
		if (gpsReader == null) {
			throw new IllegalArgumentException("GPSService start reading - Gps Component can not be null");
		}

		this.gpsReader = gpsReader;
		this.gpsReader.startReading();
	}

}
