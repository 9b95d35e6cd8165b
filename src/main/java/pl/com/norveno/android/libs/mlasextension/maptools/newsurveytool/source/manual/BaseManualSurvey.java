/*
 * Base class for hand measuring modes, holding the map view, the link back to the survey tool and
 * the vertex-edit state. Only onTouch must be written, and each other hook is empty until it is
 * overridden.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * One way of measuring by hand: vertex by vertex, or the whole object at once.
 */
public abstract class BaseManualSurvey {

    protected final MapViewBase mapView;
    protected SurveyComm surveyComm;
    protected boolean editVertexMode = false;
    protected Integer editVertexIndex = null;

    public BaseManualSurvey(MapViewBase mapView) {
        this.mapView = mapView;
    }

    /**
     * surveyComm is null until this is called.
     */
    public void registerSurveyComm(SurveyComm surveyComm) {
        this.surveyComm = surveyComm;
    }

    /**
     * Unlike leaving edit mode in SurveySource, turning the mode off here keeps editVertexIndex;
     * clear it with setEditVertexIndex(null).
     */
    public void setEditVertexMode(boolean editVertexMode) {
        this.editVertexMode = editVertexMode;
    }

    public void setEditVertexIndex(Integer editVertexIndex) {
        this.editVertexIndex = editVertexIndex;
    }

    public abstract boolean onTouch(View v, MotionEvent event);

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void drawOnMapView(Canvas canvas) {
    }

    public void recycle() {
    }

    public void afterStart() {
    }

    public void cancelRequest() {
    }

    public void onButtonClick(View v) {
    }
}
