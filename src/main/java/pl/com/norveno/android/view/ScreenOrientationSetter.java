package pl.com.norveno.android.view;

/**
 * Screen auto-rotation choices, with the value of the system ACCELEROMETER_ROTATION setting.
 */
public final class ScreenOrientationSetter {

	private ScreenOrientationSetter() {
	}

	public enum Orientation {
		DISABLED(0), ENABLED(1);

		public final int enabled;

		Orientation(int enabled) {
			this.enabled = enabled;
		}

		/**
		 * @param enabled the system setting value (0 or 1)
		 */
		public static Orientation valueOf(int enabled) {
			return enabled == 0 ? DISABLED : ENABLED;
		}
	}
}
