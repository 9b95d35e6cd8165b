package pl.com.norveno.android.libs.mlas.style.views;

/**
 * How a line is drawn: solid, dashed, dashed over a line of a second colour, or not at all.
 */
public enum LineStyle {
	SOLID, DASHED, DASHED_WITH_COLOR, NONE
}
