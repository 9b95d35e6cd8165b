package pl.com.norveno.android.libs.gps;

import android.content.Context;

import org.robolectric.util.ReflectionHelpers;

import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;

/**
 * What the GPS tests share: fresh singletons on the test's application, and NMEA sentences with
 * their checksum.
 */
public final class GpsTestSupport {

	private GpsTestSupport() {
	}

	/**
	 * The singletons outlive a test's application, so each test sets them up anew.
	 */
	public static void initGps(Context context) {
		ReflectionHelpers.setStaticField(GpsProperties.class, "instance", null);
		ReflectionHelpers.setStaticField(GpsComponentFactory.class, "instance", null);
		GpsComponentFactory.initInstance(context);
		ConstellationHelper.initInstance(context);
	}

	/**
	 * "GPGGA,..." gives "$GPGGA,...*hh".
	 */
	public static String nmea(String body) {
		int checksum = 0;
		for (char c : body.toCharArray()) {
			checksum ^= c;
		}
		return String.format("$%s*%02X", body, checksum);
	}
}
