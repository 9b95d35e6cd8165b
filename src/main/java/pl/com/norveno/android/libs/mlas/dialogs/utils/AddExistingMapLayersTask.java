/*
 * Links chosen Layer rows to the current map on a background thread and reports back through a
 * handler interface that the host implements. onPreExecute shows progress, doInBackground creates
 * one MapLayer per passed layer, and onPostExecute hides progress. Only on success does it ask the
 * host to refresh the list of the type given to the constructor. The static findLayersNotOnMap
 * supplies candidates: layers of a type group minus those already linked to a given map.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Puts layers that are already in the database on the current map, each visible and last in the
 * order of its type.
 */
public class AddExistingMapLayersTask extends AsyncTask<Layer, Void, Boolean> {

	private static final String TAG = AddExistingMapLayersTask.class.getSimpleName();

	/**
	 * getHelper is called on the background thread. getContext, the progress methods and
	 * onLayerListUpdated are called on the UI thread.
	 */
	public interface AddExistingMapLayersHandler {
		MetaDatabaseHelper getHelper();

		Activity getContext();

		void showProgress(String message);

		void hideProgress();

		void onLayerListUpdated(String layerType);
	}

	private final AddExistingMapLayersHandler handler;
	private final String layerType;

	public AddExistingMapLayersTask(AddExistingMapLayersHandler handler, String layerType) {
		this.handler = handler;
		this.layerType = layerType;
	}

	@Override
	protected void onPreExecute() {
		handler.showProgress(handler.getContext().getString(R.string.adding_layers_progress));
	}

	@Override
	protected Boolean doInBackground(Layer... layers) {
		MetaDatabaseHelper helper = handler.getHelper();
		try {
			Map map = QueryHelper.getCurrentMap(helper);
			// With no current map nothing is written. The host only gets its progress hidden, not
			// a list refresh.
			if (map == null) {
				return false;
			}
			Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
			for (Layer layer : layers) {
				MapLayer mapLayer = new MapLayer();
				mapLayer.setLayer(layer);
				mapLayer.setMap(map);
				mapLayer.setName(layer.getName());
				mapLayer.setVisible(true);
				// The key is requested again for each layer after the previous row was created, so
				// each query sees the layers already added in this loop.
				mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, map.getId(), layer.getType()));
				// A failure part-way leaves the rows created before it in place, yet the task
				// returns false and no refresh follows.
				mapLayerDao.create(mapLayer);
			}
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "Cannot add layers to map: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handler.hideProgress();
		if (result) {
			handler.onLayerListUpdated(layerType);
		}
	}

	/**
	 * Layers of the given kind that the current map does not show yet: RASTER also takes
	 * GeoPackage rasters, WMS all online layers (WMS, TMS, WMTS).
	 */
	public static List<Layer> findLayersNotOnMap(MetaDatabaseHelper helper, String layerType, int mapId) throws SQLException {
		List<String> types = new ArrayList<String>();
		types.add(layerType);
		// Example: RASTER queries RASTER and GP_RASTER, WMS queries WMS, TMS and WMTS, and any
		// other type queries only itself.
		if (Layer.LayerType.RASTER.toString().equals(layerType)) {
			types.add(Layer.LayerType.GP_RASTER.toString());
		} else if (Layer.LayerType.WMS.toString().equals(layerType)) {
			types.add(Layer.LayerType.TMS.toString());
			types.add(Layer.LayerType.WMTS.toString());
		}
		Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
		Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
		List<Layer> candidates = layerDao.queryBuilder().orderBy("name", true).where().in("type", types).query();
		List<MapLayer> onMap = mapLayerDao.queryBuilder().where().eq("map_id", mapId).query();
		// Collects the ids of layers already on the map, skipping MapLayers without a layer. The
		// Set makes each lookup in the filter loop constant-time.
		Set<Integer> usedIds = new HashSet<Integer>();
		for (MapLayer mapLayer : onMap) {
			if (mapLayer.getLayer() != null) {
				usedIds.add(mapLayer.getLayer().getId());
			}
		}
		// Filtering keeps the order of the candidate query, so the result stays sorted by name.
		List<Layer> result = new ArrayList<Layer>();
		for (Layer layer : candidates) {
			if (!usedIds.contains(layer.getId())) {
				result.add(layer);
			}
		}
		return result;
	}
}
