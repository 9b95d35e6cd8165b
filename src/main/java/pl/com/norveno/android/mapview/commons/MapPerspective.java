/*
 * Maps map coordinates to canvas pixels with one linear factor per axis, flipping y so a larger
 * map y is drawn higher. The factors are recomputed whenever the extent is set. The constructor
 * skips them for a non-positive size or a null extent, leaving both at 0.
 */
package pl.com.norveno.android.mapview.commons;

import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class MapPerspective {
	public final int canvasWidth;
	public final int canvasHeight;
	protected MapExtent currentExtent;
	public double widthFactor;
	public double heightFactor;

	public MapPerspective(MapExtent mapExtent, int canvasWidth, int canvasHeight) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		currentExtent = mapExtent;
		if (canvasWidth > 0 && canvasHeight > 0 && mapExtent != null) {
			updateProjectionMatrix(mapExtent);
		}
	}

	public MapExtent getMapExtent() {
		return currentExtent;
	}

	public PointF toCanvasPosition(final Coordinate coord) {
		PointF point = new PointF();
		updateCanvasPosition(coord, point);
		return point;
	}

	public void updateCanvasPosition(final Coordinate coord, PointF point) {
		// With extent x 100..200 and width 500, the factor is 5, so x 150 maps to 250. With extent
		// y 0..100 and height 400, y 25 maps to 400 - 100 = 300.
		float x = Math.round(widthFactor * (coord.x - currentExtent.getMinX()));
		float y = Math.round(canvasHeight - (heightFactor * (coord.y - currentExtent.getMinY())));
		point.set(x, y);
	}

	public void setMapExtent(MapExtent mapExtent) {
		currentExtent = mapExtent;
		updateProjectionMatrix(mapExtent);
	}

	protected void updateProjectionMatrix(MapExtent mapExtent) {
		widthFactor = canvasWidth / mapExtent.getWidth();
		heightFactor = canvasHeight / mapExtent.getHeight();

	}

}
