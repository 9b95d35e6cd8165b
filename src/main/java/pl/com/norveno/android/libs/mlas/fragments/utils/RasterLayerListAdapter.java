/*
 * Adapts raster layers to the shared MapLayerListAdapter, fixing both of its boolean options to
 * false. Rows, events and the list handling come from the base class.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * Rows of raster layers: no attribute table button.
 */
public class RasterLayerListAdapter extends MapLayerListAdapter {

	public RasterLayerListAdapter(Context context, MapLayerListEventListener listener, List<MapLayer> mapLayerList) {
		super(context, listener, false, mapLayerList, false);
	}
}
