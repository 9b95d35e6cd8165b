/*
 * Result holder whose fields are final and set only by the constructor; the two lists are kept as
 * passed, not copied.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * One object found by the attribute search: its row, extent and the matching values.
 */
public class SearchResult {

	public final long pkUid;
	public final String table;
	public final MapExtent extent;
	/**
	 * values and attributeNames are stored independently; nothing here checks that they have the
	 * same length.
	 */
	public final List<String> values;
	public final String layerName;
	public final List<String> attributeNames;
	public final boolean layerVisible;

	public SearchResult(long pkUid, String table, MapExtent extent, List<String> values, String layerName,
			List<String> attributeNames, boolean layerVisible) {
		this.pkUid = pkUid;
		this.table = table;
		this.extent = extent;
		this.values = values;
		this.layerName = layerName;
		this.attributeNames = attributeNames;
		this.layerVisible = layerVisible;
	}
}
