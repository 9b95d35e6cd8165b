/*
 * Shows and drives on-map handles for moving, rotating and resizing a rectangular extent polygon
 * that frames a surveyed geometry. Each handle is drawn by a pair of temporal memory layers: a
 * crosshair for moving, edge-midpoint and corner squares for resizing, and a dashed line ending in
 * a dot for rotating. Touch-test methods decide which gesture applies. Then move, rotate or resize
 * first tells SurveyComm about the change, updates geometryExtent, and rebuilds or shifts the
 * handles. Handle sizes are set in dp, converted to map units at the current scale, and recomputed
 * on every scale change.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.geom.util.GeometryEditor;

import java.util.ArrayList;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Registers itself as a scale listener in the constructor and removes itself only in recycle, so
 * recycle must be called when the editor is discarded.
 */
public class SurveyManualEditGui implements MapViewSettings.OnScaleChangeListener {

	/**
	 * Source of display metrics, screen-to-map conversion and the temporal layer collection that
	 * holds every handle layer.
	 */
	private MapViewBase mapView;

	/**
	 * Distance in map units from each edge midpoint to its resize mark; set by calcOffsets from
	 * MOVE_POINT_OFFSET dp.
	 */
	private float marksOffset;
	/**
	 * Map-unit length past the top mark to the rotate dot, built from MOVE_POINT_OFFSET plus
	 * ROTATE_DOT_OFFSET dp.
	 */
	private float marksLineLength;
	/**
	 * Half the side of the crosshair square in map units.
	 */
	private float crosshairLength;
	/**
	 * Touch tolerance radius in map units for hitting the rotate dot or a resize mark.
	 */
	private float fingerOffset;

	/**
	 * Receives move, rotate and expand notifications; must be registered before move, rotate or
	 * resize run, because they call it without a null check.
	 */
	private SurveyComm surveyComm;

	/**
	 * Centroid of the extent when the crosshair was last built; rotate turns around this point.
	 */
	private MapPoint centerPoint = null;

	/**
	 * Bundle keys for onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String OBJECT_EDIT_GUI_SHAPE = "objectEditGuiShape";
	private static final String OBJECT_EDIT_GUI_AREA = "objectEditGuiArea";
	private static final String OBJECT_EDIT_GUI_CENTER_POINT = "objectEditGuiCenterPoint";
	private static final String OBJECT_EDIT_GUI_EXTENT = "objectEditGuiExtent";

	private static final String COLOR_BLACK = "#000000";
	private static final String COLOR_L_BLUE = "#B3B3FC";

	/**
	 * Shape and target area for constrained resizing; while resizeArea is null no active marks are
	 * drawn, so isResizePoint and resize have nothing to hit.
	 */
	private GeometryShape resizeShape = null;
	private Double resizeArea = null;
	/**
	 * The edited rectangle, kept in the map reference system's SRID; each move, rotate and resize
	 * rebuilds it and copies the SRID over again.
	 */
	private Polygon geometryExtent;
	/**
	 * Absolute angle from the centre to the last rotate touch, as returned by
	 * ObjectModeHelper.getAngle; it is also passed to expandGeometry on resize.
	 */
	private double geometryAngle = 0F;

	/**
	 * Handle sizes in dp, converted to pixels by calculateDipValue and to map units by
	 * getLengthInMapUnits.
	 */
	private static final int MOVE_POINT_OFFSET = 45;
	private static final int ROTATE_DOT_OFFSET = 40;
	private static final int CROSSHAIR_LENGTH = 15;
	private static final int TOUCH_POINT_OFFSET = 18;

	/**
	 * Every handle uses a B layer with a black, larger style and an F layer with a light-blue,
	 * smaller style holding the same geometries.
	 */
	private MemoryMapLayer<LineString, Object> crossLayerB;
	private MemoryMapLayer<LineString, Object> crossLayerF;

	private MemoryMapLayer<Point, Object> selectedObjectActiveB;
	private MemoryMapLayer<Point, Object> selectedObjectActiveF;
	private MemoryMapLayer<Point, Object> selectedObjectInactiveB;
	private MemoryMapLayer<Point, Object> selectedObjectInactiveF;

	private MemoryMapLayer<LineString, Object> rotateLine;
	private MemoryMapLayer<Point, Object> rotateDotB;
	private MemoryMapLayer<Point, Object> rotateDotF;

	/**
	 * lastAngle keeps the previous absolute angle so rotate applies only the change since its last
	 * call.
	 */
	private double diffAngle = 0F;
	private double lastAngle = 0F;

