/*
 * Tells whether a PRN belongs to GLONASS or BeiDou by comparing it with inclusive bounds read once
 * from integer resources. The bounds live in a singleton that initInstance must create before any
 * query. Without it, each query throws IllegalStateException.
 */
package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.res.Resources;

import pl.com.norveno.android.libs.gps.R;

/**
 * Tells the constellation of a satellite from its PRN, with the PRN ranges from the resources
 * (GLONASS 65-96, BeiDou 201-237 as Android numbers them).
 */
public class ConstellationHelper {

	private static ConstellationHelper instance;

	private final int glonassMin;
	private final int glonassMax;
	private final int beidouMin;
	private final int beidouMax;

	private ConstellationHelper(Resources resources) {
		glonassMin = resources.getInteger(R.integer.glonass_min_prn);
		glonassMax = resources.getInteger(R.integer.glonass_max_prn);
		beidouMin = resources.getInteger(R.integer.beidou_min_prn);
		beidouMax = resources.getInteger(R.integer.beidou_max_prn);
	}

	/**
	 * Every call builds a new instance with freshly read bounds, replacing any earlier one.
	 */
	public static synchronized void initInstance(Context context) {
		instance = new ConstellationHelper(context.getResources());
	}

	private static ConstellationHelper getInstance() {
		if (instance == null) {
			throw new IllegalStateException("ConstellationHelper not initialised");
		}
		return instance;
	}

	public static boolean isSatelliteGlonass(int prn) {
		ConstellationHelper helper = getInstance();
		// Both bounds are inclusive. With bounds 65 and 96, PRNs 65 and 96 count as GLONASS, while
		// 64 and 97 do not.
		return prn >= helper.glonassMin && prn <= helper.glonassMax;
	}

	public static boolean isSatelliteBeidou(int prn) {
		ConstellationHelper helper = getInstance();
		return prn >= helper.beidouMin && prn <= helper.beidouMax;
	}
}
