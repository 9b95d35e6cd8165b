/*
 * Draws a map scale bar centred near the bottom of the canvas: a bracket-shaped line whose pixel
 * width stands for a round distance (1, 2 or 5 times a power of ten), with that distance written
 * above it. On each draw call, drawOnCanvas first refreshes the coordinate transformations for the
 * current map reference system. It then measures how far the desired bar width reaches on the
 * ground, picks metric or imperial units, and asks calculateScale for the round value.
 * calculateScale also sets actualBarWidth as a side effect, so it must run before initX is derived
 * and before recalculateScaleBar builds the path and text that drawScaleBar paints over a white
 * halo.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MapViewScaleDrawing implements MapViewDrawing {

	private static final String	TAG	= MapViewScaleDrawing.class.getSimpleName();

	/**
	 * Target bar width in pixels, derived from 125 dp; the chosen round distance only approximates
	 * it.
	 */
	private int						desiredBarWidth;
	/**
	 * Pixel width of the bar for the chosen round distance, written by calculateScale and read
	 * when positioning and building the path; it keeps the last computed value between draws.
	 */
	private double					actualBarWidth;
	private float					scaleStrokeHaloWidth;
	private float					scaleStrokeWidth;
	private float					scaleStrokeTextWidth;
	private float					scaleEdgeOffset;
	private float					haloOffset;
	private float					scaleTextSize;
	private float					vOffsetOfText;
	private float					decorHeight;
	/**
	 * Left end and baseline row of the bar in canvas pixels, set in drawOnCanvas just before the
	 * path is rebuilt.
	 */
	private float					initX;
	private float					initY;

	private static final int		mainColor		= Color.BLACK;
	private static final int		haloColor		= Color.WHITE;
	
	private Paint					scaleMainPaint;
	private Paint					scaleHaloPaint;
	private Paint          scaleMainTextPaint;
	private Paint          scaleHaloTextPaint;
	private boolean					enabled			= true;

	private Path					scaleBar		= null;
	private String				textToDraw	= "";
	/**
	 * Both transformations are built together and cleared together; while either is null, map
	 * coordinates are measured as WGS84 directly (see shouldTransform).
	 */
	private SRSTransformation		transformationToWgs84;
	private SRSTransformation		transformationToMapUnits;
	private Context				context;
	/**
	 * Last map reference system seen, compared by identity to detect a change that must drop the
	 * cached transformations.
	 */
	private MapReferenceSystem mapRefSys;

	public MapViewScaleDrawing(Context context) {
		transformationToWgs84 = null;
		transformationToMapUnits = null;
		this.context = context;
		enabled = true;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Sizes are fixed once from the display density; with density 2.0 the 125 dp bar target
		// becomes 250 pixels.
		setDipSizes(metrics);

		scaleMainPaint = new Paint();
		scaleMainPaint.setColor(mainColor);
		scaleMainPaint.setStyle(Paint.Style.STROKE);
		scaleMainPaint.setStrokeWidth(scaleStrokeWidth);
		scaleMainPaint.setAntiAlias(true);
		scaleMainPaint.setStrokeCap(Paint.Cap.ROUND);

		// The halo paint copies the main stroke settings (round cap, anti-aliasing) and only
		// changes colour and widens the stroke to 5 dp, so when drawn underneath it leaves a white
		// border around the black line.
		scaleHaloPaint = new Paint(scaleMainPaint);
		scaleHaloPaint.setColor(haloColor);
		scaleHaloPaint.setStrokeWidth(scaleStrokeHaloWidth);
		scaleMainPaint.setStrokeCap(Paint.Cap.ROUND);

		scaleMainTextPaint = new Paint();
		scaleMainTextPaint.setColor(mainColor);
		scaleMainTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		scaleMainTextPaint.setStrokeWidth(scaleStrokeTextWidth);
		scaleMainTextPaint.setTextSize(scaleTextSize);
		scaleMainTextPaint.setAntiAlias(true);

		// The text halo shares size and stroke width with the main text and differs only in
		// colour.
		scaleHaloTextPaint = new Paint(scaleMainTextPaint);
		scaleHaloTextPaint.setColor(haloColor);

	}

	/**
	 * Converts map coordinates of the CRS selected in AppProperties into WGS84 so ground distances
	 * can be measured.
	 */
	private void initToWgsTransform() {
		// transformers for calculating Real Units To Map Units

		SpatialReferenceSystem mapCRS = SpatialReferenceSystem
				.findBySRID(AppProperties.getInstance().getSelectedMapCrs());
		transformationToWgs84 = new SRSTransformation(mapCRS,
				SpatialReferenceSystem.WGS84);
	}

	/**
	 * Converts WGS84 back into the selected map CRS, used to express a ground length in map units.
	 */
	private void initToMapUnitsTransform() {
		// transformers for calculating Real Units To Map Units

		SpatialReferenceSystem mapCRS = SpatialReferenceSystem
				.findBySRID(AppProperties.getInstance().getSelectedMapCrs());
		transformationToMapUnits = new SRSTransformation(
				SpatialReferenceSystem.WGS84, mapCRS);
	}

	private void clearTransformations() {
		transformationToMapUnits = null;
		transformationToWgs84 = null;
	}

	/**
	 * pxToDip applies COMPLEX_UNIT_DIP, so every value below is a dp amount turned into device
	 * pixels.
	 */
	private void setDipSizes(DisplayMetrics metrics) {
		desiredBarWidth = (int) pxToDip(metrics, 125f);

		scaleStrokeWidth = pxToDip(metrics, 1.5f);
		scaleStrokeHaloWidth = pxToDip(metrics, 5f);

		scaleStrokeTextWidth = pxToDip(metrics, 0.75f);
		scaleTextSize = pxToDip(metrics, 20f);
		decorHeight = pxToDip(metrics, 5f);

		// Negative, so the text baseline sits above the bar's horizontal line.
		vOffsetOfText = pxToDip(metrics, -4f);
		haloOffset = pxToDip(metrics, 1.5f);
		scaleEdgeOffset = pxToDip(metrics, 10f);

	}

	/**
	 * Returns the value unscaled when no metrics are available.
	 */
	private float pxToDip(DisplayMetrics metrics, float pxVal) {
		if (metrics != null) {
			return TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, pxVal, metrics);
		} else {
			return pxVal;
		}
	}

	/**
	 * Returns without drawing when disabled, when no map reference system is set, or when the
	 * scale index is at or below the component's minimum level for the bar.
	 */
	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		if (!enabled || mapViewSettings.getMapReferenceSystem() == null) {
			return;
		}
		double resolution = mapViewSettings.getMapReferenceSystem()
				.getScaleResolution(mapComponent.getScaleIndex());
		if (mapComponent.getScaleIndex() <= mapComponent
				.getMinLevelToDrawScaleBar()) {
			return;
		}

		// Must run before any distance is measured, since calculateBarScale and
		// realUnitsToMapUnits choose between transformed and raw coordinates by whether the
		// transformations exist.
		updateMapCrs(mapComponent);
		
		LengthUnits su;
		// Unit switch example: if the desired bar covers 1,340 m, the metric branch moves to
		// kilometres; the imperial branch moves from yards to miles at 1,760 yards (5280/3 in
		// integer arithmetic).
		if (LengthUnits.valueOf(AppProperties.getInstance()
		    .getMeasurementLengthUnit()).isMetric) {
			su = LengthUnits.METER;
			// initY is only set further down, so getScaleCenter works out the bar's row itself
			// from the current canvas height.
			if (calculateBarScale(getScaleCenter(mapComponent), desiredBarWidth, resolution, su) >= 1000) {
				su = LengthUnits.KILOMETER;
			}
		} else {
			su = LengthUnits.YARD;
			if (calculateBarScale(getScaleCenter(mapComponent), desiredBarWidth, resolution, su) >= (5280/3)) {
				su = LengthUnits.MILE;
			}
		}

		// calculateScale also stores the bar's pixel width in actualBarWidth, which the next lines
		// need; zero means a NaN position, a zero length or a failed conversion, and skips
		// drawing.
		int displayLength = calculateScale(resolution,
				getScaleCenter(mapComponent), desiredBarWidth, su);
		if (displayLength == 0) {
			return;
		}
		// Centres the bar horizontally; for example, a 1080 px canvas and a 240 px bar give initX
		// 420.
		initX = (float) (mapViewSettings.canvasWidth / 2 - actualBarWidth / 2);
		initY = mapViewSettings.canvasHeight - scaleEdgeOffset;

		recalculateScaleBar(displayLength, su);
		if (scaleBar != null) {
			drawScaleBar(canvas);
		}

	}

	/**
	 * Map coordinates of the point under the bar's centre, on the row the bar is drawn on, so
	 * ground distances are measured where the bar sits.
	 */
	private MapPoint getScaleCenter(MapComponent mapComponent) {
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		return mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(
				mapViewSettings.canvasWidth / 2, mapViewSettings.canvasHeight - scaleEdgeOffset);
	}

	/**
	 * A new reference system object drops both transformations, and they are rebuilt only for
	 * non-WGS84 systems. The first call always clears, because mapRefSys starts null while the
	 * current system is known to be non-null.
	 */
	private void updateMapCrs(MapComponent mapComponent) {
		MapReferenceSystem currentMapRefSys = mapComponent.getMapViewSettings().getMapReferenceSystem();

		if (currentMapRefSys != mapRefSys) {
			clearTransformations();
		}
		if (currentMapRefSys.getSRID() != SpatialReferenceSystem.WGS84.srid
				&& transformationToMapUnits== null) {
			initToMapUnitsTransform();
			initToWgsTransform();
		}
		mapRefSys = currentMapRefSys;
	}

	/**
	 * Text is centred on the canvas width, and its baseline is placed vOffsetOfText from the bar
	 * line.
	 */
	private void drawScaleBar(Canvas canvas) {

		Rect bounds = new Rect();
		scaleHaloTextPaint.getTextBounds(textToDraw, 0, textToDraw.length(), bounds);

		final float textWidth = scaleMainTextPaint.measureText(textToDraw);
		final float textOriginX = (canvas.getWidth() / 2)
				- (textWidth / 2);
		final float textOriginY = initY + vOffsetOfText;

		// Eight white copies shifted by haloOffset along both axes and diagonals outline the
		// glyphs before the black text is drawn on top.
		canvas.drawText(textToDraw, textOriginX - haloOffset, textOriginY - haloOffset, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX - haloOffset, textOriginY + haloOffset, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX + haloOffset, textOriginY - haloOffset, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX + haloOffset, textOriginY + haloOffset, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX - haloOffset, textOriginY, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX + haloOffset, textOriginY, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX, textOriginY - haloOffset, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX, textOriginY + haloOffset, scaleHaloTextPaint);
    canvas.drawText(textToDraw, textOriginX, textOriginY, scaleMainTextPaint);

		// draw scales
		canvas.drawPath(scaleBar, scaleHaloPaint);
		// Drawn after the wide white path so the thin black line lies over it.
		canvas.drawPath(scaleBar, scaleMainPaint);
	}

	/**
	 * Builds a bracket: the left tick runs from decorHeight above the baseline down to it, then
	 * actualBarWidth pixels across, then up the right tick; initX, initY and actualBarWidth must
	 * already be current.
	 */
	private void recalculateScaleBar(final int displayLength, final LengthUnits su) {

		textToDraw = getScaleText(displayLength, su);

		scaleBar = new Path();
		scaleBar.moveTo(initX, initY - decorHeight);// top of left tick
		scaleBar.lineTo(initX, initY);// vertical
		scaleBar.lineTo(initX + (float) actualBarWidth, initY); // horizontal
		scaleBar.lineTo(initX + (float) actualBarWidth, initY - decorHeight); // vertical
	}

	/**
	 * Returns the round length in su whose bar width is closest to desiredBarWidth, or 0 on NaN,
	 * zero length or conversion failure. Example: 125 px measuring 347 m rounds to 500; if 500 m
	 * is 180 px, 1000 m 360 px and 200 m 72 px, then up=235, down=53, actual=55, so 200 is
	 * returned with actualBarWidth 72.
	 */
	private int calculateScale(final double resolution, MapPoint mapPoint, final int desiredBarWidth,
			final LengthUnits su) {

		// Boxed equals treats NaN as equal to NaN, unlike ==, so these checks do catch a NaN
		// coordinate.
		if (Double.valueOf(mapPoint.x).equals(Double.NaN)) {
			return 0;
		}

		if (Double.valueOf(mapPoint.y).equals(Double.NaN)) {
			return 0;
		}
		
		double barLengthND = calculateBarScale(mapPoint, desiredBarWidth, resolution, su);

		if (0D == barLengthND) {
			return 0;
		}
		int simpleScale = getSimpleScale(barLengthND);
		double scaleBarNResN;

		int scaleUp;
		int scaleDown;

		double scaleUpBarNResN;
		double scaleDownBarNResN;

		try {
			// converting units to map CRS (that could be on projected planar
			// coordinate system)

			scaleBarNResN = realUnitsToMapUnits(mapPoint, simpleScale, su);
			// Map units divided by resolution (map units per pixel, as calculateBarScale also
			// assumes) give pixels.
			actualBarWidth = scaleBarNResN / resolution;
			if (actualBarWidth == desiredBarWidth) {
				return simpleScale;
			}

			scaleUp = scaleUp(simpleScale);
			scaleDown = scaleDown(simpleScale);

			// converting units to map CRS
			scaleUpBarNResN = realUnitsToMapUnits(mapPoint, scaleUp, su);
			scaleDownBarNResN = realUnitsToMapUnits(mapPoint, scaleDown, su);

		} catch (IllegalStateException e) {
			Log.e(TAG, "Error while converting coordinates: " + e.getMessage());
			return 0;
		}

		// to pixel
		scaleUpBarNResN = (int) (scaleUpBarNResN / resolution);
		// The neighbour widths are truncated to whole pixels, while actualBarWidth for simpleScale
		// keeps its fraction.
		scaleDownBarNResN = (int) (scaleDownBarNResN / resolution);

		// search the BEST pixel size (metric size not important)
		double up = scaleUpBarNResN - desiredBarWidth;
		// These are the distances of each candidate's width from the target, and the smallest
		// wins; on a tie, actual beats up and down beats actual.
		double down = desiredBarWidth - scaleDownBarNResN;
		double actual = Math.abs(desiredBarWidth - actualBarWidth);

		// if up is better than actual
		if (up < actual) {
			// up is better than down
			if (up < down) {
				actualBarWidth = scaleUpBarNResN;
				return scaleUp;
			} else {
				actualBarWidth = scaleDownBarNResN;
				return scaleDown;
			}
		} else {// if actual is better than up
			if (actual < down) {// actual is better than down
				return simpleScale;
			} else {
				actualBarWidth = scaleDownBarNResN;
				return scaleDown;
			}
		}
	}

	/**
	 * True only when both transformations exist, which updateMapCrs arranges for any non-WGS84
	 * map.
	 */
	private boolean shouldTransform() {
		return (transformationToMapUnits != null)
				&& (transformationToWgs84 != null);
	}

	/**
	 * Ground length in su of a horizontal span of desiredBarWidth pixels starting at mapPoint.
	 * Both ends go to WGS84 when transforms exist, and the span is measured in metres on WGS84 and
	 * then converted. A transform failure returns 0, which callers treat as no scale.
	 */
	private double calculateBarScale(MapPoint mapPoint, int desiredBarWidth, double resolution,
			LengthUnits su) {
		Coordinate start, end;
		if (shouldTransform()) {
			try {
				start = transformationToWgs84.getTransformation().transform(
						new Coordinate(mapPoint.x, mapPoint.y));
				end = transformationToWgs84.getTransformation().transform(
						new Coordinate(mapPoint.x + desiredBarWidth * resolution,
							mapPoint.y));
			} catch (IllegalStateException  e) {
				Log.e(TAG, "Error transforming coordinates: " + mapPoint.x + "x" + mapPoint.y);
				return 0;
			}
		}
		else {
			start = new Coordinate(mapPoint.x, mapPoint.y);
			end = new Coordinate(mapPoint.x + desiredBarWidth * resolution, mapPoint.y);
		}

		// WGS84 calculation
		double barWidthInWorldUnits = MeasureHelper.measureLineLength(
				new Coordinate[] { start, end }, SpatialReferenceSystem.WGS84.srid);

		double barLengthND = UnitsConverter.convertLength(barWidthInWorldUnits,
				LengthUnits.METER, su);
		return barLengthND;
	}

	

	/**
	 * Finds the point the given length away from clickCoords on a 90 degree bearing, builds a line
	 * to it, and returns that line's length in map CRS units, or in the raw coordinate units when
	 * no transform exists.
	 */
	private double realUnitsToMapUnits(MapPoint clickCoords,
			double scaleBarNResN, LengthUnits su) {
		Coordinate cEnd;
		Coordinate ptClickWGS;
		LineString l;
		MapPoint basedPoint = null;
		GeometryFactory gf = new GeometryFactory();
		if (shouldTransform()) {
			// Here the axes are swapped before transforming, and the helper's output below is used
			// in its own order; the plain branch instead swaps after transforming and swaps the
			// result back.
			if (mapRefSys.getVerticalTilesAlignment()) {
				ptClickWGS = transformationToWgs84.getTransformation()
						.transform(
								new Coordinate(clickCoords.y, clickCoords.x));
				l = null;
			} else {
				ptClickWGS = transformationToWgs84.getTransformation()
						.transform(
								new Coordinate(clickCoords.x, clickCoords.y));
				basedPoint = MeasureHelper.calcCoordsAtDistance(
						Math.toRadians(ptClickWGS.y),
						Math.toRadians(ptClickWGS.x),
						UnitsConverter.convertLength(scaleBarNResN, su,
								LengthUnits.METER), Math.toRadians(90d));

				cEnd = new Coordinate(basedPoint.y, basedPoint.x);
				l = gf.createLineString(new Coordinate[] { ptClickWGS, cEnd });
			}
		} else {
			// Without transforms the map point is used with its axes swapped, as in the
			// vertical-alignment branch.
			ptClickWGS = new Coordinate(clickCoords.y, clickCoords.x);
			l = null;

		}

		// basedPoint is still null in the vertical-alignment and untransformed branches, which
		// share this calculation.
		if (basedPoint == null) {
			basedPoint = MeasureHelper.calcCoordsAtDistance(
					Math.toRadians(ptClickWGS.x),
					Math.toRadians(ptClickWGS.y),
					UnitsConverter.convertLength(scaleBarNResN, su,
							LengthUnits.METER), Math.toRadians(90d));

		}

		if (l == null) {
			cEnd = new Coordinate(basedPoint.x, basedPoint.y);
			l = gf.createLineString(new Coordinate[] { ptClickWGS, cEnd });
		}
		
		// calculate real length in current map CRS
		if (shouldTransform()) {
			// The WGS84 line is projected into map units so the result can be divided by
			// resolution.
			return transformationToMapUnits.getTransformation()
					.transform(l).getLength();
		} else {
			return l.getLength();
		}
		
	}

	private String getScaleText(int displayLength, LengthUnits su) {
		String string = UnitsConverter.prepareSimplifiedLengthString(context,
				displayLength, su);
		return string;
	}

	/**
	 * Rounds a length up to the next 1, 2, 5 or 10 times a power of ten: 347 reduces to 3.47 with
	 * count 2 and returns 500, and 9 returns 10. A NaN input fails every comparison and returns 0.
	 */
	private int getSimpleScale(double desiredLengthBarND) {

		double scale = desiredLengthBarND;

		int count = 0;
		while (scale > 9D) {
			count++;
			scale /= 10D;
		}

		if (scale <= 1D) {
			return (int) (1D * Math.pow(10D, count));
		} else if (scale <= 2D) {
			return (int) (2D * Math.pow(10D, count));
		} else if (scale <= 5D) {
			return (int) (5D * Math.pow(10D, count));
		} else if (scale > 5D) {
			return (int) (10D * Math.pow(10D, count));
		}
		return 0;
	}

	/**
	 * Next round value above a 1-2-5 step: 10 becomes 20, 200 becomes 500 and 500 becomes 1000;
	 * values with another leading digit are returned as they are.
	 */
	private int scaleUp(double scale) {
		// normalization
		int count = 0;
		while (scale > 9D) {
			count++;
			scale /= 10D;
		}

		if (scale == 1D) {
			scale = 2;
		} else if (scale == 2D) {
			scale = 5;
		} else if (scale == 5D) {
			count++;
			scale = 1D;
		}
		scale *= Math.pow(10, count);

		return (int) scale;
	}

	/**
	 * Next round value below: 500 becomes 200, 200 becomes 100 and 100 becomes 50; an input of 1
	 * drops to 0.5 and truncates to 0.
	 */
	private int scaleDown(double scale) {
		// normalization
		int count = 0;
		while (scale > 9D) {
			count++;
			scale /= 10D;
		}

		if (scale == 1D) {
			count--;
			scale = 5D;
		} else if (scale == 2D) {
			scale = 1D;
		} else if (scale == 5D) {
			scale = 2D;
		}
		scale *= Math.pow(10D, count);
		return (int) scale;
	}

	/**
	 * When disabled, drawOnCanvas returns before any work.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		return enabled;
	}

	@Override
	public String getTag() {
		return MapViewScaleDrawing.class.getSimpleName();
	}

}
