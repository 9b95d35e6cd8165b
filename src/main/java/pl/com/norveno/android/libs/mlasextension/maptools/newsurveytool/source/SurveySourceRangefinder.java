/*
 * Lets a survey be taken with a laser rangefinder: each reading (azimuth and distance) becomes a
 * map coordinate measured from a base point, which is set by touching the screen, by a single or
 * averaged GPS fix, or by a rangefinder reading. The private rangefinderMode field decides what
 * each reading or touch does. With no mode, a reading only becomes a preview point with a dashed
 * line from the base point. In measure mode it is sent to the survey as a new or edited vertex,
 * and in a base-point mode it replaces the base point. Three temporary memory layers hold the base
 * point, the preview point and the preview line; the constructor creates them and recycle removes
 * them, so the layer-using methods expect to run between the two. refreshButtonsState keeps the
 * toolbar in step with rangefinder and GPS state, and the base point, preview point, mode and
 * base-point button state are carried over through the instance-state bundle.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMethod;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.SurveyGpsComponent;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.rangefinder.OnRangefinderNewPoint;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.rangefinder.RangefinderConnection;
import pl.com.norveno.android.rangefinder.SurveyToolState;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SurveySourceRangefinder extends SurveySource implements OnRangefinderNewPoint,
		RangefinderConnection.OnRangefinderStateChange, View.OnClickListener,
        SurveyGpsComponent.SurveyGpsComponentListener, AverageGpsPointsDialog.AveragingGpsFeedback {

    /**
     * Shared rangefinder component taken from the map component; this source registers itself as
     * point and state listener here and unregisters in recycle.
     */
    private RangefinderComponent rangefinderComponent;
    private SurveyGpsComponent surveyGpsComponent;

    /**
     * The component is started before the listeners are registered and the listener is started.
     * initLayers runs last, so the layers exist before any reading can reach setBasePoint or
     * addTempPoint. The GPS component gets this object as its listener and the map SRID, which
     * updateSrid later changes through updateReturnSrid.
     */
    public SurveySourceRangefinder(MapViewBase mapView, OperationMode operationMode,
			int mapSrid) {
		super(mapView, operationMode, mapSrid);
		rangefinderComponent = mapView.getMapComponent().getRangefinderComponent();
		rangefinderComponent.startComponent(MapComponent.getInstance().getAppContext());
		rangefinderComponent.registerRangefinderListener(this);
		rangefinderComponent.registerStateChangeListener(this);
		rangefinderComponent.startRangefinderListener();
		surveyGpsComponent = new SurveyGpsComponent(this, mapSrid);
		
		initLayers();
	}
	
	@Override
	public void registerSurveyComm(SurveyComm surveyComm) {
		super.registerSurveyComm(surveyComm);
		// This source works from the map centre, so the magnifier previews the map centre rather
		// than the touch position.
		surveyComm.setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER);
	}


	/**
	 * Colour strings for the symbolizers and the crosshair paint. The crosshair colour has eight
	 * hex digits, so Color.parseColor reads its first pair as alpha.
	 */
	private static final String rangefinderColorDefault = "#0000FF";
	private static final String basepointFillColor = "#80BBFF";
	private static final String basepointBorderColor = "#0000FF";
	private static final String currentCrossLineColor = "#FFD0C000";

	/**
	 * Sizes in dp, turned into pixels with calculateDipValue. For example, a density of 2.0 turns
	 * the 10 dp point size into 20 px. setMarksBorderWidth instead receives the raw dp value
	 * together with the display metrics.
	 */
	private static final float measurePointSize = 10; //dp
	private static final float basepointBorderWidth = 2f; //dp
	private static final float currentCrossLineWidth = 1.5f; //dp
	private static final float selectionStrokeWidth = 1.5f; //dp

	
	
	/**
	 * Null before initLayers and after recycle. setBasePoint checks basePointsLayer for null,
	 * which stops work after recycle. The base-point layer and the line layer each keep a single
	 * row, which is replaced in place.
	 */
	private MemoryMapLayer<Point, Object> basePointsLayer = null;
	private MemoryMapLayer<Point, Object> rangefinderTempPointsLayer = null;
	private MemoryMapLayer<LineString, Object> rangefinderTempLinesLayer = null;

	/**
	 * Builds one dashed 2-on/2-off line style for the preview line, a filled circle for the
	 * preview point, and an outline plus a fill style for the base point. It also builds a
	 * selection outline at twice the point size, so a selected base point is ringed by a 20 dp
	 * circle. All symbolizers use a scale range from 0 to Float.MAX_VALUE, so they draw at every
	 * scale.
	 */
	private void initLayers() {
		DisplayMetrics displayMetrics = mapView.getResources().getDisplayMetrics();
		
		LineSymbolizer collectSymbolizer = new LineSymbolizer(null, 0, Float.MAX_VALUE);

        Stroke style = new Stroke();
        style.setStrokeDashArray(new float[]{2,2});
        style.setStrokeColor(rangefinderColorDefault);
        style.setStrokeWidth(calculateDipValue(displayMetrics, basepointBorderWidth));
		collectSymbolizer.setStroke(style);
		
		PointSymbolizer tempPointsSymbolizer = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		tempPointsSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		tempPointsSymbolizer.setPointSize(calculateDipValue(displayMetrics, measurePointSize), null);
		tempPointsSymbolizer.setPointColor(rangefinderColorDefault);
		
		PointSymbolizer basePointsSymbolizer = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		basePointsSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		basePointsSymbolizer.setPointSize(calculateDipValue(displayMetrics, measurePointSize), null);
		basePointsSymbolizer.setMarksBorderWidth(basepointBorderWidth, displayMetrics);
		basePointsSymbolizer.setPointColor(rangefinderColorDefault);

		PointSymbolizer basePointsFillSymbolizer = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		basePointsFillSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		basePointsFillSymbolizer.setPointSize(calculateDipValue(displayMetrics, measurePointSize), null);
		basePointsFillSymbolizer.setPointColor(basepointFillColor);
		
		PointSymbolizer selectedBasePointsSymbolizer = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		selectedBasePointsSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		selectedBasePointsSymbolizer.setMarksBorderWidth(selectionStrokeWidth, displayMetrics);
		selectedBasePointsSymbolizer.setPointSize(calculateDipValue(displayMetrics, measurePointSize * 2), null);
		selectedBasePointsSymbolizer.setPointColor(rangefinderColorDefault);

		
		TemporalMapLayerCollection tempCollection = mapView.getTemporalLayers();
		// The outline symbolizer creates the layer and the fill style is added afterwards, giving
		// the base point two stacked styles.
		basePointsLayer = tempCollection.addMemoryLayer(GeometryType.POINT, basePointsSymbolizer);
		basePointsLayer.addStyle(basePointsFillSymbolizer);
		basePointsLayer.addSelectionStyle(selectedBasePointsSymbolizer);
		rangefinderTempPointsLayer = tempCollection.addMemoryLayer(GeometryType.POINT, tempPointsSymbolizer);
		rangefinderTempLinesLayer = tempCollection.addMemoryLayer(GeometryType.LINESTRING, collectSymbolizer);
		
	}

	@Override
	public SurveySourceType getSurveyType() {
		return SurveySourceType.RANGEFINDER;
	}

    @Override
    public int getSurveySourceIconRes() {
        return R.drawable.layer_measurement_rangefinder_method_ext;
    }

    /**
     * Null until addMapButtons runs; refreshButtonsState returns early while either button is
     * still null.
     */
    private ImageButton addMeasurePointButton;
	private MultiImageButton basepointButton;
    /**
     * A null mode means readings only move the preview point, touches pass through to the map, and
     * GPS fixes are ignored.
     */
    private RangefinderMode rangefinderMode = null;
	
	@Override
	public void addMapButtons(CustomMapToolBase mapTool,
			MapViewBaseWithToolbar mapView) {
		
		// The multi-image button comes from a layout; its images are addressed by drawable id,
		// both in enableImageButton and, with an _ext suffix, as click tags in onClick.
		basepointButton = mapTool.addMultiImageButtonToMapToolbar(mapView, R.layout.button_survey_rangefinder_basepoint, this, null);

		// In edit-vertex mode the measure button gets the edit icon, which onClick tells apart by
		// its tag and handles with an extra check that a vertex is selected.
		addMeasurePointButton = mapTool.addImageButtonToMapToolbar(mapView, null, editVertexMode ?
                    R.drawable.layer_measurement_rangefinder_single_point_edit :
                    R.drawable.layer_measurement_rangefinder_single_point, false, this, null);
		
		// Stays disabled until refreshButtonsState sees a connected rangefinder and an existing
		// base point.
		addMeasurePointButton.setEnabled(false);

		basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point, false);
				
	}

	
	
	
	/**
	 * Acts only in BASE_POINT_SCREEN mode and returns true for every event in that mode, so the
	 * map does not also pan or zoom. With one pointer, down and move place the base point under
	 * the finger and the crosshair. The haptic alert fires only when no base point existed before
	 * the touch. Lifting the finger hides the crosshair and ends the request, which resets the
	 * mode to null.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if(RangefinderMode.BASE_POINT_SCREEN.equals(rangefinderMode)) {
			if (motionEvent.getPointerCount() == 1) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_MOVE:
					touchPoint = new PointF(motionEvent.getX(), motionEvent.getY());

                    setBasePoint(JtsGeometryHelper.createCoordinate(mapView.getMapComponent().getMapViewSettings()
                                    .mapCoordsFromScreenCoords(new PointF(motionEvent.getX(), motionEvent.getY()))),
                            SurveyMethod.MANUAL, basePoint==null);

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					touchPoint = null;
					surveyComm.invalidateMap();
					clearBasepointRequest();
				}
			}
			return true;
		}
		return false;
	}

    /**
     * Screen position of the crosshair; it is non-null only while a finger is down in screen
     * base-point mode, and drawOnMapView draws nothing otherwise.
     */
    private PointF touchPoint = null;
	private Paint currentCrossPaint;

	
	/**
	 * Created once on first use and reused on every redraw; the line width is converted from dp to
	 * pixels with the current display metrics.
	 */
	private Paint getCrossPaint() {
		if (currentCrossPaint == null) {
			currentCrossPaint = new Paint();
			currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
			currentCrossPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, currentCrossLineWidth, mapView.getResources().getDisplayMetrics()));
			currentCrossPaint.setStyle(Paint.Style.STROKE);
			currentCrossPaint.setAntiAlias(true);
		}
		return currentCrossPaint;
	}
	

	
	/**
	 * Draws a horizontal and a vertical line through the touch point, spanning the whole canvas
	 * width and height.
	 */
	@Override
	public void drawOnMapView(Canvas canvas) {
		if(touchPoint != null) {
			canvas.drawLine(0, touchPoint.y, canvas.getWidth() - 1, touchPoint.y, getCrossPaint());
			canvas.drawLine(touchPoint.x, 0, touchPoint.x, canvas.getHeight() - 1, getCrossPaint());
		}
	}

	
	/**
	 * The measure button and the rangefinder base-point image are enabled only when the
	 * rangefinder is connected and a base point exists. Without a base point,
	 * getPointFromRangefinder returns null, so readings would be dropped. The two GPS images
	 * follow whether localisation is enabled. Selection is kept exclusive: in measure mode the
	 * base-point button is deselected, in every other mode the measure button is.
	 */
	@Override
	public void refreshButtonsState(int changedTabNo) {
		if(addMeasurePointButton == null || basepointButton == null)
			return;

		switch (rangefinderComponent.getRangefinderState()) {
		case CONNECTED:
			addMeasurePointButton.setEnabled(basePoint != null);
            basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point,
                basePoint != null);
			break;
		default:
			addMeasurePointButton.setEnabled(false);
            basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point,
                    false);
		}

        basepointButton.enableImageButton(R.drawable.layer_measurement_gps_averaged_base_point,
                surveyGpsComponent.isLocalizationEnabled());
        basepointButton.enableImageButton(R.drawable.layer_measurement_gps_base_point,
                surveyGpsComponent.isLocalizationEnabled());

        if(RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
            basepointButton.setSelected(false);
        } else
            addMeasurePointButton.setSelected(false);
	}


	/**
	 * Prefix of the averaging progress text, for example "∑ 3/10".
	 */
	private static final char SUM = '\u2211';
	/**
	 * Records how the base point was obtained; a rangefinder-derived base point keeps the previous
	 * value, and the value is saved by name in the bundle.
	 */
	private SurveyMethod basePointMethod;

    /**
     * The haptic alert and the method are applied even after recycle; only the layer work stops
     * once basePointsLayer is null. The caller's Coordinate object itself is kept as basePoint.
     * The preview layers are cleared because a preview line drawn from the old base point would be
     * wrong. The single row of the base-point layer is replaced, or added when the layer is empty.
     * Button states are then refreshed, so the measure button becomes usable once a base point
     * exists.
     */
    public void setBasePoint(Coordinate bpoint, SurveyMethod basePointMethod, boolean withAlert) {
        if(withAlert)
            hapticNotify(HapticFeedback.NotificationEvents.NEW_BASE_POINT);

		this.basePointMethod = basePointMethod;

		if(basePointsLayer == null)
			return;
		
		basePoint = bpoint;

		clearTempLayers();
		
		if(basePointsLayer.getRowsCount() > 0)
			basePointsLayer.setGeometry(0, JtsGeometryHelper.createPoint(basePoint.x, basePoint.y));
		else
			basePointsLayer.addGeometry(JtsGeometryHelper.createPoint(basePoint.x, basePoint.y));
		
		surveyComm.invalidateMap();
		
		refreshButtonsState(0);
	}
	
	/**
	 * Draws the line from the base point to the preview point and does nothing unless the layer,
	 * the base point and the preview point all exist. It keeps the line layer at a single row.
	 */
	private void updateTempLineLayer() {
		if(rangefinderTempLinesLayer != null && basePoint != null && tempPoint != null) {
			rangefinderTempLinesLayer.clear();
			
			Coordinate tcoord[] = {basePoint, tempPoint};
			LineString tempLine = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING)).createLineString(tcoord);
			if(rangefinderTempLinesLayer.getRowsCount() == 0)
				rangefinderTempLinesLayer.addGeometry(tempLine);
			else
				rangefinderTempLinesLayer.setGeometry(0, tempLine);
		}
	}


	/**
	 * Both coordinates are in the map's reference system, which is the input that
	 * getPointFromRangefinder expects.
	 */
	private Coordinate basePoint;
	private Coordinate tempPoint;
	/**
	 * Progress panel shown while GPS fixes are averaged; it is created lazily and set back to null
	 * when dismissed.
	 */
	private OnScreenInfoPanel averagedPointsPanel;
	
	/**
	 * Empties both preview layers but leaves the tempPoint field set, so a later save still stores
	 * the last preview point.
	 */
	private void clearTempLayers() {
		rangefinderTempLinesLayer.clear();
		rangefinderTempPointsLayer.clear();
	}
	
	/**
	 * The mode is cleared first, so callbacks that still arrive change nothing. The listeners are
	 * unregistered before the component's listener and the component itself are stopped. Each
	 * layer is removed from the temporal collection before it is recycled, and its field is
	 * nulled. After that, setBasePoint returns early, but clearTempLayers and addTempPoint expect
	 * the layers to exist.
	 */
	@Override
	public void recycle() {
        rangefinderMode = null;
		rangefinderComponent.unregisterRangefinderListener(this);
        rangefinderComponent.unregisterStateChangeListener(this);
		rangefinderComponent.stopRangefinderListener();

		TemporalMapLayerCollection tempCollection = mapView.getTemporalLayers();
		
		if(basePointsLayer != null) {
			tempCollection.removeLayer(basePointsLayer);
			basePointsLayer.recycle();
			basePointsLayer = null;
		}

		if(rangefinderTempPointsLayer != null) {
			tempCollection.removeLayer(rangefinderTempPointsLayer);
			rangefinderTempPointsLayer.recycle();
			rangefinderTempPointsLayer = null;
		}

		if(rangefinderTempLinesLayer != null) {
			tempCollection.removeLayer(rangefinderTempLinesLayer);
			rangefinderTempLinesLayer.recycle();
			rangefinderTempLinesLayer = null;
		}

		rangefinderComponent.stopComponent();

        if(surveyGpsComponent != null) {
            surveyGpsComponent.recycle();
        }

        dismissAveragedPointsPanel();
	}

	/**
	 * Entering or leaving vertex editing abandons any pending GPS base-point request and disarms
	 * measuring.
	 */
	@Override
	public void editVertexMode(boolean isBlocking) {
		super.editVertexMode(isBlocking);
        stopWaitingForGpsPacket();
		rangefinderMode = null;
	}


    @Override
    public void afterStart() {

    }


    /**
     * Readings are dropped while there is no base point. In measure mode the preview is cleared
     * and the coordinate is wrapped with the map SRID, the project EPSG and the rangefinder
     * method. It then either replaces the selected vertex in edit mode or is added as a new point
     * with a haptic alert. The mode stays MEASURE_POINT, so each further reading adds another
     * point. In rangefinder base-point mode the reading, taken from the old base point, becomes
     * the new base point with the previous method, and the request ends. The screen and GPS modes
     * ignore readings.
     */
    @Override
	public void onRangefinderPoint(PLTIT plti) {
		Coordinate point = getPointFromRangefinder(plti);
		if(point == null)
			return;

        if(rangefinderMode == null) {
            addTempPoint(point, false);
        } else if(RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
            clearTempLayers();

            SurveyCoordinateWithMeta pointMeta = new SurveyCoordinateWithMeta(point, mapSrid,
                    AppProperties.getInstance().getProjectEpsg(), SurveyMethod.RANGEFINDER);

            if (editVertexMode) {
                surveyComm.modPoint(editVertexIndex, pointMeta);
            } else {
                hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);
                surveyComm.addNewPoint(pointMeta);
            }

        } else if(RangefinderMode.BASE_POINT_RANGEFINDER.equals(rangefinderMode)) {
            setBasePoint(point, basePointMethod, true);
            clearBasepointRequest();
        }

	}
	
	/**
	 * isRestore suppresses the haptic alert when the point is put back from saved state. The old
	 * point and line rows are removed, and the coordinate is copied into tempPoint before the new
	 * point is added and the line redrawn.
	 */
	private void addTempPoint(Coordinate tempP, boolean isRestore) {
		if(!isRestore)
            hapticNotify(HapticFeedback.NotificationEvents.NEW_TEMP_POINT);
		if(rangefinderTempPointsLayer.getRowsCount() > 0)
			rangefinderTempPointsLayer.remove(0);
		if(rangefinderTempLinesLayer.getRowsCount() > 0)
			rangefinderTempLinesLayer.remove(0);
		
		this.tempPoint = new Coordinate(tempP.x, tempP.y);
		Point actualPoint = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING)).createPoint(tempP);
		rangefinderTempPointsLayer.addGeometry(actualPoint);
		updateTempLineLayer();
		
		surveyComm.invalidateMap();
	}
	
	// Get a new point based on BasePoint, azimuth and distance from rangefinder, convert to MapSRID (if necessary)
	private Coordinate getPointFromRangefinder(PLTIT plti) {
		if(plti == null || basePoint == null)
			return null;
        // The device azimuth is in degrees and the helpers take radians; for example, 90 degrees
        // becomes about 1.5708.
        float azimuth = (float) Math.toRadians(plti.getAzimuth());

		// Maps in PL1992 use the planar base-point helper. Every other SRID goes through the UTM
		// distance calculation, with the map SRID as both source and target.
		if(mapSrid == SpatialReferenceSystem.PL1992.srid)
			return JtsGeometryHelper.getCoordinateFromBasePoint(basePoint, azimuth, plti.getDistanceInMeters());
		else
			return MeasureHelper.calcCoordAtDistanceUTM(basePoint, mapSrid, mapSrid, plti.getDistanceInMeters(), azimuth);
	}


	/**
	 * Buttons are refreshed first so they match the new state. An unconfigured device triggers the
	 * warning dialog. On reconnect, measure mode reselects the measure button.
	 */
	@Override
	public void onRangefinderStateChange(SurveyToolState newState) {
        refreshButtonsState(0);
		
		if(SurveyToolState.NOT_CONFIGURED.equals(newState)) {
            showNotConfiguredDialog();
		} else if(SurveyToolState.CONNECTED.equals(newState)) {
            if(RangefinderMode.MEASURE_POINT.equals(rangefinderMode))
                requestSurveyPointState();
        }
	}

    /**
     * Pressing OK posts a RESTORE_SURVEY_SOURCE event on the default EventBus; the dialog is shown
     * on the map view's context.
     */
    private void showNotConfiguredDialog() {
        new AlertDialog.Builder(mapView.getContext())
                .setTitle(R.string.rangefinder_device)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.rangefinder_not_configured)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.RESTORE_SURVEY_SOURCE));
                    }
                })
                .show();
    }

    /**
     * Picking another vertex disarms measuring, so the next reading does not overwrite a vertex
     * until the measure button is pressed again. addMeasurePointButton must already exist here.
     */
    @Override
    public void setEditVertexIndex(Integer editVertexIndex) {
        super.setEditVertexIndex(editVertexIndex);
        rangefinderMode = null;
        addMeasurePointButton.setSelected(false);
    }



	private float calculateDipValue(DisplayMetrics displayMetrics, float dimensionInDp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionInDp, displayMetrics);
	}

	/**
	 * Returns false, with a toast, only when edit-vertex mode is on and no vertex index is chosen;
	 * outside edit mode it always returns true.
	 */
	private boolean isCoordinateSelectedInEditMode() {
		if(editVertexMode) {
			if(editVertexMode && editVertexIndex == null) {
				Toast.makeText(mapView.getContext(), R.string.gps_measurment_edit_vertex_not_selected, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Each button's tag is its drawable id as an Integer; unboxing a null tag would throw. Every
	 * button toggles: the first press arms its mode, and a press on a selected button cancels it.
	 * A second press on the averaged-GPS button asks whether to keep the average when enough fixes
	 * exist, and otherwise abandons the request. Button states are refreshed after every click.
	 */
	@Override
	public void onClick(View v) {
		int tag = (Integer) v.getTag();
        if(tag == R.drawable.layer_measurement_rangefinder_single_point) {
			if(v.isSelected()) { //gdy selected to anulujemy
                rangefinderMode = null;
                v.setSelected(false);
			} else {
                rangefinderMode = RangefinderMode.MEASURE_POINT;
                v.setSelected(true);
			}
        } else if(tag == R.drawable.layer_measurement_rangefinder_single_point_edit) {
			if(v.isSelected()) { //gdy selected to anulujemy
                rangefinderMode = null;
                v.setSelected(false);
			} else {
                if(isCoordinateSelectedInEditMode()) {
                    rangefinderMode = RangefinderMode.MEASURE_POINT;
					v.setSelected(true);
				}
			}
        } else if(tag == R.drawable.layer_measurement_gps_base_point_ext) {
            if(v.isSelected()) { //gdy selected to anulujemy
                stopWaitingForGpsPacket();
            } else {
                requestBasepointGpsSingle();
                v.setSelected(true);
            }
        } else if(tag == R.drawable.layer_measurement_from_screen_base_point_ext) {
            if(v.isSelected()) { //gdy selected to anulujemy
                rangefinderMode = null;
                v.setSelected(false);
            } else {
                rangefinderMode = RangefinderMode.BASE_POINT_SCREEN;
                v.setSelected(true);
            }
        } else if(tag == R.drawable.layer_measurement_gps_averaged_base_point_ext) {
            if(v.isSelected()) { //gdy selected to anulujemy
                if(surveyGpsComponent.enoughPointsToAverage())
                    askForAveraging();
                else
                    stopWaitingForGpsPacket();
            } else {
                requestBasepointGpsAveraged();
                v.setSelected(true);
            }
        } else if(tag == R.drawable.layer_measurement_rangefinder_base_point_ext) {
            if (v.isSelected()) { //gdy selected to anulujemy
                rangefinderMode = null;
                v.setSelected(false);
            } else {
                rangefinderMode = RangefinderMode.BASE_POINT_RANGEFINDER;
                v.setSelected(true);
            }
		}
		refreshButtonsState(0);
	}

    /**
     * Order: the mode and base-point button are reset first, then the GPS requests are cancelled
     * and the averaging panel is removed.
     */
    private void stopWaitingForGpsPacket() {
        clearBasepointRequest();
        surveyGpsComponent.cancelAllRequests();
        dismissAveragedPointsPanel();
    }

    /**
     * Bundle keys; any key absent on restore leaves the matching state untouched.
     */
    private static final String RANGEFINDER_SURVEY_BASE_POINT = "rangefinderSurveyBasePoint";
	private static final String RANGEFINDER_SURVEY_TEMP_POINT = "rangefinderSurveyTempPoint";
    private static final String RANGEFINDER_SURVEY_MODE_STATE = "rangefinderSurveySurveyMode";
    private static final String RANGEFINDER_BASE_POINT_METHOD = "rangefinderBasePointMethod";
    private static final String RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE = "rangefinderSurveyBasePointButtonState";
    
    /**
     * Only non-null values are stored, and the method is stored by enum name for valueOf on
     * restore. basepointButton must exist, which holds once addMapButtons has run.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(basePoint != null)
            outState.putSerializable(RANGEFINDER_SURVEY_BASE_POINT, basePoint);
        if(tempPoint != null)
            outState.putSerializable(RANGEFINDER_SURVEY_TEMP_POINT, tempPoint);
        if(rangefinderMode != null)
            outState.putSerializable(RANGEFINDER_SURVEY_MODE_STATE, rangefinderMode);
        if(basePointMethod != null)
            outState.putString(RANGEFINDER_BASE_POINT_METHOD, basePointMethod.toString());
        outState.putParcelable(RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE, basepointButton.getButtonState());
        surveyGpsComponent.onSaveInstanceState(outState);
    }

    /**
     * The base point is restored first because addTempPoint's line needs it, and setBasePoint
     * clears the preview layers. Its UNKNOWN method is then overwritten by the saved method. The
     * mode comes back after the preview point, and measure mode reselects the measure button
     * before the button and GPS states are restored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState.containsKey(RANGEFINDER_SURVEY_BASE_POINT)) {
            setBasePoint((Coordinate) savedInstanceState.getSerializable(RANGEFINDER_SURVEY_BASE_POINT), SurveyMethod.UNKNOWN, false);
        }
        if(savedInstanceState.containsKey(RANGEFINDER_BASE_POINT_METHOD))
            basePointMethod = SurveyMethod.valueOf(savedInstanceState.getString(RANGEFINDER_BASE_POINT_METHOD));
        if(savedInstanceState.containsKey(RANGEFINDER_SURVEY_TEMP_POINT)) {
            addTempPoint((Coordinate) savedInstanceState.getSerializable(RANGEFINDER_SURVEY_TEMP_POINT), true);
        }
        if(savedInstanceState.containsKey(RANGEFINDER_SURVEY_MODE_STATE)) {
            rangefinderMode = (RangefinderMode) savedInstanceState.getSerializable(RANGEFINDER_SURVEY_MODE_STATE);
        }
        if(RangefinderMode.MEASURE_POINT.equals(rangefinderMode))
            requestSurveyPointState();
        basepointButton.setButtonState((MultiImageButton.MultiImageButtonState) savedInstanceState.getParcelable(RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE));
        surveyGpsComponent.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Marks the measure button as selected, matching an active MEASURE_POINT mode.
     */
    private void requestSurveyPointState() {
        addMeasurePointButton.setSelected(true);
    }




    /**
     * A private mode that routes readings, touches and GPS fixes; each value other than
     * MEASURE_POINT is a one-shot base-point request that clearBasepointRequest resets.
     */
    private enum RangefinderMode {
        MEASURE_POINT, BASE_POINT_SCREEN, BASE_POINT_GPS_SINGLE, BASE_POINT_GPS_AVERAGED, BASE_POINT_RANGEFINDER
    }

    /**
     * With localisation off, the mode and the GPS component are left as they were.
     */
    private void requestBasepointGpsSingle() {
        if(surveyGpsComponent.isLocalizationEnabled()) {
            rangefinderMode = RangefinderMode.BASE_POINT_GPS_SINGLE;
            surveyGpsComponent.requestSinglePoint();
        }
    }

    private void requestBasepointGpsAveraged() {
        if(surveyGpsComponent.isLocalizationEnabled()) {
            rangefinderMode = RangefinderMode.BASE_POINT_GPS_AVERAGED;
            surveyGpsComponent.requestAveragedPoint();
        }
    }

    /**
     * Fixes are used only while a GPS base-point request is pending. Each one becomes the base
     * point, marked as a GPS point, and the request ends.
     */
    @Override
    public void onNewPoint(SurveyCoordinateWithMeta pointCoord, boolean done) {
        if(rangefinderMode == null)
            return;

        switch (rangefinderMode) {
            case BASE_POINT_GPS_SINGLE:
            case BASE_POINT_GPS_AVERAGED:
                setBasePoint(pointCoord.getCoordinate(), SurveyMethod.GPS, true);
                clearBasepointRequest();
                break;
        }
    }

    /**
     * When i equals of, for example 10 of 10, the panel is removed; otherwise it shows the
     * progress, such as "∑ 3/10".
     */
    @Override
    public void averagedPointsUpdate(int i, int of) {
        if(i == of) {
            dismissAveragedPointsPanel();
            addMeasurePointButton.setSelected(false);
        } else {
            updateAveragedPointsPanel(i, of);
        }
    }

    /**
     * Forwards to the survey communicator, which must already be registered.
     */
    @Override
    public void hapticNotify(HapticFeedback.NotificationEvents event) {
        surveyComm.hapticNotify(event);
    }

    /**
     * Losing GPS while a GPS base-point request is pending abandons the request and shows a toast.
     * Button states are refreshed on every GPS state change.
     */
    @Override
    public void onGpsStateChange(SurveyToolState state) {
        if( SurveyToolState.DISCONNECTED.equals(state)
                && (RangefinderMode.BASE_POINT_GPS_SINGLE.equals(rangefinderMode)
                || RangefinderMode.BASE_POINT_GPS_AVERAGED.equals(rangefinderMode))) {
            stopWaitingForGpsPacket();
            Toast.makeText(mapView.getContext(), "Prosze wlaczyc GPS", Toast.LENGTH_SHORT).show();
        }
        refreshButtonsState(0);
    }

    /**
     * Measure mode survives a cancel; any base-point mode is dropped. Pending GPS requests and the
     * averaging panel are cleared in both cases.
     */
    @Override
    public void cancelRequests() {
        if(!RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
            rangefinderMode = null;
            refreshButtonsState(0);
        }
        stopWaitingForGpsPacket();
    }

    /**
     * Creates the panel only once; later updates reuse it until dismissAveragedPointsPanel removes
     * it.
     */
    private void initAveragedPointsPanel() {
        if(averagedPointsPanel == null)
            averagedPointsPanel = mapView.getPanelsContainer().newPanel();
    }

    private void updateAveragedPointsPanel(int i, int of) {
        initAveragedPointsPanel();
        averagedPointsPanel.setText(SUM + " " + String.valueOf(i) + "/" + String.valueOf(of));
    }

    private void dismissAveragedPointsPanel() {
        if(averagedPointsPanel != null) {
            mapView.getPanelsContainer().removePanel(averagedPointsPanel);
            averagedPointsPanel = null;
        }
    }

    /**
     * Keeps the GPS component returning coordinates in the new map SRID.
     */
    @Override
    public void updateSrid(int newMapSrid) {
        super.updateSrid(newMapSrid);
        if(surveyGpsComponent != null) {
            surveyGpsComponent.updateReturnSrid(newMapSrid);
        }
    }

    /**
     * Ends a base-point request by deselecting the base-point button and resetting the mode, but
     * leaves MEASURE_POINT armed.
     */
    private void clearBasepointRequest() {
        if(basepointButton != null)
            basepointButton.setSelected(false);
        if(!RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
            rangefinderMode = null;
        }
    }

    @Override
    public void onAveragingGpsDialogResult(Boolean result) {
        // A null result means resume, true means keep the averaged point as the base point, and
        // false means discard it.
        if(result == null) { //resume Averaging
            // Averaging resumes only if the component allows it; the base-point button is then
            // reselected to show that the request is live again.
            if(surveyGpsComponent.canResumeAveraging()) {
                surveyGpsComponent.resumeAveraging();
                if(basepointButton != null)
                    basepointButton.setSelected(true);
            }
        } else if(result) {
            // Ending the averaged request returns the averaged coordinate, which becomes the
            // base point.
            setBasePoint(surveyGpsComponent.cancelAveragedRequest().getCoordinate(), SurveyMethod.GPS, true);
            stopWaitingForGpsPacket();
        } else {
            surveyGpsComponent.cancelAllRequests();
            stopWaitingForGpsPacket();
        }
    }

    /**
     * Pauses averaging before showing the dialog, so no fixes are gathered while the user decides.
     * This class receives the answer as AveragingGpsFeedback in onAveragingGpsDialogResult.
     */
    public void askForAveraging() {
        if(addMeasurePointButton != null)
            addMeasurePointButton.setSelected(false);

        surveyGpsComponent.pauseAveraging();

        mapView.getFragmentManager().beginTransaction()
                .add(new AverageGpsPointsDialog(), AverageGpsPointsDialog.class.getSimpleName())
                .commit();
    }

    /**
     * Tells the caller that this source does not select vertices by touch.
     */
    @Override
    public boolean selectVertexInTouchMode() {
        return false;
    }
}
