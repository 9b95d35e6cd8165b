/*
 * A startable compass source that reports whether it is initialized and passes its readings to the
 * listener set on it.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.commons.content.StartableComponent;

/**
 * Source of compass azimuth readings.
 */
public interface CompassSensorHandler extends StartableComponent {
	boolean isInitialized();

	void setAzimuthChangeListener(CompassAzimuthChangeListener listener);
}
