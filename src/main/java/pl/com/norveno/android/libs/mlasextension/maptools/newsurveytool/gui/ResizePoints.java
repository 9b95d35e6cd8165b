package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

/**
 * Edge marks of the edited object, by their index on the marks layer (the extent ring runs
 * left, top, right, bottom edge).
 */
public enum ResizePoints {
	LEFT(0),
	TOP(1),
	RIGHT(2),
	BOTTOM(3),
	NONE(-1);

	public final int id;

	ResizePoints(int id) {
		this.id = id;
	}

	public static ResizePoints getType(int index) {
		for (ResizePoints p : values()) {
			if (p.id == index) {
				return p;
			}
		}
		return NONE;
	}
}
