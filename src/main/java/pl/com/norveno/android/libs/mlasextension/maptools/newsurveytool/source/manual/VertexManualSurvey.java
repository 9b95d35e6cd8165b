/*
 * Turns single taps on the map into manual survey vertices, but only while the mode is ADD.
 * onButtonClick sets the mode from the state of a point button. onTouch watches each down, move
 * and up sequence to tell a tap from a drag. onTap then converts the screen position to map
 * coordinates and hands the vertex to surveyComm. surveyComm either appends the vertex or replaces
 * the vertex being edited. The mode is saved to and restored from a Bundle, and cancelRequest sets
 * it back to NONE.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMethod;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;

/**
 * Vertices taken from taps on the map. While the "point from screen" button is on (ADD), a tap
 * adds a vertex, or in edit mode moves the selected vertex to the tapped place.
 */
public class VertexManualSurvey extends BaseManualSurvey {

    /**
     * ADD makes completed taps into vertices. NONE leaves every touch to the map.
     */
    public enum SurveySourceManualMode {
        ADD,
        NONE
    }

    /**
     * Bundle key used for both saving and restoring the mode.
     */
    private static final String VERTEX_MANUAL_MODE_KEY = "vertexManualSurveyMode";

    private SurveySourceManualMode surveySourceManualMode = SurveySourceManualMode.NONE;
    /**
     * Screen position of the last ACTION_DOWN, kept to measure how far the finger has moved since.
     */
    private float downX;
    private float downY;
    /**
     * Set on ACTION_DOWN and cleared as soon as the finger passes the touch slop or any other
     * action arrives; only a still-set flag lets ACTION_UP count as a tap.
     */
    private boolean tapCandidate = false;

    public VertexManualSurvey(MapViewBase mapView) {
        super(mapView);
    }

    public SurveySourceManualMode getSurveySourceManualMode() {
        return surveySourceManualMode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Outside ADD, returning false lets the map handle the gesture as usual.
        if (!SurveySourceManualMode.ADD.equals(surveySourceManualMode)) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapCandidate = true;
                // Down and move are never consumed, so panning and zooming keep working even in
                // ADD; only a finished tap returns true.
                return false;
            case MotionEvent.ACTION_MOVE:
                // The slop is the platform's scaled tap distance in pixels. For example, with a
                // slop of 16 and a move of 20 px along x, the gesture is a drag and adds no
                // vertex.
                int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    tapCandidate = false;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (tapCandidate) {
                    tapCandidate = false;
                    return onTap(event.getX(), event.getY());
                }
                return false;
            // Covers actions such as a second finger going down or a cancelled gesture; either one
            // drops the pending tap.
            default:
                tapCandidate = false;
                return false;
        }
    }

    private boolean onTap(float x, float y) {
        // Without a survey communicator there is nowhere to send the vertex, so the tap is not
        // consumed.
        if (surveyComm == null) {
            return false;
        }
        MapViewSettings settings = mapView.getMapComponent().getMapViewSettings();
        // Screen pixels are converted to the map's own reference system, which is why that
        // system's SRID is attached below.
        MapPoint point = settings.mapCoordsFromScreenCoords(x, y);
        // The vertex carries the map SRID, the project EPSG and the MANUAL method.
        SurveyCoordinateWithMeta coordinate = new SurveyCoordinateWithMeta(new Coordinate(point.x, point.y),
                settings.getMapReferenceSystem().getSRID(), AppProperties.getInstance().getProjectEpsg(),
                SurveyMethod.MANUAL);
        if (editVertexMode) {
            // In edit mode with no vertex chosen, the tap is ignored and passed on.
            if (editVertexIndex == null) {
                return false;
            }
            surveyComm.modPoint(editVertexIndex, coordinate);
        } else {
            surveyComm.addNewPoint(coordinate);
        }
        // Haptic feedback fires for both an added vertex and a moved one.
        surveyComm.hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);
        return true;
    }

    /**
     * Called before the button toggles its selection: an unselected point button turns adding on.
     */
    @Override
    public void onButtonClick(View v) {
        // Buttons are identified by the drawable resource id stored in their tag. Views without an
        // Integer tag are ignored.
        Object tag = v.getTag();
        if (!(tag instanceof Integer)) {
            return;
        }
        int image = (Integer) tag;
        if (image == R.drawable.layer_measurement_from_screen_single_point
                || image == R.drawable.layer_measurement_from_screen_single_point_edit
                || image == R.drawable.layer_measurement_from_screen_geometry) {
            // All three point buttons share this single mode.
            surveySourceManualMode = v.isSelected() ? SurveySourceManualMode.NONE : SurveySourceManualMode.ADD;
        }
    }

    @Override
    public void cancelRequest() {
        surveySourceManualMode = SurveySourceManualMode.NONE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(VERTEX_MANUAL_MODE_KEY, surveySourceManualMode);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key yields null, and in that case the current mode is kept.
        SurveySourceManualMode mode = (SurveySourceManualMode) savedInstanceState.getSerializable(VERTEX_MANUAL_MODE_KEY);
        if (mode != null) {
            surveySourceManualMode = mode;
        }
    }
}
