/*
 * Turns incoming Firebase data messages that describe a fire into a saved fire record and a system
 * notification. A message qualifies when it carries "type" and "data" entries and its type is
 * "FIRE". The "data" JSON is parsed into FireNotificationCoordinates, persisted through
 * FireSettingsPersister, and then announced. The notification's look and actions depend on whether
 * FireSyncService is already running: if it is, the notification only reports the fire; otherwise
 * it also offers a button that starts the service. Tapping the notification goes through
 * ZoomToExtendBroadcastReceiver, which forwards the fire point to in-app listeners by local
 * broadcast.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinates;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;

public class FireFcmNotificationHelper {

    /**
     * Value the "type" entry must equal for canHandleNotification to accept a message; the
     * comparison uses equals, so it is case-sensitive.
     */
    private final static String NOTIFICATION_TYPE = "FIRE";
    private final static String FIRE_NOTIFICATION_TYPE_KEY = "type";
    private final static String FIRE_NOTIFICATION_DATA_KEY = "data";
    /**
     * Action set on the start-sync intent, identifying the broadcast that the play button sends to
     * SwitchOnFireTrackingBroadcastReceiver.
     */
    public static final String FILTER = "switchOnFireTrackBroadcast";
    /**
     * Request code for the zoom PendingIntent, incremented before each notification; being static,
     * it is shared by all calls in the process and starts again from 0 in a new process.
     */
    private static int pendingIntentId = 0;
    /**
     * Local broadcast action sent after the start-sync prompt is shown and after the service is
     * started, so a listener can refresh its shortcut state.
     */
    public static final String ACTION_UPDATE_SHORTCUT = "mapView:updateFirelogShortcut";

    /**
     * Checks only that both keys exist, not the type's value, so a message whose type is not FIRE
     * passes here but is still ignored by handleFireNotification.
     */
    public static boolean isFireNotification(RemoteMessage remoteMessage) {
        Map<String, String> messageData = remoteMessage.getData();
        return (messageData.containsKey(FIRE_NOTIFICATION_DATA_KEY)
                && messageData.containsKey(FIRE_NOTIFICATION_TYPE_KEY));
    }

    /**
     * Order matters: the fire is persisted before the notification and the final local broadcast
     * go out, so anything reacting to them can read it back. If the JSON cannot be parsed, the
     * IOException is only printed and nothing is saved or shown; messages failing
     * canHandleNotification are dropped silently.
     */
    public static void handleFireNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (canHandleNotification(data)) {
            try {
                FireNotificationCoordinates notification = parseFireMessage(data.get(FIRE_NOTIFICATION_DATA_KEY));
                saveToPreferences(context, notification);
                notifyAboutNewFire(context, notification);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean canHandleNotification(Map<String, String> messageData) {
        return messageData.containsKey(FIRE_NOTIFICATION_DATA_KEY)
                && messageData.containsKey(FIRE_NOTIFICATION_TYPE_KEY)
                && messageData.get(FIRE_NOTIFICATION_TYPE_KEY).equals(NOTIFICATION_TYPE);

    }

    private static void notifyAboutNewFire(Context context, FireNotificationCoordinates coordinates) {
        int sdk = Build.VERSION.SDK_INT;
        // attach broadcast receiver to send Intent with new fire point
        Intent zoomToFireExtentIntent = new Intent(context, ZoomToExtendBroadcastReceiver.class);
        // The point is built with longitude as x and latitude as y; the receiver reads it back
        // with getSerializableExtra under the same key.
        zoomToFireExtentIntent.putExtra("mapView:zoomToFireExtend",
                JtsGeometryHelper.createPoint(coordinates.getLongitude(), coordinates.getLatitude()));
        zoomToFireExtentIntent.setAction("mapView:zoomToFireExtend");

        //For make every PendingIntent unique
        pendingIntentId++;

        // PendingIntents that differ only in extras match the same entry, so with
        // FLAG_UPDATE_CURRENT a reused request code would overwrite the point of an earlier fire
        // notification; the counter keeps each notification tied to its own point.
        PendingIntent pIntentZoomToFireExtend = PendingIntent.getBroadcast(context, pendingIntentId, zoomToFireExtentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // check whether the sync service is running and notify
        if (ServiceUtils.isServiceRunning(context, FireSyncService.class)) {
            // show notification about the new fire
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.fire_notification);
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                contentView.setInt(R.id.layoutback, "setBackgroundColor", context.getResources().getColor(R.color.notification_background_light));
                contentView.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);
                contentView.setInt(R.id.tracklogNotificationTextUpdate, "setTextColor", Color.BLACK);
            }
            contentView.setTextViewText(R.id.tracklogNotificationText, context.getString(R.string.fire_notification));
            contentView.setTextViewText(R.id.tracklogNotificationTextUpdate, prepareNotificationText(context, coordinates));
            contentView.setOnClickPendingIntent(R.id.layoutback, pIntentZoomToFireExtend);
            // Both calls take the same arguments; Oreo and later use createNotification, earlier
            // versions createImportantNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL, context.getString(R.string.fire_notification), prepareNotificationText(context, coordinates), prepareNotificationText(context, coordinates), R.drawable.ic_fire_red, null, null, contentView, false);

            } else {
                NotificationHelper.createImportantNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL, context.getString(R.string.fire_notification), prepareNotificationText(context, coordinates), prepareNotificationText(context, coordinates), R.drawable.ic_fire_red, null, null, contentView, false);
            }
        } else {
            // show notification with start sending periodically location
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.fire_start_sync_notification);
            contentView.setImageViewResource(R.id.image, R.drawable.ic_fire_red);
            contentView.setImageViewResource(R.id.switch_off_tracklog, R.drawable.ic_play);
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                contentView.setInt(R.id.layoutback, "setBackgroundColor", context.getResources().getColor(R.color.notification_background_light));
                contentView.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);
                contentView.setInt(R.id.tracklogNotificationTextUpdate, "setTextColor", Color.BLACK);
            }
            // Wiec poniżej dodajemy akcję wolaną w notyfikacji wybudzając służbę wysyłającą
            Intent switchonTracking = new Intent(context, SwitchOnFireTrackingBroadcastReceiver.class);
            switchonTracking.setAction(FILTER);
            // Request code 0 and no flags: this intent carries no extras, so reusing an existing
            // matching PendingIntent leaves its behaviour the same.
            PendingIntent pIntentLog = PendingIntent.getBroadcast(context, 0, switchonTracking, 0);
            contentView.setOnClickPendingIntent(R.id.switch_on_tracklog, pIntentLog);
            contentView.setOnClickPendingIntent(R.id.layoutback, pIntentZoomToFireExtend);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL.toString(), NotificationChannels.FIRE_PROTECTION_CHANNEL.getChannelID(), context.getString(R.string.fire_notification_disabled), null, null, R.drawable.ic_fire_red, null, null, contentView, null, null, false, false);
            } else {
                // Same as the Oreo call except that the twelfth argument is 1 instead of null.
                NotificationHelper.createNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL.toString(), NotificationChannels.FIRE_PROTECTION_CHANNEL.getChannelID(), context.getString(R.string.fire_notification_disabled), null, null, R.drawable.ic_fire_red, null, null, contentView, null, 1, false, false);
            }
            // The shortcut refresh happens only on this branch, where the sync service is not
            // running.
            updateFirelogShortcut(context);
        }
        // Sent on both branches, after the notification has been posted.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fireNotificationReceivedAction"));
    }

    private static void updateFirelogShortcut(Context context) {
        Intent updateDashboard = new Intent(ACTION_UPDATE_SHORTCUT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateDashboard);
    }

    private static String prepareNotificationText(@NonNull Context context, @NonNull FireNotificationCoordinates coordinates) {
        // Example: an address that is null or "" gives the fixed no-address text, while an address
        // such as "Main St" is substituted into the with-address format string by String.format.
        if (StringUtils.isNullOrEmpty(coordinates.getAddress())) {
            return context.getString(R.string.fire_notification_new_fire_without_address);
        } else
            return String.format(context.getString(R.string.fire_notification_new_fire_with_address), coordinates.getAddress());
    }

    private static void saveToPreferences(Context context, FireNotificationCoordinates notification) {
        FireSettingsPersister.setNewFire(context, notification);
    }

    private static FireNotificationCoordinates parseFireMessage(String jsonData) throws IOException {
        // ObjectMapper uses the reflection to determine properties in JSON fire message
        // and assigns it to the FireNotificationCoordinates instance
        ObjectMapper objectMapper = new ObjectMapper();
        // A new mapper is created on every call; malformed JSON throws an IOException subtype,
        // which handleFireNotification catches and prints.
        return objectMapper.readValue(jsonData, FireNotificationCoordinates.class);
    }

    /**
     * Target of the notification tap. The tap arrives as an ordinary broadcast through the
     * PendingIntent, and this receiver re-sends the point as a LocalBroadcastManager broadcast
     * with action "mapView:fireExtend". Only receivers registered with LocalBroadcastManager in
     * this process see that relayed broadcast.
     */
    public static class ZoomToExtendBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent zoomToFireExtendIntent = new Intent("mapView:fireExtend");
            zoomToFireExtendIntent.putExtra("mapView:zoomToFireExtend",
                    intent.getSerializableExtra("mapView:zoomToFireExtend"));

            LocalBroadcastManager.getInstance(context).sendBroadcast(zoomToFireExtendIntent);

        }
    }

    /**
     * Target of the play button: removes the fire notification, starts FireSyncService, then asks
     * for the shortcut to be refreshed.
     */
    public static class SwitchOnFireTrackingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationHelper.deleteNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL);
            // From Oreo on, a service started from the background needs startForegroundService,
            // and that service must then call startForeground promptly or the system stops the
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, FireSyncService.class));
            } else {
                context.startService(new Intent(context, FireSyncService.class));
            }
            updateFirelogShortcut(context);
        }
    }
}
