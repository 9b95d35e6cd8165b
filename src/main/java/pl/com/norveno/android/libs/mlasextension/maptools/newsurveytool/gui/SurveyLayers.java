/*
 * Draws the measurement in progress on five in-memory layers that are added to the map's temporal
 * layer collection when the object is built and removed only by recycle. The held vertex array,
 * selected index, operation mode and midpoint flag change through setters that each call redraw,
 * which rebuilds the line, vertex, midpoint and selection layers from scratch; only
 * markGeometryError sets the error layer. Touch lookups convert screen pixels to map coordinates
 * and take the nearest candidate within a finger-sized radius.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Temporary map layers of the survey in progress: the measured line (closed for a polygon), its
 * vertices, the selected vertex, the midpoints between vertices (for inserting a vertex) and the
 * place of a geometry error.
 */
public class SurveyLayers {

    /**
     * Touch radius in density-independent pixels, measured along the screen x axis and converted
     * to map units on each lookup.
     */
    private static final int FINGER_DP = 24;

    private final MapViewBase mapView;
    private OperationMode operationMode;
    private final GeometryFactory gf = new GeometryFactory();

    private final MemoryMapLayer<LineString, Object> lineLayer;
    private final MemoryMapLayer<Point, Object> verticesLayer;
    private final MemoryMapLayer<Point, Object> selectedLayer;
    private final MemoryMapLayer<Point, Object> betweenLayer;
    private final MemoryMapLayer<Point, Object> errorLayer;

    /**
     * Never null, because updateGeometry swaps null for an empty array. The caller's array is
     * kept, not copied.
     */
    private Coordinate[] coordinates = new Coordinate[0];
    /**
     * Either null or a valid index into coordinates; setSelectedPoint and updateGeometry drop any
     * index that falls outside the array.
     */
    private Integer selectedPoint = null;
    private boolean betweenPointsVisible = false;

    public SurveyLayers(MapViewBase mapView, OperationMode operationMode) {
        this.mapView = mapView;
        this.operationMode = operationMode;
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        TemporalMapLayerCollection layers = mapView.getTemporalLayers();

        LineSymbolizer lineStyle = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        lineStyle.setStroke(new Stroke());
        lineStyle.setStrokeColor(Color.RED);
        // The stroke width is truncated to whole pixels: 2 dp gives 3 pixels at density 1.5, and
        // 3.5 truncated to 3 at density 1.75.
        lineStyle.setStrokeWidth((int) dip(metrics, 2));
        lineLayer = layers.addMemoryLayer(GeometryType.LINESTRING, lineStyle);

        verticesLayer = layers.addMemoryLayer(GeometryType.POINT, pointStyle(metrics, PointSymbolizer.Marks.CIRCLE_WITH_FILL, Color.RED, 8));
        betweenLayer = layers.addMemoryLayer(GeometryType.POINT, pointStyle(metrics, PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL, Color.BLUE, 8));
        selectedLayer = layers.addMemoryLayer(GeometryType.POINT, pointStyle(metrics, PointSymbolizer.Marks.SQUARE, Color.YELLOW, 12));
        errorLayer = layers.addMemoryLayer(GeometryType.POINT, pointStyle(metrics, PointSymbolizer.Marks.X, Color.MAGENTA, 16));
    }

    private static PointSymbolizer pointStyle(DisplayMetrics metrics, PointSymbolizer.Marks mark, int color, int sizeDp) {
        PointSymbolizer style = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        style.setPointStyle(mark);
        style.setPointSize(dip(metrics, sizeDp), null);
        style.setMarksBorderWidth(dip(metrics, 2), metrics);
        style.setPointColor(color);
        return style;
    }

    private static float dip(DisplayMetrics metrics, int value) {
        // Converts dp to pixels for the current display; for example, 8 dp at density 2 is 16
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    public void updateOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
        redraw();
    }

    public void updateGeometry(Coordinate[] coordinates) {
        this.coordinates = coordinates == null ? new Coordinate[0] : coordinates;
        // A shorter array can leave the selection past its end, so the selection is cleared before
        // redraw reads it.
        if (selectedPoint != null && selectedPoint >= this.coordinates.length) {
            selectedPoint = null;
        }
        redraw();
    }

    public void showBetweenPointsLayer(boolean isVisible) {
        betweenPointsVisible = isVisible;
        redraw();
    }

    public void setSelectedPoint(Integer position) {
        selectedPoint = position != null && position >= 0 && position < coordinates.length ? position : null;
        redraw();
    }

    public Coordinate getSelectedCoordinate() {
        return selectedPoint == null ? null : coordinates[selectedPoint];
    }

    /**
     * Marks the place of a geometry error, or clears the mark when null.
     */
    public void markGeometryError(Coordinate coordinate) {
        // The error mark is kept apart from redraw, so it stays through geometry updates until it
        // is replaced or cleared here.
        errorLayer.clear();
        if (coordinate != null) {
            errorLayer.addGeometry(gf.createPoint(coordinate));
        }
    }

