package pl.com.norveno.android.apps.mlaspro7.start;

import android.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The NMEA 0183 sentences a GPS receiver sends for one fix, made from the session's position: GGA
 * (position, GPS fix or, with corrections of a given age, RTK fix, satellites in use, altitude),
 * RMC (position, time and date, standing still), GSA (3D fix with PDOP = accuracy / 6, the app's
 * metres per PDOP, and HDOP/VDOP in the proportion 0.6/0.8 of it) and GSV (the eight satellites in
 * use, spread over the sky).
 */
final class HostNmea {

	/** PRN, elevation and azimuth of the satellites the fix is made from. */
	private static final int[][] SATELLITES = {
			{ 2, 72, 45 }, { 5, 55, 120 }, { 7, 38, 200 }, { 9, 64, 290 },
			{ 13, 25, 330 }, { 16, 47, 160 }, { 21, 18, 80 }, { 27, 31, 250 } };

	private HostNmea() {
	}

	/** correctionAge: seconds since the last corrections the receiver got, or negative for none. */
	static List<String> sentences(Location fix, long time, double correctionAge) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
		utc.setTimeInMillis(time);
		String hms = String.format(Locale.ROOT, "%02d%02d%02d.%02d", utc.get(Calendar.HOUR_OF_DAY),
				utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), utc.get(Calendar.MILLISECOND) / 10);
		String date = String.format(Locale.ROOT, "%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH),
				utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
		String position = coordinate(fix.getLatitude(), 2, 'N', 'S') + "," + coordinate(fix.getLongitude(), 3, 'E', 'W');
		double pdop = (fix.hasAccuracy() ? fix.getAccuracy() : 3f) / 6.0;

		List<String> out = new ArrayList<String>();
		out.add(sentence(String.format(Locale.ROOT, "GPGGA,%s,%s,%d,%02d,%.2f,%.1f,M,0.0,M,%s,", hms, position,
				correctionAge < 0 ? 1 : 4, SATELLITES.length, 0.6 * pdop, fix.getAltitude(),
				correctionAge < 0 ? "" : String.format(Locale.ROOT, "%.1f", correctionAge))));
		out.add(sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,0.0,0.0,%s,,,A", hms, position, date)));
		StringBuilder gsa = new StringBuilder("GPGSA,A,3");
		for (int i = 0; i < 12; i++) {
			gsa.append(',');
			if (i < SATELLITES.length) {
				gsa.append(String.format(Locale.ROOT, "%02d", SATELLITES[i][0]));
			}
		}
		gsa.append(String.format(Locale.ROOT, ",%.2f,%.2f,%.2f", pdop, 0.6 * pdop, 0.8 * pdop));
		out.add(sentence(gsa.toString()));
		int count = (SATELLITES.length + 3) / 4;
		for (int n = 0; n < count; n++) {
			StringBuilder gsv = new StringBuilder(String.format(Locale.ROOT, "GPGSV,%d,%d,%02d", count, n + 1, SATELLITES.length));
			for (int i = n * 4; i < Math.min(n * 4 + 4, SATELLITES.length); i++) {
				gsv.append(String.format(Locale.ROOT, ",%02d,%02d,%03d,%02d", SATELLITES[i][0], SATELLITES[i][1],
						SATELLITES[i][2], 30 + SATELLITES[i][1] / 4));
			}
			out.add(sentence(gsv.toString()));
		}
		return out;
	}

	/** "ddmm.mmmmm,N" (or dddmm.mmmmm for a longitude). */
	private static String coordinate(double value, int degreeDigits, char positive, char negative) {
		long minutes = Math.round(Math.abs(value) * 60 * 100000);
		return String.format(Locale.ROOT, "%0" + degreeDigits + "d%08.5f,%c", minutes / 6000000, (minutes % 6000000) / 100000.0,
				value < 0 ? negative : positive);
	}

	/** "GPGGA,..." gives "$GPGGA,...*hh", the checksum being the XOR of the characters between. */
	static String sentence(String body) {
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		return String.format(Locale.ROOT, "$%s*%02X", body, checksum);
	}
}
