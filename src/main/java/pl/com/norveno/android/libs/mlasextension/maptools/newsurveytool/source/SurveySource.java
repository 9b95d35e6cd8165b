/*
 * Base class for vertex sources, holding the map view, the current operation mode, the map SRID
 * and the vertex-edit state that subclasses read. The survey tool pushes changes in through
 * updateSrid, updateOperationMode and the edit-vertex setters, which only store values.
 * registerSurveyComm supplies the link back, and until it is called hapticNotify does nothing.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;

/**
 * A source of survey vertices (GPS, rangefinder, manual taps). It adds its own buttons to the
 * map toolbar and hands new or modified vertices to the survey tool through {@link SurveyComm}.
 */
public abstract class SurveySource {

    protected MapViewBase mapView;
    protected OperationMode operationMode;
    protected int mapSrid;
    /**
     * Edit mode and the index of the vertex being edited. Leaving edit mode clears the index,
     * while setEditVertexIndex sets it without checking the mode.
     */
    protected boolean editVertexMode = false;
    protected Integer editVertexIndex = null;
    protected SurveyComm surveyComm;

    /**
     * The srid argument is the map SRID, which updateSrid can later replace.
     */
    public SurveySource(MapViewBase mapView, OperationMode operationMode, int srid) {
        this.mapView = mapView;
        this.operationMode = operationMode;
        this.mapSrid = srid;
    }

    public void registerSurveyComm(SurveyComm surveyComm) {
        this.surveyComm = surveyComm;
    }

    public abstract SurveySourceType getSurveyType();

    public abstract int getSurveySourceIconRes();

    public abstract void addMapButtons(CustomMapToolBase toolBase, MapViewBaseWithToolbar mapViewBaseWithToolbar);

    public abstract void refreshButtonsState(int numberOfPoints);

    public abstract boolean onTouch(View v, MotionEvent event);

    public abstract void drawOnMapView(Canvas canvas);

    /**
     * @return true if a tap on the map selects a vertex to edit
     */
    public abstract boolean selectVertexInTouchMode();

    public abstract void recycle();

    public abstract void afterStart();

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onRestoreInstanceState(Bundle savedInstanceState);

    public abstract void cancelRequests();

    /**
     * Only stores the new SRID, so subclasses must read mapSrid at the moment they use it.
     */
    public void updateSrid(int newSrid) {
        this.mapSrid = newSrid;
    }

    public void updateOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public void editVertexMode(boolean edit) {
        this.editVertexMode = edit;
        if (!edit) {
            // Cleared so that a stale index is not kept after editing ends.
            this.editVertexIndex = null;
        }
    }

    public boolean inEditVertexMode() {
        return editVertexMode;
    }

    public void setEditVertexIndex(Integer editVertexIndex) {
        this.editVertexIndex = editVertexIndex;
    }

    /**
     * Forwarded to the registered comm, and dropped silently before registerSurveyComm is called.
     */
    public void hapticNotify(HapticFeedback.NotificationEvents event) {
        if (surveyComm != null) {
            surveyComm.hapticNotify(event);
        }
    }
}
