package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Spherical Mercator map (OpenStreetMap/Google tiling): 256 px tiles, level 0 is one tile
 * covering the world.
 */
public final class OSMMap extends PowerOfTwoMap {

	private static final double HALF_WORLD = 20037508.342789244d;

	public OSMMap(SpatialReferenceSystem srs, int maxZoomLevel) {
		super(srs, new ImmutableMapExtent(-HALF_WORLD, -HALF_WORLD, HALF_WORLD, HALF_WORLD),
				// default extent: Poland
				new ImmutableMapExtent(1551000d, 6274000d, 2691000d, 7344000d),
				2 * HALF_WORLD / 256d, maxZoomLevel);
	}
}
