/*
 * Runs a foreground Android service that logs in to a configurable server, then posts each GPS fix
 * to it and periodically fetches other users' positions, which it rebroadcasts inside the app.
 * onStartCommand builds the tracking notification and goes foreground. It then either logs in,
 * when only a login is requested or no token is stored, or starts syncing straight away; a
 * successful login stores the token and continues into startSync unless loginOnly is set.
 * startSync registers this service as the GPS listener and launches a background loop that calls
 * downloadList at the persisted interval. Server rejections and most errors end in one of the
 * finishWith methods, which post a message, broadcast a FireSyncServiceState and stop the service;
 * onDestroy then drops location updates, pending requests and the wake lock.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.ListRequest;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.ListResponse;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.LoginRequest;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.LoginResponse;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UpdateRequest;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UpdateResponse;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;

/**
 * This is only place to manage and encapsulate fire log functionality
 * from mapView. All fire tasks including server communication should
 * be placed here.
 *
 * @see {@link android.app.Service}
 */
public class FireSyncService extends Service implements LocationListener {
    private final static String TAG = "FireSyncService";
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Minimum movement in metres between GPS updates, passed with the persisted interval to
     * requestLocationUpdates in startSync.
     */
    private static final float MIN_DISTANCE = 10;
    /**
     * Extra key under which the finishWith methods put the FireSyncServiceState name on
     * FIRE_SYNC_STATE_UPDATE_ACTION broadcasts.
     */
    public static final String STATE_KEY = "stateKey";
    /**
     * Action set on the switch-off intent fired by the notification button;
     * SwitchOffFireTrackingBroadcastReceiver forwards that same intent locally, so in-app
     * receivers can match on it as well.
     */
    public static final String FILTER = "switchOffFireTrackBroadcast";
    public static final int GPS_NOTIFICATION_ID = R.string.fire_turn_on_to_make_tracklog_work;
    public static final String FIRE_SYNC_FINISH_ACTION = "fireSyncStateFinishAction";
    public static final String ACTION_UPDATE_SHORTCUT = "mapView:updateFirelogShortcut";
    public static final String FIRE_SYNC_STATE_UPDATE_ACTION = "fireSyncStateUpdateAction";
    /**
     * Boolean start-intent extra; when true the service only logs in, stores the token, reports
     * LOGIN_SUCCEED and stops instead of syncing.
     */
    private static final String FIRELOG_LOGIN_ONLY = "firelog_login_only";

    private AsyncHttpClient httpClient;
    /**
     * Set from the start intent in onStartCommand and read by loginResponseHandler to choose
     * between startSync and finishWithLoginSuccess; a restart with a null intent keeps the
     * previous value.
     */
    private boolean loginOnly = false;

    private LocationManager mLocationManager;
    private RemoteViews remoteNotificationView;
    public static final String FIRE_NOTIFICATION_RECEIVED_ACTION = "fireNotificationReceivedAction";

