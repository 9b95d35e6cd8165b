package pl.com.norveno.android.libs.mlasextension.mapview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;

import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyToolDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.mapview.views.FirelogShortcutView;
import pl.com.norveno.android.libs.mlasextension.mapview.views.TracklogShortcutView;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

/**
 * The map view of the Pro main screen. Besides the base map it holds the "add measurement" button
 * and answers the survey broadcasts ("mapView:startLayerMeasurement" and the survey dialogs'
 * results) and the survey events the main screen hands on.
 */
public class MapViewExtended extends MapView {

    public static final String START_LAYER_MEASUREMENT = "mapView:startLayerMeasurement";
    public static final String INSERT_POLYGON_WITH_AREA = "mapView:insertPolygonWithArea";
    public static final String SHOW_INSERT_SHAPE_DIALOG = "mapView:showInsertShapeDialog";
    public static final String AVERAGE_GPS_POINTS = "mapView:averageGpsPoints";
    public static final String MEASUREMENTS_CLEAR = "mapView:measurementsClear";
    public static final String UPDATE_TRACKLOG_SHORTCUT = "mapView:updateTracklogShortcut";

    private static final String SURVEY_DIALOG_TAG = "SurveyToolDialog";
    private static final String INSERT_SHAPE_DIALOG_TAG = "InsertPolygonAreaDialog";

    private final LocalBroadcastManager broadcastManager;
    private final ImageButton addMeasurementButton;
    private final FirelogShortcutView firelogShortcut;
    private final TracklogShortcutView tracklogShortcut;

