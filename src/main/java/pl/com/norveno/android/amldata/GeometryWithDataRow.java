package pl.com.norveno.android.amldata;

import java.util.LinkedHashMap;
import java.util.Map;

import com.vividsolutions.jts.geom.Geometry;

/**
 * A geometry of a layer's object together with its attribute values, column name to text value, in
 * the order the columns were read.
 */
public class GeometryWithDataRow {
	public final Geometry geometry;
	public final long objectId;
	public final String layerName;
	public final Map<String, String> data = new LinkedHashMap<String, String>();

	public GeometryWithDataRow(Geometry geometry, long objectId, String layerName) {
		this.geometry = geometry;
		this.objectId = objectId;
		this.layerName = layerName;
	}

	public void addColumn(String columnName, String value) {
		data.put(columnName, value);
	}

	public String getColumnValue(String columnName) {
		return data.get(columnName);
	}
}
