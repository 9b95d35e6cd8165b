package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * A tool working on the map: executed once, then finished.
 */
public interface MapTool extends Recyclable {

	void execute(MapComponent mapComponent);

	boolean isRecycled();

	void finish();

	MapToolStatus getStatus();

	void attachMapView(MapViewBase view);

	void drawOnMapView(Canvas canvas, Paint paint);

	void onSaveInstanceState(Bundle outState);

	void setOnStatusChangeListener(OnStatusChangeListener listener);

	/**
	 * @return true when a navigation tool of the given type may run beside this tool
	 */
	boolean isNavigationToolAllowed(MapToolType toolType);

	interface OnStatusChangeListener {
		void onStatusChange(MapTool tool);
	}
}
