package pl.com.norveno.android.libs.gps.nmea;

import java.util.Calendar;

/**
 * Parsed NMEA GGA sentence: time, position (ddmm.mmmm as sent), fix quality, satellites in use,
 * HDOP, altitude, geoid separation and age of differential corrections.
 */
public class GGA {
	// time in milis, when the sentence was parsed
	public final long dataTime;
	public final Calendar utc;
	public final double lat;
	public final char ns;
	public final double lon;
	public final char we;
	public final int fixQuality;
	public final int satsUsed;
	public final double hdop;
	public final double alt;
	public final double geoidSep;
	public final double dgpsAge;
	public final long updateTime;
	public final String stationId;

	public GGA(long dataTime, Calendar utc, double lat, char ns, double lon, char we, int fixQuality,
			int satsUsed, double hdop, double alt, double geoidSep, double dgpsAge, long updateTime,
			String stationId) {
		this.dataTime = dataTime;
		this.utc = utc;
		this.lat = lat;
		this.ns = ns;
		this.lon = lon;
		this.we = we;
		this.fixQuality = fixQuality;
		this.satsUsed = satsUsed;
		this.hdop = hdop;
		this.alt = alt;
		this.geoidSep = geoidSep;
		this.dgpsAge = dgpsAge;
		this.updateTime = updateTime;
		this.stationId = stationId;
	}

	/**
	 * Latitude in ddmm.mmmm, negative on the southern hemisphere.
	 */
	public double getLat() {
		return ns == 'S' || ns == 's' ? -lat : lat;
	}

	/**
	 * Longitude in dddmm.mmmm, negative west of Greenwich.
	 */
	public double getLon() {
		return we == 'W' || we == 'w' ? -lon : lon;
	}

	public double getAlt() {
		return alt;
	}

	/**
	 * Geoid separation (ondulation) in meters.
	 */
	public double getGeoAlt() {
		return geoidSep;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public int getFixQuality() {
		return fixQuality;
	}
}
