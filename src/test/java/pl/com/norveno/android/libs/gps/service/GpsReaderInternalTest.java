package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.gps.GpsTestSupport.nmea;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.ShadowLegacyGpsStatusLocationManager;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.LocationAccuracy;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;

/**
 * The device's own receiver through Android's LocationManager, read by the GPS service (jobs 1 to
 * 3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowLegacyGpsStatusLocationManager.class)
public class GpsReaderInternalTest {

	private ShadowLocationManager locationManager;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		GpsTestSupport.initGps(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void nmeaFromTheDeviceReceiverReachesTheServicePacket() {
		GpsReader reader = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.internalGPSnmea);
		assertTrue(reader.isConfigured());
		ServiceController<GPSService> controller = Robolectric.buildService(GPSService.class).create();
		GPSService service = controller.get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		service.startReading(reader);
		for (String body : new String[] {
				"GNGGA,101500.00,5213.50000,N,02100.00000,E,4,12,0.6,110.2,M,33.9,M,1.0,0000",
				"GNGST,101500.00,0.5,0.02,0.01,30,0.012,0.016,0.03" }) {
			locationManager.simulateNmeaMessage(nmea(body), System.currentTimeMillis());
		}
		shadowOf(Looper.getMainLooper()).idle();

		GpsPacketData packet = service.getLastGpsPacket();
		assertEquals(GpsReaderAdapter.GpsReadingStatus.READING, service.isReadingGPS());
		assertEquals(GpsComponentStateType.FIX, packet.state.type);
		assertEquals("RTK", packet.state.exactState);
		assertEquals(52.225, packet.latitude, 1e-9);
		assertEquals(21.0, packet.longitude, 1e-9);
		assertEquals(0.02, ((RMSAccuracy) packet.accuracy).getHRMS(), 1e-9);

		service.onUnbind(null);
		assertEquals(GpsReaderAdapter.GpsReadingStatus.NOT_READING, reader.isReading());
	}

	@Test
	public void locationsFromTheAndroidApiGivePositionAndAccuracyInMeters() {
		GpsReader reader = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.internalGPSapi);
		reader.startReading();
		assertNull(reader.getLastGpsPacketData());

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.225);
		location.setLongitude(21.0);
		location.setAltitude(110);
		location.setAccuracy(4.5f);
		location.setSpeed(1.5f);
		location.setTime(System.currentTimeMillis());
		locationManager.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();

		GpsPacketData packet = reader.getLastGpsPacketData();
		assertEquals(GpsComponentStateType.FIX, packet.state.type);
		assertEquals(52.225, packet.latitude, 1e-9);
		assertEquals(21.0, packet.longitude, 1e-9);
		assertTrue(packet.accuracy instanceof LocationAccuracy);
		assertEquals(4.5, packet.accuracy.getValueInMeters(), 1e-6);
		assertEquals(0.75, packet.accuracy.getValueInPdop(), 1e-6);
		reader.stopReading();
	}

	@Test
	public void aDisabledGpsProviderLeavesTheInternalReaderUnconfigured() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		GpsReader reader = GpsComponentFactory.getInstance().getDefaultGpsComponent();

		assertEquals(R.string.internalGPSnmea, reader.getNameResId());
		assertEquals(GpsReader.ConfigType.CONFIG_DIALOG, reader.getConfigType());
		assertTrue(!reader.isConfigured());
	}
}
