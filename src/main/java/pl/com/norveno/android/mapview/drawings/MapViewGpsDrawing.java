/*
 * Draws the current GPS position on the map canvas as a dot, an accuracy circle and a bearing
 * arrow. Each drawOnCanvas call reads the last GPS packet from the map component and rebuilds the
 * WGS84-to-map-CRS transformation if the selected CRS has changed. If the packet position fits the
 * target reference system, it is transformed and cached with its accuracy and time. The cached
 * position stays on screen, drawn in red, until it is older than ten seconds and no drawable
 * packet arrives; then it is cleared. A warning toast about an incompatible SRID is shown at most
 * once, until the selected map changes or localization is turned off.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Date;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 *         GPS marker and accuracy, circle with arrow indicating direction
 */
public class MapViewGpsDrawing implements MapViewDrawing {
	static final String TAG = MapViewGpsDrawing.class.getSimpleName();
	static final boolean DEBUG = false;
	
	private MapView mapView;

	private static final int VALID_LOCATION_COLOR = Color.parseColor("#00A000");
	private static final int INVALID_LOCATION_COLOR = 0xFFFF0000;
	private static final int VALID_ACCURACY_COLOR = 0xFF00FFFF;
	private static final int ARROW_STROKE_COLOR = 0xFFFFFF00;

	// Time interval for displaying location on screen after last valid
	// location
	// has been received
	private static final long LAST_LOCATION_EXPIRE_TIME = 10000;

	// GPS location properties
	private MapPoint lastLocation = null;// previous location (circle)
	private GpsAccuracy lastLocationAccuracy = null;// previous accuracy
													// (circle)
	private Long lastLocationTime = null; // previous location time (circle)

	// Drawing primitives
	private Paint validLocationPaint;
	private Paint invalidLocationPaint;
	private Paint validAccuracyFillPaint;
	private Paint accuracyStrokePaint;
	private Paint invalidAccuracyFillPaint;
	private Paint invalidAccuracyStrokePaint;
	private Paint arrowStrokePaint;

	/**
	 * Radius of the position dot in pixels, converted from 4 dp; it also sets the size of the
	 * bearing arrow.
	 */
	private float dipGpsCircleRadius;

	// SRS
	private int currentMapCrs;
	private SRSTransformation srsTransform;
	/**
	 * Map id that the warning flag belongs to; it starts at -1 so the first update takes on the
	 * selected map id and re-arms the warning.
	 */
	private int incompatibleMapId = -1;
	private boolean incompatibleSridMsgShown = false;
	
	public MapViewGpsDrawing(MapView mapView) {
		this.mapView = mapView;
		prepareMapViewRelatedProperties(mapView);
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		boolean enabled = mapComponent.getGpsComponent()
				.isLocalizationEnabled();
		
		if (!enabled) {
			// Turning localization off re-arms the warning, so it can appear again after
			// localization is turned back on.
			incompatibleSridMsgShown = false;
		}
		
		return enabled;
	}

	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
		GpsPacketData lastGpsPacket = mapComponent.getGpsComponent()
				.getLastGpsPacket();
		// With no packet at all, nothing is drawn and the cached location is left as it was.
		if (lastGpsPacket == null)
			return;
		
		// Eligibility controls whether this packet may update the cache and whether the accuracy
		// circle and arrow are drawn.
		boolean eligibleForDrawing = GpsPacketValidator
				.isEligibleForDrawing(lastGpsPacket);		
		
