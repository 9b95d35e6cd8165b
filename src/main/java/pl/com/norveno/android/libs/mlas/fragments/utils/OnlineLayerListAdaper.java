package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * Rows of online (WMS, TMS, WMTS) layers: no attribute table button.
 */
public class OnlineLayerListAdaper extends MapLayerListAdapter {

	public OnlineLayerListAdaper(Context context, MapLayerListEventListener listener, List<MapLayer> mapLayerList) {
		super(context, listener, false, mapLayerList, false);
	}
}
