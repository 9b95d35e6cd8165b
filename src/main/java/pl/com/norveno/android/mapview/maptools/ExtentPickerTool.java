/*
 * Keeps the four corners of the picked area in map coordinates and projects them to screen for
 * each touch and each draw, so the shape stays on the same ground while the map moves or zooms.
 * executeTool sets up the corners, registers the touch listener and adds the accept and fit
 * buttons; finishTool removes the listener. A touch near a corner grabs it, each move drags it and
 * rebuilds the JTS polygon held by ExtentGeometryDelegate, then redraws. While a corner is held,
 * navigation tools are refused. The shape mode and corners are kept in the saved-instance Bundle
 * as eight doubles.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.PreviewMapView;

/**
 * Lets the user pick an extent: a quadrangle over the map whose corners are dragged. With a
 * fixed rectangle shape it stays an axis-aligned rectangle; otherwise each corner moves alone.
 * Accept hands the extent to the preview screen's delegate.
 */
public class ExtentPickerTool extends CustomMapToolBase implements View.OnTouchListener {

	/**
	 * Bundle keys; the coordinates are stored as x and y of each corner in turn.
	 */
	private static final String COORDS_PARAM = "extentPickerCoords";
	private static final String FIXED_SHAPE_PARAM = "extentPickerFixedShape";
	/**
	 * Grab radius in dp, converted to pixels per screen; a touch farther than this from every
	 * corner grabs nothing.
	 */
	private static final float TOUCH_RADIUS_DIP = 32f;
	private static final float HANDLE_RADIUS_DIP = 9f;
	/**
	 * Share of the visible extent, applied through MapExtent.multiplyBy, used for the first
	 * quadrangle; fitToScreen uses 0.9 instead.
	 */
	private static final double INITIAL_EXTENT_FACTOR = 0.75;

	/**
	 * Defaults to true; the boolean constructors change it and the Bundle constructor restores it,
	 * again with true when absent.
	 */
	protected boolean fixedRectangleShape = true;
	protected final ExtentGeometryDelegate viewDelegate = new ExtentGeometryDelegate();
	/** corners of the quadrangle (map coordinates), counter-clockwise from the lower left */
	protected Coordinate[] movablePointsCoords = null;
	/**
	 * Optional centre for the first quadrangle; used only when no corners were kept.
	 */
	protected MapPoint centerPoint = null;
	/**
	 * -1 while no corner is held, otherwise 0 to 3, an index into movablePointsCoords.
	 */
	protected int currentlyTouchedPointIndex = -1;

	private final Paint linePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint handlePaint = new Paint();

	public ExtentPickerTool() {
		super();
		initPaints();
	}

	/**
	 * Chains to the no-argument constructor so the paints are set up before the shape mode is
	 * stored.
	 */
	public ExtentPickerTool(boolean fixedRectangleShape) {
		this();
		this.fixedRectangleShape = fixedRectangleShape;
	}

	public ExtentPickerTool(MapPoint centerPoint) {
		this();
		this.centerPoint = centerPoint;
	}

	public ExtentPickerTool(MapPoint centerPoint, boolean fixedRectangleShape) {
		this(fixedRectangleShape);
		this.centerPoint = centerPoint;
	}

	/**
	 * Fewer than eight saved values leave the corners null, so initLayer builds fresh ones from
	 * the visible extent.
	 */
	public ExtentPickerTool(Bundle savedInstanceState) {
		super(savedInstanceState);
		initPaints();
		if (savedInstanceState != null) {
			fixedRectangleShape = savedInstanceState.getBoolean(FIXED_SHAPE_PARAM, true);
			double[] coords = savedInstanceState.getDoubleArray(COORDS_PARAM);
			if (coords != null && coords.length >= 8) {
				movablePointsCoords = new Coordinate[5];
				for (int i = 0; i < 4; i++)
					movablePointsCoords[i] = new Coordinate(coords[2 * i], coords[2 * i + 1]);
			}
		}
	}