		drawOnCanvas(canvas, mapComponent, lastGpsPacket, eligibleForDrawing);
	}

	private void drawOnCanvas(Canvas canvas, MapComponent mapComponent,
			GpsPacketData lastGpsPacket, boolean eligibleForDrawing) {		
		//refresh projection
		this.updateMapCrs();
		
		// Jeżeli jest sens wyliczać aktualną lokalizację
		if (eligibleForDrawing) {
			// Transform coordinates from GPS packet
			if (ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(
					new Coordinate(lastGpsPacket.longitude,
							lastGpsPacket.latitude),
					SpatialReferenceSystem.WGS84.srid, srsTransform.getDstSRID())) {
				// Only a position that fits the target SRS replaces the cache; otherwise the
				// previous location, accuracy and time are kept.
				lastLocation = srsTransform.transform(new MapPoint(
						lastGpsPacket.longitude, lastGpsPacket.latitude));
				lastLocationAccuracy = lastGpsPacket.accuracy;
				lastLocationTime = lastGpsPacket.locationTime;
			} else {
				if (!incompatibleSridMsgShown) {
					showIncompatibleSrid();
				}
			}
		}

		// Czasowa warunkowa na to czy wyrysować marker
		boolean timeBreak = lastLocationTime == null;
		// Example: cached time 1000 and now 12000 gives 11000 > 10000, so the location has
		// expired. A null time counts as expired.
		if (!timeBreak) {
			Date now = new Date();
			timeBreak = now.getTime() - lastLocationTime > LAST_LOCATION_EXPIRE_TIME;
		}
		
		//nie mam pakietu GPS do wyrysowania oraz ostatnia lokalizacja wygasła
		if (timeBreak && !eligibleForDrawing) {
			// The location is cleared only when it has expired and the packet is not eligible. An
			// eligible packet outside the SRS keeps an expired location, which is then drawn with
			// the invalid paints.
			lastLocation = null;
			lastLocationAccuracy = null;
		}

		if (lastLocation != null) {
			MapViewSettings ms = mapComponent.getMapViewSettings();
			PointF screenPoint = ms.screenCoordsFromMapCoords(
					lastLocation.x,
					lastLocation.y);

			// The accuracy meters are turned into a screen offset and rounded to whole pixels; the
			// fill is drawn before the outline so the outline sits on top.
			if (eligibleForDrawing && lastLocationAccuracy != null) {
				float accuracyRadius = Math.round(ms
						.screenOffsetFromMeterOffset(lastLocationAccuracy
								.getValueInMeters()));
				canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius,
						(!timeBreak) ? validAccuracyFillPaint
								: invalidAccuracyFillPaint);
				canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius,
						(!timeBreak) ? accuracyStrokePaint
								: invalidAccuracyStrokePaint);
			}
			// The dot is green only for an eligible and fresh fix; otherwise it is red.
			canvas.drawCircle(
					screenPoint.x,
					screenPoint.y,
					this.dipGpsCircleRadius,
					(eligibleForDrawing && !timeBreak) ? validLocationPaint
							: invalidLocationPaint);
			// Bearing and speed come from the current packet, not the cache; the arrow is drawn
			// only when both are present and speed is at least 0.5.
			if (eligibleForDrawing && !timeBreak && lastGpsPacket.bearing != null
					&& lastGpsPacket.speed != null && lastGpsPacket.speed >= 0.5f) {
				Path path = prepareBearingArrow(screenPoint,
						(float) lastGpsPacket.bearing);
				// The arrow is filled with the green location paint, then outlined in
				// semi-transparent yellow.
				canvas.drawPath(path, validLocationPaint);
				canvas.drawPath(path, arrowStrokePaint);
			}
		}
	}
	
	private void showIncompatibleSrid() {
		// Sets the flag after showing the toast, so later frames skip the warning until
		// updateMapCrs or isEnabled resets it.
		Toast.makeText(mapView.getContext(), R.string.gps_out_of_map_srid_warning, Toast.LENGTH_LONG).show();
		incompatibleSridMsgShown = true;
	}

	/**
	 * Bearing is measured clockwise from screen-up. Because screen y grows downward, y subtracts
	 * the cosine. Example: bearing 90 and distance 10 from (0,0) give about (10,0). Adding 360
	 * before the modulo maps -150 to 210.
	 */
	private PointF calculatePoint(PointF point, double bearing, float distance) {
		bearing = (bearing + 360) % 360;

		double bearingRad = Math.toRadians(bearing);
		double x = point.x + distance * Math.sin(bearingRad);
		double y = point.y - distance * Math.cos(bearingRad);

		return new PointF((float) x, (float) y);
	}

	/**
	 * With r = dipGpsCircleRadius, tail lies 4.5r from the center along the bearing and tip 2r
	 * beyond it (6.5r). Left and right lie 4r back from the tail at ±150°, and mid lies 2r from
	 * the center. With r = 4 px, that puts tail at 18, tip at 26 and mid at 8 px. The path
	 * tip-left-mid-right forms a notched arrowhead ahead of the dot.
	 */
	private Path prepareBearingArrow(PointF center, float bearing) {
		Path path = new Path();
		// Capacity hint for the points added below.
		path.incReserve(5);

		PointF point, tail, tip, left, mid, right;
		point = new PointF(center.x, center.y);
		tail = calculatePoint(point, bearing, 4.5f * this.dipGpsCircleRadius);
		tip = calculatePoint(tail, bearing, 2.0f * this.dipGpsCircleRadius);
		left = calculatePoint(tail, bearing - 150f, 4 * this.dipGpsCircleRadius);
		mid = calculatePoint(new PointF(center.x, center.y), bearing,
				2 * this.dipGpsCircleRadius);
		right = calculatePoint(tail, bearing + 150f, 4 * this.dipGpsCircleRadius);

		path.moveTo(tip.x, tip.y);
		path.lineTo(left.x, left.y);
		path.lineTo(mid.x, mid.y);
		path.lineTo(right.x, right.y);
		path.close();

		return path;
	}

	/**
	 * Runs on every draw, so a change of map or CRS in AppProperties takes effect on the next
	 * frame. Any IllegalStateException is logged, and the previous transformation and flags stay
	 * in use.
	 */
	private void updateMapCrs() {
		try {
			
			/* zmiana id-zmiana mapy, srid-wyświetlana raz */
			if (AppProperties.getInstance().getSelectedMapId() != this.incompatibleMapId) {
				this.incompatibleSridMsgShown = false;
				this.incompatibleMapId = AppProperties.getInstance().getSelectedMapId();
			}
			
			if (this.currentMapCrs != AppProperties.getInstance().getSelectedMapCrs()) {
				this.srsTransform = new SRSTransformation(
						SpatialReferenceSystem.WGS84.srid, AppProperties
								.getInstance().getSelectedMapCrs());
				this.currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();
			}

		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException while updating CRS: "
					+ e.getMessage());
		}
	}

	/**
	 * Converts dp sizes to pixels with the display metrics: a 1 dp outline and a 4 dp dot radius.
	 */
	private void prepareMapViewRelatedProperties(MapViewBase mapViewBase) {
		DisplayMetrics metrics = mapViewBase.getResources()
				.getDisplayMetrics();

		float outlineWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, metrics);

		// GPS marker properties
		this.dipGpsCircleRadius = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
		this.validLocationPaint = new Paint();
		this.validLocationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.validLocationPaint.setStrokeWidth(outlineWidth);
		this.validLocationPaint.setColor(VALID_LOCATION_COLOR);
		this.validLocationPaint.setAntiAlias(true);

		this.invalidLocationPaint = new Paint();
		this.invalidLocationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.invalidLocationPaint.setStrokeWidth(outlineWidth);
		this.invalidLocationPaint.setColor(INVALID_LOCATION_COLOR);
		this.invalidLocationPaint.setAntiAlias(true);

		this.validAccuracyFillPaint = new Paint();
		this.validAccuracyFillPaint.setStyle(Paint.Style.FILL);
		this.validAccuracyFillPaint.setColor(VALID_ACCURACY_COLOR);
		// setAlpha after setColor replaces the colour's opaque alpha, so the fill is drawn at 100
		// of 255.
		this.validAccuracyFillPaint.setAlpha(100);
		
		
		this.accuracyStrokePaint = new Paint();
		this.accuracyStrokePaint.setStyle(Paint.Style.STROKE);
		this.accuracyStrokePaint.setAntiAlias(true);
		this.accuracyStrokePaint.setStrokeWidth(outlineWidth);
		this.accuracyStrokePaint.setColor(VALID_LOCATION_COLOR);
		this.accuracyStrokePaint.setAlpha(100);

		this.invalidAccuracyFillPaint = new Paint();
		this.invalidAccuracyFillPaint.setStyle(Paint.Style.FILL);
		this.invalidAccuracyFillPaint.setColor(INVALID_LOCATION_COLOR);
		this.invalidAccuracyFillPaint.setAlpha(80);
		
		this.invalidAccuracyStrokePaint = new Paint();
		this.invalidAccuracyStrokePaint.setStyle(Paint.Style.STROKE);
		this.invalidAccuracyStrokePaint.setAntiAlias(true);
		this.invalidAccuracyStrokePaint.setStrokeWidth(outlineWidth);
		this.invalidAccuracyStrokePaint.setColor(INVALID_LOCATION_COLOR);
		this.invalidAccuracyStrokePaint.setAlpha(128);
		
		this.arrowStrokePaint = new Paint();
		this.arrowStrokePaint.setStyle(Paint.Style.STROKE);
		this.arrowStrokePaint.setAntiAlias(true);
		this.arrowStrokePaint.setStrokeWidth(outlineWidth);
		this.arrowStrokePaint.setColor(ARROW_STROKE_COLOR);
		this.arrowStrokePaint.setAlpha(128);

		// Builds the initial transformation and records the map id up front; drawOnCanvas repeats
		// this check on every frame.
		this.updateMapCrs();
	}

	@Override
	public String getTag() {
		return MapViewGpsDrawing.class.getSimpleName();
	}
}
