/*
 * Shows where a GeoPackage raster layer's file is, its name and size, and lets the user move the
 * file either into the project or out to a folder they pick. The map layer id comes from the
 * intent or saved state, and the layer and its data are loaded through the ORMLite helper. If
 * reading fails or the layer is not a GP_RASTER, the screen finishes with RESULT_CANCELED. The
 * move button starts an ImportGpkgTask whose callbacks drive a progress view, and on success the
 * GeoPackage row's db name is rewritten to the new location. A running task is handed across
 * configuration changes as the non-configuration instance and re-attached to the new activity.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.amldata.geopackage.ImportGpkgTask;
import pl.com.norveno.android.amldata.geopackage.ImportGpkgTaskHandler;
import pl.com.norveno.android.exceptions.InvalidLayerTypeException;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerDetailsActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements
        View.OnClickListener, ImportGpkgTaskHandler, NewFilePickerDialog.NewOnFilePickedListener {

    public static final int LAYER_DETAILS_ACTIVITY_REQUEST = 8439487;
    /**
     * Key under which the intent extras and saved state hold the MapLayer primary key.
     */
    public static final String MAP_LAYER_ID = "mapLayerId";
    /**
     * MapLayer primary key used by loadLayerData; it is the only value written in
     * onSaveInstanceState, and everything else is reloaded from the database.
     */
    private int mapLayerId;
    /**
     * Layer loaded by loadLayerData; it may be null or partly loaded when loading failed and the
     * screen is finishing.
     */
    private Layer layer;
    /**
     * Set once a move starts, or restored in onCreate; onRetainNonConfigurationInstance hands it
     * on so the copy survives recreation.
     */
    private ImportGpkgTask importGpkgTask;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.edit_layer_details);

        setContentView(R.layout.activity_layer_details);

        Object lastNonConfigurationInstance = getLastNonConfigurationInstance();

        // A retained task means a move was running when the activity was recreated, so the
        // progress view is shown again and the task is pointed at this instance so its callbacks
        // reach the new UI.
        if (lastNonConfigurationInstance != null) {
            findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.raster_input_form).setVisibility(View.GONE);
            findViewById(R.id.move_to).setVisibility(View.GONE);
            importGpkgTask = (ImportGpkgTask) lastNonConfigurationInstance;
            importGpkgTask.updateActivity(this);
        }

        Button moveTo = (Button) findViewById(R.id.move_to);
        moveTo.setOnClickListener(this);
        // Without a running task the full details are loaded; with one, only the layer is
        // reloaded, because the form stays hidden and onPostImport still needs the layer to update
        // its GeoPackage.
        if (importGpkgTask == null) {
            // Saved state takes precedence over the intent, so the id stored in
            // onSaveInstanceState is used after recreation.
            Bundle extras = (savedInstanceState == null) ? getIntent().getExtras()
                    : savedInstanceState;
            loadData(extras);
        } else {
            Bundle extras = (savedInstanceState == null) ? getIntent().getExtras()
                    : savedInstanceState;
            loadMapLayer(extras);
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (importGpkgTask != null) {
            return importGpkgTask;
        }
        return null;
    }

    /**
     * loadMapLayer must run first, because the later steps all read the layer field. A layer that
     * could not be read, or is not a GeoPackage raster, has already finished the screen.
     */
    private void loadData(Bundle savedInstanceState) {
        loadMapLayer(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        loadFileName(layer);
        loadFileSize(layer);
        setButtonsVisibility(layer);
    }

    private void loadMapLayer(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent.
        mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID);
        layer = loadLayerData();
    }

    private void setButtonsVisibility(Layer layer) {
        // A non-local file gets the move-to-project caption; a local one keeps the caption from
        // the layout.
        if (!isGpkgLocal(layer)) {
            Button button = (Button) findViewById(R.id.move_to);
            button.setText(R.string.layer_details_move_to_project_button);
        }
    }

    private boolean isGpkgLocal(Layer layer) {
        // The cast depends on loadLayerData having accepted only GP_RASTER layers.
        return ((LayerRasterGeoPackage) layer.getData()).getDb().isGpkgLocal();
    }

    private void loadFileSize(Layer layer) {
        TextView fileNameTextView = (TextView) findViewById(R.id.size_name);
        // File.length returns 0 for a missing file, so a missing file shows as zero bytes rather
        // than failing.
        fileNameTextView
                .setText(StorageHelper.bytesToHumanReadable(((LayerRasterGeoPackage) layer.getData()).getDb()
                        .getDbFile().length()));
    }

    private Layer loadLayerData() {
        Layer layer = null;
        try {
            MapLayer mapLayer = getHelper().getDaoFor(MapLayer.class).queryForId(
                    mapLayerId);
            layer = mapLayer.getLayer();
            // Rejects every type except GP_RASTER before any layer data is queried.
            isLayerTypeSupported(layer);
            QueryHelper.getLayerData(getHelper(), layer);
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.edit_layer_details_read_failed,
                    Toast.LENGTH_SHORT).show();
            // Both failure paths cancel and finish, and the layer is still returned as set so far;
            // loadData checks isFinishing to stop before touching the views.
            setResult(RESULT_CANCELED);
            finish();
        } catch (InvalidLayerTypeException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.edit_layer_details_type_not_supported, e.getType()),
                    Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        return layer;
    }

    private void loadFileName(Layer layer) {
        final LayerRasterGeoPackage layerRasterGeoPackage = (LayerRasterGeoPackage) layer.getData();
        TextView fileNameTextView = (TextView) findViewById(R.id.file_name);
        fileNameTextView.setText(layerRasterGeoPackage.getDb().getDbFile().getName());
        // Local files are described as being in the project; other files show the absolute path of
        // their parent directory.
        if (layerRasterGeoPackage.getDb().isGpkgLocal()) {
            ((TextView) findViewById(R.id.location_name))
                    .setText(R.string.file_location_in_project);
        } else {
            ((TextView) findViewById(R.id.location_name))
                    .setText(
                            getString(R.string.file_location_in_memory,
                                    layerRasterGeoPackage.getDb().getDbFile().getParentFile().getAbsolutePath()

                            )
                    );
        }


    }

    private void isLayerTypeSupported(Layer layer) throws InvalidLayerTypeException {
        // Compares the stored type string with the enum constant's text; a null type also fails
        // and is thrown with a null type.
        if (!Layer.LayerType.GP_RASTER.toString().equals(layer.getType())) {
            throw new InvalidLayerTypeException(layer.getType());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(MAP_LAYER_ID, mapLayerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.move_to) {
            // A local GeoPackage is moved out to a folder the user picks; a file elsewhere is
            // copied into the project directly.
            if (isGpkgLocal(layer)) {
                showFilePicker();
            } else {
                startToProjectMove();
            }
        }
    }

    private void showFilePicker() {
        NewFilePickerDialog newFilePickerDialogFragment = new NewFilePickerDialog();
        Bundle bundle = new Bundle(1);
        bundle.putInt("pickerType", 4);
        newFilePickerDialogFragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .add(newFilePickerDialogFragment, "filePickerDialogFragment").commit();
    }

    private void startToProjectMove() {
        // Unlike startToMassStorageMove, no target path is passed here, and the resulting file
        // arrives in onPostImport.
        importGpkgTask = new ImportGpkgTask(this, true);
        importGpkgTask.execute(((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile().getAbsolutePath());
    }

    private void startToMassStorageMove(File file) {
        // The destination goes to the constructor and the source db path to execute.
        importGpkgTask = new ImportGpkgTask(this, true, file.getAbsolutePath());
        importGpkgTask.execute(((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile().getAbsolutePath());
    }

    /**
     * When success is false no result is set, so the caller gets the default RESULT_CANCELED.
     */
    public void onImportFinished(boolean success) {
        if (success) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onPreImport() {
        // Shows the same spinner-only state that onCreate restores for a retained task.
        findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.raster_input_form).setVisibility(View.GONE);
        findViewById(R.id.move_to).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(0);
    }

    @Override
    public void onImportUpdate(Integer... values) {
        ((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(values[0]);
        ((TextView) findViewById(R.id.import_raster_msg)).setText(values[0] + "%");
    }

    @Override
    public void onPostImport(File file) {
        // A null file means the copy produced nothing, so the user is told and the screen finishes
        // without RESULT_OK.
        if (file != null) {
            try {
                changeGeoPackagePath(file.getAbsolutePath());
                onImportFinished(true);
            } catch (SQLException e) {
                e.printStackTrace();
                // The copy already exists, but the database row keeps its old name when the update
                // fails.
                onImportFinished(false);
            }
        } else {
            Toast.makeText(this, R.string.add_raster_gpkg_can_not_copy, Toast.LENGTH_LONG).show();
            onImportFinished(false);
        }

    }

    private void changeGeoPackagePath(String absolutePath) throws SQLException {
        // Files inside the projects directory are stored by bare file name, and others by absolute
        // path; for example, /x/projects/p1/a.gpkg is stored as a.gpkg.
        if (isPathInProject(absolutePath)) {
            updateGeoPackagePath(new File(absolutePath).getName());
        } else {
            updateGeoPackagePath(absolutePath);
        }
    }

    private void updateGeoPackagePath(String path) throws SQLException {
        GeoPackage geoPackage = ((LayerRasterGeoPackage) layer.getData()).getDb();
        // Changes the GeoPackage object held by the loaded layer and then writes it through its
        // DAO.
        geoPackage.setDbName(path);
        getHelper().getDaoFor(GeoPackage.class).update(geoPackage);
    }

    private boolean isPathInProject(String absolutePath) {
        String projectsPath = new File(AppProperties.getInstance().getProjectsPath()).getAbsolutePath();
        // The appended separator stops a sibling directory such as /x/projects2 from counting as
        // inside /x/projects.
        return absolutePath.startsWith(projectsPath + File.separator);
    }

    @Override
    public void onFilePicked(final File pickedFile) {

        // pickedFile is the directory that receives the GeoPackage, keeping its current db name.
        if (StorageHelper.canIWriteHere(pickedFile)) {
            final long usableSpaceProject = StorageHelper
                    .getFreeSpace(pickedFile.getAbsolutePath());
            // Requires more than 102000400 bytes left after the copy; for example, 500000000 free
            // bytes and a 450000000-byte file leave 50000000, so the insufficient-space toast is
            // shown.
            if (usableSpaceProject - ((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile()
                    .length() > 102000400L) {
                // An existing file of the same name needs the overwrite dialog before the move
                // starts.
                if (!new File(pickedFile, ((LayerRasterGeoPackage) layer.getData()).getDb().getDbName()).exists()) {
                    startToMassStorageMove(new File(pickedFile, ((LayerRasterGeoPackage) layer.getData()).getDb().getDbName()));
                } else {
                    fileExistOverwriteDialog(new File(pickedFile, ((LayerRasterGeoPackage) layer.getData()).getDb().getDbName()));
                }
            } else {
                Toast.makeText(this, R.string.storage_management_insufficient_space_for_save,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.storage_management_can_not_write, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void fileExistOverwriteDialog(final File pickedFile) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.storage_management_file_exists_title);
        alertDialogBuilder.setIcon(R.drawable.ic_action_warning);
        alertDialogBuilder.setMessage(getString(R.string.storage_management_file_exists_msg));
        alertDialogBuilder.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startToMassStorageMove(pickedFile);
            }
        });
        // Cancel has no listener, so it only dismisses the dialog and no move starts.
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onFilePickerCancel() {

    }
}
