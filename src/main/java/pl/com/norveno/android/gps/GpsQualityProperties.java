package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * GPS quality limits (prefs "pl.com.norveno.android.gps_quality") and GPS notification settings
 * (prefs "pl.com.norveno.android.gps_validator") written by the settings screens.
 */
public class GpsQualityProperties {

	public static final int NO_VALUE_INT = -1;
	public static final float NO_VALUE_FLOAT = -1f;

	static final String QUALITY_PREFS = "pl.com.norveno.android.gps_quality";
	static final String VALIDATOR_PREFS = "pl.com.norveno.android.gps_validator";

	private final SharedPreferences quality;
	private final SharedPreferences validator;

	public GpsQualityProperties(Context context) {
		quality = context.getSharedPreferences(QUALITY_PREFS, Context.MODE_PRIVATE);
		validator = context.getSharedPreferences(VALIDATOR_PREFS, Context.MODE_PRIVATE);
	}

	/** seconds between averaged readings */
	public int getGpsInterval() {
		return quality.getInt("gpsInterval", 1);
	}

	public int getGpsAvgPoints() {
		return quality.getInt("gpsAvgPoints", 10);
	}

	/** lowest accepted fix status: 1 DGPS, 2 RTK Float, 3 RTK Fix */
	public int getGpsStatus() {
		return quality.getInt("gpsStatusKey", NO_VALUE_INT);
	}

	public int getMaxDgpsAge() {
		return quality.getInt("maxDgpsAge", NO_VALUE_INT);
	}

	public float getMaxPdop() {
		return quality.getFloat("maxPdop", NO_VALUE_FLOAT);
	}

	public float getMaxHrms() {
		return quality.getFloat("maxHrms", NO_VALUE_FLOAT);
	}

	public int getMinSatelliteCount() {
		return quality.getInt("minSatelliteCount", NO_VALUE_INT);
	}

	/** bit mask: 1 vibrate, 2 beep, 4 toast */
	public int getNoticeMode() {
		return validator.getInt("noticeMode", 3);
	}

	/** distance (m) to a go-to object that raises an alert */
	public float getMaxGotoDist() {
		return validator.getFloat("maxGotoDist", NO_VALUE_FLOAT);
	}

	public boolean isNewSurveyPointNoticeOn() {
		return validator.getInt("newSurveyPoint", 1) != NO_VALUE_INT;
	}

	public boolean isGpsQualityNoticeOn() {
		return validator.getInt("gpsQuality", NO_VALUE_INT) != NO_VALUE_INT;
	}
}
