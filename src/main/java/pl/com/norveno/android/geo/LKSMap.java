package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Lithuanian LKS94 (EPSG:3346) map in meters.
 */
public final class LKSMap extends PowerOfTwoMap {

	public LKSMap(int maxZoomLevel) {
		super(SpatialReferenceSystem.LKS94, new ImmutableMapExtent(200000d, 5900000d, 750000d, 6300000d),
				new ImmutableMapExtent(280000d, 5960000d, 700000d, 6270000d),
				// level 0 is about 1:8 000 000 at 96 dpi, as in the PL-1992 map
				2116.66666667d, maxZoomLevel);
	}
}
