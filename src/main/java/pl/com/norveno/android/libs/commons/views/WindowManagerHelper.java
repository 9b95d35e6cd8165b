package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Internal helper class for obtaining {@link WindowManager} properties easily.
 * Currently supported properties are listed in the series of {@code getSth}
 * methods.
 * <p>
 * Please note, that method names reflect names of certain
 * {@link WindowManager} or {@link android.view.Display} methods.
 *
 */
public class WindowManagerHelper {

    private final WindowManager winManager;

    /**
     * The context must return a WindowManager for WINDOW_SERVICE, or the cast throws.
     */
    public WindowManagerHelper(Context context) {
        this((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    public WindowManagerHelper(WindowManager winManager) {
        this.winManager = winManager;
    }

    /**
     * Returns display rotation based on
     * {@link android.view.Display#getRotation()}.
     *
     * @return device screen rotation in radians
     */
    public double getDisplayRotationInRad() {
    	return getRotationInRad(winManager.getDefaultDisplay().getRotation());
    }

	/**
	 * Transforms one of <code>Display.ROTATION_#</code> constants
	 * to radians.
	 *
	 * @param rotation a result of
	 * {@link android.view.Display#getRotation() Display.getRotation()}
	 * @return corresponding rotation in radians.
	 */
	private static double getRotationInRad(int rotation) {
		// Each quarter turn adds pi/2. For example, ROTATION_270 gives 3*pi/2, about 4.712.
		switch (rotation) {
		case Surface.ROTATION_0: // 0
			return 0;
		case Surface.ROTATION_90: // 1
			return Math.PI / 2;
		case Surface.ROTATION_180: // 2
			return Math.PI;
		case Surface.ROTATION_270: // 3
			return 3 * Math.PI / 2;
		// Any other value throws rather than guessing an angle.
		default:
			throw new IllegalArgumentException(String.format(
					"Unexpected value of displayRotation: %d.",
					rotation));
		}
	}

}
