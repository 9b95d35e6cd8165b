package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Reference system of a map: extents, scale levels (map units per pixel) and tile alignment.
 */
public interface MapReferenceSystem {

	int EPSG_4326 = 4326;
	int EPSG_3857 = 3857;

	MapExtent getFullExtent();

	MapExtent getMapExtent();

	int getMaxScaleIndex();

	double getScaleResolution(int scaleIndex);

	double[] getLinearScaleResolutions(int scaleIndex);

	int getSRID();

	SpatialReferenceSystem getSRS();

	int getMinScaleDrawing();

	/**
	 * @return true when tile rows are counted from the bottom of the full extent, false when
	 * counted from its top
	 */
	boolean getVerticalTilesAlignment();
}
