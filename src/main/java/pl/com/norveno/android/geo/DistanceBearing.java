package pl.com.norveno.android.geo;

/**
 * Distance (meters) and bearing (radians, clockwise from north) from one point to another.
 */
public class DistanceBearing {
	public final double distance;
	public final double bearing;

	public DistanceBearing(double distance, double bearing) {
		this.distance = distance;
		this.bearing = bearing;
	}
}
