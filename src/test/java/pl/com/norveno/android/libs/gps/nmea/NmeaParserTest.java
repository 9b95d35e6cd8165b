/*
 * Tests how NmeaParser accepts, rejects and decodes NMEA sentences built by GpsTestSupport.nmea,
 * which wraps a body as $body*hh with an XOR checksum. The tests cover GGA position and sign
 * handling, checksum and shape checks, RMC field counts and speed, the merging of a GSA pair, GSV
 * publication by cycle and PLTIT unit conversion. Each test gets a fresh parser, so no sentence
 * from another test affects its getters.
 */
package pl.com.norveno.android.libs.gps.nmea;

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

/** NMEA 0183 sentences as the parser takes them in (job 9) and the rangefinder's PLTIT (job 21). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NmeaParserTest {

	/**
	 * A GGA body with eleven fields after the talker's own and an empty final field, used as the
	 * base for the accept and reject cases.
	 */
	static final String GGA = "GPGGA,123519,5213.5000,N,02100.0000,E,1,08,0.9,120.4,M,33.1,M,,";

	private NmeaParser parser;

	@Before
	public void setUp() {
		// The parser takes the application's resources.
		parser = new NmeaParser(RuntimeEnvironment.getApplication().getResources());
	}

	@Test
	public void ggaGivesSignedPositionAndQuality() {
		assertTrue(parser.parseSentence(nmea("GPGGA,123519,5213.5000,S,02100.0000,W,4,08,0.9,120.4,M,33.1,M,1.5,0001")));

		GGA gga = parser.getGga();
		// S and W turn the values negative, but they stay in ddmm.mmmm form: 5213.5000 S gives
		// -5213.5. dgpsAge 1.5 comes from the fourteenth field.
		assertEquals(-5213.5, gga.getLat(), 1e-9);
		assertEquals(-2100.0, gga.getLon(), 1e-9);
		assertEquals(4, gga.getFixQuality());
		assertEquals(120.4, gga.getAlt(), 1e-9);
		assertEquals(33.1, gga.getGeoAlt(), 1e-9);
		assertEquals(1.5, gga.dgpsAge, 1e-9);
	}

	@Test
	public void checksumDecidesWhetherASentenceIsTaken() {
		String good = nmea(GGA);
		// Replaces the two checksum digits with 00, or 01 if they already are 00, so the sum is
		// always wrong.
		String wrongSum = good.substring(0, good.length() - 2) + (good.endsWith("00") ? "01" : "00");
		String lowerCase = good.substring(0, good.length() - 2) + good.substring(good.length() - 2).toLowerCase();

		assertFalse(parser.parseSentence(wrongSum));
		// A sentence without *hh is also rejected, and no rejected sentence sets a GGA.
		assertFalse(parser.parseSentence("$" + GGA));
		assertNull(parser.getGga());
		// Hex digits are accepted in lower case as well.
		assertTrue(parser.parseSentence(lowerCase));
		assertTrue(parser.parseSentence(good));
	}

	@Test
	public void sentencesOfWrongShapeOrSourceAreRejected() {
		// one field short
		assertFalse(parser.parseSentence(nmea(GGA.substring(0, GGA.length() - 1))));
		// a talker the app does not know (QZSS)
		assertFalse(parser.parseSentence(nmea(GGA.replace("GPGGA", "GQGGA"))));
		// binary data
		assertFalse(parser.parseSentence(nmea("BIN" + GGA)));
		// None of the three rejected sentences set a GGA.
		assertNull(parser.getGga());
		// the same GGA from the combined GNSS talker
		assertTrue(parser.parseSentence(nmea(GGA.replace("GPGGA", "GNGGA"))));
	}

	@Test
	public void rmcIsTakenWithElevenToThirteenFields() {
		String rmc = "GPRMC,123519,A,5213.5000,N,02100.0000,E,10.0,084.4,230394,003.1,W";

		// The base RMC has eleven fields after the talker. Twelve and thirteen are taken, fourteen
		// is not.
		assertTrue(parser.parseSentence(nmea(rmc)));
		assertTrue(parser.parseSentence(nmea(rmc + ",A")));
		assertTrue(parser.parseSentence(nmea(rmc + ",A,V")));
		assertFalse(parser.parseSentence(nmea(rmc + ",A,V,X")));
		// Speed is 10.0 knots, and 10.0 × 1.852 = 18.52 km/h. The rejected fourteen-field sentence
		// left the last accepted values in place.
		assertEquals(18.52, parser.getRmc().getSpeedInKmph(), 1e-9);
		assertEquals(84.4, parser.getRmc().getBearing(), 1e-9);
	}

	@Test
	public void gpsAndGlonassGsaPairIsMergedIntoOneFix() {
		// A GN GSA alone is held back, waiting for its pair.
		parser.parseSentence(nmea(gsa("GN", '3', "04,05,09,12", 1.8)));
		assertNull(parser.getGsa());

		parser.parseSentence(nmea(gsa("GN", '3', "65,66", 1.8)));
		GSA gsa = parser.getGsa();

		// The second GSA completes the pair: 12 + 12 slots give 24 PRNs, 4 + 2 used satellites
		// give 6, and the PDOP of 1.8 is taken over.
		assertEquals(24, gsa.getFixedprns().length);
		assertEquals(6, gsa.getSatsWithFix());
		assertEquals(1.8, gsa.getPdop(), 1e-9);
	}

	@Test
	public void satellitesOfAGsvCycleArePublishedWhenTheNextCycleStarts() {
		String first = nmea("GPGSV,2,1,05,04,45,120,40,05,30,200,35,09,10,300,20,12,60,045,44");
		String second = nmea("GPGSV,2,2,05,20,05,010,00");
		parser.parseSentence(first);
		parser.parseSentence(second);
		// Both messages of a 2-message, 5-satellite cycle are in, yet nothing is published yet.
		assertEquals(0, parser.getGsv().length);

		// The first message of the next cycle publishes the previous cycle in order, so gsv[3] is
		// PRN 12 with SNR 44 and gsv[4] is PRN 20.
		parser.parseSentence(first);

		GSV[] gsv = parser.getGsv();
		assertEquals(5, gsv.length);
		assertEquals(20, gsv[4].getPrn());
		assertEquals(44, gsv[3].getSnr(), 1e-9);
	}

	@Test
	public void pltitGivesRangeInMetersAndAzimuth() {
		assertTrue(parser.parseSentence(nmea("PLTIT,HV,40.0,F,45.5,D,-2.0,D,40.1,F")));

		PLTIT pltit = parser.getPltit();
		// 40.0 F is feet: 40 × 0.3048 = 12.192 m. The azimuth 45.5 is in degrees.
		assertEquals(12.192, pltit.getDistanceInMeters(), 1e-9);
		assertEquals(45.5, pltit.getAzimuth(), 1e-9);

		parser.parseSentence(nmea("PLTIT,HV,12.3,M,90.0,D,-2.0,D,12.4,M"));
		assertEquals(12.3, parser.getPltit().getDistanceInMeters(), 1e-9);
		parser.parseSentence(nmea("PLTIT,HV,10.0,Y,90.0,D,-2.0,D,10.1,Y"));
		// M is kept as metres, and Y is yards: 10 × 0.9144 = 9.144 m.
		assertEquals(9.144, parser.getPltit().getDistanceInMeters(), 1e-9);
	}

	/**
	 * A GSA sentence body with the given PRNs in its twelve slots.
	 */
	static String gsa(String talker, char fix, String prns, double pdop) {
		// The PRNs fill the first slots in order, and the remaining slots of the twelve stay
		// empty.
		String[] used = prns.split(",");
		StringBuilder sb = new StringBuilder(talker + "GSA,A," + fix);
		for (int i = 0; i < 12; i++) {
			sb.append(',').append(i < used.length ? used[i] : "");
		}
		// The given PDOP is followed by fixed HDOP and VDOP values.
		sb.append(',').append(pdop).append(",0.9,1.5");
		return sb.toString();
	}
}
