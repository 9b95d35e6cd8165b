/*
 * Static helpers that turn JTS geometries into canvas positions through a MapPerspective and paint
 * them with the symbolizers' paints. Multi-geometries loop over their parts and hand each one to
 * the single-geometry method. Lines and polygon rings share toPath, which builds one Android Path
 * per geometry. drawText checks against a caller-supplied Quadtree of occupied screen envelopes
 * that is shared across calls, so when labels collide, the one drawn first is kept.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Draws JTS geometries (map coordinates) on a tile canvas with SLD symbolizers, and labels
 * without overlaps.
 */
public final class AMLDrawOnCanvas {

	private AMLDrawOnCanvas() {
	}

	public static void drawPoint(Canvas canvas, MapPerspective perspective, PointSymbolizer symbolizer, Point point) {
		// With no point style, or with an empty point, nothing is drawn.
		if (symbolizer.getPointStyle() == null || point.isEmpty())
			return;
		DrawGeometry.drawPointOnCanvas(canvas, perspective.toCanvasPosition(point.getCoordinate()), symbolizer);
	}

	public static void drawMultiPoint(Canvas canvas, MapPerspective perspective, PointSymbolizer symbolizer,
			MultiPoint multiPoint) {
		for (int i = 0; i < multiPoint.getNumGeometries(); i++)
			drawPoint(canvas, perspective, symbolizer, (Point) multiPoint.getGeometryN(i));
	}

	public static void drawLineString(Canvas canvas, MapPerspective perspective, LineSymbolizer symbolizer,
			LineString line) {
		Paint paint = symbolizer.getLineStrokePaint();
		// A line with fewer than two points has no segment to stroke.
		if (paint == null || line.getNumPoints() < 2)
			return;
		canvas.drawPath(toPath(perspective, line.getCoordinates(), false, null), paint);
	}

	public static void drawMultiLineString(Canvas canvas, MapPerspective perspective, LineSymbolizer symbolizer,
			MultiLineString lines) {
		for (int i = 0; i < lines.getNumGeometries(); i++)
			drawLineString(canvas, perspective, symbolizer, (LineString) lines.getGeometryN(i));
	}

	public static void drawPolygon(Canvas canvas, MapPerspective perspective, PolygonSymbolizer symbolizer,
			Polygon polygon) {
		if (polygon.isEmpty())
			return;
		Path path = toPath(perspective, polygon.getExteriorRing().getCoordinates(), true, null);
		// Each hole is appended to the exterior's Path as a further closed sub-path.
		for (int i = 0; i < polygon.getNumInteriorRing(); i++)
			toPath(perspective, polygon.getInteriorRingN(i).getCoordinates(), true, path);
		// Even-odd filling leaves the holes unpainted. The fill is drawn before the stroke, so the
		// outline lies on top of it.
		path.setFillType(Path.FillType.EVEN_ODD);
		Paint fill = symbolizer.getPolygonFillPaint();
		if (fill != null)
			canvas.drawPath(path, fill);
		Paint stroke = symbolizer.getPolygonStrokePaint();
		if (stroke != null)
			canvas.drawPath(path, stroke);
	}

	public static void drawMultiPolygon(Canvas canvas, MapPerspective perspective, PolygonSymbolizer symbolizer,
			MultiPolygon polygons) {
		for (int i = 0; i < polygons.getNumGeometries(); i++)
			drawPolygon(canvas, perspective, symbolizer, (Polygon) polygons.getGeometryN(i));
	}

	/**
	 * Draws the label with each text symbolizer, rotated about its anchor, unless it would
	 * overlap a label already drawn (kept in the quadtree as screen envelopes).
	 */
	public static void drawText(Canvas canvas, MapPerspective perspective, List<TextSymbolizer> symbolizers,
			AMLLabelData label, Quadtree occupied) {
		if (label.text == null || label.text.isEmpty() || label.anchor == null || symbolizers == null)
			return;
		PointF p = perspective.toCanvasPosition(label.anchor);
		// Holds the envelopes this label inserted for its earlier symbolizers, so they don't block
		// its own later symbolizers. The set compares by identity, so an equal envelope from
		// another label still counts as a collision.
		Set<Object> own = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		for (TextSymbolizer ts : symbolizers) {
			Paint paint = ts.getTextPaint();
			float width = paint.measureText(label.text);
			Paint.FontMetrics fm = paint.getFontMetrics();
			float height = fm.descent - fm.ascent;
			double r = Math.toRadians(label.rotation);
			// screen envelope of the rotated text box
			double hw = (Math.abs(Math.cos(r)) * width + Math.abs(Math.sin(r)) * height) / 2;
			// Example: width 40 and height 10 at 90° give hw = 5 and hh = 20. At 0° they give hw =
			// 20 and hh = 5.
			double hh = (Math.abs(Math.sin(r)) * width + Math.abs(Math.cos(r)) * height) / 2;
			Envelope env = new Envelope(p.x - hw, p.x + hw, p.y - hh, p.y + hh);
			// With no quadtree there is no overlap check, and every symbolizer draws.
			if (occupied != null) {
				// The query returns candidates that may overlap, and intersects confirms a real
				// overlap. A hit ends the method, so the symbolizers after it are not drawn.
				for (Object o : occupied.query(env)) {
					if (!own.contains(o) && ((Envelope) o).intersects(env))
						return;
				}
				// The envelope is stored as its own item, so query results can be cast back to
				// Envelope.
				occupied.insert(env, env);
				own.add(env);
			}
			// Save and restore keep the rotation to this label alone.
			canvas.save();
			canvas.rotate(label.rotation, p.x, p.y);
			ts.drawLabel(canvas, label.text, p.x, p.y);
			canvas.restore();
		}
	}

	private static Path toPath(MapPerspective perspective, Coordinate[] coords, boolean close, Path path) {
		// Given a path, the method appends to it, as drawPolygon does for holes. One PointF is
		// reused and filled for each coordinate.
		Path result = path == null ? new Path() : path;
		PointF p = new PointF();
		for (int i = 0; i < coords.length; i++) {
			perspective.updateCanvasPosition(coords[i], p);
			if (i == 0)
				result.moveTo(p.x, p.y);
			else
				result.lineTo(p.x, p.y);
		}
		if (close)
			result.close();
		return result;
	}
}