	/**
	 * Shared by every constructor path: an orange outline, a translucent fill of the same colour
	 * and solid round handles.
	 */
	private void initPaints() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.rgb(230, 81, 0));
		linePaint.setStrokeWidth(4f);
		linePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.argb(50, 230, 81, 0));
		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setColor(Color.rgb(230, 81, 0));
		handlePaint.setAntiAlias(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FIXED_SHAPE_PARAM, fixedRectangleShape);
		if (movablePointsCoords != null) {
			// Eight doubles, x then y for each corner, in the order the Bundle constructor reads
			// them back.
			double[] coords = new double[8];
			for (int i = 0; i < 4; i++) {
				coords[2 * i] = movablePointsCoords[i].x;
				coords[2 * i + 1] = movablePointsCoords[i].y;
			}
			outState.putDoubleArray(COORDS_PARAM, coords);
		}
	}

	@Override
	protected void executeTool() {
		// Corners must exist before touches and draws arrive, since onTouch and drawOnMapView do
		// nothing while they are null.
		initLayer();
		getMapView().addOnTouchListener(this);
		// The base call clears the toolbar and adds this tool's buttons through
		// addMapToolbarItems.
		super.executeTool();
		invalidateMapView();
	}

	@Override
	protected void finishTool() {
		MapViewBase mapView = getMapView();
		// Guarded against a null map view; the base finish then clears the toolbar and restores
		// the magnifier.
		if (mapView != null)
			mapView.removeOnTouchListener(this);
		super.finishTool();
	}

	/**
	 * Sets up the quadrangle: kept corners, or a part of the visible extent (around centerPoint
	 * when given).
	 */
	protected void initLayer() {
		// Corners kept from a saved Bundle win over a new extent, so a restored tool shows the
		// same quadrangle.
		if (movablePointsCoords == null) {
			MapExtent extent = getMapComponent().getMapViewSettings().getMapExtent().multiplyBy(INITIAL_EXTENT_FACTOR);
			if (centerPoint != null)
				extent = extent.moveTo(centerPoint);
			movableCoordsFromExtent(extent);
		}
		// Runs for kept corners too, so the polygon exists before the first accept.
		updateExtentGeometry();
	}

	/**
	 * Corners go counter-clockwise: 0 lower left, 1 lower right, 2 upper right, 3 upper left; the
	 * rectangle pairing in moveSelectedPointTo relies on this order.
	 */
	protected void movableCoordsFromExtent(MapExtent extent) {
		movablePointsCoords = new Coordinate[5];
		movablePointsCoords[0] = new Coordinate(extent.getMinX(), extent.getMinY());
		movablePointsCoords[1] = new Coordinate(extent.getMaxX(), extent.getMinY());
		movablePointsCoords[2] = new Coordinate(extent.getMaxX(), extent.getMaxY());
		movablePointsCoords[3] = new Coordinate(extent.getMinX(), extent.getMaxY());
	}

	/**
	 * Rebuilds the picked geometry from the corners.
	 */
	protected void updateExtentGeometry() {
		viewDelegate.update(movablePointsCoords);
	}

	/**
	 * Moves the touched corner; with a fixed rectangle the two neighbouring corners follow.
	 */
	protected void moveSelectedPointTo(MapPoint mapPoint) {
		int i = currentlyTouchedPointIndex;
		// Nothing moves unless a corner is held.
		if (i < 0 || movablePointsCoords == null)
			return;
		movablePointsCoords[i].x = mapPoint.x;
		movablePointsCoords[i].y = mapPoint.y;
		if (fixedRectangleShape) {
			// corners 0 and 1 share y, 1 and 2 share x, 2 and 3 share y, 3 and 0 share x
			int sameY = (i % 2 == 0) ? (i + 1) % 4 : (i + 3) % 4;
			int sameX = (i % 2 == 0) ? (i + 3) % 4 : (i + 1) % 4;
			movablePointsCoords[sameY].y = mapPoint.y;
			movablePointsCoords[sameX].x = mapPoint.x;
		}
		updateExtentGeometry();
		getMapView().invalidateView();
	}

	/**
	 * Fits the quadrangle to the visible map.
	 */
	protected void fitToScreen() {
		// Rebuilds all corners from 0.9 of the visible extent, dropping any skewed shape, so the
		// whole quadrangle is back on screen.
		movableCoordsFromExtent(getMapComponent().getMapViewSettings().getMapExtent().multiplyBy(0.9));
		updateExtentGeometry();
		getMapView().invalidateView();
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		// Cleared here as well, so repeated calls do not stack duplicate buttons.
		clearToolbar();
		// Without a toolbar no buttons can be added, and false is returned.
		if (!(mapView instanceof MapViewBaseWithToolbar))
			return false;
		MapViewBaseWithToolbar toolbarMapView = (MapViewBaseWithToolbar) mapView;
		addImageButtonToMapToolbar(toolbarMapView, null, R.drawable.ic_accept_light, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				extentSelected();
			}
		}, null);
		addImageButtonToMapToolbar(toolbarMapView, null, R.drawable.ic_fit_to_screen, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fitToScreen();
			}
		}, null);
		return true;
	}

	/**
	 * Hands the valid extent (in the selected map CRS) to the preview screen.
	 */
	protected void extentSelected() {
		// Invalid or zero-area polygons, such as a self-crossing quadrangle or corners dragged
		// onto one line, give a short toast and hand nothing on.
		if (!viewDelegate.isExtentGeometryValid()) {
			Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// The target CRS is the app's selected map CRS; the WKT is transformed into it when it
		// differs from the map's.
		int srid = AppProperties.getInstance().getSelectedMapCrs();
		MapViewBase mapView = getMapView();
		// Only a preview map view with a delegate receives the extent; on other views accept does
		// nothing more.
		if (mapView instanceof PreviewMapView && ((PreviewMapView) mapView).getExtentPickerDelegate() != null) {
			((PreviewMapView) mapView).getExtentPickerDelegate()
					.handleExtentPicked(viewDelegate.getExtentGeometryWKT(srid), srid);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		MapComponent mapComponent = getMapComponent();
		// Returning false leaves the event to the other touch listeners.
		if (mapComponent == null || movablePointsCoords == null)
			return false;
		MapViewSettings settings = mapComponent.getMapViewSettings();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// DOWN grabs the nearest corner within the touch radius; true is returned only
				// when one is found, so other touches pass on.
				currentlyTouchedPointIndex = findCorner(settings, event.getX(), event.getY(),
						dip(v, TOUCH_RADIUS_DIP));
				return currentlyTouchedPointIndex >= 0;
			case MotionEvent.ACTION_MOVE:
				if (currentlyTouchedPointIndex < 0)
					return false;
				// Each move converts the finger to map coordinates, so the corner follows the
				// finger at any zoom.
				moveSelectedPointTo(settings.mapCoordsFromScreenCoords(event.getX(), event.getY()));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// UP and CANCEL both release the corner, so a cancelled gesture never leaves one
				// held.
				boolean handled = currentlyTouchedPointIndex >= 0;
				currentlyTouchedPointIndex = -1;
				return handled;
			default:
				return currentlyTouchedPointIndex >= 0;
		}
	}

	/**
	 * Returns the closest corner no farther than radius pixels from the touch, or -1. Example:
	 * with a 32 px radius, corners 10 px and 20 px away give the one at 10 px; with <=, the later
	 * corner wins an exact tie.
	 */
	private int findCorner(MapViewSettings settings, float x, float y, float radius) {
		int best = -1;
		double bestDist = radius;
		for (int i = 0; i < 4; i++) {
			PointF p = settings.screenCoordsFromMapCoords(movablePointsCoords[i].x, movablePointsCoords[i].y);
			double d = Math.hypot(p.x - x, p.y - y);
			if (d <= bestDist) {
				bestDist = d;
				best = i;
			}
		}
		return best;
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		// no map panning while a corner is dragged
		return currentlyTouchedPointIndex < 0;
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		MapComponent mapComponent = getMapComponent();
		if (mapComponent == null || movablePointsCoords == null)
			return;
		MapViewSettings settings = mapComponent.getMapViewSettings();
		// Corners are projected to screen on every draw, so the path follows panning and zoom.
		Path path = new Path();
		PointF[] corners = new PointF[4];
		for (int i = 0; i < 4; i++) {
			corners[i] = settings.screenCoordsFromMapCoords(movablePointsCoords[i].x, movablePointsCoords[i].y);
			if (i == 0)
				path.moveTo(corners[i].x, corners[i].y);
			else
				path.lineTo(corners[i].x, corners[i].y);
		}
		path.close();
		// Fill first, then outline, so the translucent fill does not cover the line.
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, linePaint);
		// Without a map view the radius is used as raw pixels.
		float r = getMapView() != null ? dip(getMapView(), HANDLE_RADIUS_DIP) : HANDLE_RADIUS_DIP;
		for (PointF p : corners)
			canvas.drawCircle(p.x, p.y, r, handlePaint);
	}

	/**
	 * Converts dp to pixels with the view's display metrics; example: 32 dp at density 2.0 gives
	 * 64 px.
	 */
	private static float dip(View v, float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, v.getResources().getDisplayMetrics());
	}

	/**
	 * The picked geometry (a polygon in map coordinates).
	 */
	protected static class ExtentGeometryDelegate {
		private final GeometryFactory geometryFactory = new GeometryFactory();
		private Polygon geometry = null;

		void update(Coordinate[] corners) {
			// A null array or first corner clears the geometry, which isExtentGeometryValid then
			// reports as invalid.
			if (corners == null || corners[0] == null) {
				geometry = null;
				return;
			}
			// The ring repeats corner 0 at the end to close it, as JTS linear rings require; the
			// copies keep later corner drags from changing the stored polygon.
			Coordinate[] ring = new Coordinate[5];
			for (int i = 0; i < 4; i++)
				ring[i] = new Coordinate(corners[i]);
			ring[4] = new Coordinate(corners[0]);
			geometry = geometryFactory.createPolygon(geometryFactory.createLinearRing(ring), null);
		}

		public boolean isExtentGeometryValid() {
			// The area test also rejects corners collapsed onto a point or a line.
			return geometry != null && geometry.isValid() && geometry.getArea() > 0;
		}

		/**
		 * @return the geometry as WKT in the given CRS
		 */
		public String getExtentGeometryWKT(int srid) {
			if (geometry == null)
				return null;
			// The map CRS is read from the MapComponent singleton, not from the tool's own
			// component.
			int mapSrid = MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRID();
			Polygon result = geometry;
			// When the CRS already matches, the polygon is written as held, in map coordinates.
			if (mapSrid != srid)
				result = new SRSTransformation(mapSrid, srid).getTransformation().transform(geometry);
			return result.toText();
		}
	}
}
