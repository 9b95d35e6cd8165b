package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.libs.gps.GpsTestSupport.nmea;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.HDOPAccuracy;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;

/**
 * The position packet built from the last sentences (job 11): fix-quality mapping and which
 * accuracy wins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NmeaPacketTest {

	private static final String GSA_3D = "GPGSA,A,3,04,05,09,12,,,,,,,,,1.8,0.9,1.5";
	private static final String GSA_NO_FIX = "GPGSA,A,1,,,,,,,,,,,,,0.0,0.0,0.0";

	private NmeaReceiver receiver;

	static class NmeaReceiver extends GpsComponentBaseNmea {
		void feed(String... bodies) {
			for (String body : bodies) {
				parseNmeaSentence(nmea(body) + "\r\n");
			}
		}

		GpsPacketData packet() {
			return createPacketDataFromNmea(GpsComponentState.STATE_SEARCHING);
		}
	}

	@Before
	public void setUp() {
		receiver = new NmeaReceiver();
		receiver.initNmeaParser(RuntimeEnvironment.getApplication());
	}

	@Test
	public void ggaAndGsaGivePositionFixAndAccuracy() {
		String gsv = "GPGSV,1,1,02,04,45,120,40,20,05,010,30";
		// a GSV cycle is published when the next one starts
		receiver.feed(gga(1, "0.9", ""), GSA_3D, gsv, gsv);

		GpsPacketData packet = receiver.packet();

		assertEquals(GpsComponentStateType.FIX, packet.state.type);
		assertEquals("GPS", packet.state.exactState);
		assertEquals(52.225, packet.latitude, 1e-9);
		assertEquals(21.0, packet.longitude, 1e-9);
		assertEquals(120.4, packet.altitude, 1e-9);
		assertTrue(packet.accuracy instanceof NmeaAccuracy);
		assertEquals(10.8, packet.accuracy.getValueInMeters(), 1e-9);
		assertEquals(2, packet.deviceSats.size());
		assertTrue(packet.deviceSats.get(0).inFix);
		assertFalse(packet.deviceSats.get(1).inFix);
	}

	@Test
	public void fixQualityMapsToStateAndLabel() {
		receiver.feed(GSA_NO_FIX, gga(0, "0.0", ""));
		assertEquals(GpsComponentStateType.SEARCHING, receiver.packet().state.type);
		assertEquals("NO FIX", receiver.packet().state.exactState);

		receiver.feed(gga(4, "0.7", "1.5"));
		assertEquals(GpsComponentStateType.FIX, receiver.packet().state.type);
		assertEquals("RTK", receiver.packet().state.exactState);
		assertEquals(1.5, receiver.packet().dgpsAge, 1e-9);

		receiver.feed(gga(5, "0.7", "2.5"));
		assertEquals("FLOAT_RTK", receiver.packet().state.exactState);
		assertEquals(2.5, receiver.packet().dgpsAge, 1e-9);

		receiver.feed(gga(1, "0.7", "2.5"));
		assertEquals("GPS", receiver.packet().state.exactState);
		assertEquals(0.0, receiver.packet().dgpsAge, 1e-9);

		receiver.feed(GSA_3D, gga(0, "0.7", ""));
		assertEquals(GpsComponentStateType.FIX, receiver.packet().state.type);
		assertEquals("3D", receiver.packet().state.exactState);
	}

	@Test
	public void gstBeatsPdopWhichBeatsHdop() {
		receiver.feed(gga(1, "0.9", ""));
		assertTrue(receiver.packet().accuracy instanceof HDOPAccuracy);
		assertEquals(0.9, receiver.packet().accuracy.getValueInPdop(), 1e-9);

		receiver.feed(GSA_3D);
		assertTrue(receiver.packet().accuracy instanceof NmeaAccuracy);

		receiver.feed("GPGST,123519,0.5,0.6,0.4,30,0.3,0.4,1.2");
		RMSAccuracy rms = (RMSAccuracy) receiver.packet().accuracy;
		assertEquals(0.5, rms.getValueInMeters(), 1e-9);
		assertEquals(1.3, rms.get3DRMS(), 1e-9);
		assertEquals(0.9, rms.getValueInPdop(), 1e-9);
	}

	@Test
	public void emptyPdopFallsBackToHdop() {
		receiver.feed("GPGSA,A,3,04,05,,,,,,,,,,,,,", gga(1, "1.4", ""));

		assertTrue(receiver.packet().accuracy instanceof HDOPAccuracy);
		assertTrue(NmeaAccuracy.INVALID_ACCURACY.isInvalid());
	}

	@Test
	public void speedAndBearingComeFromVtgBeforeRmc() {
		receiver.feed("GPRMC,123519,A,5213.5000,N,02100.0000,E,10.0,084.4,230394,003.1,W");
		assertEquals(18.52f, receiver.packet().speed, 1e-4);
		assertEquals(84.4f, receiver.packet().bearing, 1e-4);

		receiver.feed("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,A");
		assertEquals(10.2f, receiver.packet().speed, 1e-4);
		assertEquals(34.4f, receiver.packet().bearing, 1e-4);
	}

	@Test
	public void withoutSentencesThePacketHasNoPosition() {
		GpsPacketData packet = receiver.packet();

		assertEquals(GpsComponentState.STATE_SEARCHING, packet.state);
		assertEquals(0.0, packet.latitude, 0);
		assertTrue(packet.accuracy.isInvalid());
		assertNull(packet.speed);
	}

	static String gga(int quality, String hdop, String age) {
		return "GPGGA,123519,5213.5000,N,02100.0000,E," + quality + ",08," + hdop + ",120.4,M,33.1,M," + age + ",";
	}
}
