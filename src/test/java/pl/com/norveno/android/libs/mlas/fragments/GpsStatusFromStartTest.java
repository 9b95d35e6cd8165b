/*
 * Opens the GPS status screen the way the main screen does and reads its text pages. startApp
 * creates GPSService and registers its binder, so the main screen's bind request gets it, then
 * waits for the map. openStatusOfTheRunningGps switches the GPS on and builds the status screen
 * from the intent the info button started. Each test then loops: it feeds a GGA sentence, advances
 * the main looper one second and reads the text views until the expected text appears or 20 rounds
 * pass. tearDown switches localization off before destroying the status screen, the main screen
 * and the service.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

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
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.GpsSatelliteStatusActivity;
import pl.com.norveno.android.libs.rtk.RtkConstants;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import standin.ntrip.NtripCasterStandIn;

/**
 * The GPS status screen as the main screen opens it: with the GPS on, the info button beside the
 * GPS button opens it, and the text page shows the position of the fix (and, with the RTK
 * receiver, the corrections it gets).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpsStatusFromStartTest {

	private ActivityController<MLasProMainActivity> main;
	private ActivityController<GpsSatelliteStatusActivity> status;
	/**
	 * Created in startApp before the main screen, so the binding is in place when the main screen
	 * binds.
	 */
	private ServiceController<GPSService> gps;

	@Before
	public void startApp() throws Exception {
		Application app = AppStart.freshStart();
		// the host binds the GPS reading to its service
		gps = Robolectric.buildService(GPSService.class).create();
		// The binder returned by the service's own onBind is handed to the main screen's
		// bindService call.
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
		// Null when a test ends before the status screen was built.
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
		openStatusOfTheRunningGps();
		// the device receiver's NMEA; the map's GPS component hands the packet on once a second
		for (int i = 0; i < 20 && !positionText().contains("Lat: 52.2499"); i++) {
			// Per NMEA, 5215.00000,N is 52°15′, i.e. 52.25, and 02100.00000,E is 21.0; fix quality
			// 1 is a plain GPS fix.
			shadowOf(locations).simulateNmeaMessage(GpsTestSupport.nmea(
						"GNGGA,101500.00,5215.00000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,"), System.currentTimeMillis());
			// Advancing one second lets the once-a-second hand-on run; the short sleep gives other
			// threads time to deliver.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		String position = positionText();
		// shown in the project's datum (ETRS89), a few decimetres from the receiver's ITRF2008 fix
		assertTrue(position, position.contains("Lat: 52.249997") && position.contains("Long: 20.999997"));
		// a fix standing still has no speed, and the running GPS is no "GPS off" error
		assertTrue(position, position.contains("Speed: -.- km/h"));
		assertEquals(View.GONE, status.get().findViewById(R.id.no_gps_error).getVisibility());
	}

	@Test
	public void theTextPageKeepsShowingTheFixAfterTheScreenIsRecreated() throws Exception {
		LocationManager locations = (LocationManager) main.get().getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openStatusOfTheRunningGps();
		// turning the phone builds the screen anew; its pages come back from the saved state
		status.recreate();
		for (int i = 0; i < 20 && !positionText().contains("Lat: 52.2499"); i++) {
			shadowOf(locations).simulateNmeaMessage(GpsTestSupport.nmea(
						"GNGGA,101500.00,5215.00000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,"), System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		assertTrue(positionText(), positionText().contains("Lat: 52.249997"));
	}

	@Test
	public void withTheRtkReceiverTheTextPageCountsTheCorrectionsFromTheCaster() throws Exception {
		// The caster answers a request for this mount point with the bytes given here, and the
		// test expects some of them counted on the status page.
		NtripCasterStandIn caster = new NtripCasterStandIn("jan", "tajne");
		caster.addMountPoint("STR;KRAK_RTCM3;Krakow;RTCM 3.1;1004(1);2;GPS+GLO;ASG-EUPOS;POL;50.06;19.92;1;0;sNTRIP;none;B;N;9600;",
				new byte[] { (byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD0, 0x00, 0x03 });
		// start() returns the port the caster listens on, which the RTK settings below point to.
		int port = caster.start();
		try {
			// the paired receiver and the RTK settings as the RTK screen saves them
			String receiver = "00:11:22:33:44:55";
			shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			GpsProperties properties = GpsProperties.getInstance();
			properties.putPreference("gpsBluetoohtAddress", receiver);
			properties.putPreference(RtkConstants.rtkNTRIPConnection, 0);
			properties.putPreference(RtkConstants.rtkAddress, "127.0.0.1");
			properties.putPreference(RtkConstants.rtkPort, String.valueOf(port));
			properties.putPreference(RtkConstants.rtkUser, "jan");
			properties.putPreference(RtkConstants.rtkPassword, "tajne");
			// The mount point is saved in serialized form, as the RTK screen saves it.
			properties.putPreference(RtkConstants.rtkMountpoint, new NTripService("KRAK_RTCM3", "Krakow",
					NTripService.Protocol.RTCM31, NTripService.GNSS.GPS_GLO, 50.06, 19.92, true).serialize());
			// Bytes written to this feeder arrive as input on the socket the app opens to the
			// paired receiver with this service UUID.
			OutputStream nmea = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(receiver)
					.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
			// Switches the GPS source to the RTK component, looked up by its name resource.
			MapComponent.getInstance().getGpsComponent().setLocalizationSource(GpsComponentFactory.getInstance()
					.getGpsComponentByResId(pl.com.norveno.android.libs.rtk.R.string.rtk_component_name));
			openStatusOfTheRunningGps();
			for (int i = 0; i < 20 && !(countsCorrections() && positionText().contains("Lat: 52.249997")); i++) {
				// Fix quality 4 in GGA is an RTK fixed fix; 1.0 is the age of corrections and 0042
				// the reference station id.
				nmea.write((GpsTestSupport.nmea("GNGGA,101500.00,5215.00000,N,02100.00000,E,4,14,0.5,110.2,M,33.9,M,1.0,0042")
						+ "\r\n").getBytes(StandardCharsets.US_ASCII));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				// Longer sleep than the device-receiver tests, as the Bluetooth and caster traffic
				// run on other threads.
				Thread.sleep(100);
			}
			// the receiver's fix, shifted to the project's datum, with the bytes the caster sent
			assertTrue(statusText(), countsCorrections());
			assertTrue(positionText(), positionText().contains("Lat: 52.249997"));
		} finally {
			caster.stop();
		}
	}

	/** The GPS button switches the GPS on; the info button beside it opens the status screen. */
	private void openStatusOfTheRunningGps() throws Exception {
		main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.map_view_gpsButton).performClick();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				// The info button exists only once the GPS is on, so it is polled for.
				return main.get().findViewById(R.id.gps_info_btn) != null;
			}
		});
		main.get().findViewById(R.id.gps_info_btn).performClick();
		// The status screen is not actually started, so it is built from the intent the main
		// screen recorded.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(GpsSatelliteStatusActivity.class.getName(), started.intent.getComponent().getClassName());

		status = Robolectric.buildActivity(GpsSatelliteStatusActivity.class, started.intent).setup();
	}

	private boolean countsCorrections() {
		// True for any non-zero received byte count: the "RXB: " label must be present and must
		// not read "RXB: 0 B".
		return statusText().contains("RXB: ") && !statusText().contains("RXB: 0 B");
	}

	private String statusText() {
		return ((TextView) status.get().findViewById(R.id.gps_info)).getText().toString();
	}

	private String positionText() {
		return ((TextView) status.get().findViewById(R.id.position_info)).getText().toString();
	}
}