    private final BroadcastReceiver surveyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSurveyBroadcast(intent);
        }
    };

    public MapViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);

        addMeasurementButton = new ImageButton(context);
        addMeasurementButton.setId(R.id.map_view_addMeasurement);
        addMeasurementButton.setImageResource(R.drawable.map_add_measurement);
        addMeasurementButton.setContentDescription(context.getString(R.string.map_add_measurement));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        addView(addMeasurementButton, params);
        addMeasurementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMeasurementClicked();
            }
        });

        // The fire tracking toggle sits under the GPS button; the fire services ask it to refresh.
        firelogShortcut = new FirelogShortcutView(context, null);
        firelogShortcut.setId(R.id.map_view_firelogShortcut);
        firelogShortcut.setImageResource(R.drawable.ic_fire_red);
        firelogShortcut.setBackgroundResource(R.drawable.map_button_background_selector);
        ((ViewGroup) findViewById(R.id.map_view_buttonsContainer)).addView(firelogShortcut);

        // The track log toggle beside it, shown when the track log settings enable the shortcut.
        tracklogShortcut = new TracklogShortcutView(context, null);
        tracklogShortcut.setId(R.id.map_view_tracklogShortcut);
        tracklogShortcut.setImageResource(R.drawable.tracklog_notification);
        tracklogShortcut.setBackgroundResource(R.drawable.map_button_background_selector);
        ((ViewGroup) findViewById(R.id.map_view_buttonsContainer)).addView(tracklogShortcut);

        broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(FireSyncService.ACTION_UPDATE_SHORTCUT);
        filter.addAction(UPDATE_TRACKLOG_SHORTCUT);
        filter.addAction(START_LAYER_MEASUREMENT);
        filter.addAction(INSERT_POLYGON_WITH_AREA);
        filter.addAction(SHOW_INSERT_SHAPE_DIALOG);
        filter.addAction(AVERAGE_GPS_POINTS);
        filter.addAction(MEASUREMENTS_CLEAR);
        broadcastManager.registerReceiver(surveyReceiver, filter);
    }

    /**
     * Back on the screen (e.g. from the track log settings), the track log toggle shows its
     * setting and the service's state.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            tracklogShortcut.updateState();
        }
    }

    @Override
    public void recycle() {
        broadcastManager.unregisterReceiver(surveyReceiver);
        super.recycle();
    }

    /**
     * Selected while a survey runs.
     */
    public void setAddMeasurementButtonSelection(boolean selected) {
        addMeasurementButton.setSelected(selected);
    }

    /**
     * Activated while the running survey has points.
     */
    public void setAddMeasurementButtonInEditMode(boolean editMode) {
        addMeasurementButton.setActivated(editMode);
    }

    /**
     * The running survey tool, or null.
     */
    public SurveyTool getExecutingSurveyTool() {
        CustomMapTool tool = getMapToolExecutor().getExecutingCustomTool();
        return tool instanceof SurveyTool ? (SurveyTool) tool : null;
    }

    /**
     * A tap asks to end the running survey, or offers the layers to start one on.
     */
    protected void onAddMeasurementClicked() {
        SurveyTool tool = getExecutingSurveyTool();
        if (tool != null) {
            tool.onBackPressed();
        } else {
            showSurveyLayersDialog();
        }
    }

    /**
     * A survey the app did not finish (its backup file is still there) is offered back first;
     * declined, it is discarded and the layers are offered.
     */
    protected void showSurveyLayersDialog() {
        if (SurveyToolXmlFileBackup.backupFileExists()) {
            UnfinishedMeasurementDialog dialog = new UnfinishedMeasurementDialog();
            Bundle args = new Bundle();
            args.putBoolean(UnfinishedMeasurementDialog.DELETE_FILE_AND_START_TOOL, true);
            dialog.setArguments(args);
            dialog.show(((Activity) getContext()).getFragmentManager(), UnfinishedMeasurementDialog.TAG);
            return;
        }
        new SurveyToolDialog().show(((Activity) getContext()).getFragmentManager(), SURVEY_DIALOG_TAG);
    }

    /**
     * Applies a survey event posted on the EventBus to the running survey.
     */
    public void onMapViewExtendedEvent(MapViewExtendedEvent event) {
        SurveyTool tool = getExecutingSurveyTool();
        if (tool == null) {
            return;
        }
        switch (event.getEventType()) {
            case STOP_SURVEY:
                tool.cancelMeasurement();
                break;
            case REMOVE_SURVEY_COORDS:
                tool.removeAllCoordinates();
                break;
            case RESTORE_SURVEY_SOURCE:
                tool.restorePreviousSurveyTool();
                break;
            default:
                break;
        }
    }

    protected void onSurveyBroadcast(Intent intent) {
        String action = intent.getAction();
        if (START_LAYER_MEASUREMENT.equals(action)) {
            startLayerMeasurement(intent.getExtras());
        } else if (INSERT_POLYGON_WITH_AREA.equals(action)) {
            SurveyTool tool = getExecutingSurveyTool();
            if (tool != null) {
                GeometryShape shape = (GeometryShape) intent.getSerializableExtra(InsertPolygonAreaDialog.POLYGON_TYPE_KEY);
                // No area extra means a shape without a set area.
                Double area = intent.hasExtra("predefinedPolygonArea")
                        ? intent.getDoubleExtra("predefinedPolygonArea", 0) : null;
                tool.onNewPolygonArea(shape, area);
            }
        } else if (SHOW_INSERT_SHAPE_DIALOG.equals(action)) {
            InsertPolygonAreaDialog dialog = new InsertPolygonAreaDialog();
            Bundle args = new Bundle();
            args.putSerializable(InsertPolygonAreaDialog.POLYGON_TYPE_KEY, intent.getSerializableExtra(InsertPolygonAreaDialog.POLYGON_TYPE_KEY));
            dialog.setArguments(args);
            dialog.show(((Activity) getContext()).getFragmentManager(), INSERT_SHAPE_DIALOG_TAG);
        } else if (AVERAGE_GPS_POINTS.equals(action)) {
            SurveyTool tool = getExecutingSurveyTool();
            if (tool != null) {
                // No result extra means the averaging was cancelled.
                Boolean result = intent.hasExtra(AverageGpsPointsDialog.AVERAGED_GPS_POINTS_KEY)
                        ? intent.getBooleanExtra(AverageGpsPointsDialog.AVERAGED_GPS_POINTS_KEY, false) : null;
                tool.onAveragingGpsDialogResult(result);
            }
        } else if (MEASUREMENTS_CLEAR.equals(action)) {
            if (getMapComponent().isInitialized()) {
                getMapComponent().clearMeasurementCache(true);
                invalidateView();
            }
        } else if (FireSyncService.ACTION_UPDATE_SHORTCUT.equals(action)) {
            firelogShortcut.updateState();
        } else if (UPDATE_TRACKLOG_SHORTCUT.equals(action)) {
            tracklogShortcut.updateState();
        }
    }

    /**
     * Extras: "backupFilePath" resumes an unfinished survey; "layerName" (with "pkuid" to edit an
     * object and "surveyIsRecnetSurvey" for a recent one) starts on that layer; none offers the
     * unfinished survey, or else the layers to choose from.
     */
    protected void startLayerMeasurement(Bundle extras) {
        if (getExecutingSurveyTool() != null) {
            return;
        }
        SurveyTool tool;
        if (extras != null && extras.containsKey("backupFilePath")) {
            tool = new SurveyTool(new File(extras.getString("backupFilePath")));
        } else if (extras != null && extras.containsKey("layerName")) {
            String layerName = extras.getString("layerName");
            Object pkuid = extras.get("pkuid");
            if (pkuid instanceof Number) {
                tool = new SurveyTool(layerName, ((Number) pkuid).longValue(), extras.getBoolean("surveyIsRecnetSurvey", false));
            } else {
                tool = new SurveyTool(layerName);
            }
        } else {
            showSurveyLayersDialog();
            return;
        }
        executeCustomTool(tool);
    }
}
