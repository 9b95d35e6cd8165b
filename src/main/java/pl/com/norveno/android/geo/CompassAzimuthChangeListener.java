/*
 * Callback receiving compass azimuth readings together with their sensor timestamps.
 */
package pl.com.norveno.android.geo;

public interface CompassAzimuthChangeListener {
	void onAzimuthChange(CompassAzimuthChangeData data);
}
