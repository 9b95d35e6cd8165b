/*
 * Drives the whole app from a fresh start to check the datum shift of a GPS fix. The GPS service
 * is bound to a Robolectric-created instance and the main activity is built. The test waits until
 * the map and its main tile provider are ready, turns GPS on with the map's button and enables the
 * GPS provider. It then keeps feeding one checksummed NMEA GGA sentence until the GPS component
 * holds a matching packet, and compares that packet's position with the shifted values. Every wait
 * goes through idleUntil, which moves the main looper clock forward.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * A GPS fix on the main screen of a PL-1992 project is shifted from the GPS datum (ITRF2008) to
 * the project's datum (ETRS89) with the parameters the new project's database holds.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpsDatumShiftFromStartTest {

    /**
     * Application returned by AppStart.freshStart, used for permissions, services and the location
     * manager.
     */
    private Application app;
    /**
     * Kept so the activity can be paused, stopped and destroyed after the test; it stays null if
     * the test fails before the activity is built.
     */
    private ActivityController<MLasProMainActivity> controller;

    @Before
    public void startApp() throws Exception {
        app = AppStart.freshStart();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Returns as soon as the condition holds or after 30 seconds, without failing; a timeout shows
     * up only in the caller's later assertions.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // (the GPS component reads its source on a timer: the clock is moved on)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets background threads run between steps of the looper clock.
            Thread.sleep(10);
        }
    }

    @Test
    public void gpsFixIsShiftedToTheDatumOfTheProject() throws Exception {
        // The fine location permission is granted before the activity starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Binding an intent for GPSService hands back the binder of a service set up by
        // Robolectric, so the activity's bind succeeds without a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
                new ComponentName(app, GPSService.class), Robolectric.setupService(GPSService.class).onBind(null));
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        // The GPS button is pressed only once both the map and its main tile provider report being
        // initialized.
        idleUntil(() -> MapComponent.getInstance().isInitialized()
                && MapComponent.getInstance().isMainTileProviderInitialized());
        controller.get().findViewById(R.id.geo_main_mapView).findViewById(R.id.map_view_gpsButton).performClick();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Without an enabled GPS provider the simulated NMEA messages have no source to come from.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
        // Each pass sends the sentence again until a packet above 51 degrees north is held, which
        // rules out any packet that did not come from this sentence.
        idleUntil(() -> {
            // the receiver's fix at 52 N 21 E, 110.2 m
            String gga = "GNGGA,101500.00,5200.00000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,";
            // NMEA checksum: XOR of every character between the '$' and the '*'.
            int sum = 0;
            for (char c : gga.toCharArray()) {
                sum ^= c;
            }
            // Builds "$" + sentence + "*" + the checksum as two upper-case hex digits, the form a
            // receiver sends.
            location.simulateNmeaMessage(String.format("$%s*%02X", gga, sum), System.currentTimeMillis());
            return gps.getLastGpsPacket() != null && gps.getLastGpsPacket().latitude > 51;
        });

        // EPSG 7951 at its epoch: about 23 cm to the south and 21 cm to the west here
        assertEquals(52.0 - 2.10e-6, gps.getLastGpsPacket().latitude, 2e-7);
        assertEquals(21.0 - 3.00e-6, gps.getLastGpsPacket().longitude, 2e-7);
    }
}
