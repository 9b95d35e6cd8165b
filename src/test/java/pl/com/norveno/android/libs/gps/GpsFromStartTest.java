/*
 * Tests the GPS position reaching the map along a person's path through the app. setUp starts the
 * app afresh, enables the GPS provider and creates GPSService by hand, then registers its binder
 * so the main screen's bind reaches it. The test picks the internal GPS source in the settings,
 * presses the map's GPS button and grants the location permission. It waits until the service
 * reads, feeds one simulated fix, and checks that both the GPS packet and the map centre follow
 * it. waitFor advances the main looper and draws the screen between checks.
 */
package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vividsolutions.jts.geom.Coordinate;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * The position on the map as a person gets it: settings, GPS localization, a source, the GPS
 * button of the map (which asks for the location permission).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpsFromStartTest {
	private Application app;
	/**
	 * Set up before every test and paused, stopped and destroyed after it, before the service is
	 * destroyed.
	 */
	private ActivityController<MLasProMainActivity> main;
	/**
	 * The same service instance whose binder the app gets is queried for its reading state.
	 */
	private ServiceController<GPSService> service;

	@Before
	public void setUp() throws Exception {
		app = AppStart.freshStart();
		// The internal source can only read while the GPS provider is enabled.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the host creates the GPS service the map binds
		service = Robolectric.buildService(GPSService.class).create();
		// Robolectric does not start services on bind. Registering this binder makes any
		// bindService for a GPSService intent connect to the service created above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), service.get().onBind(null));
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		service.destroy();
	}

	/**
	 * A check that may throw, so the lambdas can call methods that declare exceptions.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	/** Lets time pass, drawing the screen as the host would, until the check holds. */
	private void waitFor(Check check) throws Exception {
		// A 20 s wall-clock deadline. Each round advances the main looper by 100 ms of simulated
		// time, draws the decor view into a bitmap so drawing code runs, and sleeps 10 ms so
		// background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			View decor = main.get().getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			Thread.sleep(10);
		}
	}

	@Test
	public void internalGpsPickedInTheSettingsPutsThePositionOnTheMap() throws Exception {
		waitFor(() -> MapComponent.getInstance().isInitialized()
				&& MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null);
		// The map must be set up and have a reference system before the settings can change the
		// source.
		shadowOf(main.get()).clickMenuItem(pl.com.norveno.android.libs.mlas.R.id.map_menu_settings);
		// Robolectric only records startActivityForResult, so the test builds the settings screen
		// from the recorded intent.
		ActivityController<ExtendedSettingsActivity> settings = Robolectric.buildActivity(ExtendedSettingsActivity.class,
				shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = settings.get().findViewById(pl.com.norveno.android.libs.mlas.R.id.settings_list);
		ListAdapter adapter = rows.getAdapter();
		// The LOCALIZATION row is found by its item id wherever the adapter places it, then
		// clicked as a tap would.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((SettingsAdapterItem) adapter.getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.LOCALIZATION) {
				rows.performItemClick(adapter.getView(i, null, rows), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The localization row opens a dialog fragment tagged GPS listing the sources.
		DialogFragment sources = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag("GPS");
		assertNotNull(sources);
		// The source rows are found by view ids equal to their title string resources.
		// internalGPSapi picks the device's own GPS, and close dismisses the dialog.
		sources.getDialog().findViewById(R.string.internalGPSapi).performClick();
		sources.getDialog().findViewById(pl.com.norveno.android.libs.mlas.R.id.close).performClick();
		settings.pause().stop().destroy();

		// Pressing the GPS button makes the main screen request the location permission.
		main.get().findViewById(pl.com.norveno.android.libs.mlas.R.id.map_view_gpsButton).performClick();
		// the button asks for fine location, and the person allows
		ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		// Robolectric does not call back after a grant, so the test delivers the result to the
		// activity itself.
		main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Reading starts only after the permission result, so the fix is sent once the status is
		// READING.
		waitFor(() -> service.get().isReadingGPS() == pl.com.norveno.android.libs.gps.service.GpsReaderAdapter.GpsReadingStatus.READING);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.2297);
		fix.setLongitude(21.0122);
		fix.setAccuracy(3f);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow location manager hands the fix to the registered GPS listeners.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> {
			GpsPacketData packet = MapComponent.getInstance().getGpsComponent().getLastGpsPacket();
			return packet != null && Math.abs(packet.latitude - 52.2297) < 1e-5; // shifted to the project datum by a few decimetres
		});

		// the map follows the position
		Coordinate position = new SRSTransformation(4326, AppProperties.getInstance().getSelectedMapCrs())
				.transform(new Coordinate(21.0122, 52.2297));
		// The fix is given as x = longitude and y = latitude and transformed from 4326 into the
		// selected map CRS. The map centre must come within 1.0 map unit of it, first in x while
		// waiting, then in y.
		waitFor(() -> Math.abs(MapComponent.getInstance().getMapViewSettings().getMapCenter().x - position.x) < 1.0);
		MapPoint centre = MapComponent.getInstance().getMapViewSettings().getMapCenter();
		assertEquals(position.y, centre.y, 1.0);
	}
}
