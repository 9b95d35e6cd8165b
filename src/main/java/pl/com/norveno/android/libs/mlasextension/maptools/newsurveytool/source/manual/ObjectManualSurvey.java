/*
 * Routes touch gestures on the measured object to a SurveyManualEditGui, which owns the object and
 * its handles. The gesture is fixed on ACTION_DOWN by testing the resize, rotate and move handles
 * in that order. Each ACTION_MOVE is then passed to the matching editGui call, and ACTION_UP or
 * ACTION_CANCEL ends the gesture. A handled event asks the survey tool to invalidate the map, and
 * saving, restoring and recycling are passed on to editGui.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyManualEditGui;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The whole measured object is moved, turned or resized with the handles drawn around it.
 */
public class ObjectManualSurvey extends BaseManualSurvey {

    /**
     * Chosen on ACTION_DOWN and held until the touch ends or cancelRequest runs.
     */
    private enum Gesture {NONE, MOVE, ROTATE, RESIZE}

    private final SurveyManualEditGui editGui;
    private Gesture gesture = Gesture.NONE;

    public ObjectManualSurvey(MapViewBase mapView, Polygon geometryExtent) {
        super(mapView);
        editGui = new SurveyManualEditGui(mapView, geometryExtent);
    }

    @Override
    public void registerSurveyComm(SurveyComm surveyComm) {
        super.registerSurveyComm(surveyComm);
        // editGui gets the same link, so both of them can reach the survey tool.
        editGui.registerSurveyComm(surveyComm);
    }

    /**
     * @param area square metres to keep while resizing, -1 to resize freely
     */
    public void updateShapeProperties(GeometryShape shape, double area) {
        editGui.updateShapeProperties(shape, area, true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Where handles overlap, resize wins over rotate and rotate wins over move.
                if (editGui.isResizePoint(x, y)) {
                    gesture = Gesture.RESIZE;
                } else if (editGui.isRotatePoint(x, y)) {
                    gesture = Gesture.ROTATE;
                } else if (editGui.isMovePoint(x, y)) {
                    gesture = Gesture.MOVE;
                } else {
                    gesture = Gesture.NONE;
                }
                // A press away from every handle is reported as unhandled, and so are the moves
                // that follow it, since gesture stays NONE.
                handled = gesture != Gesture.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (gesture == Gesture.MOVE) {
                    handled = editGui.move(x, y);
                } else if (gesture == Gesture.ROTATE) {
                    handled = editGui.rotate(x, y);
                } else if (gesture == Gesture.RESIZE) {
                    handled = editGui.resize(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reported as handled only when a gesture was running; the touch point in editGui
                // is cleared either way.
                handled = gesture != Gesture.NONE;
                gesture = Gesture.NONE;
                editGui.clearTouchPoint();
                break;
            default:
                break;
        }
        if (handled && surveyComm != null) {
            surveyComm.invalidateMap();
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        editGui.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        editGui.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void recycle() {
        editGui.recycle();
    }

    @Override
    public void cancelRequest() {
        // Later moves are ignored until a new ACTION_DOWN picks a gesture.
        gesture = Gesture.NONE;
    }
}
