/*
 * Takes survey points from GPS. One toolbar multi-image button chooses the request kind through
 * its picked image: single, averaged or continuous, plus edit variants that replace the chosen
 * vertex. A click starts that kind of request on the SurveyGpsComponent, and the button's selected
 * state marks a request in progress. The component reports back through the listener methods:
 * onNewPoint passes each coordinate to surveyComm, averagedPointsUpdate drives an on-screen
 * progress panel, and cancelRequests resets everything. An averaging run can be ended early
 * through AverageGpsPointsDialog, whose answer is handled in onAveragingGpsDialogResult.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.SurveyGpsComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.rangefinder.SurveyToolState;

public class SurveySourceGps extends SurveySource implements View.OnClickListener,
        SurveyGpsComponent.SurveyGpsComponentListener, AverageGpsPointsDialog.AveragingGpsFeedback {

    private static final String SURVEY_GPS_BTN_STATE_KEY = "surveyGpsBtnStateKey";
    private static final String SURVEY_GPS_AVERAGING_PANEL_KEY = "surveyGpsAveragingPanelKey";
    private static final char SUM = '\u2211'; //big sigma;
    private MultiImageButton addMeasurePointButton;
    private SurveyGpsComponent surveyGpsComponent;
    private OnScreenInfoPanel averagedPointsPanel;

    public SurveySourceGps(MapViewBase mapView, OperationMode operationMode, int srid) {
        super(mapView, operationMode, srid);
        // The component gets this object as its listener; updateSrid later keeps its return srid
        // in step with the source.
        surveyGpsComponent = new SurveyGpsComponent(this, srid);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the button without a null check, so addMapButtons must have run first; the same
        // holds for restore and refreshButtonsState.
        outState.putParcelable(SURVEY_GPS_BTN_STATE_KEY, addMeasurePointButton.getButtonState());
        if (averagedPointsPanel != null) {
            // The panel text is saved only while a panel exists, and restore recreates the panel
            // only when this key is present.
            outState.putString(SURVEY_GPS_AVERAGING_PANEL_KEY, averagedPointsPanel.getTextToDraw());
        }
        surveyGpsComponent.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        MultiImageButton.MultiImageButtonState pointButtonState = (MultiImageButton.MultiImageButtonState) savedInstanceState.getParcelable(SURVEY_GPS_BTN_STATE_KEY);
        addMeasurePointButton.setButtonState(pointButtonState);
        if (savedInstanceState.containsKey(SURVEY_GPS_AVERAGING_PANEL_KEY)) {
            initAveragedPointsPanel(savedInstanceState.getString(SURVEY_GPS_AVERAGING_PANEL_KEY));
        }
        surveyGpsComponent.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void registerSurveyComm(SurveyComm surveyComm) {
        super.registerSurveyComm(surveyComm);
        surveyComm.setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER);
    }

    @Override
    public SurveySourceType getSurveyType() {
        return SurveySourceType.GPS;
    }

    @Override
    public int getSurveySourceIconRes() {
        return R.drawable.layer_measurement_gps_method_ext;
    }

    @Override
    public void addMapButtons(CustomMapToolBase toolBase, MapViewBaseWithToolbar mapViewBaseWithToolbar) {
        addMeasurePointButton = toolBase.addMultiImageButtonToMapToolbar(mapViewBaseWithToolbar,
                getMeasurePointButtonDefinition(), this, null);

        // The point count is ignored; the button is enabled only while localization is enabled in
        // the component.
        refreshButtonsState(0);
    }

    private int getMeasurePointButtonDefinition() {
        int definition;
        // Edit mode is checked first, so editing a vertex in point measurement still gets the edit
        // layout.
        if (editVertexMode) {
            definition = R.layout.button_survey_gps_edit;
        } else if (OperationMode.MEASURE_POINT.equals(operationMode)) {
            definition = R.layout.button_survey_gps_point;
        } else {
            definition = R.layout.button_survey_gps;
        }
        return definition;
    }

    @Override
    public void setEditVertexIndex(Integer editVertexIndex) {
        super.setEditVertexIndex(editVertexIndex);
        // Choosing another vertex drops any pending request, because onNewPoint writes to whatever
        // editVertexIndex holds when the fix arrives.
        stopWaitingForGpsPacket();
    }

    @Override
    public void refreshButtonsState(int numberOfPoints) {
        addMeasurePointButton.setEnabled(surveyGpsComponent.isLocalizationEnabled());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void drawOnMapView(Canvas canvas) {
    }

    @Override
    public boolean selectVertexInTouchMode() {
        return false;
    }

    @Override
    public void recycle() {
        surveyGpsComponent.recycle();
        dismissAveragedPointsPanel();
    }

    @Override
    public void afterStart() {
    }

    private boolean isCoordinateSelectedInEditMode() {
        // The condition reduces to edit mode with no vertex index. Only then is the toast shown
        // and false returned; outside edit mode the result is always true.
        if (editVertexMode && (!editVertexMode || editVertexIndex == null)) {
            Toast.makeText(mapView.getContext(), R.string.gps_measurment_edit_vertex_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the drawable of the image currently picked on the multi-image button, so
        // it tells which request kind was clicked. A selected button means that kind is already
        // running, and a second click ends it.
        int imageResource = (Integer) v.getTag();
        if (imageResource == R.drawable.layer_measurement_gps_single_point_ext) {
            if (v.isSelected()) {
                stopWaitingForGpsPacket();
            } else {
                surveyGpsComponent.requestSinglePoint();
                v.setSelected(true);
            }
        } else if (imageResource == R.drawable.layer_measurement_gps_averaged_point_ext) {
            if (v.isSelected()) {
                // A second click on a running average opens the dialog if enough samples exist;
                // otherwise it just cancels.
                if (surveyGpsComponent.enoughPointsToAverage()) {
                    askForAveraging();
                } else {
                    stopWaitingForGpsPacket();
                }
            } else {
                surveyGpsComponent.requestAveragedPoint();
                v.setSelected(true);
            }
        } else if (imageResource == R.drawable.layer_measurement_gps_continuous_points_ext) {
            if (v.isSelected()) {
                stopWaitingForGpsPacket();
            } else {
                surveyGpsComponent.requestContinuousPoints();
                v.setSelected(true);
            }
        } else if (imageResource == R.drawable.layer_measurement_gps_single_point_edit_ext) {
            if (v.isSelected()) {
                stopWaitingForGpsPacket();
            } else {
                // Edit variants start only once a vertex is chosen; otherwise the button stays
                // unselected.
                if (isCoordinateSelectedInEditMode()) {
                    surveyGpsComponent.requestSinglePoint();
                    v.setSelected(true);
                }
            }
        } else if (imageResource == R.drawable.layer_measurement_gps_averaged_point_edit_ext) {
            if (v.isSelected()) {
                if (surveyGpsComponent.enoughPointsToAverage()) {
                    askForAveraging();
                } else {
                    stopWaitingForGpsPacket();
                }
            } else {
                if (isCoordinateSelectedInEditMode()) {
                    surveyGpsComponent.requestAveragedPoint();
                    v.setSelected(true);
                }
            }
        }
    }

    @Override
    public void updateSrid(int newSrid) {
        super.updateSrid(newSrid);
        surveyGpsComponent.updateReturnSrid(newSrid);
    }

    public void askForAveraging() {
        if (addMeasurePointButton != null) {
            addMeasurePointButton.setSelected(false);
        }
        // Averaging is paused before the dialog opens, so a null dialog result can resume it.
        surveyGpsComponent.pauseAveraging();
        mapView.getFragmentManager()
                .beginTransaction()
                .add(new AverageGpsPointsDialog(), AverageGpsPointsDialog.class.getSimpleName())
                .commit();
    }

    @Override
    public void editVertexMode(boolean edit) {
        super.editVertexMode(edit);
        stopWaitingForGpsPacket();
    }

    private void initAveragedPointsPanel(String text) {
        // The panel is created once and reused. Null or empty text leaves its current text
        // unchanged.
        if (averagedPointsPanel == null) {
            averagedPointsPanel = mapView.getPanelsContainer().newPanel();
        }
        if (!StringUtils.isNullOrEmpty(text)) {
            averagedPointsPanel.setText(text);
        }
    }

    private void updateAveragedPointsPanel(int averaged, int maxAveraged) {
        // Passing null only ensures the panel exists; for example, 3 of 10 samples shows "∑ 3/10".
        initAveragedPointsPanel(null);
        String text = String.valueOf(averaged);
        String maxText = String.valueOf(maxAveraged);

        averagedPointsPanel.setText(SUM + " " + text + "/" + maxText);
    }

    private void dismissAveragedPointsPanel() {
        if (averagedPointsPanel != null) {
            mapView.getPanelsContainer().removePanel(averagedPointsPanel);
            // Nulling the field makes the next update create a fresh panel.
            averagedPointsPanel = null;
        }
    }

    private void stopWaitingForGpsPacket() {
        if (addMeasurePointButton != null) {
            addMeasurePointButton.setSelected(false);
        }
        // Single place to end any GPS request: it deselects the button, cancels every request and
        // removes the progress panel.
        surveyGpsComponent.cancelAllRequests();
        dismissAveragedPointsPanel();
    }

    @Override
    public void onNewPoint(SurveyCoordinateWithMeta coordWithMeta, boolean trackMode) {
        // In edit mode the coordinate replaces the vertex at editVertexIndex; otherwise it is
        // appended.
        if (editVertexMode) {
            surveyComm.modPoint(editVertexIndex, coordWithMeta);
        } else {
            surveyComm.addNewPoint(coordWithMeta);
        }
        hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);
        // Track mode keeps the button selected so continuous points keep coming; other requests
        // end with their first point.
        if (!trackMode) {
            addMeasurePointButton.setSelected(false);
        }
    }

    @Override
    public void averagedPointsUpdate(int averagedPoints, int maxAveragePoints) {
        // For example, 10 of 10 ends the run and clears the panel, while 4 of 10 shows "∑ 4/10".
        if (averagedPoints == maxAveragePoints) {
            dismissAveragedPointsPanel();
            addMeasurePointButton.setSelected(false);
        } else {
            updateAveragedPointsPanel(averagedPoints, maxAveragePoints);
        }
    }

    @Override
    public void cancelRequests() {
        stopWaitingForGpsPacket();
    }

    @Override
    public void hapticNotify(HapticFeedback.NotificationEvents events) {
        surveyComm.hapticNotify(events);
    }

    @Override
    public void onGpsStateChange(SurveyToolState surveyToolState) {
        // A GPS state change only re-evaluates whether the button is enabled.
        refreshButtonsState(0);
    }

    @Override
    public void onAveragingGpsDialogResult(Boolean result) {
        // Null means the dialog closed without a choice: averaging resumes only if the component
        // allows it, and the button is selected again.
        if (result == null) {
            if (surveyGpsComponent.canResumeAveraging()) {
                surveyGpsComponent.resumeAveraging();
                if (addMeasurePointButton != null) {
                    addMeasurePointButton.setSelected(true);
                }
            }
        } else if (result) {
            // True keeps the average so far. The coordinate returned by cancelAveragedRequest is
            // stored before stopWaitingForGpsPacket cancels all requests.
            if (editVertexMode) {
                surveyComm.modPoint(editVertexIndex, surveyGpsComponent.cancelAveragedRequest());
            } else {
                surveyComm.addNewPoint(surveyGpsComponent.cancelAveragedRequest());
            }
            stopWaitingForGpsPacket();
        } else {
            // False discards the collected samples.
            surveyGpsComponent.cancelAllRequests();
            stopWaitingForGpsPacket();
        }
    }
}
