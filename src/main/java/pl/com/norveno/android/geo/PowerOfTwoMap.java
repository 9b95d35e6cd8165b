/*
 * Implements a map reference system from fixed values given at construction. The resolution at
 * scale index i is the level-0 resolution divided by 2^i, and only indices from 0 to maxZoomLevel
 * are valid. Both extents and the spatial reference system are returned exactly as given. Tile
 * rows are reported as counted from the top.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Reference system whose scale levels halve the resolution of level 0 at each step, with tiles
 * counted from the top of the full extent (the OSM/TMS "XYZ" layout).
 */
abstract class PowerOfTwoMap implements MapReferenceSystem {

	private final SpatialReferenceSystem srs;
	private final MapExtent fullExtent;
	private final MapExtent mapExtent;
	private final double baseResolution;
	private final int maxZoomLevel;

	PowerOfTwoMap(SpatialReferenceSystem srs, MapExtent fullExtent, MapExtent mapExtent,
			double baseResolution, int maxZoomLevel) {
		this.srs = srs;
		this.fullExtent = fullExtent;
		this.mapExtent = mapExtent;
		this.baseResolution = baseResolution;
		this.maxZoomLevel = maxZoomLevel;
	}

	@Override
	public MapExtent getFullExtent() {
		return fullExtent;
	}

	@Override
	public MapExtent getMapExtent() {
		return mapExtent;
	}

	@Override
	public int getMaxScaleIndex() {
		return maxZoomLevel;
	}

	@Override
	public double getScaleResolution(int scaleIndex) {
		if (scaleIndex < 0 || scaleIndex > maxZoomLevel)
			throw new IllegalArgumentException(String.format(
					"Scale index must be between 0 and %d.", maxZoomLevel));
		// Example: a level-0 resolution of 1000 map units per pixel gives 125 at index 3.
		return baseResolution / Math.pow(2, scaleIndex);
	}

	@Override
	public double[] getLinearScaleResolutions(int scaleIndex) {
		if (scaleIndex < 0 || scaleIndex > maxZoomLevel)
			throw new IndexOutOfBoundsException(String.format(
					"Scale index must be between 0 and %d.", maxZoomLevel));
		// There is one entry per level from scaleIndex up to the maximum, each half the previous
		// one; maxZoomLevel 5 with scaleIndex 3 gives three values: r3, r3/2 and r3/4.
		double[] res = new double[maxZoomLevel - scaleIndex + 1];
		for (int i = 0; i < res.length; i++) {
			res[i] = getScaleResolution(scaleIndex) / Math.pow(2, i);
		}
		return res;
	}

	@Override
	public int getSRID() {
		return srs.getSRID();
	}

	@Override
	public SpatialReferenceSystem getSRS() {
		return srs;
	}

	@Override
	public int getMinScaleDrawing() {
		return -1;
	}

	@Override
	public boolean getVerticalTilesAlignment() {
		return false;
	}
}
