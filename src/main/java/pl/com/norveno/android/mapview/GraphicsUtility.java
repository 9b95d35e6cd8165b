package pl.com.norveno.android.mapview;

import android.graphics.Matrix;

public final class GraphicsUtility {

	private GraphicsUtility() {
	}

	/**
	 * @return a new identity matrix
	 */
	public static Matrix getNeutralMatrix() {
		return new Matrix();
	}
}
