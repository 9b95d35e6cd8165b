/*
 * Describes one fixed map in the PL1992 reference system. It holds a constant extent, a table of
 * ground resolutions per scale index, and a maximum scale index chosen at construction that bounds
 * every scale lookup. getLinearScaleResolutions builds, from a valid starting index, a list that
 * halves the resolution once per level up to that maximum.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Class {@link AMLMap} obtaining information about a map.
 * 
 *
 */
public final class AMLMap implements MapReferenceSystem {

	private static final int MIN_SCALE_DRAWING = -1;
	public static final MapExtent FULL_EXTENT = new ImmutableMapExtent(100000.0d, 100000.0d, 900000.0d, 850000.0d);
	private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(100000.0d, 100000.0d, 900000.0d, 850000.0d);
	private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.PL1992;
	private int maxZoomLevel;

	public AMLMap(int maxZoomLevelParam){
		maxZoomLevel = maxZoomLevelParam;
	} 

	@Override
	public MapExtent getFullExtent() {
		return FULL_EXTENT;
	}

	@Override
	public MapExtent getMapExtent() {
		return MAP_EXTENT;
	}

	@Override
	public int getMaxScaleIndex() {
		return maxZoomLevel;
	}

	/**
	 * Nineteen resolutions, for scale indices 0 to 18; neighbouring entries mostly halve, but a
	 * few steps divide by 2.5, such as 66.1458 to 26.4583.
	 */
	private final double[] scaleResolutions = new double[] {2116.66666667,
			1058.33333333, 529.166666667, 264.583333333, 132.291666667, 66.1458333333, 
			26.4583333333, 13.2291666667, 6.61458333333, 2.64583333333, 1.32291666667,
			0.52916666666, 0.26458333333, 0.13229166666, 0.066145833, 0.0330729165, 0.01653645825,
			0.00826822912, 0.00413411456 };

	@Override
	public double getScaleResolution(int scaleIndex) {
		// Valid indices run from 0 to maxZoomLevel inclusive.
		if (scaleIndex < 0 || scaleIndex > getMaxScaleIndex())
			throw new IllegalArgumentException(String.format(
					"Scale index must be between 0 and %d.", getMaxScaleIndex()));
		return scaleResolutions[scaleIndex];
	}

	@Override
	public double[] getLinearScaleResolutions(int scaleIndex) {
		double[] res = initResolutions(scaleIndex);
		if(scaleIndex < 0 || scaleIndex > maxZoomLevel) {
			throw new IndexOutOfBoundsException(String.format("Scale index must be between 0 and %d.", maxZoomLevel));
		} else {
			return res;
		}
	}
	
	private double[] initResolutions(int scaleIndex) {
		// There is one entry per level from scaleIndex up to maxZoomLevel: with maxZoomLevel 5 and
		// scaleIndex 3 the result is 264.58, 132.29, 66.15. Entries are halvings of the starting
		// value, so they can differ from the table; starting at index 4 with maxZoomLevel 6, the
		// third value is 33.07, while table index 6 holds 26.46.
		double[] res = new double[(maxZoomLevel-scaleIndex)+1];
		for(int i = 0; i <= maxZoomLevel-scaleIndex; i++) {
			res[i] = getScaleResolution(scaleIndex)/Math.pow(2,i);
		}
		return res;
	}

	@Override
	public int getSRID() {
		return SRS.getSRID();
	}

	@Override
	public SpatialReferenceSystem getSRS() {
		return SRS;
	}

	@Override
	public int getMinScaleDrawing() {
		return MIN_SCALE_DRAWING;
	}

	@Override
	public boolean getVerticalTilesAlignment() {
		return false;
	}

}
