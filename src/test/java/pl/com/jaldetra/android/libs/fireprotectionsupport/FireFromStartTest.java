package pl.com.jaldetra.android.libs.fireprotectionsupport;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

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

import java.lang.reflect.Field;
import java.time.Duration;

import pl.com.jaldetra.android.libs.fireprotectionsupport.component.FirePositionsMapComponent;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.apps.mlaspro7.services.MLasProMessagingService;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import standin.fire.FireServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        app.getSharedPreferences(FireSettingsPersister.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(FireSettingsPersister.SERVER_ADDRESS, server.getAddress())
                .putString(FireSettingsPersister.LOGIN, "straz1")
                .putString(FireSettingsPersister.PASSWORD, "tajne")
                .putInt(FireSettingsPersister.INTERVAL_SECONDS, 1)
                .putBoolean(FireSettingsPersister.SHORTCUT_ENABLED, true).commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        server.stop();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets time pass, drawing the screen as the host would, until the check holds. */
    private void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View decor = main.get().getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            Thread.sleep(10);
        }
    }

    private MemoryMapLayer<?, ?> overlayLayer(String name) throws Exception {
        Field overlay = MLasProMainActivity.class.getDeclaredField("firePositionsMapComponent");
        overlay.setAccessible(true);
        Field layer = FirePositionsMapComponent.class.getDeclaredField(name);
        layer.setAccessible(true);
        return (MemoryMapLayer<?, ?>) layer.get(overlay.get(main.get()));
    }

    @Test
    public void fireToggleOnTheMapStartsTrackingThatPostsThePosition() throws Exception {
        View toggle = main.get().findViewById(R.id.map_view_firelogShortcut);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FireSyncService.class.getName(), started.getComponent().getClassName());
        ServiceController<FireSyncService> service = Robolectric.buildService(FireSyncService.class, started)
                .create().startCommand(0, 1);
        waitFor(() -> !FireSettingsPersister.getToken(app).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> !server.updates().isEmpty());
        assertEquals(21.0122, server.updates().get(0).get("longitude").asDouble(), 1e-9);
        service.destroy();
    }

    @Test
    public void tappedFireAlertCentresTheMapOnTheFire() throws Exception {
        waitFor(() -> MapComponent.getInstance().isInitialized()
                && MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null);
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "FIRE")
                .putExtra("data", "{\"longitude\":21.05,\"latitude\":52.23,\"address\":\"12-34-1-05-123\"}");
        Robolectric.buildService(MLasProMessagingService.class, push).create().startCommand(0, 1).destroy();

        shadowOf(Looper.getMainLooper()).idle();
        // the fire shows on the main screen's fire overlay
        assertEquals(1, overlayLayer("fireLayer").getRowsCount());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(alert.contentView);
        View shown = alert.contentView.apply(main.get(), new FrameLayout(main.get()));
        shown.findViewById(R.id.layoutback).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Coordinate fire = new SRSTransformation(4326, AppProperties.getInstance().getSelectedMapCrs())
                .transform(new Coordinate(21.05, 52.23));
        MapPoint centre = MapComponent.getInstance().getMapViewSettings().getMapCenter();
        assertEquals(fire.x, centre.x, 1.0);
        assertEquals(fire.y, centre.y, 1.0);
        assertFalse(FireSettingsPersister.getFires(app).getList().isEmpty());
    }
}
