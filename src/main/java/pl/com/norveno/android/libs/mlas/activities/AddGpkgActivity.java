/*
 * Activity that imports the raster tables of a GeoPackage file as map layers for the current
 * project. On start it checks that the file has a tile matrix set in the selected map CRS and that
 * none of its tables were already added from the same path. It then builds one editable name row
 * per content table in that CRS. The import either registers the file in place or, through an
 * ImportGpkgTask, moves or copies it first and registers the result. Registering creates a
 * GeoPackage row if needed and, per table, a layer data row, a layer and a map layer. The entered
 * names and the running task survive configuration changes.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.ImportGpkgTask;
import pl.com.norveno.android.amldata.geopackage.ImportGpkgTaskHandler;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AddGpkgActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener,
        ImportGpkgTaskHandler {

    private static final String SELECTED_FILE_NAME = "selected_File_Name";
    private static final String OPEN_ONLY = "openOnly";
    private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";
    private static final String LAYER_NAME_VIEWS = "layerNameViews";
    private static final String TAG = AddGpkgActivity.class.toString();

    private String gpkgPath;
    private boolean openOnly;
    private boolean fromDropbox;
    private int currentEpsg;
    /**
     * Maps each content table name to the view id of its row and the name typed for it. The row's
     * name field has id + 100. The map is saved in the instance state so rows keep their ids and
     * names after recreation.
     */
    private HashMap<String, LayerWithName> layerNameViewIds;
    /**
     * Non-null while a move or copy runs. It is handed to the next instance through
     * onRetainNonConfigurationInstance.
     */
    private ImportGpkgTask importGpkgTask;

    /**
     * Serializable so that the whole HashMap can go into the Bundle under LAYER_NAME_VIEWS.
     */
    private static class LayerWithName implements java.io.Serializable {
        public final Integer id;
        public String visibleName;

        public LayerWithName(Integer id, String visibleName) {
            this.id = id;
            this.visibleName = visibleName;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_raster);
        setContentView(R.layout.activity_add_gpkg);

        Button addButton = (Button) findViewById(R.id.import_raster);
        addButton.setOnClickListener(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        currentEpsg = AppProperties.getInstance().getSelectedMapCrs();

        // A non-null value is a task kept from before a configuration change. The form is swapped
        // for the progress spinner and the task is pointed at this new activity, so its callbacks
        // reach live views.
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
            findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.raster_input_form).setVisibility(View.GONE);
            findViewById(R.id.import_raster).setVisibility(View.GONE);
            importGpkgTask = (ImportGpkgTask) data;
            importGpkgTask.updateActivity(this);
        }

        // A fresh start reads the path and flags from the launching intent. A recreated activity
        // reads them, plus the saved name map, from the saved state.
        if (savedInstanceState == null) {
            setParams(getIntent().getExtras());
        } else {
            setParams(savedInstanceState);
        }

        // While a task is running, the file is not reopened and no name rows are built.
        if (importGpkgTask == null) {
            loadGpkgData(gpkgPath, savedInstanceState != null);
        }

    }

    /**
     * Missing booleans default to false. Without a saved map, an empty one is used, so getNextId
     * then starts at 1.
     */
    private void setParams(Bundle bundle) {
        gpkgPath = bundle.getString(SELECTED_FILE_NAME);
        openOnly = bundle.getBoolean(OPEN_ONLY, false);
        fromDropbox = bundle.getBoolean(IS_FILE_IMPORTED_FROM_DROPBOX, false);
        if (bundle.containsKey(LAYER_NAME_VIEWS)) {
            layerNameViewIds = (HashMap<String, LayerWithName>) bundle.getSerializable(LAYER_NAME_VIEWS);
        } else {
            layerNameViewIds = new HashMap<String, LayerWithName>();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putString(SELECTED_FILE_NAME, gpkgPath);
        out.putBoolean(OPEN_ONLY, openOnly);
        out.putBoolean(IS_FILE_IMPORTED_FROM_DROPBOX, fromDropbox);
        // Names are refreshed from the edit fields only when no task runs. startImport already
        // read them before the task started, and the form is hidden during the task.
        if (importGpkgTask == null) {
            updateLayerNameViewIds();
        }
        out.putSerializable(LAYER_NAME_VIEWS, layerNameViewIds);
        super.onSaveInstanceState(out);
    }

    /**
     * Each row's name field is found by its stored row id plus 100. Its current text replaces
     * visibleName.
     */
    private void updateLayerNameViewIds() {
        for (String tableName : layerNameViewIds.keySet()) {
            layerNameViewIds.get(tableName).visibleName = ((ClearableEditText) findViewById(layerNameViewIds
                    .get(tableName).id + 100)).getText().toString();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return importGpkgTask != null ? importGpkgTask : null;
    }

    /**
     * The validators return a string resource id, or null when the check passes. The SRS error
     * takes priority in the toast. The database is closed in finally on every path. On
     * SQLException the activity finishes without a result set, so RESULT_CANCELED reaches the
     * caller. The EPSG field is display-only.
     */
    private void loadGpkgData(String gpkgPath, boolean fromNewTask) {
        GeoPackageDatabase gpkgDb = new GeoPackageDatabase();
        gpkgDb.openDb(gpkgPath);
        try {
            Integer invalidSrsError = validateReferenceSystem(gpkgDb);
            Integer invalidLayersError = validateNewLayers(gpkgDb);
            if (invalidSrsError == null && invalidLayersError == null) {
                createLayerViews(gpkgDb, fromNewTask);
            } else {
                Toast.makeText(AddGpkgActivity.this,
                        invalidSrsError != null ? invalidSrsError : invalidLayersError, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            onImportFinished(false);
        } finally {
            gpkgDb.closeDb();
        }

        DropDownInstantAutoComplete coordinate = (DropDownInstantAutoComplete) findViewById(R.id.coordinate);

        coordinate.setEnabled(false);
        coordinate.setText(getString(R.string.current_epsg_prefix)
                            + AppProperties.getInstance().getSelectedMapCrs());

        TextView fileName = (TextView) findViewById(R.id.file_name);
        fileName.setText(this.gpkgPath);
    }

    /**
     * Returns R.string.add_raster_gpkg_already_added when any content table in this file has the
     * same table name as a stored GP_RASTER layer whose database path equals gpkgPath. Otherwise
     * it returns null, including when no stored layer comes from this path.
     */
    private Integer validateNewLayers(GeoPackageDatabase gpkgDb) throws SQLException {

        List<Layer> storedLayers = QueryHelper.getLayersByType(getHelper(), Layer.LayerType.GP_RASTER);
        List<Layer> layersFromSpecificDb = getLayersFromSpecificDb(gpkgPath, storedLayers);
        if (layersFromSpecificDb.isEmpty()) {
            return null;
        }

        boolean alreadyAdded = false;
        for (GpkgContents content : gpkgDb.getAllContents()) {
            for (Layer storedLayer : layersFromSpecificDb) {
                if (((LayerRasterGeoPackage) storedLayer.getData()).getDataTableName().equals(content.tableName)) {
                    alreadyAdded = true;
                }
            }
        }

        return alreadyAdded ? R.string.add_raster_gpkg_already_added : null;
    }

    /**
     * QueryHelper.getLayerData is called on each layer before its data is read as
     * LayerRasterGeoPackage and its file path compared. Paths are matched exactly, case included.
     */
    private List<Layer> getLayersFromSpecificDb(String gpkgPath, List<Layer> storedLayers) throws SQLException {
        List<Layer> layersResult = new ArrayList<Layer>();
        for (Layer layer : storedLayers) {
            QueryHelper.getLayerData(getHelper(), layer);
            if (((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile().getAbsolutePath().equals(gpkgPath)) {
                layersResult.add(layer);
            }
        }
        return layersResult;

    }

    /**
     * Tables in a CRS other than the selected one get no row, and registerLayer skips them as
     * well.
     */
    private void createLayerViews(GeoPackageDatabase gpkgDb, boolean fromNewTask) {
        for (GpkgContents content : gpkgDb.getAllContents()) {
            if (contentCrsEquals(gpkgDb, content, currentEpsg)) {
                createLayerView(content, fromNewTask);
            }
        }
    }

    private void createLayerView(GpkgContents content, boolean fromNewTask) {
        // On a restore, fromNewTask is true, so the saved id is reused. Otherwise the id is the
        // map size plus one. Since each row is added to the map right after, the first row gets 1
        // and the second gets 2.
        int id = getNextId(fromNewTask ? content.tableName : null);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.list_item_gpkg_layer, null);
        view.setId(id);

        // The name field gets id + 100, so for row 2 it becomes 102. updateLayerNameViewIds finds
        // it again by that id. On a restore it shows the saved name; otherwise it shows the table
        // name.
        view.findViewById(R.id.raster_layer_name).setId(id + 100);
        ((ClearableEditText) view.findViewById(id + 100)).setText(fromNewTask ? getVisibleLayerName(content.tableName)
                : content.tableName);

        android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // every row after the first is placed below the previous one
        if (id >= 2) {
            layoutParams.addRule(RelativeLayout.BELOW, id - 1);
        }
        ((RelativeLayout) findViewById(R.id.raster_layer_layout)).addView(view, layoutParams);
        // The entry stores the table name as visibleName. updateLayerNameViewIds later replaces it
        // with the text from the field.
        putLayerNameViewId(content.tableName, new LayerWithName(id, content.tableName));
    }

    private void putLayerNameViewId(String tableName, LayerWithName lwn) {
        this.layerNameViewIds.put(tableName, lwn);
    }

    private String getVisibleLayerName(String tableName) {
        return layerNameViewIds.get(tableName).visibleName;
    }

    /**
     * An empty or null table name means a new row. Otherwise the table must already be in the map,
     * or get returns null.
     */
    private int getNextId(String tableName) {
        return TextUtils.isEmpty(tableName) ? layerNameViewIds.keySet().size() + 1 : layerNameViewIds.get(tableName).id;
    }

    /**
     * Passes as soon as one tile matrix set's SRS organization id equals the selected map CRS. An
     * empty list of tile matrix sets yields the error id.
     */
    private Integer validateReferenceSystem(GeoPackageDatabase gpkgDb) {
        Integer selectedEpsg = AppProperties.getInstance().getSelectedMapCrs();
        List<GpkgTileMatrixSet> tileMatrixSets = gpkgDb.getAllTileMatrixSets();
        for (GpkgTileMatrixSet matrixSet : tileMatrixSets) {
            if (gpkgDb.getSpatialRefSys(matrixSet.srsId).organizationCoordsysId.equals(selectedEpsg)) {
                return null;
            }
        }
        return R.string.add_raster_gpkg_invalid_srs;
    }

    @Override
    public void onClick(View v) {
        // import layers button
        if (v.getId() == R.id.import_raster && validateBeforeImport()) {
            startImport();
        }
    }

    /**
     * Names are read from the fields before any branch, since registerLayer reads them from the
     * map.
     */
    private void startImport() {
        updateLayerNameViewIds();
        if (openOnly) {
            registerLayer(gpkgPath);
        } else if (fromDropbox) {
            startMoveTask(gpkgPath);
        } else {
            startCopyTask(gpkgPath);
        }

    }

    public void registerLayer(String gpkgPath) {
        GeoPackageDatabase gpkgDb = new GeoPackageDatabase();
        gpkgDb.openDb(gpkgPath);
        try {

            // A file lying directly in the current project's folder is stored by file name only. A
            // file anywhere else keeps its full path. The comparison ignores case.
            if (new File(gpkgPath).getParentFile().getAbsolutePath().equalsIgnoreCase(
                    new File(AppProperties.getInstance().getProjectsPath(), AppProperties
                            .getInstance().getCurrentProjectName()).getAbsolutePath())) {

                gpkgPath = new File(gpkgPath).getName();
            }

            // An existing GeoPackage row with the same db_name is reused, so the same file is not
            // stored twice.
            GeoPackage geoPackage = getHelper().getDaoFor(GeoPackage.class).queryBuilder()
                    .selectColumns("id").where().eq("db_name", gpkgPath)
                    .queryForFirst();

            if (geoPackage == null) {
                geoPackage = new GeoPackage();
                geoPackage.setDbName(gpkgPath);
                getHelper().getDaoFor(GeoPackage.class).create(geoPackage);
            }

            // Only tables in the current CRS get rows, the same filter createLayerViews used to
            // build the name rows.
            for (GpkgContents content : gpkgDb.getAllContents()) {
                if (!contentCrsEquals(gpkgDb, content, currentEpsg)) {
                    continue;
                }
                LayerRasterGeoPackage layerData = new LayerRasterGeoPackage();
                layerData.setCrs(currentEpsg);
                layerData.setDataTableName(content.tableName);
                layerData.setDb(geoPackage);
                layerData.setDataExtent(gpkgDb.getLayerExtent(content.tableName).serialize());

                getHelper().getDaoFor(LayerRasterGeoPackage.class).create(layerData);

                Layer layer = layerData.createCorespondingLayer(getHelper(), content.tableName);

                Map currentMap = QueryHelper.getCurrentMap(getHelper());
                MapLayer maplayer = new MapLayer();
                maplayer.setMap(currentMap);
                maplayer.setName(layerNameViewIds.get(content.tableName).visibleName);
                maplayer.setOpacity(100);

                // Called for the current map before the new map layer is given order key 1. The
                // layer is created at full opacity.
                QueryHelper.prepareFirstOrderKey(getHelper(), currentMap.getId(), Layer.LayerType.GP_RASTER.toString());
                maplayer.setOrderKey(1);
                maplayer.setLayer(layer);
                getHelper().getDaoFor(MapLayer.class).create(maplayer);
            }
            onImportFinished(true);

        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            gpkgDb.closeDb();
        }
    }

    /**
     * On failure no result is set, so the caller gets the default RESULT_CANCELED.
     */
    public void onImportFinished(boolean success) {
        if (success) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Compares the table's SRS organization id with the given EPSG code.
     */
    private boolean contentCrsEquals(GeoPackageDatabase gpkgDb, GpkgContents content, int epsg) {
        return gpkgDb.getSpatialRefSys(content.srsId).organizationCoordsysId.equals(epsg);
    }

    private void startMoveTask(String gpkgPath) {
        // The second argument is true here and false in startCopyTask, the two cases chosen in
        // startImport.
        importGpkgTask = new ImportGpkgTask(this, true);
        importGpkgTask.execute(gpkgPath);

    }

    private void startCopyTask(String gpkgPath) {
        importGpkgTask = new ImportGpkgTask(this, false);
        importGpkgTask.execute(gpkgPath);

    }

    private boolean validateBeforeImport() {
        // Check free space only when the file is copied or moved into the project
        if (!openOnly) {
            long freeSpace = StorageHelper.getFreeSpace(new File(AppProperties.getInstance().getProjectsPath(),
                    AppProperties.getInstance().getCurrentProjectName()).getAbsolutePath());

            // The file must leave more than 102000400 bytes free in the project folder. For
            // example, with 200,000,000 bytes free and a 90,000,000-byte file, the 110,000,000
            // bytes left pass. With a 98,000,000-byte file, 102,000,000 bytes are left and the
            // import is refused.
            if (freeSpace - new File(gpkgPath).length() <= 102000400L) {
                Toast.makeText(this, R.string.add_raster_gpkg_not_enough_space, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPreImport() {
        findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.raster_input_form).setVisibility(View.GONE);
        findViewById(R.id.import_raster).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(0);
    }

    /**
     * values[0] is the percentage shown in both the bar and the label.
     */
    @Override
    public void onImportUpdate(Integer... values) {
        ((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(values[0]);
        ((TextView) findViewById(R.id.import_raster_msg)).setText(values[0] + "%");
    }

    @Override
    public void onPostImport(File dstFile) {
        // A null file means the move or copy failed. Otherwise the layers are registered from the
        // file's new location.
        if (dstFile != null) {
            registerLayer(dstFile.getAbsolutePath());
            onImportFinished(true);
        } else {
            Toast.makeText(AddGpkgActivity.this, R.string.add_raster_gpkg_can_not_copy, Toast.LENGTH_LONG).show();
            onImportFinished(false);
        }
    }

}
