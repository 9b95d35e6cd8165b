/*
 * Draws the magnifier overlay supplied by the map view's magnifier. When drawing data is
 * available, it can outline the magnified area with a dashed grey rectangle, or a thicker orange
 * one while the magnifier asks for a flash. It then copies the magnified map region from the map
 * buffer into that rectangle. Whether it is drawn at all follows the magnifier's visibility mode.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MagnifierDrawingData;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class MapViewMagnifierDrawing implements MapViewDrawing, Recyclable {
	
	static final Boolean DEBUG = false;
	static final String TAG = MapViewMagnifierDrawing.class.getSimpleName();
	
	private static final int FLASH_RECT_COLOR = Color.parseColor("#FFA040");
	
	private boolean enabled = false;
	private MapViewMagnifier mapViewMagnifier = null;
	
	private boolean recycled = false;
	
	private final Paint magnificationRectPaint = new Paint();
	private final Paint magnificationFlashRectPaint;

	public MapViewMagnifierDrawing(MapView mapView) {
		
		magnificationRectPaint.setColor(Color.DKGRAY);
		magnificationRectPaint.setStyle(Paint.Style.STROKE);
		// Dashes of 2 px on and 2 px off, with phase 1; setAlpha after setColor makes the grey
		// half transparent.
		magnificationRectPaint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 1));
		magnificationRectPaint.setAlpha(128);
		
		magnificationFlashRectPaint = new Paint();
		magnificationFlashRectPaint.setColor(FLASH_RECT_COLOR);
		magnificationFlashRectPaint.setStyle(Paint.Style.STROKE);
		magnificationFlashRectPaint.setStrokeWidth(3);
		
		// The magnifier is fetched once here; isEnabled checks it for null before drawing relies
		// on it.
		this.mapViewMagnifier = mapView.getMagnifier();
	}
	
	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
		// Without drawing data, nothing is drawn this frame.
		MagnifierDrawingData data = this.mapViewMagnifier.getDrawingData();
		if (data != null) {
			if (this.mapViewMagnifier.getDrawMagnificationArea()) {
				if (this.mapViewMagnifier.getDrawFlashRect()) {
					// The outline is drawn before the buffer copy into the same rectangle.
					canvas.drawRect(data.mapCanvasRect, magnificationFlashRectPaint);
				}
				else {
					canvas.drawRect(data.mapCanvasRect, magnificationRectPaint);
				}
			}
			
			mapComponent.drawMapBufferOnCanvas(canvas, data.mapCanvasRect, data.magnifierMapRect, null);
		}
	}
	
	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		// Calling equals on the constant returns false for a null mode, so the overlay is drawn
		// only in the VISIBLE mode.
		return ((this.mapViewMagnifier != null) &&
				MapViewMagnifier.VisibilityMode.VISIBLE.equals(this.mapViewMagnifier.getVisibilityMode()));
	}

	@Override
	public boolean isRecycled() {
		return this.recycled;
	}
	
	@Override
	public void recycle() {
		// The flag is written under the instance lock.
		synchronized (this) {
			this.recycled = true;
		}
	}
	
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
		}
	}

	@Override
	public String getTag() {
		return MapViewMagnifierDrawing.class.getSimpleName();
	}
}
