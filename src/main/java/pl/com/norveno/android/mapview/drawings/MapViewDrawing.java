package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Something drawn over the map (scale bar, crosshair, panels, GPS position, magnifier).
 */
public interface MapViewDrawing {

	void drawOnCanvas(Canvas canvas, MapComponent mapComponent);

	boolean isEnabled(MapComponent mapComponent);

	String getTag();
}
