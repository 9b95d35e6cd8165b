/*
 * Finds, off the main thread, the layers that own at least one attribute that is visible but not
 * searchable. One grouped query over the attribute table yields one row per vector layer, and each
 * row's vector layer is then resolved to its layer metadata through QueryHelper. A database error
 * is logged and gives an empty list, dropping anything built so far.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class NonSearchableLayerVectorLoader extends AsyncTaskLoader<List<Layer>> {
	private static final String TAG = NonSearchableLayerVectorLoader.class.getSimpleName();

	private final MetaDatabaseHelper helper;

	public NonSearchableLayerVectorLoader(final Context context, final MetaDatabaseHelper helper) {
		super(context);
		this.helper = helper;
	}

	@Override
	public List<Layer> loadInBackground() {
		final List<Layer> result;
		try {
			final Dao<LayerVectorAttribute, Integer> layerAttributesDao = helper.getDaoFor(LayerVectorAttribute.class);
			final QueryBuilder<LayerVectorAttribute, Integer> builder = layerAttributesDao.queryBuilder();
			// Only the layer id column is read and rows are grouped by it, so a layer with five
			// matching attributes still yields a single row.
			builder.selectColumns("layer_vector_id").where()
					.eq("searchable", false).and().eq("visible", true);
			builder.groupBy("layer_vector_id");
			final List<LayerVectorAttribute> resultLayerAttributes = builder.query();

			final List<LayerVector> vectorLayers = new ArrayList<>(resultLayerAttributes.size());
			for (final LayerVectorAttribute layerAttribute : resultLayerAttributes) {
				final LayerVector layerVector = layerAttribute.getLayerVector();
				vectorLayers.add(layerVector);
			}

			result = new ArrayList<>(vectorLayers.size());

			for (final LayerVector vectorLayer : vectorLayers) {
				// Layers come out in the order the grouped query returned them.
				final Layer vectorNonSearchableLayer = QueryHelper.getLayerForLayerData(helper, vectorLayer);
				result.add(vectorNonSearchableLayer);
			}

		} catch (final SQLException e) {
			Log.e(TAG, "Cannot load searchable layers");
			return new ArrayList<>();
		}
		return result;
	}

	@Override
	protected void onStartLoading() {
		// A load is forced on every start, so each start queries again.
		forceLoad();
	}
}
