/*
 * Loads, off the main thread, the attributes of one vector layer that are visible but not
 * searchable. A null layer id gives an empty list without touching the database. A database error
 * is logged and also gives an empty list.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class NonSearchableAttributesLoader extends AsyncTaskLoader<List<LayerVectorAttribute>> {
	private static final String TAG = NonSearchableAttributesLoader.class.getSimpleName();

	private final MetaDatabaseHelper helper;
	private final Integer layerVectorId;

	public NonSearchableAttributesLoader(final Context context, final MetaDatabaseHelper helper, final Integer layerVectorId) {
		super(context);
		this.helper = helper;
		this.layerVectorId = layerVectorId;
	}

	@Override
	public List<LayerVectorAttribute> loadInBackground() {
		final List<LayerVectorAttribute> result;
		if (layerVectorId == null) {
			result = new ArrayList<>();
		} else {
			try {
				final Dao<LayerVectorAttribute, Integer> layerAttributesDao = helper.getDaoFor(LayerVectorAttribute.class);
				// All three conditions must hold: the row belongs to this layer, has searchable
				// false and has visible true.
				result = layerAttributesDao.queryBuilder().where().eq("layer_vector_id", layerVectorId).and()
						.eq("searchable", false).and().eq("visible", true).query();
			} catch (final SQLException e) {
				Log.e(TAG, "Cannot access searchable attributes");
				return new ArrayList<>();
			}
		}

		return result;
	}

	@Override
	protected void onStartLoading() {
		// Forcing a load on every start means each start queries again rather than reusing an
		// earlier result.
		forceLoad();
	}
}