	/**
	 * The order matters here: layers must exist and offsets be in map units before
	 * initMovementMarks places anything. The extent's SRID is overwritten with the map's SRID.
	 */
	public SurveyManualEditGui(MapViewBase mapView, Polygon geometryExtent) {
		this.mapView = mapView;
		mapView.getMapComponent().getMapViewSettings().addOnScaleChangeListener(this);
		this.geometryExtent = geometryExtent;
		this.geometryExtent.setSRID(mapView.getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		initLayers(metrics);
		calcOffsets(metrics);
		initMovementMarks(metrics, this.geometryExtent);
	}

	/**
	 * Shape and area are written only when set, so a restore that finds both keys can reapply
	 * them.
	 */
	public void onSaveInstanceState(Bundle out) {
		out.putParcelable(OBJECT_EDIT_GUI_CENTER_POINT, centerPoint);
		out.putSerializable(OBJECT_EDIT_GUI_EXTENT, geometryExtent);
		if (resizeShape != null) {
			out.putSerializable(OBJECT_EDIT_GUI_SHAPE, resizeShape);
		}
		if (resizeArea != null) {
			out.putDouble(OBJECT_EDIT_GUI_AREA, resizeArea);
		}
	}

	/**
	 * Marks are rebuilt only when both shape and area were saved, and the view is not re-zoomed
	 * (centerizeGeometry is false).
	 */
	public void onRestoreInstanceState(Bundle in) {
		centerPoint = in.getParcelable(OBJECT_EDIT_GUI_CENTER_POINT);
		geometryExtent = (Polygon) in.getSerializable(OBJECT_EDIT_GUI_EXTENT);
		if (in.containsKey(OBJECT_EDIT_GUI_SHAPE) && in.containsKey(OBJECT_EDIT_GUI_AREA)) {
			updateShapeProperties((GeometryShape) in.getSerializable(OBJECT_EDIT_GUI_SHAPE), in.getDouble(OBJECT_EDIT_GUI_AREA),
					false);
		}
	}

	/**
	 * Registers the callback that receives geometry changes and redraws the map.
	 * 
	 * @param newSurveyActiovity
	 */
	public void registerSurveyComm(SurveyComm newSurveyActiovity) {
		// Triggers an immediate redraw so marks already placed by the constructor become visible.
		surveyComm = newSurveyActiovity;
		surveyComm.invalidateMap();
	}

	/**
	 * Sets the shape and area used while resizing and redraws the marks.
	 * 
	 * @param shape
	 *            - shape used to recalculate sides when the area is kept
	 * @param area
	 *            - area to keep while resizing, -1 resizes freely
	 * @param centerizeGeometry
	 *            - if true the map is zoomed to the edited geometry
	 */
	public void updateShapeProperties(GeometryShape shape, Double area, boolean centerizeGeometry) {
		// Area and shape must be stored before initMovementMarks, because it chooses active or
		// inactive marks from resizeArea.
		clearLayers();
		resizeArea = area;
		resizeShape = shape;
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		initMovementMarks(metrics, this.geometryExtent);
		// Zooms to the extent, rebuilds the marks for that view, then zooms to the corner-mark
		// layer's extent so the outward marks also fit on screen.
		if (centerizeGeometry) {
			mapView.getMapComponent().setMapExtent(JtsGeometryHelper.getMapExtent(geometryExtent), -1);
			initMovementMarks(metrics, this.geometryExtent);
			mapView.getMapComponent().setMapExtent(selectedObjectInactiveB.getExtent(), -1);
		}
	}

	/**
	 * Rebuilds every handle from scratch for the given polygon. Layers are cleared first because
	 * all geometries are appended again. With an area set, points 0-3 become active (touchable)
	 * marks and 4-7 inactive ones; otherwise all eight are inactive. The rotate line comes after
	 * the marks because it reads the TOP mark from whichever layer was filled.
	 */
	private void initMovementMarks(DisplayMetrics metrics, Polygon geometryExtent) {

		crossLayerB.clear();
		crossLayerF.clear();

		rotateLine.clear();
		rotateDotB.clear();
		rotateDotF.clear();

		selectedObjectActiveB.clear();
		selectedObjectActiveF.clear();
		selectedObjectInactiveF.clear();
		selectedObjectInactiveB.clear();

		// Relies on the fixed order returned by initRectsBoundries: indexes 0-3 are edge marks and
		// 4-7 are corners.
		ArrayList<Point> rectPoints = initRectsBoundries(geometryExtent);

		if (resizeArea != null) {

			for (int i = 0; i < 4; ++i) {
				selectedObjectActiveB.addGeometry(rectPoints.get(i));
				selectedObjectActiveF.addGeometry(rectPoints.get(i));
			}
			for (int i = 4; i < rectPoints.size(); ++i) {
				selectedObjectInactiveB.addGeometry(rectPoints.get(i));
				selectedObjectInactiveF.addGeometry(rectPoints.get(i));
			}
		}
		else {

			selectedObjectInactiveB.addAllGeometries(rectPoints);
			selectedObjectInactiveF.addAllGeometries(rectPoints);
		}
		// Also updates centerPoint from the polygon centroid, which rotate later uses as its
		// pivot.
		ArrayList<LineString> crossLines = initCrossLines(metrics, geometryExtent);

		crossLayerB.addAllGeometries(crossLines);
		crossLayerF.addAllGeometries(crossLines);

		rotateLine.addGeometry(initRotateLine(geometryExtent));

		if (rotateDotB.getRowsCount() == 0) {
			Point rotDot = initRotateDot();
			rotateDotB.addGeometry(rotDot);
			rotateDotF.addGeometry(rotDot);
		}

		// surveyComm may still be null during construction, before registerSurveyComm runs.
		if (surveyComm != null) {
			surveyComm.invalidateMap();
		}
	}

	/**
	 * Resize mark grabbed at the start of a drag; resize keeps using it until clearTouchPoint
	 * resets it, even if it is NONE.
	 */
	ResizePoints lastResizePoint;

	/**
	 * Call at the end of a drag so the next resize picks its mark again from the new touch.
	 */
	public void clearTouchPoint() {
		lastResizePoint = null;
	}

	/**
	 * Places the dot at the second coordinate of the rotate line, so initRotateLine must have
	 * filled rotateLine first.
	 */
	private Point initRotateDot() {
		return new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING)).createPoint(rotateLine.getGeometry(0).getCoordinateN(1));
	}

	/**
	 * Starts at the TOP mark, read from the active layer when it has rows and from the inactive
	 * layer otherwise. The far end is computed by getThirdCoord from the centroid and that mark,
	 * using the centroid-to-mark distance plus marksLineLength.
	 */
	private LineString initRotateLine(Polygon geometryExtent) {
		Coordinate[] rotateLineCoords = new Coordinate[2];
		Coordinate centerCoord = JtsGeometryHelper.createCoordinate(geometryExtent.getCentroid());
		rotateLineCoords[0] = selectedObjectActiveB.getRowsCount() > 0 ? JtsGeometryHelper.createCoordinate(selectedObjectActiveB
				.getGeometry(ResizePoints.TOP.id)) : JtsGeometryHelper
				.createCoordinate(selectedObjectInactiveB.getGeometry(ResizePoints.TOP.id));
		double distance = JtsGeometryHelper.getDistanceBetween(centerCoord, rotateLineCoords[0]);
		rotateLineCoords[1] = ObjectModeHelper.getThirdCoord(centerCoord, rotateLineCoords[0], distance + marksLineLength);
		return new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING)).createLineString(rotateLineCoords);
	}

	/**
	 * Builds the move crosshair around the centroid: two diagonals forming an X over a square of
	 * half-side crosshairLength, plus a three-point bracket at each corner with arm offsets of 3
	 * dp and 8 dp in map units. A null geometry keeps the stored centerPoint, which is how
	 * rotation redraws the cross without moving it.
	 */
	private ArrayList<LineString> initCrossLines(DisplayMetrics metrics, Geometry newGeometry) {
		PrecisionModel pm = new PrecisionModel(PrecisionModel.FLOATING);
		GeometryFactory gf = new GeometryFactory(pm);
		Coordinate leftTop;
		Coordinate rightTop;
		Coordinate leftBot;
		Coordinate rightBot;
		if (newGeometry != null) {
			centerPoint = JtsGeometryHelper.createMapPoint(newGeometry.getCentroid());
		}

		leftTop = new Coordinate(centerPoint.x - crosshairLength, centerPoint.y - crosshairLength);
		rightTop = new Coordinate(centerPoint.x + crosshairLength, centerPoint.y - crosshairLength);
		leftBot = new Coordinate(centerPoint.x - crosshairLength, centerPoint.y + crosshairLength);
		rightBot = new Coordinate(centerPoint.x + crosshairLength, centerPoint.y + crosshairLength);

		// Arm offsets are recalculated from dp at the current scale on every call; the crosshair
		// size itself comes from calcOffsets.
		double lengthLineX = getLengthInMapUnits(calculateDipValue(metrics, 3));
		double lengthLineY = getLengthInMapUnits(calculateDipValue(metrics, 8));

		ArrayList<LineString> crossLinesList = new ArrayList<LineString>();

		LineString crossMid1 = gf.createLineString(new Coordinate[] { leftTop, rightBot });
		LineString crossMid2 = gf.createLineString(new Coordinate[] { leftBot, rightTop });
		// Each bracket runs through its corner with arms offset by (3 dp, 8 dp) and (8 dp, 3 dp)
		// toward the inside of the square, giving short L shapes.
		LineString crossBot = gf.createLineString(new Coordinate[] { new Coordinate(leftBot.x + lengthLineX, leftBot.y - lengthLineY),
				leftBot, new Coordinate(leftBot.x + lengthLineY, leftBot.y - lengthLineX) });
		LineString crossMid4 = gf.createLineString(new Coordinate[] { new Coordinate(rightBot.x - lengthLineY, rightBot.y - lengthLineX),
				rightBot, new Coordinate(rightBot.x - lengthLineX, rightBot.y - lengthLineY) });
		LineString crossTop = gf.createLineString(new Coordinate[] { new Coordinate(rightTop.x - lengthLineY, rightTop.y + lengthLineX),
				rightTop, new Coordinate(rightTop.x - lengthLineX, rightTop.y + lengthLineY) });
		LineString crossMid5 = gf.createLineString(new Coordinate[] { new Coordinate(leftTop.x + lengthLineX, leftTop.y + lengthLineY),
				leftTop, new Coordinate(leftTop.x + lengthLineY, leftTop.y + lengthLineX) });
		crossLinesList.add(crossBot);
		crossLinesList.add(crossMid4);
		crossLinesList.add(crossTop);
		crossLinesList.add(crossMid5);
		crossLinesList.add(crossMid1);

		crossLinesList.add(crossMid2);
		return crossLinesList;
	}

	/**
	 * 
	 * @param geometryExtent
	 * @return Points in a fixed order: 0-3 are the "active" marks placed beyond the edge midpoints, 4-7 are the
	 *         "non-active" corner marks. The resize methods rely on this order.
	 */
	private ArrayList<Point> initRectsBoundries(Polygon geometryExtent) {
		ArrayList<Point> rectPlaces = new ArrayList<Point>();
		Coordinate[] rectCorners = new Coordinate[4];
		Coordinate[] rectMarks = new Coordinate[4];
		// For a polygon, JTS returns the shell ring, including the closing point, so indexes 0-3
		// are the four vertices in ring order.
		Coordinate[] extentCoords = geometryExtent.getCoordinates();
		Coordinate centroidCoord = JtsGeometryHelper.createCoordinate(geometryExtent.getCentroid());
		// Each edge midpoint (0-1, 1-2, 2-3, 3-0) is passed to getThirdCoord with the centroid and
		// the centroid-to-midpoint distance plus marksOffset. With a midpoint 20 units from the
		// centroid and a marksOffset of 5, the mark is placed using distance 25.
		double distance = JtsGeometryHelper.getDistanceBetween(centroidCoord,
				ObjectModeHelper.getCenterCoord(extentCoords[0], extentCoords[1]));
		rectMarks[0] = ObjectModeHelper.getThirdCoord(centroidCoord,
				ObjectModeHelper.getCenterCoord(extentCoords[0], extentCoords[1]),
				distance + marksOffset);
		distance = JtsGeometryHelper.getDistanceBetween(centroidCoord, ObjectModeHelper.getCenterCoord(extentCoords[1], extentCoords[2]));
		rectMarks[1] = ObjectModeHelper.getThirdCoord(centroidCoord,
				ObjectModeHelper.getCenterCoord(extentCoords[1], extentCoords[2]), distance + marksOffset);

		distance = JtsGeometryHelper.getDistanceBetween(centroidCoord, ObjectModeHelper.getCenterCoord(extentCoords[2], extentCoords[3]));
		rectMarks[2] = ObjectModeHelper.getThirdCoord(centroidCoord,
				ObjectModeHelper.getCenterCoord(extentCoords[2], extentCoords[3]), distance + marksOffset);

		distance = JtsGeometryHelper.getDistanceBetween(centroidCoord, ObjectModeHelper.getCenterCoord(extentCoords[3], extentCoords[0]));
		rectMarks[3] = ObjectModeHelper.getThirdCoord(centroidCoord,
				ObjectModeHelper.getCenterCoord(extentCoords[3], extentCoords[0]), distance + marksOffset);
		rectPlaces.add(JtsGeometryHelper.createPoint(rectMarks[0].x, rectMarks[0].y));
		rectPlaces.add(JtsGeometryHelper.createPoint(rectMarks[1].x, rectMarks[1].y));
		rectPlaces.add(JtsGeometryHelper.createPoint(rectMarks[2].x, rectMarks[2].y));
		rectPlaces.add(JtsGeometryHelper.createPoint(rectMarks[3].x, rectMarks[3].y));

		// Corners are derived by getFourth from the centroid and the two adjacent edge marks, so
		// they follow the rotated frame of the marks instead of an axis-aligned box.
		rectCorners[0] = ObjectModeHelper.getFourth(centroidCoord, rectMarks[3], rectMarks[0]);
		rectCorners[1] = ObjectModeHelper.getFourth(centroidCoord, rectMarks[1], rectMarks[0]);
		rectCorners[2] = ObjectModeHelper.getFourth(centroidCoord, rectMarks[1], rectMarks[2]);
		rectCorners[3] = ObjectModeHelper.getFourth(centroidCoord, rectMarks[3], rectMarks[2]);

		rectPlaces.add(JtsGeometryHelper.createPoint(rectCorners[0].x, rectCorners[0].y));
		rectPlaces.add(JtsGeometryHelper.createPoint(rectCorners[1].x, rectCorners[1].y));
		rectPlaces.add(JtsGeometryHelper.createPoint(rectCorners[2].x, rectCorners[2].y));
		rectPlaces.add(JtsGeometryHelper.createPoint(rectCorners[3].x, rectCorners[3].y));
		return rectPlaces;
	}

	/**
	 * Uses mapView to perform this calculation...
	 * 
	 * @param metrics
	 */
	private void calcOffsets(DisplayMetrics metrics) {
		// 1. DEFAULT OFFSET(in dips value)
		marksOffset = calculateDipValue(metrics, MOVE_POINT_OFFSET);
		// marksLineLength must be summed while both values are still in pixels, before either is
		// converted.
		marksLineLength = marksOffset + calculateDipValue(metrics, ROTATE_DOT_OFFSET);
		crosshairLength = calculateDipValue(metrics, CROSSHAIR_LENGTH);
		fingerOffset = calculateDipValue(metrics, TOUCH_POINT_OFFSET);
		// 2. FINGER OFFSET
		fingerOffset = getLengthInMapUnits(fingerOffset);
		// crossHairs
		this.crosshairLength = getLengthInMapUnits(crosshairLength);

		// 3. MARK OFFSET
		this.marksOffset = getLengthInMapUnits(marksOffset);

		// 4. Rotation
		this.marksLineLength = getLengthInMapUnits(marksLineLength);
	}

	/**
	 * Creates the nine handle layers once, in the temporal layer collection. Each B/F pair shares
	 * geometry but differs in colour and size, so the blue F mark sits inside a wider black B
	 * outline. Inactive marks use opacity 75.
	 */
	private void initLayers(DisplayMetrics metrics) {
		// LAYER FOR CROSS LINES
		LineSymbolizer crossStyleBot = new LineSymbolizer(null, 0, Float.MAX_VALUE);

		Stroke crossStrokeBot = new Stroke();
		crossStrokeBot.setStrokeJoinType(Paint.Join.BEVEL.toString());
		crossStrokeBot.setStrokeCapType(Paint.Cap.ROUND.toString());
		crossStrokeBot.setStrokeColor(COLOR_BLACK);
		crossStrokeBot.setStrokeWidth(calculateDipValue(metrics, 4));
		crossStyleBot.setStroke(crossStrokeBot);

		LineSymbolizer crossStyleFront = new LineSymbolizer(null, 0, Float.MAX_VALUE);

		Stroke crossStrokeFront = new Stroke();
		crossStrokeFront.setStrokeJoinType(Paint.Join.BEVEL.toString());
		crossStrokeFront.setStrokeCapType(Paint.Cap.ROUND.toString());
		crossStrokeFront.setStrokeColor(COLOR_L_BLUE);
		crossStrokeFront.setStrokeWidth(calculateDipValue(metrics, 1.5f));
		crossStyleFront.setStroke(crossStrokeFront);

		// LAYER FOR ROTATE LINE
		LineSymbolizer rotLineStyle = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke rotLineStroke = new Stroke();
		rotLineStroke.setStrokeColor(COLOR_BLACK);
		// Dash pattern of 8 on and 4 off gives the rotate line its dashed look.
		rotLineStroke.setStrokeDashArray(new float[] { 8, 4 });
		rotLineStroke.setStrokeWidth(calculateDipValue(metrics, 1));
		rotLineStyle.setStroke(rotLineStroke);

		// LAYER FOR ACTIVE MARKS
		PointSymbolizer activeMarksStyleB = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		activeMarksStyleB.setPointStyle(PointSymbolizer.Marks.SQUARE);
		activeMarksStyleB.setPointSize(calculateDipValue(metrics, 14), null);
		activeMarksStyleB.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		activeMarksStyleB.setPointColor(COLOR_BLACK);

		PointSymbolizer activeMarksStyleF = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		activeMarksStyleF.setPointStyle(PointSymbolizer.Marks.SQUARE);
		activeMarksStyleF.setPointSize(calculateDipValue(metrics, 11), null);
		activeMarksStyleF.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		activeMarksStyleF.setPointColor(COLOR_L_BLUE);

		// LAYER FOR NON-ACTIVE MARKS WITH OPACITY
		PointSymbolizer inactiveMarksStyleOpacityB = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		inactiveMarksStyleOpacityB.setPointOpacity(75);
		inactiveMarksStyleOpacityB.setPointStyle(PointSymbolizer.Marks.SQUARE);
		inactiveMarksStyleOpacityB.setPointSize(calculateDipValue(metrics, 14), null);
		inactiveMarksStyleOpacityB.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		inactiveMarksStyleOpacityB.setPointColor(COLOR_BLACK);

		PointSymbolizer inactiveMarksStyleOpacityF = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		inactiveMarksStyleOpacityF.setPointOpacity(75);
		inactiveMarksStyleOpacityF.setPointStyle(PointSymbolizer.Marks.SQUARE);
		inactiveMarksStyleOpacityF.setPointSize(calculateDipValue(metrics, 11), null);
		inactiveMarksStyleOpacityF.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		inactiveMarksStyleOpacityF.setPointColor(COLOR_L_BLUE);

		// LAYER FOR ROTATE MARK
		PointSymbolizer rotDotStyleB = new PointSymbolizer(null, 0, Float.MAX_VALUE);

		rotDotStyleB.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		// Rotate dot sizes reuse TOUCH_POINT_OFFSET (18 dp) for the black dot and CROSSHAIR_LENGTH
		// (15 dp) for the blue one.
		rotDotStyleB.setPointSize(calculateDipValue(metrics, TOUCH_POINT_OFFSET), null);
		rotDotStyleB.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rotDotStyleB.setPointColor(COLOR_BLACK);

		PointSymbolizer rotDotStyleF = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		rotDotStyleF.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		rotDotStyleF.setPointSize(calculateDipValue(metrics, CROSSHAIR_LENGTH), null);
		rotDotStyleF.setMarksBorderWidth(calculateDipValue(metrics, 2), metrics);
		rotDotStyleF.setPointColor(COLOR_L_BLUE);

		// The layers exist only in the map view's temporal collection; recycle removes them again.
		TemporalMapLayerCollection layers = mapView.getTemporalLayers();
		crossLayerB = layers.addMemoryLayer(GeometryType.LINESTRING, crossStyleBot);
		crossLayerF = layers.addMemoryLayer(GeometryType.LINESTRING, crossStyleFront);

		rotateLine = layers.addMemoryLayer(GeometryType.LINESTRING, rotLineStyle);

		selectedObjectActiveB = layers.addMemoryLayer(GeometryType.POINT, activeMarksStyleB);
		selectedObjectActiveF = layers.addMemoryLayer(GeometryType.POINT, activeMarksStyleF);
		selectedObjectInactiveB = layers.addMemoryLayer(GeometryType.POINT, inactiveMarksStyleOpacityB);
		selectedObjectInactiveF = layers.addMemoryLayer(GeometryType.POINT, inactiveMarksStyleOpacityF);

		rotateDotB = layers.addMemoryLayer(GeometryType.POINT, rotDotStyleB);
		rotateDotF = layers.addMemoryLayer(GeometryType.POINT, rotDotStyleF);

	}

	/**
	 * A null diffX marks a rotation: the cross is rebuilt around the stored centerPoint instead of
	 * the new geometry's centroid. The marks and the dot are translated and/or transformed in
	 * place. surveyComm must be registered.
	 */
	private void modifyGui(DisplayMetrics metrics, Geometry geometry, Double diffX, Double diffY, AffineTransformation rotTransform) {
		modCrossLines(metrics, diffX == null ? null : geometry);
		modRectsBoundries(diffX, diffY, rotTransform);
		modRotateDot(diffX, diffY, rotTransform);
		modRotateLine(diffX, diffY, rotTransform);
		surveyComm.invalidateMap();
	}

	/**
	 * Translation is applied before rotation for each point. All four mark layers are updated the
	 * same way, so active and inactive marks stay in the order set by initMovementMarks.
	 */
	private void modRectsBoundries(Double diffX, Double diffY, AffineTransformation rotTransform) {

		for (int i = 0; i < selectedObjectActiveB.getRowsCount(); ++i) {

			if (diffX != null && diffY != null) {
				selectedObjectActiveB.setGeometry(i,
						JtsGeometryHelper.createPoint(selectedObjectActiveB.getGeometry(i).getX() + diffX,
								selectedObjectActiveB.getGeometry(i).getY() + diffY));
			}
			if (rotTransform != null) {
				selectedObjectActiveB.setGeometry(i, (Point) rotTransform.transform(selectedObjectActiveB.getGeometry(i)));
			}
		}
		for (int i = 0; i < selectedObjectActiveF.getRowsCount(); ++i) {

			if (diffX != null && diffY != null) {
				selectedObjectActiveF.setGeometry(i,
						JtsGeometryHelper.createPoint(selectedObjectActiveF.getGeometry(i).getX() + diffX,
								selectedObjectActiveF.getGeometry(i).getY() + diffY));
			}
			if (rotTransform != null) {
				selectedObjectActiveF.setGeometry(i, (Point) rotTransform.transform(selectedObjectActiveF.getGeometry(i)));
			}
		}
		for (int i = 0; i < selectedObjectInactiveB.getRowsCount(); ++i) {

			if (diffX != null && diffY != null) {
				selectedObjectInactiveB.setGeometry(i,
						JtsGeometryHelper.createPoint(selectedObjectInactiveB.getGeometry(i).getX() + diffX,
								selectedObjectInactiveB.getGeometry(i).getY() + diffY));
			}
			if (rotTransform != null) {
				selectedObjectInactiveB.setGeometry(i, (Point) rotTransform.transform(selectedObjectInactiveB.getGeometry(i)));
			}
		}
		for (int i = 0; i < selectedObjectInactiveF.getRowsCount(); ++i) {

			if (diffX != null && diffY != null) {
				selectedObjectInactiveF.setGeometry(i,
						JtsGeometryHelper.createPoint(selectedObjectInactiveF.getGeometry(i).getX() + diffX,
								selectedObjectInactiveF.getGeometry(i).getY() + diffY));
			}
			if (rotTransform != null) {
				selectedObjectInactiveF.setGeometry(i, (Point) rotTransform.transform(selectedObjectInactiveF.getGeometry(i)));
			}
		}
	}

	/**
	 * The crosshair is always rebuilt instead of transformed, because it stays axis-aligned around
	 * the centroid.
	 */
	private void modCrossLines(DisplayMetrics metrics, Geometry newGeometry) {
		crossLayerB.clear();
		crossLayerF.clear();
		ArrayList<LineString> crossLines = initCrossLines(metrics, newGeometry);

		crossLayerB.addAllGeometries(crossLines);
		crossLayerF.addAllGeometries(crossLines);
	}

	/**
	 * For each row, builds a translated line and then a rotated copy of it, using the same rules
	 * as the mark layers.
	 */
	private void modRotateLine(Double diffX, Double diffY, AffineTransformation rotTransform) {
		GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
		for (MemoryMapLayerRow<LineString, Object> geomRow : rotateLine.getRows()) {

			if (diffX != null && diffY != null) {

				Coordinate[] mods = geomRow.geometry.getCoordinates();

				for (int i = 0; i < mods.length; ++i) {
					mods[i] = new Coordinate(mods[i].x + diffX, mods[i].y + diffY);
				}

				geomRow = new MemoryMapLayerRow<LineString, Object>(gf.createLineString(mods));
			}
			if (rotTransform != null) {
				Coordinate[] mods = geomRow.geometry.getCoordinates();
				Coordinate src = new Coordinate();
				Coordinate dest = new Coordinate();
				for (int i = 0; i < mods.length; ++i) {
					src = mods[i];
					rotTransform.transform(src, dest);
					mods[i] = new Coordinate(dest);
				}
				geomRow = new MemoryMapLayerRow<LineString, Object>(gf.createLineString(mods));
			}

		}
	}

	/**
	 * Moves both dot layers the same way as the marks, keeping the dot on top of the rotate line's
	 * far end.
	 */
	private void modRotateDot(Double diffX, Double diffY, AffineTransformation rotTransform) {

		for (int i = 0; i < rotateDotB.getRowsCount(); ++i) {

			if (diffX != null && diffY != null) {
				rotateDotB.setGeometry(i,
						JtsGeometryHelper.createPoint(rotateDotB.getGeometry(i).getX() + diffX, rotateDotB.getGeometry(i).getY() + diffY));
			}
			if (rotTransform != null) {
				rotateDotB.setGeometry(i, (Point) rotTransform.transform(rotateDotB.getGeometry(i)));
			}
		}

		for (int i = 0; i < rotateDotF.getRowsCount(); ++i) {
			if (diffX != null && diffY != null) {
				rotateDotF.setGeometry(i,
						JtsGeometryHelper.createPoint(rotateDotF.getGeometry(i).getX() + diffX, rotateDotF.getGeometry(i).getY() + diffY));
			}
			if (rotTransform != null) {
				rotateDotF.setGeometry(i, (Point) rotTransform.transform(rotateDotF.getGeometry(i)));
			}
		}
	}

	/**
	 * The hit test uses the bounding extent of the whole crosshair, brackets included, not a
	 * finger radius.
	 */
	public boolean isMovePoint(float x, float y) {
		MapPoint mapelectedPoint = mapCoordsFromScreenCoords(x, y);
		if (MapExtent.contains(crossLayerB.getExtent(), mapelectedPoint)) {
			return true;
		}
		return false;
	}

	/**
	 * Hit test within fingerOffset of the first rotate dot; reads row 0 of rotateDotB, so the dot
	 * must have been placed.
	 */
	public boolean isRotatePoint(float x, float y) {
		MapPoint mapelectedPoint = mapCoordsFromScreenCoords(x, y);
		MapPoint rotatePoint = new MapPoint(rotateDotB.getGeometry(0).getX(), rotateDotB.getGeometry(0).getY());
		if ((GeometryUtility.distance(mapelectedPoint, rotatePoint)) <= fingerOffset) {
			return true;
		}
		return false;
	}

	/**
	 * Only active marks can be hit, so this is always false while resizeArea is null and the
	 * active layer is empty.
	 */
	public boolean isResizePoint(float x, float y) {
		MapPoint point = mapCoordsFromScreenCoords(x, y);
		Integer clickedPoint = selectedObjectActiveB.findNearestGeometryIndexInRange(point.x, point.y, fingerOffset);
		return clickedPoint == null ? false : true;
	}

	/**
	 * Moves the geometry so that its center follows the touch point.
	 * 
	 * @return true if the geometry was moved, false if its extent could not be retrieved
	 */
	public boolean move(float x, float y) {
		// The vector runs from the crosshair's extent centre to the finger, so the centre jumps to
		// the touch point. With the centre at (100, 200) and a touch at (110, 195), everything
		// shifts by (10, -5).
		MapPoint touchPointMap = mapCoordsFromScreenCoords(x, y);
		MapPoint centroidPolygonMap = crossLayerB.getExtent().getCenter();
		final double vectorX = touchPointMap.x - centroidPolygonMap.x;
		final double vectorY = touchPointMap.y - centroidPolygonMap.y;
		try {
			// SurveyComm is told first; if it throws InvalidExtentException, geometryExtent and
			// the handles stay unchanged and a toast is shown.
			surveyComm.moveGeometry(vectorX, vectorY);
			GeometryEditor.CoordinateOperation coordOper = new GeometryEditor.CoordinateOperation() {

				@Override
				public Coordinate[] edit(Coordinate[] coordinates, Geometry geometry) {
					for (int i = 0; i < coordinates.length; i++) {
						coordinates[i] = new Coordinate(coordinates[i].x + vectorX, coordinates[i].y + vectorY);
					}

					return coordinates;
				}
			};
			GeometryEditor geomEditor = new GeometryEditor();
			int srid = geometryExtent.getSRID();
			// GeometryEditor returns a new polygon that does not keep the SRID, so the SRID is
			// saved before the edit and set again after it.
			geometryExtent = (Polygon) geomEditor.edit(geometryExtent, coordOper);
			geometryExtent.setSRID(srid);
			modifyGui(mapView.getResources().getDisplayMetrics(), this.geometryExtent, vectorX, vectorY, null);
			return true;
		} catch (InvalidExtentException e) {
			Toast.makeText(mapView.getContext(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Resizes the geometry by dragging the touched active mark.
	 * 
	 * @return true if the geometry was resized, false if no resize mark is touched
	 */
	public boolean resize(float x, float y) {

		// Converts the touch through the MapComponent singleton's settings rather than through
		// mapView, unlike the other touch methods.
		Coordinate touchCoord = JtsGeometryHelper.createCoordinate(MapComponent.getInstance().getMapViewSettings()
				.mapCoordsFromScreenCoords(x, y));

		// The mark is chosen only on the first call of a drag, so the same edge keeps resizing
		// even if the finger moves away from it.
		if (lastResizePoint == null) {
			lastResizePoint = getResizePoint(x, y);

		}
		GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
		LinearRing newRect = null;
		// NONE and any other value leave newRect null, so the method returns false without
		// changes.
		switch (lastResizePoint) {
		case LEFT:
			newRect = gf.createLinearRing(resizeLeft(geometryExtent, touchCoord));
			break;
		case BOTTOM:
			newRect = gf.createLinearRing(resizeBottom(geometryExtent, touchCoord));
			break;
		case RIGHT:
			newRect = gf.createLinearRing(resizeRight(geometryExtent, touchCoord));
			break;
		case TOP:
			newRect = gf.createLinearRing(resizeTop(geometryExtent, touchCoord));
			break;
		}
		// Marks are fully rebuilt instead of shifted, because resizing changes the distances
		// between them, not just their position.
		if (newRect != null) {
			int srid = geometryExtent.getSRID();
			geometryExtent = gf.createPolygon(newRect, null);
			geometryExtent.setSRID(srid);
			initMovementMarks(mapView.getResources().getDisplayMetrics(), this.geometryExtent);
			surveyComm.expandGeometry(resizeShape, geometryAngle, geometryExtent);
			return true;
		}
		return false;

	}

	/**
	 * Moves the edge whose midpoint lies between vertices 0 and 3 so that it follows the touch.
	 * arrowGap is the touch distance minus marksOffset, so the mark's own offset from the side is
	 * not added to the rectangle. With a touch distance of 30 and a marksOffset of 10, arrowGap is
	 * 20. Returns a closed ring for createLinearRing.
	 */
	private Coordinate[] resizeTop(Polygon extent, Coordinate touchPoint) {

		Coordinate[] ptsCoords = extent.getCoordinates();
		Coordinate polygonCentroid = JtsGeometryHelper.createCoordinate(extent.getCentroid());
		Coordinate activePoint = ObjectModeHelper.getCenterCoord(ptsCoords[0], ptsCoords[3]);
		Coordinate inactiveInactivePoint = ObjectModeHelper.getCenterCoord(ptsCoords[1], ptsCoords[2]);
		double touchToActiveDistance = JtsGeometryHelper.getDistanceBetween(activePoint, ObjectModeHelper.getThirdCoord(
				activePoint, polygonCentroid, JtsGeometryHelper.getDistanceBetween(touchPoint, activePoint)));
		double arrowGap = touchToActiveDistance - marksOffset;
		Coordinate insActCoord = new Coordinate(ptsCoords[2]);
		Coordinate insInactCoord = new Coordinate(ptsCoords[1]);
		// with a fixed area the other side length is derived from the area
		if (resizeArea != null && resizeArea != -1) {
			double opositeLineLength = JtsGeometryHelper.getDistanceBetween(ptsCoords[1], ptsCoords[2]);
			double parallelLineLength = JtsGeometryHelper.getDistanceBetween(
					ObjectModeHelper.getThirdCoord(ptsCoords[3],
							ObjectModeHelper.getCenterCoord(ptsCoords[3], insActCoord), arrowGap), ptsCoords[3]);
			double newOpositeLineLength = 0;
			if (resizeShape == GeometryShape.RECTANGLE) {

				newOpositeLineLength = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), parallelLineLength, extent.getSRID());
			}
			else {
				newOpositeLineLength = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), parallelLineLength, extent.getSRID());
			}
			Coordinate botLeft = ptsCoords[0];
			Coordinate botRight = ptsCoords[1];
			// Half the old length plus half the new length. With an old side of 40 and a new side
			// of 60, the corners are shifted with 50.
			double shapePerpDisp = (opositeLineLength / 2) + (newOpositeLineLength / 2);
			botLeft = ObjectModeHelper.getThirdCoord(botLeft, activePoint, shapePerpDisp);
			botRight = ObjectModeHelper.getThirdCoord(botRight, inactiveInactivePoint, shapePerpDisp);

			Coordinate topLeft = ObjectModeHelper.getThirdCoord(ptsCoords[3], activePoint, shapePerpDisp);
			Coordinate topRight = ObjectModeHelper.getThirdCoord(ptsCoords[2], inactiveInactivePoint, shapePerpDisp);

			topRight = ObjectModeHelper.getThirdCoord(topLeft, ObjectModeHelper.getCenterCoord(topRight, topLeft), arrowGap);
			botRight = ObjectModeHelper.getThirdCoord(botLeft, ObjectModeHelper.getCenterCoord(botLeft, botRight), arrowGap);

			ptsCoords[0] = new Coordinate(topLeft);
			ptsCoords[1] = new Coordinate(topRight);
			ptsCoords[3] = new Coordinate(botLeft);
			ptsCoords[2] = new Coordinate(botRight);

			// JTS requires a closed ring, so the last coordinate is reset to equal the first.
			ptsCoords[ptsCoords.length - 1] = new Coordinate(topLeft);
		}
		else {
			// Free resize changes only the two vertices on the moving side, using arrowGap from
			// the opposite ones.
			ptsCoords[2] = ObjectModeHelper.getThirdCoord(ptsCoords[3], ObjectModeHelper.getCenterCoord(ptsCoords[3], insActCoord),
					arrowGap);
			ptsCoords[1] = ObjectModeHelper.getThirdCoord(ptsCoords[0], ObjectModeHelper.getCenterCoord(insInactCoord, ptsCoords[0]),
					arrowGap);
			ptsCoords[ptsCoords.length - 1] = new Coordinate(ptsCoords[0]);
		}
		return ptsCoords;

	}

	/**
	 * Same procedure as resizeTop, but the moving edge is the one whose midpoint lies between
	 * vertices 1 and 2; in the fixed-area branch the corners are rewritten in a different index
	 * order.
	 */
	private Coordinate[] resizeBottom(Polygon extent, Coordinate touchPoint) {

		Coordinate[] ptsCoords = extent.getCoordinates();
		Coordinate polygonCentroid = JtsGeometryHelper.createCoordinate(extent.getCentroid());
		Coordinate activePoint = ObjectModeHelper.getCenterCoord(ptsCoords[1], ptsCoords[2]);
		Coordinate inactiveInactivePoint = ObjectModeHelper.getCenterCoord(ptsCoords[0], ptsCoords[3]);
		double touchToActiveDistance = JtsGeometryHelper.getDistanceBetween(activePoint, ObjectModeHelper.getThirdCoord(
				activePoint, polygonCentroid, JtsGeometryHelper.getDistanceBetween(touchPoint, activePoint)));
		double arrowGap = touchToActiveDistance - marksOffset;
		Coordinate insActCoord = new Coordinate(ptsCoords[3]);
		Coordinate insInactCoord = new Coordinate(ptsCoords[0]);
		// with a fixed area the other side length is derived from the area
		if (resizeArea != null && resizeArea != -1) {
			double opositeLineLength = JtsGeometryHelper.getDistanceBetween(ptsCoords[1], ptsCoords[2]);

			double parallelLineLength = JtsGeometryHelper.getDistanceBetween(
					ObjectModeHelper.getThirdCoord(ptsCoords[2],
							ObjectModeHelper.getCenterCoord(ptsCoords[2], insActCoord), arrowGap), ptsCoords[2]);
			double newOpositeLineLength = 0;
			if (resizeShape == GeometryShape.RECTANGLE) {
				newOpositeLineLength = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), parallelLineLength, extent.getSRID());
			}
			else {
				newOpositeLineLength = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), parallelLineLength, extent.getSRID());
			}
			Coordinate topLeft = ptsCoords[0];
			Coordinate topRight = ptsCoords[1];
			double shapePerpDisp = (opositeLineLength / 2) + (newOpositeLineLength / 2);
			topLeft = ObjectModeHelper.getThirdCoord(topLeft, inactiveInactivePoint, shapePerpDisp);
			topRight = ObjectModeHelper.getThirdCoord(topRight, activePoint, shapePerpDisp);

			Coordinate botLeft = ObjectModeHelper.getThirdCoord(ptsCoords[3], inactiveInactivePoint, shapePerpDisp);
			Coordinate botRight = ObjectModeHelper.getThirdCoord(ptsCoords[2], activePoint, shapePerpDisp);

			botLeft = ObjectModeHelper.getThirdCoord(botRight, ObjectModeHelper.getCenterCoord(botLeft, botRight), arrowGap);
			topLeft = ObjectModeHelper.getThirdCoord(topRight, ObjectModeHelper.getCenterCoord(topRight, topLeft), arrowGap);

			ptsCoords[0] = new Coordinate(botLeft);
			ptsCoords[1] = new Coordinate(botRight);
			ptsCoords[3] = new Coordinate(topLeft);
			ptsCoords[2] = new Coordinate(topRight);

			// Re-closes the ring on the new first vertex so createLinearRing accepts it.
			ptsCoords[ptsCoords.length - 1] = new Coordinate(botLeft);
		}
		else {
			ptsCoords[3] = ObjectModeHelper.getThirdCoord(ptsCoords[2], ObjectModeHelper.getCenterCoord(ptsCoords[2], insActCoord),
					arrowGap);
			ptsCoords[0] = ObjectModeHelper.getThirdCoord(ptsCoords[1], ObjectModeHelper.getCenterCoord(insInactCoord, ptsCoords[1]),
					arrowGap);
			ptsCoords[ptsCoords.length - 1] = new Coordinate(ptsCoords[0]);
		}
		return ptsCoords;
	}

	/**
	 * Uses the same pattern as the other resize methods, with the active midpoint between vertices
	 * 0 and 1. The fixed-area branch passes the map SRID from getSrid to the area helpers, while
	 * the other directions pass the extent's SRID.
	 */
	private Coordinate[] resizeRight(Polygon extent, Coordinate touchPoint) {

		Coordinate[] ptsCoords = extent.getCoordinates();
		Coordinate polygonCentroid = JtsGeometryHelper.createCoordinate(extent.getCentroid());
		Coordinate activePoint = ObjectModeHelper.getCenterCoord(ptsCoords[0], ptsCoords[1]);
		Coordinate inactiveInactivePoint = ObjectModeHelper.getCenterCoord(ptsCoords[3], ptsCoords[2]);
		double touchToActiveDistance = JtsGeometryHelper.getDistanceBetween(activePoint, ObjectModeHelper.getThirdCoord(
				activePoint, polygonCentroid, JtsGeometryHelper.getDistanceBetween(touchPoint, activePoint)));
		double arrowGap = touchToActiveDistance - marksOffset;

		Coordinate insActCoord = new Coordinate(ptsCoords[2]);
		Coordinate insInactCoord = new Coordinate(ptsCoords[3]);

		// with a fixed area the other side length is derived from the area
		if (resizeArea != null && resizeArea != -1) {
			double opositeLineLength = JtsGeometryHelper.getDistanceBetween(ptsCoords[1], ptsCoords[0]);

			Coordinate intersect = ObjectModeHelper.getThirdCoord(ptsCoords[1],
					ObjectModeHelper.getCenterCoord(ptsCoords[1], insActCoord), arrowGap);
			double j = JtsGeometryHelper.getDistanceBetween(ptsCoords[1], intersect);
			double newOpositeLineLength = 0D;

			if (resizeShape == GeometryShape.RECTANGLE) {
				newOpositeLineLength = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), j, getSrid());
			}
			else {
				newOpositeLineLength = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), j, getSrid());
			}
			Coordinate botLeft = ptsCoords[0];
			Coordinate botRight = ptsCoords[1];
			double shapePerpDisp = (opositeLineLength / 2) + (newOpositeLineLength / 2);
			botLeft = ObjectModeHelper.getThirdCoord(botLeft, activePoint, shapePerpDisp);
			botRight = ObjectModeHelper.getThirdCoord(botRight, activePoint, shapePerpDisp);

			Coordinate topLeft = ObjectModeHelper.getThirdCoord(ptsCoords[3], inactiveInactivePoint, shapePerpDisp);
			Coordinate topRight = ObjectModeHelper.getThirdCoord(ptsCoords[2], inactiveInactivePoint, shapePerpDisp);

			topLeft = ObjectModeHelper.getThirdCoord(botLeft, ObjectModeHelper.getCenterCoord(botLeft, topLeft), arrowGap);
			topRight = ObjectModeHelper.getThirdCoord(botRight, ObjectModeHelper.getCenterCoord(topRight, botRight), arrowGap);

			ptsCoords[0] = new Coordinate(botRight);
			ptsCoords[1] = new Coordinate(botLeft);
			ptsCoords[3] = new Coordinate(topRight);
			ptsCoords[2] = new Coordinate(topLeft);

			// Re-closes the ring after the corners are reassigned.
			ptsCoords[ptsCoords.length - 1] = new Coordinate(botRight);
		}
		else {
			ptsCoords[2] = ObjectModeHelper.getThirdCoord(ptsCoords[1], ObjectModeHelper.getCenterCoord(ptsCoords[1], insActCoord),
					arrowGap);
			ptsCoords[3] = ObjectModeHelper.getThirdCoord(ptsCoords[0], ObjectModeHelper.getCenterCoord(insInactCoord, ptsCoords[0]),
					arrowGap);
			ptsCoords[ptsCoords.length - 1] = new Coordinate(ptsCoords[0]);
		}
		return ptsCoords;
	}

	/**
	 * Here the touch distance is measured from the midpoint of vertices 3 and 2 instead of the
	 * active midpoint. After that arrowGap is derived the same way, by subtracting marksOffset.
	 */
	private Coordinate[] resizeLeft(Polygon extent, Coordinate touchPoint) {
		Coordinate[] ptsCoords = extent.getCoordinates();
		Coordinate polygonCentroid = JtsGeometryHelper.createCoordinate(extent.getCentroid());
		Coordinate activePoint = ObjectModeHelper.getCenterCoord(ptsCoords[0], ptsCoords[1]);
		Coordinate inactiveInactivePoint = ObjectModeHelper.getCenterCoord(ptsCoords[3], ptsCoords[2]);
		double touchToActiveDistance = JtsGeometryHelper.getDistanceBetween(inactiveInactivePoint, ObjectModeHelper.getThirdCoord(
				inactiveInactivePoint, polygonCentroid,
				JtsGeometryHelper.getDistanceBetween(touchPoint, inactiveInactivePoint)));
		double arrowGap = touchToActiveDistance - marksOffset;

		Coordinate insActCoord = new Coordinate(ptsCoords[1]);
		Coordinate insInactCoord = new Coordinate(ptsCoords[0]);

		// with a fixed area the other side length is derived from the area
		if (resizeArea != null && resizeArea != -1) {
			double opositeLineLength = JtsGeometryHelper.getDistanceBetween(ptsCoords[1], ptsCoords[0]);

			Coordinate intersect = ObjectModeHelper.getThirdCoord(ptsCoords[2],
					ObjectModeHelper.getCenterCoord(ptsCoords[2], insActCoord), arrowGap);
			double j = JtsGeometryHelper.getDistanceBetween(ptsCoords[2], intersect);
			double newOpositeLineLength = 0D;

			if (resizeShape == GeometryShape.RECTANGLE) {
				newOpositeLineLength = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), j, extent.getSRID());
			}
			else {
				newOpositeLineLength = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(polygonCentroid), j, extent.getSRID());
			}
			Coordinate topLeft = ptsCoords[0];
			Coordinate botLeft = ptsCoords[1];
			double shapePerpDisp = (opositeLineLength / 2) + (newOpositeLineLength / 2);
			topLeft = ObjectModeHelper.getThirdCoord(topLeft, activePoint, shapePerpDisp);
			botLeft = ObjectModeHelper.getThirdCoord(botLeft, activePoint, shapePerpDisp);

			Coordinate topRight = ObjectModeHelper.getThirdCoord(ptsCoords[3], inactiveInactivePoint, shapePerpDisp);
			Coordinate botRight = ObjectModeHelper.getThirdCoord(ptsCoords[2], inactiveInactivePoint, shapePerpDisp);

			topLeft = ObjectModeHelper.getThirdCoord(topRight, ObjectModeHelper.getCenterCoord(topRight, topLeft), arrowGap);
			botLeft = ObjectModeHelper.getThirdCoord(botRight, ObjectModeHelper.getCenterCoord(botLeft, botRight), arrowGap);

			ptsCoords[0] = new Coordinate(botLeft);
			ptsCoords[1] = new Coordinate(topLeft);
			ptsCoords[3] = new Coordinate(botRight);
			ptsCoords[2] = new Coordinate(topRight);

			// Closes the ring on the reassigned first vertex.
			ptsCoords[ptsCoords.length - 1] = new Coordinate(botLeft);
		}
		else {
			ptsCoords[1] = ObjectModeHelper.getThirdCoord(ptsCoords[2], ObjectModeHelper.getCenterCoord(ptsCoords[2], insActCoord),
					arrowGap);
			ptsCoords[0] = ObjectModeHelper.getThirdCoord(ptsCoords[3], ObjectModeHelper.getCenterCoord(insInactCoord, ptsCoords[3]),
					arrowGap);
			ptsCoords[ptsCoords.length - 1] = new Coordinate(ptsCoords[0]);
		}
		return ptsCoords;
	}

	/**
	 * Maps the index of the nearest active mark within fingerOffset to a ResizePoints value;
	 * nothing in range gives NONE.
	 */
	private ResizePoints getResizePoint(float x, float y) {

		MapViewSettings mvs = MapComponent.getInstance().getMapViewSettings();

		MapPoint touchPointMap = mvs.mapCoordsFromScreenCoords(x, y);

		Integer index = selectedObjectActiveB.findNearestGeometryIndexInRange(touchPointMap.x, touchPointMap.y, fingerOffset);
		if (index == null) {
			return ResizePoints.NONE;
		}
		return ResizePoints.getType(index);
	}

	/**
	 * Rotates the geometry around its center towards the touch point.
	 * 
	 * @return true if the geometry was rotated, false if its extent could not be retrieved
	 */
	public boolean rotate(float x, float y) {

		// The angle is taken between the stored centre and the touch, then only the change since
		// the last call is applied. rotationInstance reads it as radians. Since lastAngle starts
		// at 0, the first call rotates by the full angle: 0.5 then 0.7 give rotations of 0.5 and
		// 0.2.
		MapPoint touchPointMap = mapCoordsFromScreenCoords(x, y);
		geometryAngle = ObjectModeHelper.getAngle(JtsGeometryHelper.createPoint(centerPoint),
				JtsGeometryHelper.createPoint(touchPointMap));

		diffAngle = geometryAngle - lastAngle;
		lastAngle = geometryAngle;
		final AffineTransformation transformation = AffineTransformation.rotationInstance(diffAngle, centerPoint.x, centerPoint.y);

		try {

			// SurveyComm rotates first; if it throws InvalidExtentException, lastAngle has already
			// advanced but the extent and handles are not rotated.
			surveyComm.rotateGeometry(diffAngle);

			GeometryEditor.CoordinateOperation coordOper = new GeometryEditor.CoordinateOperation() {

				@Override
				public Coordinate[] edit(Coordinate[] coordinates, Geometry geometry) {
					for (int i = 0; i < coordinates.length; i++) {
						// Transforms each coordinate in place, writing into the same Coordinate it
						// reads from.
						transformation.transform(coordinates[i], coordinates[i]);
					}

					return coordinates;
				}
			};

			GeometryEditor geomEditor = new GeometryEditor();
			// SRID is restored after the edit, as in move.
			int srid = geometryExtent.getSRID();
			geometryExtent = (Polygon) geomEditor.edit(geometryExtent, coordOper);
			geometryExtent.setSRID(srid);
			// Null diffs make modifyGui rotate the handles with the same transformation and keep
			// the crosshair centre fixed.
			modifyGui(mapView.getResources().getDisplayMetrics(), this.geometryExtent, null, null, transformation);
			return true;
		} catch (InvalidExtentException e) {
			Toast.makeText(mapView.getContext(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private int getSrid() {
		return mapView.getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID();
	}

	/**
	 * Null checks allow clearing before initLayers has created the layers.
	 */
	private void clearLayers() {

		if (crossLayerB != null) {
			crossLayerB.clear();
		}
		if (crossLayerF != null) {
			crossLayerF.clear();
		}

		if (selectedObjectActiveB != null) {
			selectedObjectActiveB.clear();
		}
		if (selectedObjectActiveF != null) {
			selectedObjectActiveF.clear();
		}
		if (selectedObjectInactiveB != null) {
			selectedObjectInactiveB.clear();
		}
		if (selectedObjectInactiveF != null) {
			selectedObjectInactiveF.clear();
		}

		if (rotateLine != null) {
			rotateLine.clear();
		}
		if (rotateDotB != null) {
			rotateDotB.clear();
		}
		if (rotateDotF != null) {
			rotateDotF.clear();
		}
	}

	/**
	 * Detaches the scale listener and removes every handle layer from the map. After this call the
	 * object must not be used again, because its layers are gone from the collection.
	 */
	public void recycle() {
		mapView.getMapComponent().getMapViewSettings().removeOnScaleChangeListener(this);
		TemporalMapLayerCollection temporalLayers = mapView.getTemporalLayers();
		clearLayers();

		if (crossLayerB != null) {
			temporalLayers.removeLayer(crossLayerB);
		}
		if (crossLayerF != null) {
			temporalLayers.removeLayer(crossLayerF);
		}

		if (selectedObjectActiveB != null) {
			temporalLayers.removeLayer(selectedObjectActiveB);
		}
		if (selectedObjectActiveF != null) {
			temporalLayers.removeLayer(selectedObjectActiveF);
		}
		if (selectedObjectInactiveB != null) {
			temporalLayers.removeLayer(selectedObjectInactiveB);
		}
		if (selectedObjectInactiveF != null) {
			temporalLayers.removeLayer(selectedObjectInactiveF);
		}

		if (rotateLine != null) {
			temporalLayers.removeLayer(rotateLine);
		}
		if (rotateDotB != null) {
			temporalLayers.removeLayer(rotateDotB);
		}
		if (rotateDotF != null) {
			temporalLayers.removeLayer(rotateDotF);
		}
	}

	private MapPoint mapCoordsFromScreenCoords(float x, float y) {
		return mapView.getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
	}

	/**
	 * The result depends on the current map scale, so stored map-unit lengths go stale after
	 * zooming until onScaleChange recalculates them.
	 */
	private float getLengthInMapUnits(float screenLength) {
		return (float) mapView.getMapComponent().getMapViewSettings().mapOffsetFromScreenOffset(screenLength);
	}

	/**
	 * 
	 * @param metrics
	 * @param dips
	 * @return pixels from dips, if metrics == null then returns dips val...
	 */
	private float calculateDipValue(DisplayMetrics metrics, float dips) {
		if (metrics == null) {
			return dips;
		}
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics);
	}

	/**
	 * After zooming, the offsets are recomputed in map units and the handles are rebuilt so they
	 * keep a constant size on screen.
	 */
	@Override
	public void onScaleChange(int newScale) {
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		calcOffsets(metrics);
		initMovementMarks(metrics, geometryExtent);
	}
}
