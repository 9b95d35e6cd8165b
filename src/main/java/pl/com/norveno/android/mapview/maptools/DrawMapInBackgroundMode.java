package pl.com.norveno.android.mapview.maptools;

/**
 * How the map under a running navigation tool is drawn.
 */
public enum DrawMapInBackgroundMode {
	/** only the background; the tool draws the map itself */
	DO_NOT_DRAW,
	/** the map buffer from tiles in memory, left marked for a full redraw */
	DRAW_FROM_MEM_CACHE,
	/** the whole map */
	FULL_DRAW
}
