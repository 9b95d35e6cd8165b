package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;

import pl.com.norveno.android.mapview.MapViewBase;

/**
 * A tool started by the user (survey, coordinates, extent picker); at most one runs at a time.
 */
public interface CustomMapTool extends MapTool {

	boolean canBeReplacedByCustomTool(CustomMapTool tool);

	void onParentActivityResult(int requestCode, int resultCode, Intent data);

	void onBackPressed();

	/**
	 * Adds the tool's buttons to the map toolbar.
	 */
	boolean addMapToolbarItems(MapViewBase mapView);
}
