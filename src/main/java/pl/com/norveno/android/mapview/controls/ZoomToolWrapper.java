package pl.com.norveno.android.mapview.controls;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;

/**
 * Zooms of the map view to a screen point.
 */
public class ZoomToolWrapper {

	private final MapViewBase mapView;
	private final MapComponent mapComponent;

	public ZoomToolWrapper(MapViewBase mapView, MapComponent mapComponent) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
	}

	/**
	 * Scrolls the given screen point to the centre, then zooms by zoomLevelPlus levels.
	 */
	public void zoomToAnimation(int x, int y, int zoomLevelPlus) {
		if (!mapComponent.isInitialized())
			return;
		// positive offset: the point lies left of / above the centre
		PointF offset = mapComponent.getMapViewSettings().getOffsetFromScreenCenter(x, y);
		if (offset.x == 0 && offset.y == 0) {
			mapView.executeNavigationTool(new ZoomTouchScreenTool(zoomLevelPlus));
		} else {
			mapView.executeNavigationTools(new NavigationMapTool[] {
					new ScrollScreenTool(-offset.x, -offset.y),
					new ZoomTouchScreenTool(zoomLevelPlus) });
		}
	}

	/**
	 * Centres the map on the given screen point and sets the scale at which about one kilometre
	 * fits the screen.
	 *
	 * @return false when the map is not ready
	 */
	public boolean zoomToOneKilometerExtent(float x, float y) {
		if (!mapComponent.isInitialized())
			return false;
		mapComponent.setScreenCenter((int) x, (int) y);
		MapViewSettings settings = mapComponent.getMapViewSettings();
		mapComponent.setScaleIndex(settings.getScaleIndex() + settings.getScaleIndexOffsetForOneKilometerExtent());
		mapComponent.invalidateMapView();
		return true;
	}
}
