/*
 * Places survey points by hand on the map. Touches, drawing, button clicks and saved state are
 * passed to a BaseManualSurvey delegate. The delegate is a VertexManualSurvey for single vertices,
 * or an ObjectManualSurvey built from the geometry extent. setManualMode swaps the delegate: it
 * recycles the old one and registers surveyComm on the new one. Which toolbar buttons exist
 * depends on edit mode and operation mode, and their selection is saved and restored together with
 * the mode. registerSurveyComm must run before any mode switch, since setManualMode uses
 * surveyComm.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.BaseManualSurvey;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ManualMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectManualSurvey;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.VertexManualSurvey;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;

public class SurveySourceManual extends SurveySource implements View.OnClickListener {

    private static final String MANUAL_SURVEY_MODE = "manualSurveyMode";
    private static final String MANUAL_SURVEY_EDIT_VERTEX_BUTTON = "manualSurveyEditVertexButton";
    private static final String MANUAL_SURVEY_POINT_BUTTON = "manualSurveyPointButton";
    private static final String MANUAL_SURVEY_SHAPE_BUTTON = "manualSurveyShapeButton";
    /**
     * Starts in vertex mode, matching the VertexManualSurvey built in the constructor.
     */
    private ManualMode manualMode = ManualMode.VERTEX;
    /**
     * Replaced only by setManualMode after construction; each replacement gets surveyComm
     * registered on it.
     */
    private BaseManualSurvey baseManualSurvey;
    private MultiImageButton editMultiVertexButton;
    private ImageButton editSingleVertexButton;
    private ImageButton pointFromScreenButton;
    private MultiImageButton insertShapeButton;

    public SurveySourceManual(MapViewBase mapView, OperationMode operationMode, int srid) {
        super(mapView, operationMode, srid);
        // Built before any surveyComm exists; registerSurveyComm forwards it to this delegate
        // later.
        baseManualSurvey = new VertexManualSurvey(mapView);
    }

    @Override
    public SurveySourceType getSurveyType() {
        return SurveySourceType.MANUAL;
    }

    @Override
    public void registerSurveyComm(SurveyComm surveyComm) {
        super.registerSurveyComm(surveyComm);
        baseManualSurvey.registerSurveyComm(surveyComm);
    }

    @Override
    public int getSurveySourceIconRes() {
        return R.drawable.layer_measurement_manual_method_ext;
    }

    @Override
    public void addMapButtons(CustomMapToolBase toolBase, MapViewBaseWithToolbar map) {
        // Edit mode for a point gets a single image button, and edit mode for other shapes gets a
        // multi button. Otherwise the point-from-screen button is added, plus the shape button for
        // polygons when the resource flag allows it. Image buttons need mapView to be a MapView
        // because of the cast.
        if (editVertexMode) {
            if (OperationMode.MEASURE_POINT.equals(operationMode)) {
                editSingleVertexButton = toolBase.addImageButtonToMapToolbar((MapView) mapView,
                        null, R.drawable.layer_measurement_from_screen_single_point_edit,
                        false, this, null);
            } else {
                editMultiVertexButton = toolBase.addMultiImageButtonToMapToolbar(map,
                        R.layout.button_survey_manual_point_edit, this, null);
            }
        } else {
            if (OperationMode.MEASURE_POLYGON.equals(operationMode)) {
                if (mapView.getResources().getBoolean(R.bool.survey_insert_shape)) {
                    insertShapeButton = toolBase.addMultiImageButtonToMapToolbar(map,
                            R.layout.button_survey_manual_shape, this, null);
                }
            }
            pointFromScreenButton = toolBase.addImageButtonToMapToolbar((MapView) mapView, null,
                    R.drawable.layer_measurement_from_screen_single_point, false, this, null);
            // Selection follows the delegate's ADD mode, so rebuilt buttons match the survey
            // already running.
            pointFromScreenButton.setSelected(isPointFromScreenSelected());
        }
    }

    private boolean isPointFromScreenSelected() {
        // True only for a vertex delegate in ADD mode; an object delegate or a null mode gives
        // false.
        if (baseManualSurvey != null && baseManualSurvey instanceof VertexManualSurvey) {
            VertexManualSurvey vertexManualSurvey = (VertexManualSurvey) baseManualSurvey;
            return vertexManualSurvey.getSurveySourceManualMode() != null &&
                    vertexManualSurvey.getSurveySourceManualMode().equals(VertexManualSurvey.SurveySourceManualMode.ADD);
        }
        return false;
    }

    @Override
    public boolean selectVertexInTouchMode() {
        // Touch selection of vertices is allowed only in vertex mode.
        return ManualMode.VERTEX.equals(manualMode);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return baseManualSurvey.onTouch(v, event);
    }

    @Override
    public void editVertexMode(boolean edit) {
        super.editVertexMode(edit);
        // Object mode is left here; a new vertex survey replaces the object one and then
        // receives the edit flag.
        if (ManualMode.OBJECT.equals(manualMode)) {
            setManualMode(ManualMode.VERTEX);
        }
        baseManualSurvey.setEditVertexMode(edit);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The delegate writes into the same bundle, so its keys must stay distinct from the ones
        // below.
        baseManualSurvey.onSaveInstanceState(outState);

        outState.putSerializable(MANUAL_SURVEY_MODE, manualMode);
        if (editMultiVertexButton != null) {
            outState.putParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON, editMultiVertexButton.getButtonState());
        } else if (editSingleVertexButton != null) {
            // The single-vertex button has no multi state, so its selection is wrapped with -1 and
            // both edit buttons share one key; restore reads only isSelected for it.
            outState.putParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON,
                    new MultiImageButton.MultiImageButtonState(-1, editSingleVertexButton.isSelected()));
        }
        if (pointFromScreenButton != null) {
            outState.putBoolean(MANUAL_SURVEY_POINT_BUTTON, pointFromScreenButton.isSelected());
        }
        if (insertShapeButton != null) {
            outState.putParcelable(MANUAL_SURVEY_SHAPE_BUTTON, insertShapeButton.getButtonState());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ManualMode manualMode = (ManualMode) savedInstanceState.getSerializable(MANUAL_SURVEY_MODE);
        this.manualMode = manualMode;
        // Rebuilds the delegate for the saved mode before that delegate's state is restored. If
        // the extent cannot be read, object mode falls back to vertex mode.
        setManualMode(manualMode);
        baseManualSurvey.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(MANUAL_SURVEY_SHAPE_BUTTON)) {
            MultiImageButton.MultiImageButtonState insetShapeButtonState =
                    (MultiImageButton.MultiImageButtonState) savedInstanceState.getParcelable(MANUAL_SURVEY_SHAPE_BUTTON);
            // The key exists only if the shape button existed when saving.
            if (OperationMode.MEASURE_POLYGON.equals(operationMode)) {
                insertShapeButton.setButtonState(insetShapeButtonState);
            }
        }
        if (savedInstanceState.containsKey(MANUAL_SURVEY_POINT_BUTTON)) {
            // Assumes the same button layout as at save time, so this button exists whenever the
            // key does.
            pointFromScreenButton.setSelected(savedInstanceState.getBoolean(MANUAL_SURVEY_POINT_BUTTON));
        }
        if (savedInstanceState.containsKey(MANUAL_SURVEY_EDIT_VERTEX_BUTTON)) {
            MultiImageButton.MultiImageButtonState editVertexButtonState =
                    (MultiImageButton.MultiImageButtonState) savedInstanceState.getParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON);
            if (editMultiVertexButton != null) {
                editMultiVertexButton.setButtonState(editVertexButtonState);
            } else if (editSingleVertexButton != null) {
                editSingleVertexButton.setSelected(editVertexButtonState.isSelected);
            }
        }
    }

    @Override
    public void drawOnMapView(Canvas canvas) {
        baseManualSurvey.drawOnMapView(canvas);
    }

    /**
     * Enables or disables buttons depending on the current number of points.
     */
    @Override
    public void refreshButtonsState(int numberOfPoints) {
        if (insertShapeButton != null) {
            // Shapes can be inserted only into an empty geometry.
            insertShapeButton.setEnabled(numberOfPoints == 0);
        }
        if (editMultiVertexButton != null) {
            // The geometry image is enabled only while the count lies within the mode's limits.
            // With minPoints 3 and maxPoints 10, for example, 2 points disable it and 3 enable it.
            editMultiVertexButton.enableImageButton(R.drawable.layer_measurement_from_screen_geometry,
                    numberOfPoints <= operationMode.maxPoints &&
                            numberOfPoints >= operationMode.minPoints
            );
        }
    }

    @Override
    public void setEditVertexIndex(Integer editVertexIndex) {
        super.setEditVertexIndex(editVertexIndex);
        // The delegate keeps its own copy of the edited vertex index.
        baseManualSurvey.setEditVertexIndex(editVertexIndex);
    }

    @Override
    public void recycle() {
        baseManualSurvey.recycle();
    }

    @Override
    public void afterStart() {
        baseManualSurvey.afterStart();
    }

    @Override
    public void cancelRequests() {
        // Cancelling also returns object mode to vertex mode with a fresh delegate, then clears
        // every button's selection.
        if (ManualMode.OBJECT.equals(manualMode)) {
            setManualMode(ManualMode.VERTEX);
        }
        baseManualSurvey.cancelRequest();
        if (editSingleVertexButton != null) {
            editSingleVertexButton.setSelected(false);
        }
        if (editMultiVertexButton != null) {
            editMultiVertexButton.setSelected(false);
        }
        if (pointFromScreenButton != null) {
            pointFromScreenButton.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        int imageResource = (Integer) v.getTag();
        if (imageResource == R.drawable.layer_measurement_from_screen_geometry_ext) {
            // The geometry button is selected while object mode is active, so clicking it goes
            // back to vertex mode; otherwise it enters object mode.
            setManualMode(v.isSelected() ? ManualMode.VERTEX : ManualMode.OBJECT);
        } else if (imageResource == R.drawable.layer_measurement_from_screen_circ_ext) {
            showDialogInsertShape(GeometryShape.CIRCLE);
        } else if (imageResource == R.drawable.layer_measurement_from_screen_rect_ext) {
            showDialogInsertShape(GeometryShape.RECTANGLE);
        } else if (imageResource == R.drawable.layer_measurement_from_screen_single_point) {
            if (OperationMode.MEASURE_POLYGON.equals(operationMode)) {
                //we need to make sure that inserting shape button is deselected
                if (insertShapeButton != null) {
                    // Choosing point-from-screen in polygon mode deselects the shape button.
                    insertShapeButton.setSelected(false);
                }
            }
        }

        // Runs after any mode switch, so a new delegate receives the click while v still holds its
        // selection from before the toggle.
        baseManualSurvey.onButtonClick(v);

        //shape buttons only open the insert shape dialog, so their selection is not toggled
        if (imageResource != R.drawable.layer_measurement_from_screen_circ_ext
                && imageResource != R.drawable.layer_measurement_from_screen_rect_ext) {
            v.setSelected(!v.isSelected());
        }
    }

    private void showDialogInsertShape(GeometryShape shape) {
        Intent intent = new Intent("mapView:showInsertShapeDialog");
        // Sends a local broadcast with the shape under "polygonTypeKey". Nothing here waits for an
        // answer.
        intent.putExtra("polygonTypeKey", shape);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void setShapeSize(GeometryShape shape, double size) {
        // Switches to object mode first, which builds a new delegate, and only then applies the
        // shape and size to it.
        setManualMode(ManualMode.OBJECT);
        if (baseManualSurvey instanceof ObjectManualSurvey) {
            ((ObjectManualSurvey) baseManualSurvey).updateShapeProperties(shape, size);
        } else {
            // Reached when reading the extent failed and setManualMode fell back to vertex mode.
            throw new IllegalStateException("Received object size while not in object editing mode");
        }
        if (editMultiVertexButton != null) {
            // Picks the geometry image and selects it, so the button shows that object mode is
            // active.
            editMultiVertexButton.switchPickedButton(R.drawable.layer_measurement_from_screen_geometry_ext);
            editMultiVertexButton.setSelected(true);
        }
    }

    private void setManualMode(ManualMode mode) {
        this.manualMode = mode;
        // The old delegate is recycled before being replaced, in both branches.
        baseManualSurvey.recycle();
        if (ManualMode.OBJECT.equals(mode)) {
            try {
                // The extent comes from surveyComm, so registerSurveyComm must have run.
                baseManualSurvey = new ObjectManualSurvey(mapView, surveyComm.getGeometryExtent());
            } catch (InvalidExtentException e) {
                baseManualSurvey = new VertexManualSurvey(mapView);
                // The fallback keeps the mode and the delegate consistent: both become vertex.
                manualMode = ManualMode.VERTEX;
                Toast.makeText(mapView.getContext(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
            }
        } else {
            baseManualSurvey = new VertexManualSurvey(mapView);
        }
        baseManualSurvey.registerSurveyComm(surveyComm);
        // Redraws the map so it shows the new delegate's drawing.
        surveyComm.invalidateMap();
    }
}
