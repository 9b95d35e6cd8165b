package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.ColorMatrix;

/**
 * Colour filters for map drawing.
 */
public class ColorMatrixHelper {

	/**
	 * Grey scale with the CCIR 601 luma weights (0.299 R + 0.587 G + 0.114 B).
	 */
	public static void setGrayscaleCCIR601Filter(ColorMatrix colorMatrix) {
		colorMatrix.set(new float[] {
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0, 0, 0, 1, 0 });
	}

	/**
	 * Scales each colour channel by contrast and adds brightness (a fraction of 255).
	 */
	public static void setContrastFilter(ColorMatrix colorMatrix, float contrast, float brightness) {
		float offset = brightness * 255f;
		colorMatrix.set(new float[] {
				contrast, 0, 0, 0, offset,
				0, contrast, 0, 0, offset,
				0, 0, contrast, 0, offset,
				0, 0, 0, 1, 0 });
	}
}
