/*
 * Checks GpsPacketValidator.meetsQualityLimits against GpsQualityProperties built from the
 * gps_quality shared preferences. Each case clears those preferences, writes a single limit,
 * commits and then builds the properties, so each case is judged by that one limit alone. Fixes
 * come from a helper that keeps everything else constant and varies only the state name, the
 * correction age, the accuracy and how many satellites are used in the fix.
 */
package pl.com.norveno.android.gps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GST;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.rtk.RtkAccuracy;

/**
 * The GPS quality limits as the settings store them: each limit refuses the fixes below it, a
 * limit left off refuses nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsPacketValidatorTest {

	/**
	 * Adds two more satellites than satsInFix and flags only the first satsInFix as used, so a
	 * satellite limit is tested against the used ones, not all in view.
	 */
	private static GpsPacketData fix(String state, double dgpsAge, GpsAccuracy accuracy, int satsInFix) {
		ArrayList<Satellite> sats = new ArrayList<>();
		for (int i = 0; i < satsInFix + 2; i++)
			sats.add(new Satellite(0f, 0f, i + 1, 40f, i < satsInFix, Satellite.Constellation.GPS));
		return new GpsPacketData(new GpsComponentState(GpsComponentStateType.FIX, state), 21, 52, 100, 30,
				accuracy, 0f, 0f, sats, 0, dgpsAge);
	}

	private static GpsQualityProperties limits(SharedPreferences.Editor edit) {
		// commit() writes synchronously, so the limit is stored before GpsQualityProperties is
		// built from the application.
		edit.commit();
		return new GpsQualityProperties(RuntimeEnvironment.getApplication());
	}

	private static SharedPreferences.Editor quality() {
		// clear() drops every earlier limit, so nothing carries over from one case into the next.
		return RuntimeEnvironment.getApplication().getSharedPreferences("pl.com.norveno.android.gps_quality",
				Context.MODE_PRIVATE).edit().clear();
	}

	@Test
	public void eachLimitRefusesTheFixesBelowItAndAnOffLimitNone() {
		// This fix is poor in every respect: correction age 600, an invalid accuracy and no
		// satellites used. With no limit set it still passes.
		GpsPacketData poor = fix("GPS", 600, NmeaAccuracy.INVALID_ACCURACY, 0);
		assertTrue(GpsPacketValidator.meetsQualityLimits(limits(quality()), poor));

		// status 2 = RTK Float: NMEA and RTKLIB names of the states
		GpsQualityProperties status = limits(quality().putInt("gpsStatusKey", 2));
		assertTrue(GpsPacketValidator.meetsQualityLimits(status, fix("FLOAT_RTK", 0, null, 0)));
		assertTrue(GpsPacketValidator.meetsQualityLimits(status, fix("FIX", 0, null, 0)));
		// With the state limit at 2, DGPS and a plain 3D fix rank below it and are refused.
		assertFalse(GpsPacketValidator.meetsQualityLimits(status, fix("DGPS", 0, null, 0)));
		assertFalse(GpsPacketValidator.meetsQualityLimits(status, fix("3D", 0, null, 0)));

		GpsQualityProperties age = limits(quality().putInt("maxDgpsAge", 5));
		assertTrue(GpsPacketValidator.meetsQualityLimits(age, fix("RTK", 5, null, 0)));
		// The age limit is inclusive: an age of 5 passes a limit of 5, and 6 fails.
		assertFalse(GpsPacketValidator.meetsQualityLimits(age, fix("RTK", 6, null, 0)));

		GpsQualityProperties pdop = limits(quality().putFloat("maxPdop", 2f));
		assertTrue(GpsPacketValidator.meetsQualityLimits(pdop, fix("RTK", 0, new NmeaAccuracy(1.5), 0)));
		assertFalse(GpsPacketValidator.meetsQualityLimits(pdop, fix("RTK", 0, new NmeaAccuracy(3), 0)));
		// An invalid accuracy fails a PDOP limit instead of being skipped.
		assertFalse(GpsPacketValidator.meetsQualityLimits(pdop, fix("RTK", 0, NmeaAccuracy.INVALID_ACCURACY, 0)));

		// HRMS from the GST errors: 3 and 4 cm give 5 cm
		GpsQualityProperties hrms = limits(quality().putFloat("maxHrms", 0.05f));
		assertTrue(GpsPacketValidator.meetsQualityLimits(hrms, fix("RTK", 0, new RMSAccuracy(new GST(0.03, 0.04, 0.1), 1), 0)));
		// Errors of 0.06 and 0.08 give √(0.0036 + 0.0064) = 0.10 m, twice the 0.05 limit.
		assertFalse(GpsPacketValidator.meetsQualityLimits(hrms, fix("RTK", 0, new RMSAccuracy(new GST(0.06, 0.08, 0.1), 1), 0)));

		// satellites in the fix count, the ones only seen do not
		GpsQualityProperties sats = limits(quality().putInt("minSatelliteCount", 5));
		assertTrue(GpsPacketValidator.meetsQualityLimits(sats, fix("RTK", 0, null, 5)));
		// Four used satellites out of six in view fall short of the minimum of five.
		assertFalse(GpsPacketValidator.meetsQualityLimits(sats, fix("RTK", 0, null, 4)));
	}

	@Test
	public void anRtkFixWithItsAxisDeviationsIsHeldToTheLimitsAndOneWithoutThemFails() {
		GpsQualityProperties pdop = limits(quality().putFloat("maxPdop", 2f));
		// An RtkAccuracy with non-zero axis deviations is held to the PDOP limit of 2 and passes;
		// one with all-zero values fails.
		assertTrue(GpsPacketValidator.meetsQualityLimits(pdop, fix("FIX", 0, new RtkAccuracy(1.2, 0.02, new double[]{0.01, 0.02, 0.03}), 0)));
		assertFalse(GpsPacketValidator.meetsQualityLimits(pdop, fix("FIX", 0, new RtkAccuracy(0, 0, new double[]{0, 0, 0}), 0)));
	}
}
