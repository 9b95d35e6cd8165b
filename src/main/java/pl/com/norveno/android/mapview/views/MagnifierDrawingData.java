package pl.com.norveno.android.mapview.views;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Rectangles of one magnifier frame: the source area on the map view, the magnifier itself and
 * the place in the map buffer the magnified area is drawn from.
 */
public class MagnifierDrawingData {
	/** area of the map view that is magnified */
	public final Rect mapCanvasRect = new Rect();
	/** magnifier rectangle in its own view */
	public final Rect magnifierRect = new Rect();
	/** magnifier rectangle on the map view (below the action bar) */
	public final Rect magnifierMapRect = new Rect();
	/** size of the map view the data was built for */
	public final Point canvasSize = new Point();

	public MagnifierDrawingData() {
	}

	public void setCanvasSize(int width, int height) {
		canvasSize.set(width, height);
	}

	public void setMapViewRect(int left, int top, int right, int bottom) {
		mapCanvasRect.set(left, top, right, bottom);
	}

	public void setMagnifierRect(int left, int top, int right, int bottom) {
		magnifierRect.set(left, top, right, bottom);
	}

	public void setMagnifierMapRect(int left, int top, int right, int bottom) {
		magnifierMapRect.set(left, top, right, bottom);
	}
}
