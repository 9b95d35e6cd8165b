package pl.com.norveno.android.amldata.geopackage;

/**
 * Kinds of GeoPackage content; {@link #type} is the value of gpkg_contents.data_type.
 */
public enum GeoPackageType {
	RASTER("tiles");

	public final String type;

	GeoPackageType(String type) {
		this.type = type;
	}
}
