/*
 * Hosts the map-layer configuration screen. On first launch it shows a base-layer picker for a
 * new-map request, or otherwise the underlay list. It creates Map rows, with an optional first
 * TMS/WMTS MapLayer, through the ORMLite DAOs. Picked or downloaded files are routed to the
 * raster, GeoPackage or vector import activities by extension and by the pending
 * waitingForDataType. The shared isDirty flag records that layers changed, survives recreation and
 * decides the result sent back when the screen closes, alongside zoom requests or a new map id. A
 * Dropbox download task is handed across configuration changes and either resumed or finished in
 * onCreate.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeMapLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DeleteMapLayersDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.dropbox.GetFromDropboxDownloadFile;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigTmsWmtsFragment;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlas.fragments.OnRefreshMapListener;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Fragments, dialogs and background tasks call back into this activity through the listener
 * interfaces it implements. Most callbacks end in setDirty, a reload of the tagged fragment, or a
 * finish with a result.
 */
public class MapLayerConfigActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements
        MapLayerConfigTmsWmtsFragment.MapLayerConfigTmsSelectedListener, LayerOptionsDialogFragment.LayerListChangedListener,
        AddExistingMapLayersTask.AddExistingMapLayersHandler,
        ChangeMapLayerNameDialog.OnLayerNameChangeListener, AsyncDropboxDownloadFileResult,
        NewFilePickerDialog.NewOnFilePickedListener, OnRefreshMapListener, DeleteMapLayersDialog.DeleteVectorListener {

    /**
     * The same key is read from the launching intent, from onNewIntent extras and from the
     * saved-instance bundle.
     */
    public static final String IS_DIRTY_PARAM = "isDirty";
    public static final String NEW_MAP_REQUEST_PARAM = "newMapRequest";
    /**
     * Set once anything changed. On back it turns the result into RESULT_OK and raises the global
     * map-reload flag. On zoom it becomes the ZOOM_WITH_REFRESH extra.
     */
    protected boolean isDirty;
    /**
     * Key for the created map's id, both in the result intent and in the saved state.
     */
    public static final String NEW_MAP_SWITCH_REQUEST = "newMapSwitchRequest";
    /**
     * Result extra: true when the screen is left by back, false when a new map was created and the
     * caller should switch to it.
     */
    public static final String ESCAPE_WITHOUT_MAP = "escapeWithoutMap";
    public static final String OPEN_ONLY = "openOnly";
    private static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";

    private static final String SHP_EXT = "shp";
    private static final String DXF_EXT = "dxf";
    private static final String IS_NEW_MAP_PARAM = "isNewMap";
    private static final String GPKG_FILE_EXT = "gpkg";
    private static final String TIFF_FILE_EXT = "tiff";
    private static final String TIF_FILE_EXT = "tif";

    private AsyncDropboxDownloadFileResult resultListener;
    private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";

    /**
     * Set by createMap and kept in the saved state. While true, zooming to a layer is refused with
     * a warning.
     */
    private boolean isNewMap;
    public static final String IMPORT_GROUP_OF_FILES = "import_group_of_files";
    private static final String TAG = MapLayerConfigActivity.class.getSimpleName();

    /**
     * Its label doubles as a mode flag: the cancel text means the list is in delete-selection
     * mode, and refreshVectorList puts the close text back.
     */
    Button save;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources are resolved through LocaleManager.updateResources before anything in the
        // activity reads strings.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.map_layer_config);
        save = findViewById(R.id.save);
        resultListener = this;

        // The object comes from onRetainNonConfigurationInstance of the previous instance. If the
        // download ended while no activity was attached, its file is processed now; otherwise the
        // task is pointed at this instance so it reports here.
        Object savedTask = getLastNonConfigurationInstance();
        if (savedTask != null) {
            asyncTask = (GetFromDropboxDownloadFile) savedTask;
            if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                processFinish(asyncTask.getFilePath());
            } else {
                asyncTask.setActivity(this);
            }
        }

        // The intent value is only a default. A new-map request forces it to true below, and a
        // recreation replaces it with the saved value.
        isDirty = getIntent().getBooleanExtra(IS_DIRTY_PARAM, false);
        // A fragment is added only on first creation. After recreation the fragment manager
        // restores the tagged fragment itself, so adding one here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragmentToDisplay = null;
            if (getIntent().getBooleanExtra(NEW_MAP_REQUEST_PARAM, false)) {
                fragmentToDisplay = new MapLayerConfigTmsWmtsFragment();
                // A new-map request counts as a change, so leaving by back still returns
                // RESULT_OK.
                isDirty = true;
            } else {
                fragmentToDisplay = new MapLayerConfigUnderlaysFragment();
            }
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragmentToDisplay, FRAGMENT_TAG).commit();
        } else {
            isDirty = savedInstanceState.getBoolean(IS_DIRTY_PARAM, false);
            isNewMap = savedInstanceState.getBoolean(IS_NEW_MAP_PARAM, false);
            // The key exists only when onSaveInstanceState had a non-null id, so a missing key
            // leaves newMapId null.
            if (savedInstanceState.containsKey(NEW_MAP_SWITCH_REQUEST)) {
                newMapId = savedInstanceState.getInt(NEW_MAP_SWITCH_REQUEST);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without the flag leaves isDirty as it is. Only a true flag changes state, and
        // it sets RESULT_OK at once.
        if (intent.getBooleanExtra(IS_DIRTY_PARAM, false)) {
            setResult(RESULT_OK);
            isDirty = true;
        }


    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the running Dropbox download task, which GetFromDropboxDialog holds, to the next
        // instance. onCreate picks it up from getLastNonConfigurationInstance.
        return GetFromDropboxDialog.getAsyncTask();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_DIRTY_PARAM, isDirty);
        outState.putBoolean(IS_NEW_MAP_PARAM, isNewMap);
        // putInt takes a primitive, so the id is written only after a map was created; unboxing a
        // null would throw.
        if (newMapId != null) {
            outState.putInt(NEW_MAP_SWITCH_REQUEST, newMapId);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Set by whoever starts a file pick and read when the file arrives. RASTER imports a raster,
     * GeoPackage or raster folder; VECTOR imports a shp/dxf file or a folder group; OPEN_RASTER
     * only opens a GeoPackage.
     */
    public enum WaitingForDataType {
        VECTOR, RASTER, OPEN_RASTER
    }

    private Integer newMapId;
    private static final String FRAGMENT_TAG = "fragment";
    private static final String SELECTED_FILE_NAME = "selected_File_Name";
    private ProgressDialog progressDialog;
    /**
     * Request code for raster and GeoPackage imports; any OK result for it marks the screen dirty.
     */
    int ADD_LAYER_REQUEST = 1337;
    public static final String ZOOM_EXTENT = "zoomExtent";
    public static final String ZOOM_WITH_REFRESH = "zoomWithRefresh";
    /**
     * Custom result code; its intent carries ZOOM_EXTENT and ZOOM_WITH_REFRESH.
     */
    public static final int RESULT_ZOOM_TO_EXTENT = -44;

    /**
     * Result codes from the add-layer activities that onActivityResult forwards to the tagged
     * fragment instead of handling them here.
     */
    public static final int CHANGE_DPORBOX_FILE = 320;
    public static final int CHANGE_FILE = 321;

    private WaitingForDataType waitingForDataType;
    private GetFromDropboxDownloadFile asyncTask = null;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // Home is handled exactly like back, and the item is still passed on to super afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        Intent escapeIntent = new Intent();
        escapeIntent.putExtra(ESCAPE_WITHOUT_MAP, true);

        // Looked up again at press time, because fragment transactions have replaced the content
        // view since onCreate.
        save = findViewById(R.id.save);
        if (isDirty) {
            setResult(Activity.RESULT_OK, escapeIntent);
            AppProperties.getInstance().setMapNeedsReload(true);
            finish();
        } else {
            // In delete-selection mode, back only leaves that mode and keeps the screen open.
            if (save != null && save.getText().toString().equals(getString(R.string.cancel))) {
                refreshVectorList(findViewById(R.id.save));
            } else {
                setResult(RESULT_CANCELED, escapeIntent);
                finish();
            }
        }
    }

    /**
     * Restores the close label and turns off delete selection in the underlay list. If the tagged
     * fragment is the base-layer picker, the cast fails and an IllegalStateException is thrown.
     */
    private void refreshVectorList(Button save) {
        save.setText(getString(R.string.close));

        Fragment fm = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fm != null) {
            try {
                MapLayerConfigUnderlaysFragment mapLayerConfigUnderlaysFragment = (MapLayerConfigUnderlaysFragment) fm;
                mapLayerConfigUnderlaysFragment.setSelectedToDelete(false);
            } catch (ClassCastException caster) {
                throw new IllegalStateException("Event called at wrong time!");
            }
        }
    }

    @Override
    public void onTmsOrWmtsSelected(Layer layerForNewMap, String mapName) {
        try {
            // Loads the type-specific data into the layer so that getData can be cast below. The
            // map's CRS and attribution are taken from that data.
            QueryHelper.getLayerData(getHelper(), layerForNewMap);
            if (Layer.LayerType.TMS.toString().equals(layerForNewMap.getType())) {
                LayerTms layerTms = (LayerTms) layerForNewMap.getData();
                createMap(layerTms.getCrs(), mapName, layerForNewMap, layerTms.getAttribution());
            } else if (Layer.LayerType.WMTS.toString().equals(layerForNewMap.getType())) {
                LayerWmts layerWmts = (LayerWmts) layerForNewMap.getData();
                createMap(layerWmts.getCrs(), mapName, layerForNewMap, layerWmts.getAttribution());
            } else {
                // Only SQLException is caught below, so this exception reaches the caller
                // uncaught.
                throw new IllegalStateException("Selected base layer is neither TMS not WMTS");
            }

            // Finishing returns ESCAPE_WITHOUT_MAP false with the new map id, so the caller can
            // switch to that map. The other branch swaps in the underlay list.
            if (isNewMap) {
                Intent escapeIntent = new Intent();
                escapeIntent.putExtra(ESCAPE_WITHOUT_MAP, false);
                escapeIntent.putExtra(NEW_MAP_SWITCH_REQUEST, newMapId.intValue());
                setResult(Activity.RESULT_OK, escapeIntent);
                finish();
            } else {
                Fragment newFragmentToDisplay = new MapLayerConfigUnderlaysFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, newFragmentToDisplay, FRAGMENT_TAG).commit();
            }
        } catch (SQLException sqlException) {
            Log.e(TAG, "Error creating map: " + sqlException.getMessage());
            Toast.makeText(this, this.getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNoTmsSelected(int crs, String mapName) {
        try {
            createMap(crs, mapName);

            if (isNewMap) {
                Intent escapeIntent = new Intent();
                escapeIntent.putExtra(ESCAPE_WITHOUT_MAP, false);
                escapeIntent.putExtra(NEW_MAP_SWITCH_REQUEST, newMapId.intValue());
                setResult(Activity.RESULT_OK, escapeIntent);
                finish();
            } else {
                Fragment newFragmentToDisplay = new MapLayerConfigUnderlaysFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, newFragmentToDisplay, FRAGMENT_TAG).commit();
            }
        } catch (SQLException sqlException) {
            Log.e(TAG, "Error creating map: " + sqlException.getMessage());
            Toast.makeText(this, this.getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
        }
    }

    private void createMap(int crs, String mapName) throws SQLException {
        createMap(crs, mapName, null, null);
    }

    /**
     * The Map row is inserted first so its generated id exists for the MapLayer's order key and
     * link. A null or empty attribution leaves the Map's own default. A database failure surfaces
     * as SQLException to both selection callbacks, which log it and show a toast.
     */
    private void createMap(int crs, String mapName, Layer layer, String attribution) throws SQLException {
        Dao<Map, Integer> mapsDao = getHelper().getDaoFor(Map.class);
        Map newMap = new Map();
        newMap.setCrs(crs);
        newMap.setName(mapName);
        if (!TextUtils.isEmpty(attribution)) {
            newMap.setAttribution(attribution);
        }
        newMap.setOrderKey(QueryHelper.getNextMapOrderKey(getHelper()));
        mapsDao.create(newMap);
        if (layer != null) {
            MapLayer mapLayer = new MapLayer();
            mapLayer.setLayer(layer);
            mapLayer.setName(layer.getName());
            mapLayer.setVisible(true);
            mapLayer.setMap(newMap);
            // Order keys are counted per map and per layer type, so the base layer goes after any
            // layers of the same type already in the map.
            mapLayer.setOrderKey(QueryHelper.getNextOrderKey(getHelper(), newMap.getId(), layer.getType()));
            getHelper().getDaoFor(MapLayer.class).create(mapLayer);
        }
        // Kept for the result intent and for onSaveInstanceState.
        newMapId = newMap.getId();
        isNewMap = true;
    }

    @Override
    public void onLayerListUpdated(String layerType) {
        // Only vector changes clear cached data. The cache cleared is that of the map selected in
        // AppProperties.
        if (Layer.LayerType.VECTOR.toString().equals(layerType)) {
            CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
        }
        setDirty();
        reloadMapLayers();
    }

    public void setDirty() {
        isDirty = true;
    }

    @Override
    public void onZoomToLayer(MapExtent mapExtent) {
        // A map created in this session is refused here with a warning, so no zoom result leaves
        // the screen for it.
        if (isNewMap) {
            Toast.makeText(this, getString(R.string.warn_save_map_first), Toast.LENGTH_SHORT).show();
        } else {
            Intent zoomIntent = new Intent();
            zoomIntent.putExtra(ZOOM_EXTENT, mapExtent);
            // Tells the caller whether layers changed and the map must reload before zooming.
            zoomIntent.putExtra(ZOOM_WITH_REFRESH, isDirty);
            setResult(RESULT_ZOOM_TO_EXTENT, zoomIntent);
            finish();
        }
    }

    /**
     * Shows a non-cancelable dialog naming the layer. It is stored in the shared progressDialog
     * field, which onEndDelete and hideProgress dismiss.
     */
    public void onDeletingLayer(MapLayer mapLayer) {
        this.progressDialog = new ProgressDialog(this);
        String layerRemovingMessage = getString(R.string.removing_layer_msg)
                + " "
                + mapLayer.getName();
        progressDialog.setMessage(layerRemovingMessage);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Same dialog as onDeletingLayer but with the plural message, which does not name the layer.
     */
    public void onDeletingMultipleLayer(MapLayer mapLayer) {
        this.progressDialog = new ProgressDialog(this);
        String layersRemovingMessage = getString(R.string.removing_layers_msg);
        progressDialog.setMessage(layersRemovingMessage);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no fragment carries the tag. If the base-layer picker is shown, the cast
     * fails and an IllegalStateException is thrown.
     */
    public void reloadMapLayers() {
        Fragment fm = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fm != null) {
            try {
                MapLayerConfigUnderlaysFragment mapLayerConfigUnderlaysFragment = (MapLayerConfigUnderlaysFragment) fm;
                mapLayerConfigUnderlaysFragment.reloadLayers();
            } catch (ClassCastException caster) {
                throw new IllegalStateException("Event called at wrong time!");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requests adding layers: raster/gpkg, vector file, and two other layer sources
        if (requestCode == ADD_LAYER_REQUEST || requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST
                || requestCode == 848235
                || requestCode == LayerDetailsActivity.LAYER_DETAILS_ACTIVITY_REQUEST) {

            // Any successful add or details result marks the screen dirty, so closing returns
            // RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {

                if (requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST
                        || requestCode == 848235) {
                    // Vector imports clear the whole vector cache on a background task rather than
                    // only the selected map's.
                    CacheManager.ClearVectorCacheTask clearVectorCacheTask = new CacheManager.ClearVectorCacheTask();
                    clearVectorCacheTask.execute();
                }

                setDirty();
            } else if (resultCode == CHANGE_FILE || resultCode == CHANGE_DPORBOX_FILE) {
                // The tagged fragment is the one that began the change-file flow, so it gets the
                // result with the original codes.
                Fragment fm = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                fm.onActivityResult(requestCode, resultCode, data);
            }

        } else if (requestCode == MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST) {

            // Both results from the attribute table close this screen too, passing the intent on
            // with the refresh flag forced true. Any other result code is ignored.
            if(resultCode == AttributeTableActivity.RESULT_GOTO_OBJECT){
                data.putExtra(ZOOM_WITH_REFRESH, true);
                setResult(AttributeTableActivity.RESULT_GOTO_OBJECT, data);
                finish();
            } else if(resultCode == RESULT_ZOOM_TO_EXTENT){
                data.putExtra(ZOOM_WITH_REFRESH, true);
                setResult(RESULT_ZOOM_TO_EXTENT, data);
                finish();
            }

        } else if(requestCode == MapLayerConfigUnderlaysFragment.FILE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // file downloaded from Dropbox
            File dropboxFile = null;
            // A picker result without this key leaves dropboxFile null, and nothing is imported.
            if(data.hasExtra("downloaded_file_result_key")){
                dropboxFile = (File) data.getSerializableExtra("downloaded_file_result_key");
            }

            // Without a pending data type the downloaded file is ignored.
            if(dropboxFile != null && waitingForDataType != null){

                switch (waitingForDataType) {
                    case RASTER:
                    case OPEN_RASTER:
                        // routed by the file's type, as a file picked in the app's own picker
                        onFilePicked(dropboxFile);
                        break;
                    case VECTOR:
                        Intent intentVector = new Intent(this, AddVectorFromFileActivity.class);
                        intentVector.putExtra(SELECTED_FILE_NAME, dropboxFile.getAbsolutePath());
                        // Unlike processFinish, this path passes false for the Dropbox flag.
                        intentVector.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
                        intentVector.putExtra(IGNORE_XML_DEFINITION, true);
                        // ADD_VECTOR_LAYER_REQUEST is the request that clears the vector cache on success.
                        startActivityForResult(intentVector, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);

                    // After the VECTOR launch, control falls through to this default, which does
                    // nothing.
                    default:
                        break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showProgress(final String message) {
        // Posting to the UI thread lets background tasks call this. The new dialog replaces the
        // field that hideProgress later dismisses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(MapLayerConfigActivity.this);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    @Override
    public void hideProgress() {
        // The null check and the dismiss run on the UI thread, after a dialog that showProgress
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onLayerNameChanged() {
        reloadMapLayers();
    }

    @Override
    public void processFinish(String path) {
        // Extension is the text after the last dot. For example, "area.TIF" gives pos 4 and "TIF",
        // which matches case-insensitively and opens AddRasterActivity. A name with no dot leaves
        // the extension null.
        File file = new File(path);
        int pos = file.getName().lastIndexOf(".");

        String fileExtension = null;
        if (pos > -1) {
            fileExtension = file.getName().substring(pos + 1);
        }

        // Cleared before launching the import; onRetainNonConfigurationInstance reads the same
        // GetFromDropboxDialog task.
        GetFromDropboxDialog.setAsyncTaskNull();

        if (TIF_FILE_EXT.equalsIgnoreCase(fileExtension) || TIFF_FILE_EXT.equalsIgnoreCase(fileExtension)) {
            Intent intent = new Intent(this, AddRasterActivity.class);
            intent.putExtra(SELECTED_FILE_NAME, path);
            intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, true);
            startActivityForResult(intent, ADD_LAYER_REQUEST);
        } else if (GPKG_FILE_EXT.equalsIgnoreCase(fileExtension)) {
            Intent intent = new Intent(this, AddGpkgActivity.class);
            intent.putExtra(SELECTED_FILE_NAME, path);
            intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, true);
            startActivityForResult(intent, ADD_LAYER_REQUEST);
        } else {
            Intent intent = new Intent(this, AddVectorFromFileActivity.class);
            intent.putExtra(SELECTED_FILE_NAME, path);
            intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, true);
            startActivityForResult(intent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
        }
    }

    /**
     * Must be called before a pick starts. Both onFilePicked and the picker result in
     * onActivityResult do nothing while this is null.
     */
    public void setWaitingForDataType(WaitingForDataType waitingForDataType) {
        this.waitingForDataType = waitingForDataType;
    }

    public WaitingForDataType getWaitingForDataType() {
        return waitingForDataType;
    }

    @Override
    public void onFilePicked(File currentTempFile) {
        // A null file or no pending data type leaves the pick unhandled.
        if(currentTempFile != null && waitingForDataType != null){

                // FilenameUtils.getExtension returns the text after the last dot, or an empty
                // string when there is none. For example, a folder named "tiles" gives "" and
                // takes the group branch.
                String extension = FilenameUtils.getExtension(currentTempFile.getName());
                switch (waitingForDataType) {

                    case RASTER:

                        // No extension is taken as a folder of rasters and imported as a group.
                        if (TextUtils.isEmpty(extension)) {
                            Intent intent = new Intent(this, AddRasterActivity.class);
                            intent.putExtra(SELECTED_FILE_NAME, currentTempFile.getAbsolutePath());
                            intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
                            intent.putExtra(IMPORT_GROUP_OF_FILES, true);
                            startActivityForResult(intent, ADD_LAYER_REQUEST);
                        } else if (GPKG_FILE_EXT.equalsIgnoreCase(extension)) {
                            Intent intent = new Intent(this, AddGpkgActivity.class);
                            intent.putExtra(SELECTED_FILE_NAME, currentTempFile.getAbsolutePath());
                            startActivityForResult(intent, ADD_LAYER_REQUEST);
                        } else {
                            Intent intent = new Intent(this, AddRasterActivity.class);
                            intent.putExtra(SELECTED_FILE_NAME, currentTempFile.getAbsolutePath());
                            intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
                            startActivityForResult(intent, ADD_LAYER_REQUEST);
                        }


                    break;

                case VECTOR:

                    // Only a single shp or dxf file goes to the file importer. Anything else,
                    // folders included, is treated as a folder and imported as a vector group.
                    if (!TextUtils.isEmpty(extension) &&
                            (extension.equalsIgnoreCase(SHP_EXT) ||
                                    extension.equalsIgnoreCase(DXF_EXT))) {
                        Intent intent = new Intent(this, AddVectorFromFileActivity.class);
                        intent.putExtra(SELECTED_FILE_NAME, currentTempFile.getAbsolutePath());
                        intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
                        intent.putExtra(IGNORE_XML_DEFINITION, true);
                        startActivityForResult(intent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
                    } else {
                        Intent intent = new Intent(this, AddVectorGroupActivity.class);
                        intent.putExtra("selectedFolder", currentTempFile.getAbsolutePath());
                        intent.putExtra(IGNORE_XML_DEFINITION, true);
                        startActivityForResult(intent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
                    }

                    break;

                case OPEN_RASTER:

                    // Only a GeoPackage is accepted here, flagged open-only. Any other extension
                    // is silently ignored.
                    if (GPKG_FILE_EXT.equalsIgnoreCase(extension)) {
                        Intent intent = new Intent(this, AddGpkgActivity.class);
                        intent.putExtra(SELECTED_FILE_NAME, currentTempFile.getAbsolutePath());
                        intent.putExtra(OPEN_ONLY, true);
                        startActivityForResult(intent, ADD_LAYER_REQUEST);
                    }

                    break;

            }
        }
    }

    @Override
    public void refreshMap(boolean shouldRefresh) {
        if (shouldRefresh) {
            CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
            setDirty();
        }
    }

    @Override
    public void onBeginDelete() {
        this.progressDialog = new ProgressDialog(this);
        String layersRemovingMessage = getString(R.string.removing_layer_msg);
        progressDialog.setMessage(layersRemovingMessage);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onDeleteUpdate(final String msg) {
        // The null check runs on the calling thread, and only setMessage is posted to the UI
        // thread.
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(msg);
                }
            });
        }
    }

    @Override
    public void onEndDelete(boolean result) {
        // Nothing here is posted, so the dismiss, view lookup and toast run on the calling thread.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Marks dirty and leaves delete-selection mode whether or not the delete succeeded. Only
        // success reloads the list; failure shows a toast.
        setDirty();
        refreshVectorList((Button) findViewById(R.id.save));

        if (result) {
            reloadMapLayers();
        } else {
            Toast.makeText(this, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public void onFilePickerCancel() {
        //do nothing
    }
}
