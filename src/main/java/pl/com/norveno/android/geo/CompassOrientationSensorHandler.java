/*
 * Reports the compass azimuth from the single deprecated orientation sensor. Starting looks up
 * that sensor and registers a listener; with no sensor the handler quietly stays uninitialized,
 * and a failed registration clears the references and throws. Each event's first value, the
 * azimuth in degrees, is converted to radians and passed with the event timestamp to the listener
 * set through setAzimuthChangeListener, the same unit the accelerometer-based handler delivers.
 * Stopping unregisters the listener and clears the references.
 */
package pl.com.norveno.android.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * Uses Orientation Sensor (Deprecated) to monitor orientation of Android Device
 * 
 *
 */
public class CompassOrientationSensorHandler extends StartableComponentBase
		implements CompassSensorHandler {

	final static String TAG = CompassOrientationSensorHandler.class
			.getSimpleName();
	final static boolean DEBUG = false;

	private SensorManager sensorManager = null;
	private CompassAzimuthChangeListener onAzimuthChangeListener = null;

	private Sensor orientationSensor = null;
	private boolean initialized = false;

	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);

		this.sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		this.orientationSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// Unlike the accelerometer-based handler, no warning is logged here; isInitialized simply
		// stays false.
		if (this.orientationSensor == null) {
			this.sensorManager = null;
			return;
		}

		boolean listenerRegistered = sensorManager.registerListener(
				this.orientationEventListener, orientationSensor,
				SensorManager.SENSOR_DELAY_NORMAL);

		if (!listenerRegistered) {
			this.orientationSensor = null;
			this.sensorManager = null;
			throw new IllegalStateException(
					"Sensor event listener registration failed.");
		}

		this.initialized = true;
	}

	@Override
	protected void stopComponentInstance() {
		this.initialized = false;
		if (this.sensorManager != null) {
			if (this.orientationSensor != null) {
				this.sensorManager.unregisterListener(
						this.orientationEventListener, this.orientationSensor);
				this.orientationSensor = null;
			}
			this.sensorManager = null;
		}
		super.stopComponentInstance();
	}

	@Override
	public boolean isInitialized() {
		return this.initialized;
	}

	@Override
	public void setAzimuthChangeListener(CompassAzimuthChangeListener listener) {
		this.onAzimuthChangeListener = listener;
	}

	private void raiseOnAzimuthChange(CompassAzimuthChangeData compassData) {
		// Without a listener the reading is simply dropped.
		if (this.onAzimuthChangeListener != null)
			this.onAzimuthChangeListener.onAzimuthChange(compassData);
	}

	private final SensorEventListener orientationEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events from any other sensor are ignored.
			if (event.sensor != orientationSensor)
				return;

			// The sensor reports degrees, so 90 becomes about 1.571 radians.
			double azimuth = Math.toRadians(event.values[0]);

			raiseOnAzimuthChange(new CompassAzimuthChangeData((float) azimuth,
					event.timestamp));
		}
	};
}
