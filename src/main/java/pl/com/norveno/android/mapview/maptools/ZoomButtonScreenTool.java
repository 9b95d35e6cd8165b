package pl.com.norveno.android.mapview.maptools;

/**
 * Animated zoom by the zoom buttons and volume keys.
 */
public class ZoomButtonScreenTool extends ZoomScreenTool {

	public ZoomButtonScreenTool(int scaleIndexOffset) {
		super(MapToolType.ZOOM_BUTTON, scaleIndexOffset);
	}
}
