package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.gps.GpsTestSupport.nmea;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.ShadowLegacyGpsStatusLocationManager;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;

/**
 * The internal receiver of the RTK tablets, which numbers its GSA sentences by constellation (job
 * 10), and the NMEA failure log (job 12).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowLegacyGpsStatusLocationManager.class)
public class P300ReaderTest {

	private ShadowLocationManager locationManager;
	private GpsReaderInternal reader;
	private Application app;

	@Before
	public void setUp() {
		ShadowBuild.setDevice("LT700");
		app = RuntimeEnvironment.getApplication();
		GpsTestSupport.initGps(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		reader = new GpsReaderInternal(true);
		reader.setAppContext(app);
		reader.startReading();
	}

	@Test
	public void numberedGsaSentencesMarkSatellitesUsedPerConstellation() {
		send("GNGGA,101500.00,5213.50000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,",
				"GPGSV,1,1,01,05,45,120,40",
				"GAGSV,1,1,01,05,30,200,35",
				"GPGSV,1,1,01,05,45,120,41",
				"GAGSV,1,1,01,05,30,200,36",
				"GNGSA,A,3,05,,,,,,,,,,,,1.6,0.6,1.2,1",
				"GNGSA,A,3,,,,,,,,,,,,,1.6,0.6,1.2,2",
				"GNGSA,A,3,,,,,,,,,,,,,1.6,0.6,1.2,3",
				"GNGSA,A,3,,,,,,,,,,,,,1.6,0.6,1.2,4");

		GpsPacketData packet = reader.getLastGpsPacketData();

		assertEquals(9.6, packet.accuracy.getValueInMeters(), 1e-9);
		assertEquals(2, packet.deviceSats.size());
		for (Satellite satellite : packet.deviceSats) {
			assertEquals(satellite.constellation == Satellite.Constellation.GPS, satellite.inFix);
		}
	}

	@Test
	public void satellitesOfAReceiverWithOneTalkerFollowEachGsvCycle() {
		send("GNGGA,101500.00,5213.50000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,",
				"GPGSV,1,1,01,05,45,120,40",
				"GPGSV,1,1,01,07,30,200,35",
				"GPGSV,1,1,01,09,20,100,30");

		// each cycle's message 1 publishes the cycle before it
		GpsPacketData packet = reader.getLastGpsPacketData();
		assertEquals(1, packet.deviceSats.size());
		assertEquals(Integer.valueOf(7), packet.deviceSats.get(0).prn);
	}

	@Test
	public void aSentenceThatBreaksTheParserIsLoggedAndTheReaderStops() throws Exception {
		String gga = "GNGGA,101500.00,5213.50000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,";
		// a GSA without the sentence number, which this dialect needs
		send("GNGSA,A,3,05,,,,,,,,,,,,1.6,0.6,1.2");

		File log = new File(app.getExternalFilesDir(null), GpsComponentBaseNmea.NMEA_LOG_FILE);
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("NullPointerException"));
		assertTrue(text.contains("GNGSA,A,3,05"));
		assertFalse(reader.getLastGpsPacketData().state.type == GpsComponentStateType.NMEA_ERROR);

		for (int i = 0; i < 59; i++) {
			send(gga);
		}

		assertEquals(GpsComponentStateType.NMEA_ERROR, reader.getLastGpsPacketData().state.type);
		int loggedGga = 0;
		for (String line : Files.readAllLines(log.toPath())) {
			loggedGga += line.contains("GNGGA") ? 1 : 0;
		}
		assertEquals(59, loggedGga);
	}

	private void send(String... bodies) {
		for (String body : bodies) {
			locationManager.simulateNmeaMessage(nmea(body), System.currentTimeMillis());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