    /**
     * Returned from onBind so clients bound in the same process can reach this instance through
     * LocalBinder.
     */
    IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public FireSyncService getServerInstance() {
            return FireSyncService.this;
        }
    }

    /**
     * Sent with every POST; each body is a Jackson-serialized request object encoded as UTF-8.
     */
    private Header[] JSON_HEADER = new Header[]{
            new BasicHeader("Content-Type", "application/json"),
    };

    /**
     * Handles the reply to each position POST from onLocationChanged. Only a 200 with a body that
     * parses as UpdateResponse counts; a success flag stamps the notification with the current
     * time, while a false flag is just logged and the service keeps running. A parse error, an
     * empty body or any other 2xx status, such as 204, ends the service through finishWithFailure.
     */
    private AsyncHttpResponseHandler updateLocationResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger(statusCode, headers, responseBody);
            if (statusCode == 200 && responseBody != null && responseBody.length > 0) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    UpdateResponse updateResponse = mapper.readValue(new String(responseBody), UpdateResponse.class);
                    if (updateResponse.isSuccess()) {
                        updateNotificationWithSuccess();
                    }
                    Log.d(TAG, "Location update success: " + updateResponse.isSuccess());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            finishWithFailure();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger(statusCode, headers, responseBody);
            // 401 or 403 means the stored token was rejected; finishWithLoginRequest clears it so
            // the next start logs in again. An IOException is only logged, so the service stays up
            // and the next fix tries again.
            if (statusCode == 401 || statusCode == 403) {
                finishWithLoginRequest();

            } else if (error instanceof java.io.IOException) {
                Log.e(TAG, "Can't download user list. Probably there is no internet connection.");

            } else {
                finishWithFailure();
            }
        }
    };

    private void responseLogger(int statusCode, Header[] headers, byte[] responseBody) {
    }

    /**
     * Login is expected to answer 202 with a token. Only then is the token stored and the flow
     * continued; a 200, a blank token or an unparsable body all fall through to finishWithFailure.
     */
    private AsyncHttpResponseHandler loginResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger(statusCode, headers, responseBody);
            if (statusCode == 202 && responseBody != null && responseBody.length > 0) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    LoginResponse loginResponse = mapper.readValue(new String(responseBody), LoginResponse.class);
                    if (!StringUtils.isNullOrEmpty(loginResponse.getToken())) {
                        FireSettingsPersister.setToken(FireSyncService.this, loginResponse.getToken());
                        // After a normal start the fresh token is used right away by startSync;
                        // after a login-only start the service reports success and stops.
                        if (!loginOnly) {
                            startSync();
                        } else {
                            finishWithLoginSuccess();
                        }
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            finishWithFailure();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger(statusCode, headers, responseBody);
            if (statusCode == 401 || statusCode == 403) {
                finishWithLoginRequest();

            } else {
                finishWithFailure();
            }
        }
    };
    public static final String USERS_POSITIONS_KEY = "userPositionsKey";
    public static final String USERS_POSITIONS_RECEIVED_ACTION = "userPositionsReceivedAction";
    /**
     * Loop that, until cancelled, publishes progress and then sleeps for the persisted interval,
     * so the first download happens immediately. The interval is reread on each pass, so a changed
     * setting applies from the next sleep. onProgressUpdate runs on the main thread, where
     * downloadList posts the request. An AsyncTask instance runs only once, which is why startSync
     * starts it only while PENDING.
     */
    private AsyncTask<Void, Void, Void> listUpdater = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()) {
                publishProgress();
                try {
                    Thread.sleep(FireSettingsPersister.getInterval(FireSyncService.this));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            downloadList();
            Log.d(TAG, "list update");
            super.onProgressUpdate(values);
        }
    };
    /**
     * Handles list replies. A 200 body that parses is broadcast only when its total is above zero,
     * so a zero total sends nothing and receivers keep the positions they last got. Other 2xx
     * statuses, empty bodies and parse errors end the service through finishWithFailure.
     */
    private AsyncHttpResponseHandler listResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger(statusCode, headers, responseBody);
            if (statusCode == 200 && responseBody != null && responseBody.length > 0) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    ListResponse listResponse = mapper.readValue(new String(responseBody), ListResponse.class);
                    if (listResponse.getTotal() > 0) {
                        broadcastUserList(listResponse.getData());
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            finishWithFailure();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger(statusCode, headers, responseBody);
            if (statusCode == 401 || statusCode == 403) {
                finishWithLoginRequest();
            } else if (error instanceof java.io.IOException) {
                Log.e(TAG, "Can't download user list. Probably there is no internet connection.");
            } else {
                finishWithFailure();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called for each GPS fix once startSync has registered this listener. It sends the stored
     * login with the token in the password field, plus latitude, longitude and speed; the location
     * bearing fills both azimuth and bearing. If serialization fails, the service ends instead of
     * posting.
     */
    @Override
    public void onLocationChanged(final Location location) {
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.setUserlogin(FireSettingsPersister.getLogin(this));
        updateRequest.setUserpasswd(FireSettingsPersister.getToken(this));
        updateRequest.setLatitude(location.getLatitude());
        updateRequest.setLongitude(location.getLongitude());
        updateRequest.setSpeed(location.getSpeed());
        updateRequest.setAzimuth(location.getBearing());
        updateRequest.setBearing(location.getBearing());

        ByteArrayEntity entity = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            entity = new ByteArrayEntity(mapper.writeValueAsString(updateRequest).getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException | JsonProcessingException e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        }
        httpClient.post(this, getBaseServerAddress() + getString(R.string.fire_sync_address_update), JSON_HEADER, entity, null, updateLocationResponseHandler);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Removes the fire-protection channel notification, such as the GPS warning that
        // onProviderDisabled posts.
        NotificationHelper.deleteNotification(this, NotificationChannels.FIRE_PROTECTION_CHANNEL);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e(TAG, "onProviderDisabled: " + provider);
        // Warns that GPS is off and lets the shortcut refresh; the listener stays registered, so
        // updates resume when the provider returns.
        prepereNotificationifGPSOff();
        updateFireSyncShortcut();
    }

    /**
     * Target of the notification's switch-off button, reached through an explicit PendingIntent.
     * Stopping the service triggers onDestroy's cleanup. The receiver also clears stored user
     * positions, resends the same intent (action FILTER) through the local broadcast manager, and
     * removes the channel notification.
     */
    public static class SwitchOffFireTrackingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            context.stopService(new Intent(context, FireSyncService.class));
            FireSettingsPersister.clearUsersPositions(context);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
            NotificationHelper.deleteNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL);
        }
    }

    @Override
    public void onCreate() {
        // The wake lock taken here is released only in onDestroy, so the CPU stays awake for the
        // whole life of the service. timeFormat and httpClient must exist before any response
        // handler runs.
        acquireWakeLock();

        timeFormat = new SimpleDateFormat(TIME_STRING);
        httpClient = new AsyncHttpClient();
        if (mLocationManager == null)
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Request cancellation runs on the AsyncTask executor rather than the main thread; true
        // asks for in-flight requests to be interrupted.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.cancelAllRequests(true);
            }
        });

        // The task cannot run again, but this service instance ends here anyway.
        listUpdater.cancel(true);
        FireSettingsPersister.clearAllFires(this);
        // Removes the location listener and the channel notification.
        stopSync();

        broadcastFireSyncFinish();
        releaseWakeLock();
        updateFireSyncShortcut();
        super.onDestroy();
    }

    private void broadcastFireSyncFinish() {
        LocalBroadcastManager.getInstance(this).
                sendBroadcast(new Intent(FIRE_SYNC_FINISH_ACTION));
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off, so the sleep loop and GPS
     * callbacks keep working. It is held with no timeout until releaseWakeLock.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FireSyncService.class.getSimpleName() + "WakelockTag");
        wakeLock.acquire();
        Log.d(FireSyncService.class.getSimpleName(), "acquireWakeLock");
    }

    private void releaseWakeLock() {
        Log.d(FireSyncService.class.getSimpleName(), "releaseWakeLock");
        wakeLock.release();
    }

    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds remoteNotificationView, which updateNotificationWithSuccess reuses later, and
        // registers the channel. It must run before startForeground, which posts on that channel
        // with that view, and before startSync, because location callbacks update that view.
        createNotification();

        // the system may restart the service with a null intent
        if (intent != null) {
            loginOnly = intent.getBooleanExtra(FIRELOG_LOGIN_ONLY, false);
        }

        // Promotes the service to foreground using the channel's id as the notification id, with
        // the notification createNotification posted.
        startForeground(NotificationChannels.FIRE_PROTECTION_CHANNEL.getChannelID(), new NotificationCompat.Builder(this, NotificationChannels.FIRE_PROTECTION_CHANNEL.toString())
                .setContentTitle(getString(R.string.fire_notification)).setSmallIcon(R.drawable.ic_fire_red).setContent(remoteNotificationView).setOnlyAlertOnce(true).build());

        // Logs in first when a login-only run is requested or no token is stored; otherwise the
        // stored token is reused, and a 401 or 403 on later calls clears it.
        if (loginOnly || StringUtils.isNullOrEmpty(FireSettingsPersister.getToken(this))) {
            login();
        } else {
            startSync();
        }


        // The default Service result asks the system to restart the service after it is killed,
        // which is how a null intent arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    private String getBaseServerAddress() {
        return FireSettingsPersister.getServerAddress(this);
    }

    /**
     * True when either the login or the password is null or empty; login checks this before
     * touching the network.
     */
    private boolean emptyCredentials() {
        return StringUtils.isNullOrEmpty(FireSettingsPersister.getLogin(this))
                || StringUtils.isNullOrEmpty(FireSettingsPersister.getPass(this));
    }

    /**
     * Posts the device's ANDROID_ID, the login, the password and the Firebase registration token;
     * the reply goes to loginResponseHandler. Missing credentials stop the service with
     * NO_CREDENTIALS and send nothing.
     */
    private void login() {
        if (emptyCredentials()) {
            finishWithNoCredentials();
            return;
        }

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setDeviceid(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        loginRequest.setUserlogin(FireSettingsPersister.getLogin(this));
        loginRequest.setUserpasswd(FireSettingsPersister.getPass(this));
        loginRequest.setRegid(FirebaseInstanceId.getInstance().getToken());
        ByteArrayEntity entity = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            entity = new ByteArrayEntity(mapper.writeValueAsString(loginRequest).getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException | JsonProcessingException e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        }
        httpClient.post(this, getBaseServerAddress() + getString(R.string.fire_sync_address_login), JSON_HEADER, entity, null, loginResponseHandler);
    }

    /**
     * Registers this service for GPS fixes spaced by at least the persisted interval and
     * MIN_DISTANCE metres. Calling it again with the same listener replaces the earlier
     * registration, and the PENDING check keeps the list loop from starting twice.
     */
    private void startSync() {
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                FireSettingsPersister.getInterval(this),
                MIN_DISTANCE, this);

        prepereNotificationifGPSOff();

        if (listUpdater.getStatus() == AsyncTask.Status.PENDING) {
            listUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Looks up the location manager again and posts a warning only while the GPS provider is off.
     * It never removes an earlier warning; onProviderEnabled does that.
     */
    private void prepereNotificationifGPSOff() {

        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            NotificationHelper.createNotification(this,
                    NotificationChannels.FIRE_PROTECTION_CHANNEL,
                    getString(R.string.fire_notification),
                    getString(R.string.fire_turn_on_to_make_tracklog_work),
                    getString(R.string.fire_turn_on_to_make_tracklog_work),
                    R.drawable.ic_fire_red,
                    null,
                    null);

        }
    }

    private void stopSync() {
        mLocationManager.removeUpdates(this);
        cancelNotification();
    }

    /**
     * Uses the same login and token pair as onLocationChanged; the reply goes to
     * listResponseHandler.
     */
    private void downloadList() {
        ListRequest listRequest = new ListRequest();
        listRequest.setUserlogin(FireSettingsPersister.getLogin(this));
        listRequest.setUserpasswd(FireSettingsPersister.getToken(this));

        ByteArrayEntity entity = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            entity = new ByteArrayEntity(mapper.writeValueAsString(listRequest).getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException | JsonProcessingException e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        }
        httpClient.post(this, getBaseServerAddress() + getString(R.string.fire_sync_address_list), JSON_HEADER, entity, null, listResponseHandler);
    }

    /**
     * Delivered only inside this process; receivers of USERS_POSITIONS_RECEIVED_ACTION read the
     * array under USERS_POSITIONS_KEY.
     */
    private void broadcastUserList(UserListItem[] userData) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(USERS_POSITIONS_RECEIVED_ACTION);
        intent.putExtra(USERS_POSITIONS_KEY, userData);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static final String TIME_STRING = "HH:mm:ss";
    private SimpleDateFormat timeFormat;

    /**
     * Writes the last-update time into the fire_notification_time string. For example, a fix
     * acknowledged at 14:05:09 fills the format with "14:05:09". It then reattaches the switch-off
     * action and reposts the same view, so createNotification must already have built
     * remoteNotificationView.
     */
    private void updateNotificationWithSuccess() {
        String currentTime =
                String.format(getString(R.string.fire_notification_time), timeFormat.format(new Date()));

        remoteNotificationView.setTextViewText(R.id.tracklogNotificationTextUpdate, currentTime);

        Intent switchOffBroadcastIntent = new Intent(this, SwitchOffFireTrackingBroadcastReceiver.class);
        switchOffBroadcastIntent.setAction(FILTER);

        // Same intent, request code 0 and flags 0 yield the same PendingIntent that
        // createNotification made, so both paths share one switch-off action.
        PendingIntent switchOffPendingIntent = PendingIntent.getBroadcast(this,
                0, switchOffBroadcastIntent, 0);

        remoteNotificationView.setOnClickPendingIntent(R.id.switch_off_tracklog, switchOffPendingIntent);

        NotificationHelper.createNotification(getApplicationContext(),
                NotificationChannels.FIRE_PROTECTION_CHANNEL,
                getString(R.string.fire_notification),
                null,
                null,
                R.drawable.ic_fire_red,
                null,
                null,
                remoteNotificationView,
                true);
    }

    /**
     * Builds the tracking view; from Lollipop on it gets a light background and black text for
     * both labels. It posts the notification and asks the shortcut to refresh.
     */
    private void createNotification() {
        remoteNotificationView = new RemoteViews(getBaseContext().getPackageName(), R.layout.fire_sync_notification);
        remoteNotificationView.setImageViewResource(R.id.image, R.drawable.ic_fire_red);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            remoteNotificationView.setInt(R.id.layoutback, "setBackgroundColor", getResources().getColor(R.color.notification_background_light));
            remoteNotificationView.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);
            remoteNotificationView.setInt(R.id.tracklogNotificationTextUpdate, "setTextColor", Color.BLACK);

        }

        Intent switchOffBroadcastIntent = new Intent(this, SwitchOffFireTrackingBroadcastReceiver.class);
        switchOffBroadcastIntent.setAction(FILTER);

        PendingIntent switchOffPendingIntent = PendingIntent.getBroadcast(this,
                0, switchOffBroadcastIntent, 0);

        remoteNotificationView.setOnClickPendingIntent(R.id.switch_off_tracklog, switchOffPendingIntent);

        NotificationHelper.createNotification(getApplicationContext(),
                NotificationChannels.FIRE_PROTECTION_CHANNEL,
                getString(R.string.fire_notification),
                null,
                null,
                R.drawable.ic_fire_red,
                null,
                null,
                remoteNotificationView,
                true);
        updateFireSyncShortcut();
    }

    private void cancelNotification() {
        NotificationHelper.deleteNotification(getApplicationContext(), NotificationChannels.FIRE_PROTECTION_CHANNEL);
    }

    /**
     * Used for every outcome, including login success, so each message appears under the
     * fire_notification_error title.
     */
    private void createErrorNotification(Integer message) {
        // Under an id of its own (its title's), so the message stays after the service: onDestroy
        // and the end of the foreground service take away the channel's notification.
        NotificationHelper.createNotification(getApplicationContext(),
                NotificationChannels.FIRE_PROTECTION_CHANNEL.toString(),
                R.string.fire_notification_error,
                getString(R.string.fire_notification_error),
                getString(message),
                getString(message),
                R.drawable.ic_fire_red, null, null);
    }

    /**
     * Clears the token so the next start logs in again. It replaces the tracking notification with
     * the message, broadcasts LOGIN_FAILED, then stopSelf leads to onDestroy.
     */
    private void finishWithLoginRequest() {
        FireSettingsPersister.setToken(this, "");
        cancelNotification();
        createErrorNotification(R.string.settings_fire_login_failed);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.LOGIN_FAILED.toString());
        localBroadcastManager.sendBroadcast(intent);
        this.stopSelf();
    }

    /**
     * Keeps the stored token; this ends a login-only run after a good login.
     */
    private void finishWithLoginSuccess() {
        cancelNotification();
        createErrorNotification(R.string.settings_fire_login_success);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.LOGIN_SUCCEED.toString());
        localBroadcastManager.sendBroadcast(intent);
        this.stopSelf();
    }

    /**
     * Also clears the token, since there are no credentials to log in with.
     */
    private void finishWithNoCredentials() {
        FireSettingsPersister.setToken(this, "");
        cancelNotification();
        createErrorNotification(R.string.settings_fire_empty_credentials);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.NO_CREDENTIALS.toString());
        localBroadcastManager.sendBroadcast(intent);
        this.stopSelf();
    }

    /**
     * Keeps the token, so the next start skips login and goes straight to startSync.
     */
    private void finishWithFailure() {
        cancelNotification();
        createErrorNotification(R.string.settings_fire_sync_failed);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.FAILURE.toString());
        localBroadcastManager.sendBroadcast(intent);
        this.stopSelf();
    }

    /**
     * Carries no extras; receivers must check the service state themselves.
     */
    private void updateFireSyncShortcut() {
        Intent intent = new Intent(ACTION_UPDATE_SHORTCUT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