    /**
     * @return index of the vertex within finger reach of the screen point, the nearest one, or
     * null
     */
    public Integer searchVertexIndex(float x, float y) {
        // Distances are in map units, so the radius is worked out again for the current zoom on
        // every call.
        Coordinate touch = toMap(x, y);
        double range = fingerRange(x, y);
        Integer found = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < coordinates.length; i++) {
            double d = JtsGeometryHelper.getDistanceBetween(touch, coordinates[i]);
            // The strict < keeps the lower index when two vertices are equally near.
            if (d <= range && d < best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    /**
     * @return the index a new vertex takes and the midpoint under the finger, or null when the
     * midpoints are hidden or none is in reach
     */
    public Pair<Integer, Coordinate> getBetweenPoint(float x, float y) {
        if (!betweenPointsVisible) {
            return null;
        }
        Coordinate touch = toMap(x, y);
        double range = fingerRange(x, y);
        Pair<Integer, Coordinate> found = null;
        double best = Double.MAX_VALUE;
        Coordinate[] mids = getBetweenCoordinates();
        for (int i = 0; i < mids.length; i++) {
            double d = JtsGeometryHelper.getDistanceBetween(touch, mids[i]);
            if (d <= range && d < best) {
                best = d;
                // Midpoint i lies between vertex i and vertex i+1, so the new vertex takes index
                // i+1; a polygon's closing midpoint gets coordinates.length, which appends the
                // vertex after the last one.
                found = new Pair<Integer, Coordinate>(i + 1, mids[i]);
            }
        }
        return found;
    }

    private Coordinate[] getBetweenCoordinates() {
        // A point has no segments, and neither does a single vertex, so no midpoints are made.
        if (OperationMode.MEASURE_POINT.equals(operationMode) || coordinates.length < 2) {
            return new Coordinate[0];
        }
        // Only a polygon with three or more vertices gets the closing segment from the last vertex
        // back to the first, and the modulo below wraps to index 0 for it. Three polygon vertices
        // give three midpoints, while three line vertices give two.
        boolean closed = OperationMode.MEASURE_POLYGON.equals(operationMode) && coordinates.length > 2;
        int n = closed ? coordinates.length : coordinates.length - 1;
        Coordinate[] mids = new Coordinate[n];
        for (int i = 0; i < n; i++) {
            Coordinate a = coordinates[i];
            Coordinate b = coordinates[(i + 1) % coordinates.length];
            mids[i] = new Coordinate((a.x + b.x) / 2, (a.y + b.y) / 2);
        }
        return mids;
    }

    private Coordinate toMap(float x, float y) {
        MapPoint p = getSettings().mapCoordsFromScreenCoords(x, y);
        return new Coordinate(p.x, p.y);
    }

    private double fingerRange(float x, float y) {
        float px = dip(mapView.getResources().getDisplayMetrics(), FINGER_DP);
        // The radius is the map distance between the touch and a point FINGER_DP to its right on
        // the screen.
        return JtsGeometryHelper.getDistanceBetween(toMap(x, y), toMap(x + px, y));
    }

    private MapViewSettings getSettings() {
        return mapView.getMapComponent().getMapViewSettings();
    }

    private void redraw() {
        lineLayer.clear();
        verticesLayer.clear();
        selectedLayer.clear();
        betweenLayer.clear();
        // Point mode and a single vertex draw no line, only vertex marks.
        if (coordinates.length >= 2 && !OperationMode.MEASURE_POINT.equals(operationMode)) {
            Coordinate[] line;
            // The polygon outline repeats the first vertex at its end to close the ring; a polygon
            // with two vertices is drawn as an open segment.
            if (OperationMode.MEASURE_POLYGON.equals(operationMode) && coordinates.length > 2) {
                line = new Coordinate[coordinates.length + 1];
                System.arraycopy(coordinates, 0, line, 0, coordinates.length);
                line[coordinates.length] = coordinates[0];
            } else {
                line = coordinates;
            }
            lineLayer.addGeometry(gf.createLineString(line));
        }
        for (Coordinate c : coordinates) {
            verticesLayer.addGeometry(gf.createPoint(c));
        }
        if (betweenPointsVisible) {
            for (Coordinate c : getBetweenCoordinates()) {
                betweenLayer.addGeometry(gf.createPoint(c));
            }
        }
        if (selectedPoint != null) {
            selectedLayer.addGeometry(gf.createPoint(coordinates[selectedPoint]));
        }
    }

    /**
     * Removes all five layers, including the error layer that redraw never touches.
     */
    public void recycle() {
        TemporalMapLayerCollection layers = mapView.getTemporalLayers();
        layers.removeLayer(lineLayer);
        layers.removeLayer(verticesLayer);
        layers.removeLayer(selectedLayer);
        layers.removeLayer(betweenLayer);
        layers.removeLayer(errorLayer);
    }
}
