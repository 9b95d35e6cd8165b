package pl.com.norveno.android.geo;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Extents of the project's data in the selected map CRS.
 */
public final class LayerUtils {

	private LayerUtils() {
	}

	/**
	 * @return extent of the forest data layers, or null when there is none
	 */
	public static MapExtent getForestDataExtent() {
		AMLDatabase db = AMLDatabase.getInstance();
		if (db == null)
			return null;
		return db.getForestDataExtent(AppProperties.getInstance().getSelectedMapCrs());
	}

	/**
	 * @return extent of the visible vector layers of the selected map and of the measurement
	 * layers, or null when there is none
	 */
	public static MapExtent getMapDataExtent(MetaDatabaseHelper helper) throws SQLException {
		AMLDatabase db = AMLDatabase.getInstance();
		if (db == null)
			return null;
		return db.getFullExtent(helper, AppProperties.getInstance().getSelectedMapCrs());
	}

	public static MapExtent getLayerExtent(MetaDatabaseHelper helper, MapLayer mapLayer) throws SQLException {
		return getLayerExtent(helper, mapLayer.getLayer());
	}

	/**
	 * @return extent of the layer's data (vector, raster or GeoPackage), or null for online
	 * layers and layers without data
	 */
	public static MapExtent getLayerExtent(MetaDatabaseHelper helper, Layer layer) throws SQLException {
		final int mapCrs = AppProperties.getInstance().getSelectedMapCrs();
		if (layer.getData() == null)
			QueryHelper.getLayerData(helper, layer);
		Object data = layer.getData();
		if (data instanceof LayerVector) {
			LayerVector vector = (LayerVector) data;
			AMLDatabase db = AMLDatabase.getInstance();
			return db == null ? null : db.getLayerExtent(vector.getDataTableName(), vector.getCrs(), mapCrs);
		}
		MapExtent extent = null;
		int crs = mapCrs;
		if (data instanceof LayerRasterGeoPackage) {
			LayerRasterGeoPackage gp = (LayerRasterGeoPackage) data;
			crs = gp.getCrs();
			extent = MapExtent.fromString(gp.getDataExtent());
		} else if (data instanceof LayerRaster) {
			LayerRaster raster = (LayerRaster) data;
			crs = raster.getCrs();
			extent = MapExtent.fromString(raster.getDataExtent());
		}
		if (extent == null || crs == mapCrs)
			return extent;
		return new SRSTransformation(crs, mapCrs).transform(extent);
	}
}
