package pl.com.norveno.android.apps.mlaspro7.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.com.jaldetra.android.libs.fireprotectionsupport.component.FirePositionsMapComponent;
import pl.com.jalrovia.AllNotes;
import pl.com.jalrovia.RecommendationsActivity;
import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.apps.mlaspro7.dialog.NotesSettingsDialogFragment;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.StartupHelpDialog;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.utils.MLasDrawerToggle;
import pl.com.norveno.android.libs.mlasextension.datum.DatumShifter;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RecommendationsStartupHelpDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProToolbarItemListFactory;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Main map screen of this edition (the launcher): the base main screen with the extended map
 * view, the extended settings, the survey events posted on the EventBus, and the fire and user
 * positions overlay.
 */
public class MLasProMainActivity extends MLasMainActivity implements MeasurementAwareActivity,
        NewFilePickerDialog.NewOnFilePickedListener, MeasurementExportDialog.ExportMeasurementDialogFeedback,
        RemoveMeasurementsDialog.ClearMeasurementDialogFeedback, AsyncDropboxDownloadFileResult {

    private FirePositionsMapComponent firePositionsMapComponent;

    /**
     * A tapped fire notification sends the fire's WGS84 point; the map centres on it.
     */
    private final BroadcastReceiver fireExtendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Point point = (Point) intent.getSerializableExtra("mapView:zoomToFireExtend");
            if (point == null || getMapView() == null || !getMapComponent().isMainTileProviderInitialized()) {
                return;
            }
            Coordinate center = new SRSTransformation(SpatialReferenceSystem.WGS84.srid,
                    AppProperties.getInstance().getSelectedMapCrs())
                    .transform(point.getCoordinate());
            getMapComponent().centerMapTo(center.x, center.y);
            getMapView().invalidate();
        }
    };

    /**
     * "Open list" of the recommendations startup help opens the recommendations list, as the
     * notes entry of the settings does.
     */
    private final BroadcastReceiver notesListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(MLasProMainActivity.this, RecommendationsActivity.class)
                    .putExtra(NotesSettingsDialogFragment.DB_PATH_EXTRA, AMLDatabase.getDbPathDefault())
                    .putExtra(NotesSettingsDialogFragment.APP_TYPE_EXTRA, NotesSettingsDialogFragment.APP_TYPE_FULL));
        }
    };

    /**
     * The forest address search removes the old selection from the map as it starts, so a failed
     * search never leaves the previous result on screen.
     */
    private final BroadcastReceiver removeSelectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMapComponent().getSelectionLayerManager().clearSelection();
            getMapComponent().invalidateMapView();
        }
    };

    private static final String MEASUREMENT_LIST_TAG = "measurementList";

    /** the startup help is offered once, when a new screen has loaded its first map */
    private boolean startupHelpPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the measurement layers drawer, opened from the map tools ("survey management")
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        MLasDrawerToggle drawerToggle = new MLasDrawerToggle(this, drawerLayout);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        if (getFragmentManager().findFragmentByTag(MEASUREMENT_LIST_TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.main_measurement_drawer, new MeasurementListFragment(), MEASUREMENT_LIST_TAG).commit();
        }
        firePositionsMapComponent = new FirePositionsMapComponent(getMapView(), getMapComponent(),
                savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(fireExtendReceiver,
                new IntentFilter("mapView:fireExtend"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notesListReceiver,
                new IntentFilter("forrest:notesList"));
        LocalBroadcastManager.getInstance(this).registerReceiver(removeSelectionReceiver,
                new IntentFilter("forrest:removeSelection"));
        startupHelpPending = savedInstanceState == null;
    }

    @Override
    public void onMapLoaded(boolean reloadLayers) {
        super.onMapLoaded(reloadLayers);
        // GPS positions are shifted from the GPS datum to the datum of the loaded project's CRS
        // (a map loaded after the screen has gone has no map view left)
        if (getMapView() != null) {
            getMapComponent().getGpsComponent().setDatumShiftDelegate(new DatumShifter());
        }
        if (firePositionsMapComponent != null) {
            firePositionsMapComponent.mapLoaded(AppProperties.getInstance().getSelectedMapCrs());
        }
        if (startupHelpPending && getMapView() != null) {
            startupHelpPending = false;
            showStartupHelp();
        }
    }

    /**
     * A project without forest data shows the "no data" help until the person ticks "do not show
     * again"; one with forest data shows the recommendations help once, where notes are exchanged.
     */
    private void showStartupHelp() {
        AppProperties properties = AppProperties.getInstance();
        MapExtent forestData = LayerUtils.getForestDataExtent();
        DialogFragment help = null;
        if (forestData == null || forestData.isEqualZero()) {
            if (!properties.getStartupNoDataDoNotShowHelpDialog()) {
                help = new StartupHelpDialog();
            }
        } else if (!properties.getRecommendationStartupHelp()
                && AppFeatures.getInstance().stateOfNotesExchange() == AppFeatureState.ENABLED) {
            help = new RecommendationsStartupHelpDialog();
        }
        if (help != null) {
            // the map may finish loading while the screen is already stopped
            getFragmentManager().beginTransaction().add(help, "startupHelp").commitAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (firePositionsMapComponent != null) {
            firePositionsMapComponent.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fireExtendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notesListReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeSelectionReceiver);
        if (firePositionsMapComponent != null) {
            firePositionsMapComponent.recycle();
            firePositionsMapComponent = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MeasurementListFragment.DOWNLOAD_FILE_REQUEST_CODE) {
            // the file the drawer (or its sync dialog) had picked, copied from the system picker
            if (resultCode == RESULT_OK && data != null) {
                onFilePicked((File) data.getSerializableExtra(DownloadFileFromUriActivity.DOWNLOADED_FILE_RESULT_KEY));
            }
        } else if (requestCode == SETTINGS_ACTIVITY_REQUEST && resultCode == AllNotes.NOTE_SHOW_MAP_POSITION) {
            // "Pokaż" on a note of the settings' notes list: the note's stand is shown on the map
            final String address = data.getStringExtra(AllNotes.ADDRESS_FORREST);
            getMapView().addLateInitializationHook(new MapViewBase.LateInitializationHook() {
                @Override
                public void lateInitialization() {
                    AdressForestSearchDialog.showSubarea(address, MLasProMainActivity.this);
                }
            });
        } else if (requestCode != MLasProToolbarItemListFactory.FOREST_INFO_SEARCH_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            // a survey layer saved in the drawer's layer editor or added from a file (ADD_VECTOR_LAYER_REQUEST), or monitoring layers
            // imported from its sync dialog
            if ((requestCode == MEASURE_LAYER_EDITOR_REQUEST || requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST || requestCode == 3485) && resultCode == RESULT_OK
                    && getMeasurementList() != null) {
                getMeasurementList().loadLayers();
            }
        } else if (resultCode == RESULT_OK && data != null
                && data.hasExtra(ForestInfoSearchActivity.SELECTION_ID_KEY)) {
            final long selectionId = data.getLongExtra(ForestInfoSearchActivity.SELECTION_ID_KEY, 0);
            getMapView().addLateInitializationHook(new MapViewBase.LateInitializationHook() {
                @Override
                public void lateInitialization() {
                    showForestSearchResult(selectionId);
                }
            });
        }
    }

    /**
     * The forest search's hits: the map shows their selection and zooms to it, as the forest
     * address search does; the result table opens too when the search screen asked for it.
     */
    private void showForestSearchResult(long selectionId) {
        MapComponent mapComponent = getMapComponent();
        SelectionLayerManager selectionManager = mapComponent.getSelectionLayerManager();
        selectionManager.setRecordSelection(selectionId);
        if (!selectionManager.isSelectionEmpty() && selectionManager.getSelectionExtent() != null) {
            mapComponent.setMapExtent(selectionManager.getSelectionExtent(), -1.0);
            if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
                mapComponent.getGpsComponent().setTrackingEnabled(false);
            }
        }
        mapComponent.invalidateMapView();
        SharedPreferences prefs = getSharedPreferences(ForestInfoSearchActivity.PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs.getBoolean(ForestInfoSearchActivity.SHOW_SELECTION_TABLE_KEY, false)) {
            ResultTableFragment table = new ResultTableFragment();
            table.setDataDbPath(AppProperties.getInstance().getVectorDbPath());
            table.show(getFragmentManager(), "forestSearchResultTable");
        }
    }

    /**
     * A row of the forest search's result table opens the forest information of its stand on the
     * section and filters of the search that found it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ResultTableFragment) {
            ((ResultTableFragment) fragment).setOnResultItemClickListener(new ResultTableFragment.OnResultItemClickListener() {
                @Override
                public void onResultItemClick(FSubarea fSubarea) {
                    openForestInfo(fSubarea);
                }
            });
        }
    }

    private void openForestInfo(FSubarea fSubarea) {
        String dbPath = AppProperties.getInstance().getVectorDbPath();
        Intent intent = new Intent(this, ForestInfoActivity.class);
        intent.putExtra(ForestInfoActivity.KEY_DB_PATH, dbPath);
        intent.putExtra(ForestInfoActivity.KEY_AROD_ID, fSubarea.getArodID().intValue());
        intent.putExtra(ForestInfoActivity.KEY_APP_TYPE, ForestInfoActivity.AppType.FULL.toString());
        pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper db =
                new pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper(dbPath, 17);
        try {
            MlasSelection selection = db.<Dao<MlasSelection, Long>, MlasSelection>getDao(MlasSelection.class)
                    .queryForId((long) fSubarea.getSelectionID());
            if (selection != null && selection.getSearchType() != null) {
                intent.putExtra(ForestInfoActivity.KEY_SEARCH_TYPE, selection.getSearchType());
            }
            if (selection != null && selection.getSearchFilters() != null) {
                intent.putStringArrayListExtra(ForestInfoActivity.KEY_SEARCH_FILTERS,
                        new ArrayList<String>(Collections.singletonList(selection.getSearchFilters())));
            }
        } catch (SQLException e) {
            Log.e(MLasProMainActivity.class.getSimpleName(), "Cannot read the search of the row", e);
        } finally {
            db.close();
        }
        startActivity(intent);
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.geo_main_extended;
    }

    @Override
    protected void showSettings(String projectUri, boolean isUpdate) {
        Intent intent = new Intent(this, ExtendedSettingsActivity.class);
        if (!StringUtils.isNullOrEmpty(projectUri)) {
            intent.putExtra("DownloadedProjectUri", projectUri);
        }
        intent.putExtra("DownloadedProjectIsUpdate", isUpdate);
        startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
    }

    /**
     * Survey events come from the survey tool and its dialogs; the map view applies them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapViewExtendedEvent(MapViewExtendedEvent event) {
        MapViewExtended mapViewExtended = getMapViewExtended();
        if (mapViewExtended != null) {
            mapViewExtended.onMapViewExtendedEvent(event);
        }
    }

    @Override
    public boolean isMeasurementToolExecuting() {
        MapViewExtended mapViewExtended = getMapViewExtended();
        return mapViewExtended != null && mapViewExtended.getExecutingSurveyTool() != null;
    }

    /**
     * The survey management dialog (tag "dialogFragment") takes what its file picker, export and
     * clearing dialogs pick; without it, the measurement layers drawer takes them.
     */
    private MeasureManagementDialog getMeasureManagementDialog() {
        Fragment fragment = getFragmentManager().findFragmentByTag("dialogFragment");
        return fragment instanceof MeasureManagementDialog ? (MeasureManagementDialog) fragment : null;
    }

    private MeasurementListFragment getMeasurementList() {
        return (MeasurementListFragment) getFragmentManager().findFragmentByTag(MEASUREMENT_LIST_TAG);
    }

    /** A survey layer deleted from the drawer: the drawer lists the layers again. */
    @Override
    public void onLayerDeleted() {
        if (getMeasurementList() != null) {
            getMeasurementList().loadLayers();
        }
    }

    @Override
    public void onFilePicked(File picked) {
        if (getMeasureManagementDialog() != null) {
            getMeasureManagementDialog().onFilePicked(picked);
        } else {
            getMeasurementList().onFilePicked(picked);
        }
    }

    /**
     * A file downloaded by the Dropbox picker of the drawer or of the sync source dialog goes
     * where a locally picked one goes; the drawer is told it came from Dropbox.
     */
    @Override
    public void processFinish(String path) {
        GetFromDropboxDialog.setAsyncTaskNull();
        if (getMeasureManagementDialog() != null) {
            getMeasureManagementDialog().onFilePicked(new File(path));
        } else {
            getMeasurementList().onFilePicked(new File(path), true);
        }
    }

    @Override
    public void onFilePickerCancel() {
    }

    @Override
    public void onExportLayersPicked(String[] layers, boolean attachMultimedia, ExportFilterParameters filter) {
        if (getMeasureManagementDialog() != null) {
            getMeasureManagementDialog().onExportLayersPicked(layers, attachMultimedia, filter);
        } else {
            getMeasurementList().exportMeasurement(layers, attachMultimedia, filter);
        }
    }

    @Override
    public void onLayersToClearPicked(List<String> tableNames) {
        if (getMeasureManagementDialog() != null) {
            getMeasureManagementDialog().onLayersToClearPicked(tableNames);
        } else {
            getMeasurementList().clearMeasurement(tableNames);
        }
    }

    private MapViewExtended getMapViewExtended() {
        return getMapView() instanceof MapViewExtended ? (MapViewExtended) getMapView() : null;
    }
}
