/*
 * Euclidean distance between two points given as raw coordinates, Android Points, PointFs or
 * MapPoints; every overload goes through the double one.
 */
package pl.com.norveno.android.mapview;

import android.graphics.Point;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * Distances between screen and map points.
 */
public final class GeometryUtility {

	private GeometryUtility() {
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		// hypot avoids overflow of the squared terms; (0,0) to (3,4) gives 5.
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double distance(Point p1, Point p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static double distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static double distance(MapPoint p1, MapPoint p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}
}
