/*
 * Holds an object a user can navigate to, with its id, description, creation time, JTS geometry,
 * visibility flag, number and type. getDestinationPoint turns a current position into the
 * coordinate to head for: the geometry's own coordinate for point objects, or the closest point on
 * the geometry otherwise.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.Date;

public class MLasGotoObject {
	public final Integer gotoObjectId;
	public final String description;
	public final Date createTimestamp;
	public final Geometry geometry;
	public final boolean visible;
	public final Integer objectNumber;
	public final MLasGotoObjectType type;
	public MLasGotoObject(Integer gotoObjectId, String description,
			Date createTimestamp, Geometry geometry, boolean visible,
			Integer objectNumber, MLasGotoObjectType type) {
		super();
		this.gotoObjectId = gotoObjectId;
		this.description = description;
		this.createTimestamp = createTimestamp;
		this.geometry = geometry;
		this.visible = visible;
		this.objectNumber = objectNumber;
		this.type = type;
	}

	public Coordinate getDestinationPoint(Point from) {
		// For POINT objects the from argument is not used at all.
		if (MLasGotoObjectType.POINT.equals(type)){
			return geometry.getCoordinate();
		} else {
			// nearest point on this object's geometry to the given point
			DistanceOp distanceOp = new DistanceOp(from, geometry);
			// nearestPoints returns two coordinates in the order of the constructor arguments, so
			// index 0 lies on from and index 1 on this geometry.
			return distanceOp.nearestPoints()[1];
		}
	}

}
