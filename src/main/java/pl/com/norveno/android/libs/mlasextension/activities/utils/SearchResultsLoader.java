/*
 * Searches the vector database, off the main thread, for objects in which each comma-separated
 * part of the query starts the value of a different searchable attribute. Searchable attributes
 * come from the metadata database, grouped by vector layer. For each layer one SQL query fetches
 * candidate rows, and getMatches with assignPart checks that every part gets its own attribute.
 * Matching rows become SearchResult entries with a zoom extent and a flag telling whether the
 * layer is shown on the current map.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SearchResultsLoader extends AsyncTaskLoader<List<SearchResult>> {

	/**
	 * The cap counts results across all layers together, not per layer.
	 */
	public static final int MAX_RESULTS = 100;
	private static final String TAG = SearchResultsLoader.class.getSimpleName();
	/**
	 * Converted into units of the last map CRS and passed to expandToIfSmaller for each result
	 * extent.
	 */
	private static final double MIN_ZOOM_EXTENT_METERS = 80;
	private static final String QUERY_PART_DELIMITER = ",";

	private final MetaDatabaseHelper helper;
	private final String queryText;

	public SearchResultsLoader(final Context context, final MetaDatabaseHelper helper, final String queryText) {
		super(context);
		this.helper = helper;
		this.queryText = queryText;
	}

	@Override
	public List<SearchResult> loadInBackground() {
		try {
			final Dao<LayerVectorAttribute, Integer> layerAttributesDao = helper.getDaoFor(LayerVectorAttribute.class);
			final List<LayerVectorAttribute> layerAttributes = layerAttributesDao.queryForEq("searchable", true);

			// Null here means no attribute is searchable at all, which callers can tell apart from
			// the empty list returned for an empty query.
			if (layerAttributes.isEmpty()) {
				return null;
			} else if (TextUtils.isEmpty(queryText)) {
				return Collections.emptyList();
			} else {
				final AMLDatabase db = AMLDatabase.getInstance();

				final List<String> queryParts;
				// "Park, , Main" gives "park" and "main": parts are trimmed, blank ones dropped
				// and the rest lowercased in the default locale.
				if (queryText.contains(QUERY_PART_DELIMITER)) {
					final String[] queryPartsArray = queryText.split(QUERY_PART_DELIMITER);
					queryParts = new ArrayList<>(queryPartsArray.length);
					for (final String part : queryPartsArray) {
						final String trimmed = part.trim();
						if (!TextUtils.isEmpty(trimmed)) {
							queryParts.add(trimmed.toLowerCase(Locale.getDefault()));
						}
					}
				} else {
					if (queryText.trim().isEmpty()) {
						return Collections.emptyList();
					}
					queryParts = Collections.singletonList(queryText.trim().toLowerCase(Locale.getDefault()));
				}

				final String[] lowercaseQueryParts = new String[queryParts.size()];

				for (int i = 0; i < lowercaseQueryParts.length; i++) {
					lowercaseQueryParts[i] = queryParts.get(i).toLowerCase(Locale.getDefault());
				}

				// jesli mam dwie warstwy vector i w kazdej jest kilka atrybutow
				// searchable, to nie zrobie jednego zapytania dla kazdej - zrobie
				// po jednej na warstwe vector - trzymajac tu najpierw mape

				final Map<Integer, List<LayerVectorAttribute>> layerAttibutesMap = new HashMap<>();
				for (final LayerVectorAttribute attr : layerAttributes) {
					final List<LayerVectorAttribute> attributesOfTheLayer;

					if (layerAttibutesMap.containsKey(attr.getLayerVector().getId())) {
						attributesOfTheLayer = layerAttibutesMap.get(attr.getLayerVector().getId());
						attributesOfTheLayer.add(attr);
					} else {
						attributesOfTheLayer = new ArrayList<>();
						attributesOfTheLayer.add(attr);
						layerAttibutesMap.put(attr.getLayerVector().getId(), attributesOfTheLayer);
					}
				}

				final List<SearchResult> result = new ArrayList<>();
				final AppProperties appProperties = AppProperties.getInstance();
				// Extents are computed in the CRS of the last shown map, and layer visibility is
				// checked against the selected map.
				final int mapSridNumberForZoom = appProperties.getLastMapSrid();
				final int currentMapId = appProperties.getSelectedMapId();
				// One holder per part, reused for every row; getMatches overwrites the first
				// entries on each row.
				QueryMatch[] queryMatches = new QueryMatch[queryParts.size()];

				for (int i = 0; i < queryMatches.length; i++) {
					queryMatches[i] = new QueryMatch();
				}

				// A loader stopped before any layer is searched returns an empty list.
				if (!isStarted()) {
					return new ArrayList<>();
				}
				final double nfZoom = db.nMetersInCrs(MIN_ZOOM_EXTENT_METERS, mapSridNumberForZoom);
				int resultsCount = 0;
				for (final Integer layerId : layerAttibutesMap.keySet()) {
					// A stopped loader or a reached cap ends the search and returns what was found
					// so far.
					if (!isStarted() || resultsCount >= MAX_RESULTS) {
						return result;
					}

					final List<LayerVectorAttribute> layersAttrs = layerAttibutesMap.get(layerId);
					// All attributes in this list share one vector layer, so the first one stands
					// for it.
					final LayerVector vectorLayerData = layersAttrs.get(0).getLayerVector();

					// Each part needs a distinct attribute, so a layer with two searchable
					// attributes can never satisfy three parts and is skipped before any query.
					if (layersAttrs.size() < queryParts.size()) {
						//najpierw sprawdzamy po ilosci atrybutow
						continue;
					}

					final Layer layerMetaData = QueryHelper.getLayerForLayerData(helper, vectorLayerData);

					final Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
					final QueryBuilder<MapLayer, Integer> mapLayerBuilder = mapLayerDao.queryBuilder();
					// Counts links of this layer that are visible and belong to the selected map
					// or to no map; or(2) joins the two map_id clauses before the ANDs.
					final Where<MapLayer, Integer> mapLayerWhere = mapLayerBuilder.where().eq("map_id",
							currentMapId).isNull("map_id").or(2).and().eq("layer_id", layerMetaData.getId()).and()
							.eq("visible", true);

					final long count = mapLayerBuilder.countOf();
					final boolean layerVisible;
					if (count > 0) {
						layerVisible = true;
					} else {
						layerVisible = false;
					}
					final String sql = prepareQueryFor(vectorLayerData.getDataTableName(), layersAttrs, queryParts);
					final Stmt statement = db.prepare(sql);
					try {

						// The finally block closes the statement even when the cap is reached
						// inside the loop and the method returns.
						while (statement.step() && isStarted()) {

							int matches = getMatches(statement, queryMatches, layersAttrs, queryParts, lowercaseQueryParts);

							// The SQL keeps rows where any part fits any column; only rows where
							// every part got its own attribute become results.
							if (matches == queryParts.size()) {
								resultsCount++;

								final List<String> found = new ArrayList<>(matches);
								final List<String> foundAttributeNames = new ArrayList<>(matches);
								for (int i = 0; i < matches; i++) {
									foundAttributeNames.add(queryMatches[i].attributeName);
									found.add(queryMatches[i].value);
								}
								// Column 0 is PK_UID, as prepareQueryFor puts it first.
								final long pk_uid = statement.column_long(0);
								final MapExtent ext = db.getGeometryExtent(vectorLayerData.getDataTableName(), pk_uid, vectorLayerData.getCrs(),
										mapSridNumberForZoom).expandToIfSmaller(nfZoom);

								result.add(new SearchResult(pk_uid, vectorLayerData.getDataTableName(), ext, found, layerMetaData.getName(),
										foundAttributeNames, layerVisible));

								if (resultsCount >= MAX_RESULTS) {
									return result;
								}
							}

						}
					} finally {
						statement.close();
					}
				}

				return result;
			}
		} catch (final SQLException e) {
			// Both kinds of failure fall through to an empty list, dropping results already
			// gathered.
			Log.e(TAG, "Error accessing metabase while searching objects");
		} catch (final dorvoza.Exception e) {
			Log.e(TAG, "Error accessing vector db while searching objects");
		}
		return new ArrayList<>();
	}

	/**
	 * Each part takes an attribute not taken by another part whose value starts with the part,
	 * compared either as written or lowercased. An earlier part gives up its attribute when it can
	 * take another one instead. Returns how many parts found an attribute.
	 */
	private int getMatches(final Stmt statement, final QueryMatch[] queryMatches,
			final List<LayerVectorAttribute> layersAttrs, final List<String> queryParts, final String[] lowercaseQueryParts)
			throws dorvoza.Exception {
		int matches = 0;
		final String[] contents = new String[layersAttrs.size()];
		for (int i = 0; i < contents.length; i++) {
			// Column 0 holds PK_UID, so attribute i is read from column i + 1, in the order
			// prepareQueryFor listed the columns.
			contents[i] = statement.column_string(i + 1);
		}
		// owners maps an attribute name to the part holding it; chosen holds, for each part, the
		// index of its attribute or -1.
		final Map<String, Integer> owners = new HashMap<>();
		final int[] chosen = new int[lowercaseQueryParts.length];
		Arrays.fill(chosen, -1);

		for (int j = 0; j < lowercaseQueryParts.length; j++) {
			assignPart(j, contents, layersAttrs, queryParts, lowercaseQueryParts, owners, chosen, new HashSet<String>());
		}
		// Matched parts are packed into the front of queryMatches in part order, skipping parts
		// that found nothing.
		for (int j = 0; j < chosen.length; j++) {
			if (chosen[j] >= 0) {
				queryMatches[matches].attributeName = layersAttrs.get(chosen[j]).getName();
				queryMatches[matches].value = contents[chosen[j]];
				matches++;
			}
		}
		return matches;
	}

	/**
	 * Tries to give part j an attribute whose content starts with it, taking one from its owner
	 * when that owner can move elsewhere. With parts "ma" and "mar" and contents A "mark" and B
	 * "maple": "ma" first takes A; "mar" also wants A, so "ma" is retried, skips A as visited and
	 * takes B, and "mar" gets A. Returns false when nothing is found, leaving chosen[j] unchanged.
	 */
	private boolean assignPart(final int j, final String[] contents, final List<LayerVectorAttribute> layersAttrs,
			final List<String> queryParts, final String[] lowercaseQueryParts, final Map<String, Integer> owners,
			final int[] chosen, final Set<String> visited) {
		for (int i = 0; i < contents.length; i++) {
			final String attrContent = contents[i];
			if (attrContent == null || !(attrContent.startsWith(queryParts.get(j))
					|| attrContent.toLowerCase(Locale.getDefault()).startsWith(lowercaseQueryParts[j]))) {
				continue;
			}
			// Attributes are told apart by name, so two sharing a name count as one.
			final String name = layersAttrs.get(i).getName();
			// The visited set keeps one search from trying the same attribute twice, which is what
			// ends the recursion.
			if (!visited.add(name)) {
				continue;
			}
			final Integer owner = owners.get(name);
			if (owner == null || assignPart(owner, contents, layersAttrs, queryParts, lowercaseQueryParts, owners, chosen, visited)) {
				owners.put(name, j);
				chosen[j] = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds SELECT PK_UID and then each attribute column in list order, with a WHERE of OR-ed
	 * tests, one for each pair of column and part, on the column's first part-length characters.
	 * Columns name and city with part "ma" give tests LOWER(SUBSTR(name, 1, 2)) LIKE LOWER('ma')
	 * and the same for city.
	 */
	private String prepareQueryFor(final String table, final List<LayerVectorAttribute> layersAttrs, final List<String> queryParts) {
		final StringBuilder sql = new StringBuilder();
		sql.append("SELECT PK_UID");
		final StringBuilder where = new StringBuilder();

		for (final LayerVectorAttribute lva : layersAttrs) {
			sql.append(", ");
			sql.append(lva.getColumnName());

			for (final String part : queryParts) {
				if (where.length() > 0) {
					where.append(" OR ");
				}

				where.append("LOWER(");
				where.append("SUBSTR(");
				where.append(lva.getColumnName());
				where.append(", 1, ");
				where.append(part.length());
				where.append(")");
				where.append(") LIKE LOWER(");
				where.append(DatabaseUtils.sqlEscapeString(part));
				where.append(")");
			}
		}

		sql.append(" FROM ");
		sql.append(table);
		sql.append(" WHERE ");
		sql.append(where.toString());

		sql.append(" COLLATE NOCASE");
		return sql.toString();
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public void deliverResult(final List<SearchResult> searchResults) {
		// A result that arrives after the loader stopped is dropped instead of delivered.
		if (isStarted()) {
			super.deliverResult(searchResults);
		}
	}

	/**
	 * Holds the attribute name and value matched by one query part in the current row.
	 */
	private static class QueryMatch {
		private String attributeName;
		private String value;
	}
}
