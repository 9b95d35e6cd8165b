package pl.com.norveno.android.libs.mlas.style.views;

/**
 * How a polygon is filled: not at all, with one colour, or with a pattern of marks.
 */
public enum FillStyle {
	NONE, SOLID, PATTERN
}
