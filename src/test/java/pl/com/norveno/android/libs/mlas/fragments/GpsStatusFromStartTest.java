package pl.com.norveno.android.libs.mlas.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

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
import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.GpsSatelliteStatusActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The GPS status screen as the main screen opens it: with the GPS on, the info button beside the
 * GPS button opens it, and the text page shows the position of the fix.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpsStatusFromStartTest {

	private ActivityController<MLasProMainActivity> main;
	private ActivityController<GpsSatelliteStatusActivity> status;
	private ServiceController<GPSService> gps;

	@Before
	public void startApp() throws Exception {
		Application app = AppStart.freshStart();
		// the host binds the GPS reading to its service
		gps = Robolectric.buildService(GPSService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), gps.get().onBind(null));
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ((MapViewBase) main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized();
			}
		});
	}

	@After
	public void tearDown() {
		// the GPS switched off again, so its reading ends with the test
		MapComponent.getInstance().getGpsComponent().setLocalizationEnabled(false);
		if (status != null)
			status.destroy();
		main.destroy();
		gps.destroy();
	}

	@Test
	public void infoButtonOfTheRunningGpsShowsThePositionOfTheFix() throws Exception {
		LocationManager locations = (LocationManager) main.get().getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.map_view_gpsButton).performClick();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return main.get().findViewById(R.id.gps_info_btn) != null;
			}
		});
		main.get().findViewById(R.id.gps_info_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(GpsSatelliteStatusActivity.class.getName(), started.intent.getComponent().getClassName());

		status = Robolectric.buildActivity(GpsSatelliteStatusActivity.class, started.intent).setup();
		// the device receiver's NMEA; the map's GPS component hands the packet on once a second
		for (int i = 0; i < 20 && !positionText().contains("Lat: 52.2499"); i++) {
			shadowOf(locations).simulateNmeaMessage(GpsTestSupport.nmea(
						"GNGGA,101500.00,5215.00000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,"), System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		String position = positionText();
		// shown in the project's datum (ETRS89), a few decimetres from the receiver's ITRF2008 fix
		assertTrue(position, position.contains("Lat: 52.249997") && position.contains("Long: 20.999997"));
	}

	private String positionText() {
		return ((TextView) status.get().findViewById(R.id.position_info)).getText().toString();
	}
}
