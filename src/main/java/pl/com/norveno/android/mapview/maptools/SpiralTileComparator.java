/*
 * Ranks tiles first by ring, the larger of the x and y offsets from the centre tile, then by
 * squared straight-line distance within that ring. Before setCenter is called, every pair compares
 * equal, so a sort keeps its input order.
 */
package pl.com.norveno.android.mapview.maptools;

import java.util.Comparator;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Orders tiles by their ring around the centre tile, so tiles are requested from the middle of
 * the screen outwards.
 */
public class SpiralTileComparator implements Comparator<TileUrl> {

	private volatile TileUrl center;

	public SpiralTileComparator() {
	}

	public void setCenter(TileUrl center) {
		this.center = center;
	}

	@Override
	public int compare(TileUrl a, TileUrl b) {
		// Reads the volatile centre once, so both tiles are measured against the same centre even
		// if setCenter runs meanwhile.
		final TileUrl c = center;
		if (c == null)
			return 0;
		// Example with centre (5,5): tile (6,6) is in ring 1 and tile (7,5) is in ring 2, so (6,6)
		// sorts first whatever its distance.
		int ringA = ring(a, c);
		int ringB = ring(b, c);
		if (ringA != ringB)
			return ringA < ringB ? -1 : 1;
		double distA = distance(a, c);
		double distB = distance(b, c);
		return Double.compare(distA, distB);
	}

	private static int ring(TileUrl t, TileUrl c) {
		return Math.max(Math.abs(t.getTileX() - c.getTileX()), Math.abs(t.getTileY() - c.getTileY()));
	}

	/**
	 * Squared distance is enough here: leaving out the square root does not change the order.
	 */
	private static double distance(TileUrl t, TileUrl c) {
		double dx = t.getTileX() - c.getTileX();
		double dy = t.getTileY() - c.getTileY();
		return dx * dx + dy * dy;
	}
}
