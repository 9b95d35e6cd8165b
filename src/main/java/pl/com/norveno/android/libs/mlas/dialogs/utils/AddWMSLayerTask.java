/*
 * Writes one WMS layer on a background thread in three steps: the LayerWms row, its Layer row, and
 * the MapLayer that links it to the current map. Back on the UI thread it either closes the
 * AddWMSActivity or shows an error toast. The activity supplies both the database helper and the
 * screen to close.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;

/**
 * Stores a new WMS layer (its data row and layer row) in the map's coordinate system and puts it
 * on the current map; the screen then closes with RESULT_OK.
 */
public class AddWMSLayerTask extends AsyncTask<WMSLayerParams, Void, Boolean> {

	private static final String TAG = AddWMSLayerTask.class.getSimpleName();

	private final AddWMSActivity activity;

	public AddWMSLayerTask(AddWMSActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(WMSLayerParams... params) {
		// Only the first params object is read, so execute must be given at least one.
		WMSLayerParams p = params[0];
		MetaDatabaseHelper helper = activity.getHelper();
		try {
			Map map = QueryHelper.getCurrentMap(helper);
			if (map == null) {
				return false;
			}
			LayerWms layerWms = new LayerWms();
			layerWms.setWmsServer(p.wmsServer);
			layerWms.setCrs(map.getCrs());
			layerWms.setLayerAndStyleList(p.selectedLayers);
			helper.getDaoFor(LayerWms.class).create(layerWms);
			// A null or empty title falls back to the server name. The chosen name labels both the
			// Layer and the MapLayer.
			String name = TextUtils.isEmpty(p.title) ? p.wmsServer.getName() : p.title;
			Layer layer = layerWms.createCorespondingLayer(helper, name);
			MapLayer mapLayer = new MapLayer();
			mapLayer.setLayer(layer);
			mapLayer.setMap(map);
			mapLayer.setName(name);
			mapLayer.setVisible(true);
			// The new layer goes after the existing layers of its type on this map.
			mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, map.getId(), layer.getType()));
			helper.getDaoFor(MapLayer.class).create(mapLayer);
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "Cannot create WMS layer: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// The cache is cleared only on success, before the result is set. On failure the
			// screen stays open for another try.
			activity.clearCache();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			Toast.makeText(activity, R.string.wms_layer_create_failed, Toast.LENGTH_LONG).show();
		}
	}
}
