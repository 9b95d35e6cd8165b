/*
 * Records GPS fixes into the track log database while it runs as a foreground service. onCreate
 * puts up the notification, opens the database, reads the interval and asks for GPS updates.
 * onLocationChanged passes each fix through isDue and stores the ones that are due, with
 * lastLoggedTime as the state kept between calls. The running flag in TrackLogSettingPersister is
 * set only once updates are requested and is cleared in onDestroy. Tapping the notification
 * reaches SwitchOffTrackLogBroadcastReceiver, which stops the service and repeats the action as a
 * local broadcast.
 */
package pl.com.norveno.android.libs.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.tracklog.R;

/**
 * Logs GPS positions into the track log database at the chosen interval while it runs, as a
 * foreground service with a notification whose action switches it off.
 */
public class TrackLogService extends Service implements LocationListener {

    private static final String TAG = TrackLogService.class.getSimpleName();
    private static final String CHANNEL_ID = "tracklog";
    private static final int NOTIFICATION_ID = 7447;
    public static final String SWITCH_OFF_ACTION = "switchOffTrackLogBroadcast";

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private TrackLogDatabase database;
    private long interval;
    /**
     * Long.MIN_VALUE marks that nothing has been logged yet, so the first fix is always logged.
     */
    private long lastLoggedTime = Long.MIN_VALUE;

    public class LocalBinder extends Binder {
        /**
         * Clients bound in the same process get the service object itself.
         */
        public TrackLogService getServerInstance() {
            return TrackLogService.this;
        }
    }

    /**
     * Switches track logging off: stops the service and tells an open track log screen to update
     * its switch.
     */
    public static class SwitchOffTrackLogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver ignores any intent whose action is not SWITCH_OFF_ACTION.
            if (!SWITCH_OFF_ACTION.equals(intent.getAction()))
                return;
            context.stopService(new Intent(context, TrackLogService.class));
            // The same action string goes to in-process listeners only, so an open screen can turn
            // its switch off.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(SWITCH_OFF_ACTION));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        // The notification goes up before anything that can fail, so even a failed start has
        // called startForeground.
        startForeground(NOTIFICATION_ID, buildNotification());
        database = new TrackLogDatabase(this);
        interval = TrackLogSettingPersister.getTimeInterval(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, this);
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
            // The service stops before the running flag is set, so a service without location
            // permission is never marked as running.
            stopSelf();
            return;
        }
        TrackLogSettingPersister.setTrackLogServiceRunning(this, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service it is recreated, and onCreate reads the interval
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        // The flag is cleared even when onCreate stopped early on the permission failure.
        TrackLogSettingPersister.setTrackLogServiceRunning(this, false);
        stopForeground(true);
        super.onDestroy();
    }

    private Notification buildNotification() {
        Intent switchOff = new Intent(this, SwitchOffTrackLogBroadcastReceiver.class);
        switchOff.setAction(SWITCH_OFF_ACTION);
        // FLAG_IMMUTABLE exists only from API 23, so older systems get no flags.
        PendingIntent switchOffIntent = PendingIntent.getBroadcast(this, 0, switchOff,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notifications from API 26 on need a channel; creating one that already exists
            // changes nothing.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.tracklog_title),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(getString(R.string.tracklog_title))
                .setContentText(getString(R.string.tracklog_notification_text))
                .setSmallIcon(R.drawable.tracklog_notification)
                .setContentIntent(switchOffIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Logs a fix unless it comes sooner than the interval after the last logged one (the provider
     * may deliver more often than asked).
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!isDue(lastLoggedTime, location.getTime(), interval))
            return;
        try {
            database.addTrackLogPoint(TrackLogSettingPersister.getTrackLogDbPath(this), location);
            // The time is kept only after a successful write, so after a failure the next fix is
            // tried again.
            lastLoggedTime = location.getTime();
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot log position", e);
        }
    }

    static boolean isDue(long lastLoggedTime, long fixTime, long interval) {
        // The sentinel test must come first: fixTime - Long.MIN_VALUE overflows to a negative
        // number. For example, with interval 5000 and the last fix logged at 10000, a fix at 14000
        // gives 4000 and is skipped, and one at 15000 is logged.
        return lastLoggedTime == Long.MIN_VALUE || fixTime - lastLoggedTime >= interval;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
