/*
 * Holds one validated row describing a stored data table: its name, data type, description,
 * identifier, last change time, bounding coordinates and spatial reference id. The constructor
 * assigns every field and then validates, so any existing instance has a non-empty table name and
 * data type and a non-null change date.
 */
package pl.com.norveno.android.amldata.geopackage.model;

import android.text.TextUtils;

import java.util.Date;

import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class GpkgContents {
	public final String tableName;
	public final String dataType;
	public final String description;
	public final String identifier;
	public final Date lastChange;
	public final Double maxX;
	public final Double maxY;
	public final Double minX;
	public final Double minY;
	public final Integer srsId;
	public GpkgContents(String tableName, String dataType,
			String description, String identifier, Date lastChange,
			Double maxX, Double maxY, Double minX, Double minY,
			Integer srsId) throws GpkgContentInvalidException {
		super();
		this.tableName = tableName;
		this.dataType = dataType;
		this.description = description;
		this.identifier = identifier;
		this.lastChange = lastChange;
		this.maxX = maxX;
		this.maxY = maxY;
		this.minX = minX;
		this.minY = minY;
		this.srsId = srsId;
		validateMe();
	}

	private void validateMe() throws GpkgContentInvalidException {
		// Bounds, srsId, description and identifier may stay null. The message names the first
		// empty field in the order tableName, dataType, lastChange, so tableName "roads" with
		// dataType "" gives "empty field dataType".
		if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(dataType) || lastChange == null){
			throw new GpkgContentInvalidException("empty field "+(!TextUtils.isEmpty(tableName)?(TextUtils.isEmpty(dataType)?"dataType":"lastChange"):"tableName"));
		}
	}

	public MapExtent getLayerExtent() {
		// The constructor takes max values first, but MapExtent receives min X, min Y, max X, max
		// Y.
		return new MapExtent(minX, minY, maxX, maxY);
	}
}
