package pl.com.norveno.android.mapview.maptools;

/**
 * Animated zoom started by a touch gesture (two-finger tap, double tap).
 */
public class ZoomTouchScreenTool extends ZoomScreenTool {

	public ZoomTouchScreenTool(int scaleIndexOffset) {
		super(MapToolType.ZOOM_TOUCH, scaleIndexOffset);
	}
}
