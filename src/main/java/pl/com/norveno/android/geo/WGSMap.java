package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Geographic WGS84 map in degrees: level 0 is two 256 px tiles covering the world.
 */
public final class WGSMap extends PowerOfTwoMap {

	public WGSMap(int maxZoomLevel) {
		super(SpatialReferenceSystem.WGS84, new ImmutableMapExtent(-180d, -90d, 180d, 90d),
				// default extent: Poland
				new ImmutableMapExtent(14.0d, 49.0d, 24.2d, 54.9d),
				180d / 256d, maxZoomLevel);
	}
}
