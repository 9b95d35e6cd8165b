/*
 * Checks the fire features without the main screen under Robolectric. setUp starts a local fire
 * server with one user and writes the server address, login, password and a 1 s interval into the
 * fire preferences, which every FireSyncService built here reads. Some tests deliver FIRE pushes,
 * through the messaging service or the helper directly, and check the fires FireSettingsPersister
 * keeps. Others run the tracking service and check its token, posted positions, broadcast user
 * lists, foreground notification and self-stop. waitFor idles the main looper and sleeps between
 * checks until a condition holds.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinatesWithTime;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireFcmNotificationHelper;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.apps.mlaspro7.services.MLasProMessagingService;
import standin.fire.FireServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fire alerts received by push, and position tracking against the fire server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FireProtectionTest {
    private Application app;
    private FireServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = getApplication();
        server = new FireServerStandIn().start();
        server.addUser("straz1", "tajne", "Piotr Las");
        // commit() writes synchronously, so the settings are in place before any service is built
        // and reads them.
        app.getSharedPreferences(FireSettingsPersister.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(FireSettingsPersister.SERVER_ADDRESS, server.getAddress())
                .putString(FireSettingsPersister.LOGIN, "straz1")
                .putString(FireSettingsPersister.PASSWORD, "tajne")
                .putInt(FireSettingsPersister.INTERVAL_SECONDS, 1).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The limit is 20 s of wall-clock time. Each round runs pending main-looper work and sleeps 20
     * ms, so work off the main looper can advance.
     */
    private static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the service has logged in and stored its token. */
    private void waitForLogin() throws Exception {
        waitFor(new Check() {
            @Override
            public boolean ok() {
                // A non-empty stored token is the sign that login has finished.
                return !FireSettingsPersister.getToken(app).isEmpty();
            }
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    @Test
    public void fireAlertIsStoredAndAnnounced() {
        final List<Intent> received = new ArrayList<>();
        // LocalBroadcastManager delivers only broadcasts sent inside this app, so received
        // collects just the service's fire notices.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(FireSyncService.FIRE_NOTIFICATION_RECEIVED_ACTION));
        // The push arrives at the app's messaging service.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "FIRE")
                .putExtra("data", "{\"longitude\":21.05,\"latitude\":52.23,\"address\":\"12-34-1-05-123\",\"source\":\"PSP\"}");
        // The idle after startCommand runs the work the push handling posted to the main looper.
        Robolectric.buildService(MLasProMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<FireNotificationCoordinatesWithTime> fires = FireSettingsPersister.getFires(app).getList();
        assertEquals(1, fires.size());
        // The longitude is kept as a float, so it is compared exactly with 21.05f.
        assertEquals(21.05f, fires.get(0).getLongitude(), 0f);
        assertEquals("12-34-1-05-123", fires.get(0).getAddress());
        assertEquals(1, received.size());

        // A fire found again from map coordinates (float precision) is removed.
        FireNotificationCoordinatesWithTime picked = new FireNotificationCoordinatesWithTime();
        // 21.050003f and 52.229998f are different floats from the stored 21.05f and 52.23f. The
        // fire is still removed, so clearSingleFire matches within a small difference rather than
        // by equality.
        picked.setLongitude(21.050003f);
        picked.setLatitude(52.229998f);
        FireSettingsPersister.clearSingleFire(app, picked);
        assertTrue(FireSettingsPersister.getFires(app).getList().isEmpty());
    }

    @Test
    public void otherMessageTypesAreIgnored() {
        // A message whose type is not FIRE leaves the stored fires untouched, even though its data
        // is a valid position.
        RemoteMessage message = new RemoteMessage.Builder("fire").addData("type", "NOTE")
                .addData("data", "{\"longitude\":21.05,\"latitude\":52.23}").build();
        FireFcmNotificationHelper.handleFireNotification(app, message);
        assertTrue(FireSettingsPersister.getFires(app).getList().isEmpty());
    }

    @Test
    public void trackingLogsInAndPostsPositions() throws Exception {
        final List<Intent> lists = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lists.add(intent);
            }
        }, new IntentFilter(FireSyncService.USERS_POSITIONS_RECEIVED_ACTION));
        // A start with no extras means tracking: after login the service keeps running rather than
        // stopping.
        final ServiceController<FireSyncService> controller = Robolectric.buildService(FireSyncService.class).create().startCommand(0, 1);
        waitForLogin();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setSpeed(1.5f);
        fix.setBearing(90f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(new Check() {
            @Override
            public boolean ok() {
                return !server.updates().isEmpty();
            }
        });
        JsonNode update = server.updates().get(0);
        assertEquals("straz1", update.get("userlogin").asText());
        // The service sends its stored token in userpasswd, not the password saved in settings.
        assertEquals(FireSettingsPersister.getToken(app), update.get("userpasswd").asText());
        assertEquals(52.2297, update.get("latitude").asDouble(), 1e-9);

        // The user list poll hands this user's position to the map.
        waitFor(new Check() {
            @Override
            public boolean ok() {
                // Every broadcast so far is scanned, because polls made before the position was
                // posted may list no one. A list is accepted only if it holds exactly one user
                // with the display name set in setUp.
                for (Intent intent : lists) {
                    UserListItem[] users = (UserListItem[]) intent.getParcelableArrayExtra(FireSyncService.USERS_POSITIONS_KEY);
                    if (users != null && users.length == 1 && "Piotr Las".equals(users[0].getUserName())) {
                        return true;
                    }
                }
                return false;
            }
        });
        controller.destroy();
    }

    @Test
    public void aSecondStartKeepsTrackingAndALoginOnlyStartLogsInAndStops() throws Exception {
        final ServiceController<FireSyncService> tracking = Robolectric.buildService(FireSyncService.class).create().startCommand(0, 1);
        waitForLogin();
        // Started again while tracking (the token now stored): tracking goes on.
        tracking.startCommand(0, 2);
        assertFalse(shadowOf(tracking.get()).isStoppedBySelf());
        tracking.destroy();

        // The settings' check of the credentials logs in anew and stops, even with a token stored.
        final String stored = FireSettingsPersister.getToken(app);
        final ServiceController<FireSyncService> check = Robolectric.buildService(FireSyncService.class,
                new Intent(app, FireSyncService.class).putExtra("firelog_login_only", true)).create().startCommand(0, 1);
        waitFor(new Check() {
            @Override
            public boolean ok() {
                return shadowOf(check.get()).isStoppedBySelf();
            }
        });
        assertFalse(FireSettingsPersister.getToken(app).isEmpty());
        // A token different from the stored one proves the check logged in anew rather than
        // reusing it.
        assertFalse(stored.equals(FireSettingsPersister.getToken(app)));
    }

    @Test
    public void trackingGoesToTheForegroundWithANotificationOnARegisteredChannel() throws Exception {
        final ServiceController<FireSyncService> controller = Robolectric.buildService(FireSyncService.class).create().startCommand(0, 1);
        waitForLogin();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notification.getChannelId());
        // The notification's channel must exist in NotificationManager, since Android does not
        // show a foreground notification on an unregistered channel.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        controller.destroy();
    }

    @Test
    public void wrongPasswordEndsTrackingAndClearsTheToken() throws Exception {
        // Only the password is overwritten; the server address and login from setUp stay.
        app.getSharedPreferences(FireSettingsPersister.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(FireSettingsPersister.PASSWORD, "zle").commit();
        final ServiceController<FireSyncService> controller = Robolectric.buildService(FireSyncService.class).create().startCommand(0, 1);
        waitFor(new Check() {
            @Override
            public boolean ok() {
                return shadowOf(controller.get()).isStoppedBySelf();
            }
        });
        // After the failed login the service stops itself and leaves the stored token empty.
        assertEquals("", FireSettingsPersister.getToken(app));
    }
}
