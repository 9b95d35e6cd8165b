package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.libs.gps.GpsTestSupport.nmea;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;

/** Replay of a recorded NMEA log as a GPS source (job 8). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsReaderMockTest {

	@Test
	public void theChosenLogIsReplayedAsPositions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GpsTestSupport.initGps(app);
		File log = new File(app.getExternalFilesDir(null), "trip.nmea");
		log.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(log);
		writer.write(nmea("GPGGA,101500.00,5413.50000,N,01830.00000,E,1,07,1.3,12.0,M,30.0,M,,") + "\r\n");
		writer.write(nmea("GPGSA,A,3,04,05,09,12,17,,,,,,,,2.5,1.3,2.1") + "\r\n");
		writer.close();
		GpsReader reader = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.mockGPS);
		assertTrue(!reader.isConfigured());

		GpsProperties.getInstance().putPreference("mockNmeaLogPath", log.getAbsolutePath());
		reader.startReading();
		GpsPacketData packet = reader.getLastGpsPacketData();
		long end = System.currentTimeMillis() + 5000;
		while (packet.state.type != GpsComponentStateType.FIX && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			packet = reader.getLastGpsPacketData();
		}
		reader.stopReading();

		assertEquals("GPS", packet.state.exactState);
		assertEquals(54.225, packet.latitude, 1e-9);
		assertEquals(18.5, packet.longitude, 1e-9);
		assertEquals(15.0, packet.accuracy.getValueInMeters(), 1e-9);
	}
}
