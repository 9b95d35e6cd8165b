/*
 * Drives the fire features end to end under Robolectric. Each test starts the app fresh, starts a
 * local fire server with two users, enables the GPS provider and brings up the main map activity,
 * then acts as a user would: the settings dialog, the map toggle, push messages and taps on the
 * map. Robolectric only records services the app starts, so nextFireSyncStart takes each recorded
 * intent and the test builds FireSyncService from it. waitFor moves time on and draws the screen
 * until a condition holds, and overlayLayer reads the map overlay's layers by reflection. post
 * plays a second device against the server, and tearDown ends the activity and stops the server.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import pl.com.jaldetra.android.libs.fireprotectionsupport.component.FirePositionsMapComponent;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.apps.mlaspro7.services.MLasProMessagingService;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectEditDescriptionDialog;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import standin.fire.FireServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fire tracking and fire alerts as a person meets them on the main map screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FireFromStartTest {
    private Application app;
    private FireServerStandIn server;
    private ActivityController<MLasProMainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = AppStart.freshStart();
        server = new FireServerStandIn().start();
        server.addUser("straz1", "tajne", "Piotr Las");
        server.addUser("straz2", "tajne2", "Anna Bór");
        // The tracking service can only get the location fixes simulated later while the GPS
        // provider is on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() takes the activity through create, start and resume, so its views and menu are
        // ready to use.
        main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        server.stop();
    }

    /**
     * ok() may throw, so checks can call overlayLayer, which uses reflection.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets time pass, drawing the screen as the host would, until the check holds. */
    private void waitFor(Check check) throws Exception {
        // The 20 s limit is wall-clock time. Each round moves the main looper 50 ms forward and
        // sleeps 10 ms of real time, so the server and service threads can progress between
        // checks.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View decor = main.get().getWindow().getDecorView();
            // Drawing into a throwaway bitmap of the decor's size runs the draw code as a shown
            // screen would. createBitmap rejects a zero width or height, so the decor must already
            // be laid out.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            Thread.sleep(10);
        }
    }

    /**
     * Reads the activity's private firePositionsMapComponent, then the named private
     * MemoryMapLayer field of it. The result is null while that layer is not created. A missing
     * field name throws NoSuchFieldException.
     */
    private MemoryMapLayer<?, ?> overlayLayer(String name) throws Exception {
        Field overlay = MLasProMainActivity.class.getDeclaredField("firePositionsMapComponent");
        overlay.setAccessible(true);
        Field layer = FirePositionsMapComponent.class.getDeclaredField(name);
        layer.setAccessible(true);
        return (MemoryMapLayer<?, ?>) layer.get(overlay.get(main.get()));
    }

    /** Main screen → settings → the fire protection row → its dialog, filled in and saved. */
    private void setUpFireProtectionInTheSettings(String password) {
        // Running pending main-looper work first keeps the menu click from racing the activity's
        // own setup.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main.get()).clickMenuItem(pl.com.norveno.android.libs.mlas.R.id.map_menu_settings);
        // The shadow only records the settings start, so the test builds ExtendedSettingsActivity
        // itself from that recorded intent.
        ActivityController<ExtendedSettingsActivity> settings = Robolectric.buildActivity(ExtendedSettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = settings.get().findViewById(pl.com.norveno.android.libs.mlas.R.id.settings_list);
        ListAdapter adapter = rows.getAdapter();
        // Clicks the row whose id is FIRE_PROTECTION. getView with a null convertView builds a new
        // row view for the click. If no row matches, no fire dialog opens and the cast below gets
        // an earlier dialog or null.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SettingsAdapterItem) adapter.getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.FIRE_PROTECTION) {
                rows.performItemClick(adapter.getView(i, null, rows), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fire_settings_server)).setText(server.getAddress());
        ((EditText) dialog.findViewById(R.id.fire_settings_login)).setText("straz1");
        ((EditText) dialog.findViewById(R.id.fire_settings_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.fire_settings_interval)).setText("1");
        ((CheckBox) dialog.findViewById(R.id.fire_settings_shortcut)).setChecked(true);
        // The positive button saves the server address, login, the given password, a 1 s interval
        // and the checked shortcut. The first test sees that saving shows the map toggle and
        // starts a login check of FireSyncService.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.pause().stop().destroy();
    }

    /**
     * Each getNextStartedService call removes the recorded intent it returns, so other services'
     * starts are skipped and a later call finds the next start. With none queued, the null result
     * throws on getComponent.
     */
    private Intent nextFireSyncStart() {
        Intent started = shadowOf(app).getNextStartedService();
        while (!FireSyncService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService(); // the settings screen starts its own services
        }
        return started;
    }

    /** Another crew member's device talking to the fire server; returns the reply's token. */
    private String post(String path, String json) throws Exception {
        // setDoOutput turns the request into a POST with a UTF-8 JSON body. path("token").asText()
        // gives an empty string when the reply has no token.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getAddress() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        return new ObjectMapper().readTree(connection.getInputStream()).path("token").asText();
    }

    @Test
    public void fireSettingsThenTheToggleOnTheMapStartTrackingThatPostsThePositionAndShowsOthersUntilSwitchedOff() throws Exception {
        View toggle = main.get().findViewById(R.id.map_view_firelogShortcut);
        // The toggle stays hidden until fire settings are saved with the shortcut checked.
        assertEquals(View.GONE, toggle.getVisibility());
        setUpFireProtectionInTheSettings("tajne");
        assertEquals(View.VISIBLE, toggle.getVisibility());

        // saving checks the login at once: the service logs in only, keeps the token and stops
        ServiceController<FireSyncService> check = Robolectric.buildService(FireSyncService.class, nextFireSyncStart())
                .create().startCommand(0, 1);
        // First the check stores a token, then it stops itself; both must happen before the map
        // toggle is used.
        waitFor(() -> !FireSettingsPersister.getToken(app).isEmpty());
        waitFor(() -> shadowOf(check.get()).isStoppedBySelf());
        check.destroy();

        // The click starts tracking, which records one more FireSyncService start.
        toggle.performClick();
        ServiceController<FireSyncService> service = Robolectric.buildService(FireSyncService.class, nextFireSyncStart())
                .create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> !server.updates().isEmpty());
        // The 1e-9 tolerance shows the fix's longitude reaches the server without being rounded to
        // float.
        assertEquals(21.0122, server.updates().get(0).get("longitude").asDouble(), 1e-9);

        // the host lists the service as running, as Android does
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FireSyncService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // another crew member's position and a fire alert show on the map's overlay ...
        String token = post("/fire/login", "{\"userlogin\":\"straz2\",\"userpasswd\":\"tajne2\"}");
        post("/fire/update", "{\"userlogin\":\"straz2\",\"userpasswd\":\"" + token + "\",\"latitude\":52.23,\"longitude\":21.05}");
        // overlayLayer can give null before the layer exists. Exactly one row means the other
        // user's position, as polled from the server.
        waitFor(() -> overlayLayer("usersLayer") != null && overlayLayer("usersLayer").getRowsCount() == 1);
        // Building the messaging service with a MESSAGING_EVENT intent of type FIRE delivers the
        // alert as a push would.
        Robolectric.buildService(MLasProMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "FIRE")
                .putExtra("data", "{\"longitude\":21.05,\"latitude\":52.23,\"address\":\"12-34-1-05-123\"}")).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlayLayer("fireLayer").getRowsCount());
        // ... until the toggle switches tracking off: then the map shows none of them
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlayLayer("usersLayer").getRowsCount());
        assertEquals(0, overlayLayer("usersLayerLabels").getRowsCount());
        // The fire layer empties too, so switching tracking off also clears the fire alert from
        // the map.
        assertEquals(0, overlayLayer("fireLayer").getRowsCount());
    }

    @Test
    public void aWrongPasswordSavedInTheFireSettingsIsToldInANotificationThatStaysAfterTheLoginCheck() throws Exception {
        // The wrong password makes the saved settings' login check fail.
        setUpFireProtectionInTheSettings("zle");
        ServiceController<FireSyncService> check = Robolectric.buildService(FireSyncService.class, nextFireSyncStart())
                .create().startCommand(0, 1);
        waitFor(() -> shadowOf(check.get()).isStoppedBySelf());
        check.destroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a missing text into "null", so a notification without text does not
        // throw but just fails to match.
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> app.getString(R.string.settings_fire_login_failed)
                .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void tappedFireAlertCentresTheMapOnTheFire() throws Exception {
        // the overlay's layers come with the loaded map (after its reference system is set)
        waitFor(() -> MapComponent.getInstance().isInitialized()
                && MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null
                && overlayLayer("fireLayer") != null);
        // This waits for the map's reference system first, because the fire's position on the map
        // is only computable once it is set.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "FIRE")
                .putExtra("data", "{\"longitude\":21.05,\"latitude\":52.23,\"address\":\"12-34-1-05-123\"}");
        Robolectric.buildService(MLasProMessagingService.class, push).create().startCommand(0, 1).destroy();

        shadowOf(Looper.getMainLooper()).idle();
        // the fire shows on the main screen's fire overlay
        assertEquals(1, overlayLayer("fireLayer").getRowsCount());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is the first posted notification; with none posted, get(0) throws.
        Notification alert = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(alert.contentView);
        // Inflates the alert's custom RemoteViews into a frame on the activity. Clicking
        // layoutback stands for tapping the notification.
        View shown = alert.contentView.apply(main.get(), new FrameLayout(main.get()));
        shown.findViewById(R.id.layoutback).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Coordinate takes x as longitude and y as latitude. The fire is moved from 4326 into the
        // map's selected CRS and compared with the centre within one map unit.
        Coordinate fire = new SRSTransformation(4326, AppProperties.getInstance().getSelectedMapCrs())
                .transform(new Coordinate(21.05, 52.23));
        MapPoint centre = MapComponent.getInstance().getMapViewSettings().getMapCenter();
        assertEquals(fire.x, centre.x, 1.0);
        assertEquals(fire.y, centre.y, 1.0);
        // Centring the map leaves the fire stored on the device.
        assertFalse(FireSettingsPersister.getFires(app).getList().isEmpty());

        // A tap on the fire opens its options: "go to" hands the fire to the go-to point dialog ...
        tapOnTheMap(centre);
        // The tap on the fire opens a list dialog titled with the fire_remove string. Item 1 is
        // "go to", found afterwards as the GotoObjectEditDescriptionDialog fragment.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.fire_remove), shadowOf(options).getTitle().toString());
        shadowOf(options).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.get().getFragmentManager().findFragmentByTag(GotoObjectEditDescriptionDialog.TAG));
        // ... and "remove" takes it off the device and the map.
        tapOnTheMap(centre);
        // A second tap opens the options again, and item 0 removes the fire from storage and from
        // the layer.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FireSettingsPersister.getFires(app).getList().isEmpty());
        assertEquals(0, overlayLayer("fireLayer").getRowsCount());
    }

    /**
     * Turns map coordinates into screen pixels, then walks up from the toggle's grandparent until
     * a MapView. It dispatches DOWN and then UP at that pixel 50 ms apart, then idles so the tap's
     * handling runs.
     */
    private void tapOnTheMap(MapPoint point) {
        PointF screen = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(point.x, point.y);
        View map = (View) main.get().findViewById(R.id.map_view_firelogShortcut).getParent().getParent();
        while (!(map instanceof MapView)) {
            map = (View) map.getParent();
        }
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.x, screen.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
