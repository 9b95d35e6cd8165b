/*
 * Holds one validated bounding box record for a tiled table: its table name, minimum and maximum X
 * and Y, and spatial reference id. All six fields are required and checked once after the
 * constructor assigns them.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class GpkgTileMatrixSet {
	public final String tableName;
	public final Double maxX;
	public final Double maxY;
	public final Double minX;
	public final Double minY;
	public final Integer srsId;
	public GpkgTileMatrixSet(String tableName, Double maxX, Double maxY,
			Double minX, Double minY, Integer srsId) throws GpkgContentInvalidException {
		super();
		this.tableName = tableName;
		this.maxX = maxX;
		this.maxY = maxY;
		this.minX = minX;
		this.minY = minY;
		this.srsId = srsId;
		validateMe();
	}
	
	private void validateMe() throws GpkgContentInvalidException {
		if (TextUtils.isEmpty(tableName) || maxX == null || maxY == null || minX == null || minY == null || srsId == null){
			// Names only the first null in the order tableName, maxX, maxY, minX, minY, srsId.
			throw new GpkgContentInvalidException("empty field "+(!TextUtils.isEmpty(tableName)?(maxX!=null?(maxY!=null?(minX!=null?(minY!=null?"srsId":"minY"):"minX"):"maxY"):"maxX"):"tableName"));
		}
	}
	
	public MapExtent getMatrixSetExtent() {
		// MapExtent takes the minimum corner first, the reverse of this constructor's max-first
		// order.
		return new MapExtent(minX, minY, maxX, maxY);
	}
}
