/*
 * Reports the device's compass azimuth by combining accelerometer and magnetic-field readings.
 * Starting the component looks up both default sensors and registers one shared listener on each.
 * A missing sensor leaves the handler uninitialized with only a logged warning, while a failed
 * registration undoes the work and throws. The listener keeps the latest copy of each reading;
 * once both exist, it derives a rotation matrix and orientation and passes the azimuth in radians,
 * with the event timestamp, to the listener set through setAzimuthChangeListener. Stopping
 * unregisters both sensors and clears the sensor references.
 */
package pl.com.norveno.android.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * Uses Accelerometer and Magnetic Field Sensor to monitor
 * orientation of Android Device
 * 
 *
 */
public class CompassAccelerometerMagneticFieldSensorHandler extends
		StartableComponentBase implements CompassSensorHandler {

	private static final boolean DEBUG = false;
	private static final String TAG = CompassAccelerometerMagneticFieldSensorHandler.class
			.getSimpleName();

	private SensorManager sensorManager = null;

	private Sensor accelerometerSensor = null;
	private float[] accelerometerValues = null;

	private Sensor magneticFieldSensor = null;
	private float[] magneticFieldValues = null;
	private boolean initialized = false;

	private boolean sensorReady = false;

	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);
		this.sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		this.accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer the component stays uninitialized; the manager reference is
		// dropped so stopComponentInstance has nothing to unregister.
		if (this.accelerometerSensor == null) {
			this.sensorManager = null;
			Log.w(TAG, "No default sensor of TYPE_ACCELEROMETER.");
			return;
		}

		this.magneticFieldSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (this.magneticFieldSensor == null) {
			this.accelerometerSensor = null;
			this.sensorManager = null;
			Log.w(TAG, "No default sensor of TYPE_MAGNETIC_FIELD.");
			return;
		}

		boolean accelerometerListenerRegistered = sensorManager
				.registerListener(anySensorEventListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

		boolean magneticFieldListenerRegistered = sensorManager
				.registerListener(anySensorEventListener, magneticFieldSensor,
						SensorManager.SENSOR_DELAY_NORMAL);

		// If either registration failed, the listener is removed from every sensor it was
		// registered on before the references are cleared and the exception is thrown.
		if (!(accelerometerListenerRegistered && magneticFieldListenerRegistered)) {
			this.sensorManager.unregisterListener(anySensorEventListener);
			this.accelerometerSensor = null;
			this.magneticFieldSensor = null;
			this.sensorManager = null;
			throw new IllegalStateException(
					"Sensor event listener registration failed.");
		}

		// initialized becomes true only after both listeners are registered.
		this.initialized = true;
	}

	@Override
	protected void stopComponentInstance() {
		// This is cleared first, so isInitialized reports false while the sensors are being
		// released.
		this.initialized = false;
		if (this.sensorManager != null) {
			if (this.magneticFieldSensor != null) {
				this.sensorManager.unregisterListener(
						anySensorEventListener, magneticFieldSensor);
				this.magneticFieldSensor = null;
			}

			if (this.accelerometerSensor != null) {
				this.sensorManager.unregisterListener(
						anySensorEventListener, accelerometerSensor);
				this.accelerometerSensor = null;
			}
			this.sensorManager = null;
		}
		super.stopComponentInstance();
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	private CompassAzimuthChangeListener azimuthChangeListener = null;

	@Override
	public void setAzimuthChangeListener(CompassAzimuthChangeListener listener) {
		this.azimuthChangeListener = listener;
	}

	/**
	 * One listener serves both sensors and tells their events apart by comparing event.sensor with
	 * the stored sensor references.
	 */
	private final SensorEventListener anySensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (event.sensor == magneticFieldSensor) {
				// we received a sensor event. it is a good practice to check
				// that we received the proper event
				magneticFieldValues = event.values.clone();
				// The handler is ready only once a reading from the other sensor has also arrived.
				sensorReady = accelerometerValues == null ? false : true;
			} else if (event.sensor == accelerometerSensor) {
				accelerometerValues = event.values.clone();
				sensorReady = magneticFieldValues == null ? false : true;
			} else {
				// by some reason we received sensor event for some other sensor
				return;
			}

			if (sensorReady) {
				// getRotationMatrix accepts 9- or 16-element matrices; the 4×4 form is used here,
				// and getOrientation reads that form as well.
				float[] R = new float[16];
				float[] I = new float[16];

				// This returns false when no usable matrix can be computed from the pair, for
				// example when the gravity reading is near zero during free fall.
				sensorReady = SensorManager.getRotationMatrix(R, I,
						accelerometerValues, magneticFieldValues);
				if (sensorReady) {
					float[] orientation = new float[3];
					SensorManager.getOrientation(R, orientation);
					// orientation[0] is the azimuth in radians, the rotation around the vertical
					// axis.
					onCompassAzimuthChange(orientation[0], event.timestamp);
				} else {
					// Dropping the magnetic reading makes the next computation wait for a fresh
					// magnetic event.
					magneticFieldValues = null;
				}

			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// could be a good idea to check here that the accuracy was high
			// enough
		}
	};

	private void onCompassAzimuthChange(float azimuthVal, long eventTimestamp) {
		// Without a listener the reading is simply dropped.
		if (this.azimuthChangeListener != null)
			this.azimuthChangeListener
					.onAzimuthChange(new CompassAzimuthChangeData(azimuthVal,
							eventTimestamp));
	}

}
