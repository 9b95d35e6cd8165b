/*
 * Holds one validated tile grid level for a named table: zoom level, grid size in tiles, pixel
 * size in X and Y, and tile size in pixels. Every field is required and checked after the
 * constructor assigns it. Equality and hashing use only the zoom level, so a set or map of these
 * objects keeps one entry per zoom level.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;

public class GpkgTileMatrix {
	
	public final String tableName;  
	public final Integer zoomLevel;
	public final Integer matrixHeight;
	public final Integer matrixWidth;
	public final Double pixelXSize;
	public final Double pixelYSize;
	public final Integer tileHeight;
	public final Integer tileWidth;
	
	
	public GpkgTileMatrix(String tableName, Integer zoomLevel,
			Integer matrixHeight, Integer matrixWidth, Double pixelXSize,
			Double pixelYSize, Integer tileHeight, Integer tileWidth) throws GpkgContentInvalidException {
		super();
		this.tableName = tableName;
		this.zoomLevel = zoomLevel;
		this.matrixHeight = matrixHeight;
		this.matrixWidth = matrixWidth;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.tileHeight = tileHeight;
		this.tileWidth = tileWidth;
		validateMe();
	}
	
	private void validateMe() throws GpkgContentInvalidException {
		if (TextUtils.isEmpty(tableName) || zoomLevel == null || matrixHeight == null || matrixWidth == null || pixelXSize == null || pixelYSize == null || tileHeight == null || tileWidth == null){
			// Names the first null field in declaration order; a matrix missing both pixelXSize
			// and tileWidth reports "empty field pixelXSize".
			throw new GpkgContentInvalidException("empty field "+(!TextUtils.isEmpty(tableName)?(zoomLevel!=null?(matrixHeight!=null?(matrixWidth!=null?(pixelXSize!=null?(pixelYSize!=null?(tileHeight!=null?"tileWidth":"tileHeight"):"pixelYSize"):"pixelXSize"):"matrixWidth"):"matrixHeight"):"zoomLevel"):"tableName"));
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GpkgTileMatrix other = (GpkgTileMatrix) obj;
		// Table name and sizes are ignored, so matrices of two different tables at zoom 3 compare
		// equal; validation keeps zoomLevel non-null here.
		return this.zoomLevel.equals(other.zoomLevel);
	}
	
	@Override
	public int hashCode() {
		// Unboxes the zoom level, which validation keeps non-null; zoom 5 hashes to 5, consistent
		// with equals.
		return zoomLevel;
	}
}
