package pl.com.norveno.android.rangefinder;

import pl.com.norveno.android.libs.gps.nmea.PLTIT;

/**
 * Receives each measurement (distance and azimuth) sent by the rangefinder.
 */
public interface OnRangefinderNewPoint {
	void onRangefinderPoint(PLTIT measurement);
}
