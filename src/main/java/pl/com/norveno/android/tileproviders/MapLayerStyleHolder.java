/*
 * Reads the SLD rules of each given map layer once, at construction, and serves them by map layer
 * id.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;

/**
 * The style rules of map layers, read once from their SLD styles.
 */
public class MapLayerStyleHolder {

	private static final String TAG = MapLayerStyleHolder.class.getSimpleName();

	private final SparseArray<List<Rule>> rulesByMapLayer = new SparseArray<List<Rule>>();

	public MapLayerStyleHolder(Context context, MetaDatabaseHelper helper, List<MapLayer> mapLayers,
			DisplayMetrics displayMetrics) {
		for (MapLayer mapLayer : mapLayers) {
			List<Rule> rules = new ArrayList<Rule>();
			try {
				// Fills in layer data that is not loaded yet.
				if (mapLayer.getLayer() != null && mapLayer.getLayer().getData() == null)
					QueryHelper.getLayerData(helper, mapLayer.getLayer());
				Style style = mapLayer.getStyle();
				if (style != null) {
					// A style with an id but no SLD text is reloaded from the database before its
					// rules are built.
					if (style.getSldXml() == null && style.getId() != null)
						helper.getDaoFor(Style.class).refresh(style);
					rules = SldHelper.getRulesForStyle(context, style, displayMetrics);
				}
			} catch (SQLException | IOException e) {
				Log.e(TAG, "Cannot read the style of " + mapLayer.getName() + ": " + e.getMessage());
			}
			// Every layer gets an entry, with an empty list when reading failed; a repeated id
			// keeps the later list.
			rulesByMapLayer.put(mapLayer.getId(), rules);
		}
	}

	/**
	 * @return the rules of the map layer's style (empty for an unknown layer)
	 */
	public List<Rule> getStyleRulesForLayer(int mapLayerId) {
		List<Rule> rules = rulesByMapLayer.get(mapLayerId);
		// An unknown id yields a new empty list on each call.
		return rules == null ? new ArrayList<Rule>() : rules;
	}
}
