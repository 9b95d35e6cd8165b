/*
 * Lets the user choose how deep (up to which scale index) to download the visible WMS, WMTS and
 * TMS layers for a geometry, shows an estimated size and a sample preview, then starts
 * OfflineMapCreatorService and follows its progress. onCreate reads the geometry WKT and its SRID
 * and reprojects its envelope into the selected map CRS. It then counts the layer types and starts
 * CalculateDownloadSizeTask, which sums estimated bytes per scale index in the background and
 * hands them to showSizeToDownload. The seek bar maps its progress to scale (progress plus the
 * map's current scale index), and a click on create_cache sends that scale, the extent and the
 * geometry to the service. Progress arrives as local broadcasts while the activity is started; on
 * re-creation, wasStarted and the service's running flag decide whether the progress or the
 * finished layout is shown.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.services.OfflineMapCreatorService;

/**
 * Layer queries use MetaDatabaseHelper through getHelper(), both on the UI thread in
 * setUpLayersInfo and from the background size task.
 */
public class OfflineMapDownloadActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = OfflineMapDownloadActivity.class.getSimpleName();
    /**
     * Bundle key for the extent. onSaveInstanceState writes it, but onCreate rebuilds the extent
     * from the geometry instead of reading it back.
     */
    private static final String MAP_EXTENT_PARAM = "mapExtent";
    /**
     * Key of the flag telling a re-created screen that a download was launched; it is read from
     * saved state or, on first creation, from the launching intent.
     */
    private static final String WAS_STARTED_PARAM = "wasStarted";
    private static final String DOWNLOAD_AS_OFFLINE_MAP = "offlineMap";

    /**
     * Asset folder holding the sample archive, and also the folder name under the app path where
     * the preview tiles are unpacked.
     */
    private static final String WMS_LAYER_EXAMPLE = "wms_layer_example";

    private static final String MAP_DOWNLOADING_SCALE = "map_downloading_scale";
    private static final String MAP_DOWNLOADING_CURRENT_SCALE = "map_downloading_current_scale";
    /**
     * Together with APPROX_PNG_RATIO it gives the fallback tile size when no cached average
     * exists: for a tileSize of 256 a TMS tile is 256*0.03*256*4 = 7,864.32 bytes.
     */
    private static final int BYTES_PER_PIXEL = 4;
    private static final double APPROX_PNG_RATIO = 0.03;
    private static final String WMS_LAYER_EXAMPLE_FILE_NAME = "ORTO.zip";
    /**
     * Target download size of 1024*1024*200 = 209,715,200 bytes; setScaleToClosestValue preselects
     * the scale whose cumulative estimate is nearest to it.
     */
    private static final Long PREFERED_VALUE = 1024L * 1024L * 200;
    /**
     * Static, so all instances share it; onCreate sets it to the count of visible WMS, WMTS and
     * TMS layers, and the tile progress total is multiplied by it.
     */
    private static int numberOfLayers = 1;

    /**
     * True once the service has been launched from this screen; it is saved so that re-creation
     * can show the finished layout.
     */
    private boolean wasStarted = false;
    /**
     * Destruction flag used on API levels below 17, where Activity.isDestroyed() is not available.
     */
    private boolean isDestroyed = false;

    private View progressView;
    private TextView cacheMsg;
    private View offlineMsgView;
    private LinearLayout createOfflineLayout;
    private ProgressBar createOfflineProgress;
    private TextView createOfflineProgressText;
    private TextView createOfflineResult;
    private Button okBtn;
    private Button cancelBtn;
    private View offlineMode;
    private View legalNotice;

    /**
     * End scale index for the download: the map's current scale index plus the seek bar progress.
     */
    private int scale;
    /**
     * Zero-based step of the scale the service is processing, relative to the map's current scale
     * index; saved across re-creation.
     */
    private long currentScale;
    private TextView showMapList;
    /**
     * True for an offline map, false for a GeoPackage; it is sent negated as the geopackage extra.
     */
    boolean isOffleneMapSelected=false;
    Button offlineMap,geoPackage;

    /**
     * Cumulative byte estimates keyed by scale index, as returned by the size task; null until the
     * task has finished.
     */
    private HashMap<Integer, Long> sizeToDownload;
    private OfflineMapTilePreview preview;
    private TextView previewAccuracy;
    private MapViewSettings mapViewSettings;
    /**
     * Created once, registered in onStart and unregistered in onStop.
     */
    private final CreateOfflineMapServiceReceiver eventReceiver = new CreateOfflineMapServiceReceiver();

    private CalculateDownloadSizeTask task;

    SeekBar downloadScale;
    private MapExtent mapExtent;
    private int geometryEpsg;
    /**
     * Download area as parsed from WKT; its envelope gives mapExtent, and it is passed to the
     * service and the size task.
     */
    private Geometry geometry;
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleManager's resources so strings follow the app
        // language.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_offline_map);
        setTitle(R.string.create_offline_cache_title);
        progressView = findViewById(R.id.progress);
        legalNotice = findViewById(R.id.create_offline_legal);

        showMapList = (TextView) findViewById(R.id.create_offline_map_list);

        offlineMode = findViewById(R.id.create_offline_in_offline_mode);

        // Both buttons must be found before setOfflieneMapSelected runs, here or in
        // setUpLayersInfo, because it colors them.
        offlineMap=findViewById(R.id.wms_download_as_offline_map);
        geoPackage =findViewById(R.id.wms_download_as_geopackage);
        View.OnClickListener oclGeopackage =null;
        // With GeoPackage enabled, both buttons share one listener that toggles the format.
        // Otherwise offline map is forced, the choice row is hidden and the listener stays null.
        if(AppFeatures.getInstance().stateOfGeoPackage().equals(AppFeatureState.ENABLED)){
            oclGeopackage = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId()==R.id.wms_download_as_offline_map){
                        isOffleneMapSelected=true;
                        setOfflieneMapSelected(true);
                    }else if(v.getId()==R.id.wms_download_as_geopackage) {
                        isOffleneMapSelected=false;
                        setOfflieneMapSelected(false);
                    }
                }
            };
        }else{
            setOfflieneMapSelected(true);
            findViewById(R.id.offline_map_download_option).setVisibility(View.GONE);
        }

        // pobieranie layers

        downloadScale= (SeekBar) findViewById(R.id.offline_map_tiles_preview_max_scale);
        // Counts the visible layer types and shows a per-type list when there is more than one
        // layer. It also forces offline map when any WMTS or TMS layer is present.
        numberOfLayers = setUpLayersInfo(savedInstanceState);
        cacheMsg = (TextView) findViewById(R.id.download_size_msg);
        offlineMsgView = findViewById(R.id.offline_map_msg);
        createOfflineLayout = (LinearLayout) findViewById(R.id.create_offline_layout);
        createOfflineProgress = (ProgressBar) findViewById(R.id.create_offline_progress);
        createOfflineProgressText = (TextView) findViewById(R.id.create_offline_progress_text);
        createOfflineResult = (TextView) findViewById(R.id.create_offline_result);
        okBtn = (Button) findViewById(R.id.create_cache);
        cancelBtn = (Button) findViewById(R.id.cancel);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // For the wasStarted flag, a saved state takes precedence over the launching intent.
        Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if (extras != null) {
            wasStarted = extras.getBoolean(WAS_STARTED_PARAM, false);
        }
        // On re-creation the geometry, scale and progress step come back from saved state; on
        // first start the geometry comes from the intent extras.
        if (savedInstanceState != null) {
            getGeometryData(savedInstanceState);
            scale = savedInstanceState.getInt(MAP_DOWNLOADING_SCALE);
            currentScale = savedInstanceState.getLong(MAP_DOWNLOADING_CURRENT_SCALE);
        } else if (getIntent().getExtras() != null) {
            getGeometryData(getIntent().getExtras());
        }

        // A running service shows the progress layout, and a download launched earlier but no
        // longer running shows the finished layout. Only a fresh screen gets the format-toggle
        // listener.
        if (OfflineMapCreatorService.isCurrentlyRunning()) {
            downloadScale.setEnabled(false);
            showProgressState();
        } else if (wasStarted) {
            downloadScale.setEnabled(false);
            createOfflineResult.setText(R.string.create_offline_result_ok);
            showFinishedState();
        } else {
            offlineMap.setOnClickListener(oclGeopackage);
            geoPackage.setOnClickListener(oclGeopackage);
        }
        // setupPreview resets scale to the maximum index, so the task below is built with that
        // maximum as its end scale, whatever was restored above.
        setupPreview();
        task = new CalculateDownloadSizeTask(this, geometry, geometryEpsg, scale);
        // The extent is the single AsyncTask parameter and is read as param[0] in doInBackground.
        task.execute(mapExtent);

    }

    /**
     * Parses the "geometryWkt" string with JTS and takes its bounding envelope as the map extent,
     * reprojecting it when the SRID differs from the selected map CRS. A parse failure is only
     * printed, leaving geometry and extent as they were.
     */
    private void getGeometryData(Bundle savedInstanceState) {
        WKTReader wktReader = new WKTReader();
        try {
            geometry = wktReader.read(savedInstanceState.getString("geometryWkt"));
            // The SRID is always read from the intent, even when restoring, and defaults to the
            // selected map CRS.
            geometryEpsg = getIntent().getIntExtra("srid", AppProperties.getInstance().getSelectedMapCrs());
            Envelope env = geometry.getEnvelopeInternal();
            mapExtent = new MapExtent(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
            if(geometryEpsg != AppProperties.getInstance().getSelectedMapCrs()){
                mapExtent = new SRSTransformation(geometryEpsg, AppProperties.getInstance().getSelectedMapCrs()).transform(mapExtent);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects offline map (true) or GeoPackage (false) without forcing.
     */
    private void setOfflieneMapSelected(boolean checked){
        setOfflieneMapSelected(checked, false);
    }
    /**
     * With forceOffline set, offline map is selected and the GeoPackage button disabled, whatever
     * checked says. Then the selected button gets the highlight color and the other a transparent
     * background.
     */
    private void setOfflieneMapSelected(boolean checked, boolean forceOffline){
        int colorSelect = getResources().getColor(R.color.selected_background_color);
        int colorUnselect = getResources().getColor(android.R.color.transparent);

        if(forceOffline) {
            isOffleneMapSelected = true;
            geoPackage.setEnabled(!true);
        }else {
            isOffleneMapSelected=checked;
        }

        offlineMap.setBackgroundColor(isOffleneMapSelected? colorSelect:colorUnselect);
        geoPackage.setBackgroundColor(isOffleneMapSelected? colorUnselect:colorSelect);
    }

    /**
     * Sets up the seek bar range and the sample preview. For current scale index 10 and maximum
     * 18, the bar runs from 0 to 8 and starts at 8, which is scale 18.
     */
    private void setupPreview() {
        preview = (OfflineMapTilePreview) findViewById(R.id.offline_map_tiles_preview);
        previewAccuracy = (TextView) findViewById(R.id.wms_accuracy_parameter);
        mapViewSettings = MapComponent.getInstance().getMapViewSettings();
        int max = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex() - mapViewSettings.getScaleIndex();
        scale = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();

        downloadScale.setMax(max);
        downloadScale.setProgress(max);
        // The listener is attached after setProgress, so this initial position does not run
        // onProgressChanged.
        downloadScale.setOnSeekBarChangeListener(this);

        // Sample tiles are unpacked from assets only when the folder is missing. On an IO error
        // the partial folder is deleted, so the next opening tries again.
        if (!getWmsExamplesPath().exists()) {
            try {
                getWmsExamplesPath().mkdirs();
                DecompressHelper.unzip(getAssets().open(WMS_LAYER_EXAMPLE + "/" + WMS_LAYER_EXAMPLE_FILE_NAME), getWmsExamplesPath().getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                FileHelper.deleteDirectoryWithContent(getWmsExamplesPath());
            }
        }
        // The preview tiles and the accuracy text both follow the current scale; onProgressChanged
        // repeats these two steps.
        preview.setTiles(getWmsExamplesPath(), scale, mapViewSettings.getMapReferenceSystem().getSRID());
        previewAccuracy.setText(String.format(getString(R.string.wms_accuracy_parameter),
                getDistanseInHumanRedableFormat(getApplicationContext(), mapViewSettings.getMapReferenceSystem().getScaleResolution(scale), mapViewSettings.getMapReferenceSystem().getSRID())));
    }

    private File getWmsExamplesPath() {
        return new File(AppProperties.getInstance().getAppPath(), WMS_LAYER_EXAMPLE);
    }

    /**
     * Turns a scale resolution into a distance label. For EPSG 4326 and 3857 the value is first
     * multiplied by a fixed factor, and other CRSs use it unchanged. Below 1 it is shown in
     * centimetres, or as a "less than" text below 1 cm. Below 1000 it is shown in metres with two
     * decimals, below 10000 in kilometres with one decimal (1500 gives "1.5"), and above that as
     * whole kilometres (25000 gives 25).
     */
    public static String getDistanseInHumanRedableFormat(Context ctx, double val, int crs) {
        if (crs == MapReferenceSystem.EPSG_4326)
            val *= 81333.33;
        else if (crs == MapReferenceSystem.EPSG_3857)
            val *= 0.6214;
        // Since formatDec with 0 places appends ".0", a value of 0.5 becomes 50 and then "50.0"
        // centimetres.
        if (val < 1) {
            val *= 100;
            if (val < 1)
                return ctx.getString(R.string.less_then_cm) + ctx.getString(R.string.distance_centimeters);
            else
                return formatDec(val, 0) + ctx.getString(R.string.distance_centimeters);
        } else if (val < 1000) {
            return formatDec(val, 2) + ctx.getString(R.string.distance_meters);
        } else if (val < 10000) {
            return formatDec(val / 1000d, 1) + ctx.getString(R.string.distance_kilometers);
        } else
            return (int) (val / 1000d) + ctx.getString(R.string.distance_kilometers);
    }

    /**
     * Truncates rather than rounds to decPlaces decimals. For 1.0625 and 2 places, mult is 100,
     * valMulted is 106.25, the whole part is 1 and the fraction is 106 % 100 = 6, padded to "06",
     * giving "1.06". With 0 places mult is 1, so the fraction is always "0".
     */
    static String formatDec(double value, int decPlaces) {

        // get the ten multiplier
        int mult = (int) Math.pow(10, decPlaces);
        double valMulted = value * mult;

        int wholeValue = (int) value;
        int fracValue = (int) Math.abs(valMulted) % mult;

        // keep leading zeros of the fraction
        String fracText = String.valueOf(fracValue);
        while (fracText.length() < decPlaces) {
            fracText = "0" + fracText;
        }

        return wholeValue + "." + fracText;
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the task is cancelled, so on pre-17 devices isDestroyed() already
        // reports true to the loop in a task that is still running.
        isDestroyed = true;
        // A task that has already finished needs no cancel.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean isDestroyed() {
        // API 17 and above use the framework's state; older versions fall back to the flag set in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return super.isDestroyed();
        else
            return isDestroyed;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the reads in onCreate, getGeometryData and setUpLayersInfo; the
        // geometry is stored as WKT under "geometryWkt".
        outState.putBoolean(WAS_STARTED_PARAM, wasStarted);
        outState.putBoolean(DOWNLOAD_AS_OFFLINE_MAP, isOffleneMapSelected);
        outState.putParcelable(MAP_EXTENT_PARAM, mapExtent);
        outState.putInt(MAP_DOWNLOADING_SCALE, scale);
        outState.putLong(MAP_DOWNLOADING_CURRENT_SCALE, currentScale);
        outState.putString("geometryWkt", geometry.toText());
        super.onSaveInstanceState(outState);
    }

    /**
     * Layout while the service runs: only the progress block is visible, the create button is
     * disabled and hidden, and the remaining button cancels.
     */
    private void showProgressState() {
        legalNotice.setVisibility(View.GONE);
        offlineMode.setVisibility(View.GONE);
        offlineMsgView.setVisibility(View.GONE);
        createOfflineResult.setVisibility(View.GONE);
        createOfflineLayout.setVisibility(View.VISIBLE);
        okBtn.setEnabled(false);
        okBtn.setVisibility(View.GONE);
        cancelBtn.setText(R.string.cancel);
    }

    /**
     * Layout after a launch: only the result text is visible, and the remaining button reads
     * "close", a text that onClick checks to go back to the layer configuration.
     */
    private void showFinishedState() {
        legalNotice.setVisibility(View.GONE);
        offlineMode.setVisibility(View.GONE);
        offlineMsgView.setVisibility(View.GONE);
        createOfflineLayout.setVisibility(View.GONE);
        createOfflineResult.setVisibility(View.VISIBLE);
        okBtn.setVisibility(View.GONE);
        cancelBtn.setText(R.string.close);
    }

    /**
     * Called from the background size task when a layer carries an attribution, so the view change
     * is posted to the UI thread.
     */
    public void showLegalNotice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                legalNotice.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Counts visible layers per type from the visible non-vector, non-raster layers; a
     * SQLException is only printed. The format choice is then applied, restored from saved state
     * when present, and forced to offline map when any WMTS or TMS layer exists. Returns the
     * total: 2 WMS and 1 TMS give 3.
     */
    private int setUpLayersInfo(Bundle savedInstanceState) {
        int numberOfWms = 0;
        int numberOfWmts = 0;
        int numberOfTms = 0;

        try {
            List<MapLayer> layers = QueryHelper.getVisibleNonVectorNonRasterLayers(getHelper());
            Iterator<MapLayer> iterator = layers.iterator();
            while (iterator.hasNext()) {
                MapLayer mapLayer = iterator.next();
                if (mapLayer.isVisible()) {
                    if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
                        ++numberOfWms;
                    } else if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
                        ++numberOfWmts;
                    } else if (Layer.LayerType.TMS.toString().equals(mapLayer.getLayer().getType())) {
                        ++numberOfTms;
                    }
                }
            }
            int numberOfLayers = numberOfWms + numberOfWmts + numberOfTms;

            // The per-type summary appears only when there is more than one layer.
            if (numberOfLayers > 1) {
                showMapList.setVisibility(View.VISIBLE);
                showMapList.setText(String.format(getString(R.string.wms_map_list), String.valueOf(numberOfWms), String.valueOf(numberOfWmts), String.valueOf(numberOfTms)));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (savedInstanceState != null) {
            setOfflieneMapSelected(savedInstanceState.getBoolean(DOWNLOAD_AS_OFFLINE_MAP, false), (numberOfWmts + numberOfTms) > 0);
        } else {
            setOfflieneMapSelected(isOffleneMapSelected, (numberOfWmts + numberOfTms) > 0);
        }

        return numberOfWms + numberOfWmts +numberOfTms;
    }

    /**
     * Called from onPostExecute when the map is in offline mode; it hides the loading indicator
     * and leaves only the cancel button.
     */
    public void showOfflineModeWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                offlineMode.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
                cancelBtn.setText(R.string.cancel);
            }
        });
    }

    /**
     * Shown when the size task found no visible layers; the remaining button then just reads "ok".
     */
    public void showNoLayers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                cacheMsg.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
                cancelBtn.setText(R.string.ok);
                cacheMsg.setText(R.string.create_offline_cache_no_layers);
            }
        });
    }

    /**
     * Shown when the size task found no active network connection.
     */
    public void showNoNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                cacheMsg.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
                cancelBtn.setText(R.string.ok);
                cacheMsg.setText(R.string.create_offline_cache_no_internet);
            }
        });
    }

    /**
     * Receives cumulative sizes keyed by scale index and shows the entry for the current scale; a
     * null map closes the activity. onProgressChanged also calls it with the stored map, so the
     * text follows the seek bar.
     */
    public void showSizeToDownload(HashMap<Integer, Long> result) {
        if (result == null) {
            finish();
        } else {
            this.sizeToDownload = result;
            final String humanReadableByteCount = SizePresenter.humanReadableByteCount(result.get(scale));
            final String createCacheMsg = String.format(getString(R.string.create_offline_cache_msg), humanReadableByteCount);

            // The text is built on the caller's thread, and only the view updates are posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                    cacheMsg.setVisibility(View.VISIBLE);
                    cacheMsg.setText(createCacheMsg);
                }
            });
        }
    }

    /**
     * Chooses the key whose cumulative size is closest to PREFERED_VALUE and moves the seek bar
     * there, which runs onProgressChanged and updates the scale field. For sizes {10: 50 MiB, 11:
     * 180 MiB, 12: 700 MiB} the distances are 150, 20 and 500 MiB, so scale 11 wins. The scale
     * parameter is replaced as soon as the map has an entry.
     */
    private void setScaleToClosestValue(HashMap<Integer, Long> result, int scale) {
        Long prev = Long.MAX_VALUE;
        for (Map.Entry<Integer, Long> entry : result.entrySet()) {
            Long valCur = Math.abs(entry.getValue() - PREFERED_VALUE);
            // The strict comparison keeps the first of equally close entries in the map's
            // iteration order.
            if (valCur < prev) {
                prev = valCur;
                scale = entry.getKey();
            }
        }
        SeekBar preview = (SeekBar) findViewById(R.id.offline_map_tiles_preview_max_scale);
        preview.setProgress(scale - mapViewSettings.getScaleIndex());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps the bar position back to a scale index: with current index 10, progress 3 gives
        // scale 13.
        scale = progress + mapViewSettings.getScaleIndex();
        // Until the size task finishes there are no sizes to show.
        if (sizeToDownload != null) {
            showSizeToDownload(sizeToDownload);
        }
        preview.setTiles(getWmsExamplesPath(), scale, mapViewSettings.getMapReferenceSystem().getSRID());
        previewAccuracy.setText(String.format(getString(R.string.wms_accuracy_parameter),
                getDistanseInHumanRedableFormat(getApplicationContext(), mapViewSettings.getMapReferenceSystem().getScaleResolution(scale), mapViewSettings.getMapReferenceSystem().getSRID())));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * WMS layers have no zoom limit of their own here, so the map reference system's maximum scale
     * index bounds them.
     */
    private static int getMaxWmsZoomLevel(MapReferenceSystem mapReferenceSystem) {
        return mapReferenceSystem.getMaxScaleIndex();
    }

    /**
     * Turns the service's local broadcasts into UI updates; each action has its own extras and
     * text resource.
     */
    private class CreateOfflineMapServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tile progress: the bar maximum is totalTiles times the layer count, so 500 tiles and
            // 3 layers give 1500, while currentTile is shown as received.
            if (intent.getAction().equals("map:offlineMapProgressTile")) {
                final long currentTile = intent.getLongExtra("currentTile", 0l);
                final long totalTiles = intent.getLongExtra("totalTiles", 0l);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createOfflineProgress.setMax((int) totalTiles *numberOfLayers);
                        createOfflineProgress.setProgress((int) currentTile);
                        // The text shows step currentScale+1 out of scale - scaleIndex + 1 steps,
                        // then the tile number out of the multiplied total.
                        createOfflineProgressText
                                .setText(String.format(
                                        getString(R.string.wms_offline_progres),
                                        "" + (currentScale + 1),
                                        "" + (scale - mapViewSettings.getScaleIndex() + 1), "" + currentTile,
                                        "" + (totalTiles * numberOfLayers)));
                    }
                });
            } else if (intent.getAction().equals("map:offlineMapProgressScale")) {
                // Scale progress: the absolute scale index becomes a zero-based step. With current
                // index 10, end scale 13 and a received currentScale of 12, the text reads step 3
                // of 4.
                final long currScale = intent.getLongExtra("currentScale", 0l);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentScale = currScale - mapViewSettings.getScaleIndex();
                        createOfflineProgressText
                                .setText(String.format(
                                        getString(R.string.wms_offline_progres_scale),
                                        "" + (currentScale + 1),
                                        "" + (scale - mapViewSettings.getScaleIndex() + 1)));
                    }
                });
            } else if (intent.getAction().equals("map:offlineMapProgressCounting")) {
                // Same step arithmetic while the service is still counting tiles for a scale.
                final long currScale = intent.getLongExtra("currentScale", 0l);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentScale = currScale - mapViewSettings.getScaleIndex();
                        createOfflineProgressText
                                .setText(String.format(
                                        getString(R.string.wms_offline_progres_counting),
                                        "" + (currentScale + 1),
                                        "" + (scale - mapViewSettings.getScaleIndex() + 1)));
                    }
                });
            } else if (intent.getAction().equals("map:offlineMapCreated")) {
                // The result text is chosen from the createdSuccessfully extra, which defaults to
                // false, before the finished layout is shown.
                boolean createdSuccessfully = intent.getBooleanExtra("createdSuccessfully", false);
                if (createdSuccessfully) {
                    createOfflineResult.setText(R.string.create_offline_result_ok);
                } else {
                    createOfflineResult.setText(R.string.create_offline_result_errors);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFinishedState();
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The filter must list the same action strings the receiver compares. Broadcasts sent
        // while the activity is stopped are not received, and onCreate then relies on wasStarted
        // and the service's running flag.
        IntentFilter filter = new IntentFilter();
        filter.addAction("map:offlineMapProgressScale");
        filter.addAction("map:offlineMapProgressTile");
        filter.addAction("map:offlineMapProgressCounting");
        filter.addAction("map:offlineMapCreated");
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Cancel always asks the service to stop first. When the button reads "close" (finished
        // state) it opens MapLayerConfigActivity with CLEAR_TOP; otherwise it just finishes.
        if (v.getId() == R.id.cancel) {
            OfflineMapCreatorService.stopCreatingMap();
            if (cancelBtn.getText().toString().equals(getString(R.string.close))) {
                Intent intent = new Intent(this, MapLayerConfigActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                finish();
            }
        } else if (v.getId() == R.id.create_cache) {
            // Switches to the progress layout and launches the service with the start scale index,
            // the extent, the end scale, the geometry WKT with its EPSG and the format flag.
            showProgressState();
            MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
            Intent intent = new Intent(OfflineMapDownloadActivity.this, OfflineMapCreatorService.class);
            intent.setAction("map:createOfflineMap");
            intent.putExtra("initScale", mapViewSettings.getScaleIndex());
            intent.putExtra("mapExtent", mapExtent);
            intent.putExtra("endScale", scale);
            intent.putExtra("geometyParameter", geometry.toText());
            intent.putExtra("geometryEPSG", geometryEpsg);
            // geopackage is true when GeoPackage rather than offline map is selected.
            intent.putExtra("geopackage",!isOffleneMapSelected);
            ((SeekBar) findViewById(R.id.offline_map_tiles_preview_max_scale)).setEnabled(false);
            // Android O and later start the service through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // Saved so that a re-created screen shows the finished layout once the service is no
            // longer running.
            wasStarted = true;
        }
    }

    /**
     * Estimates the download size per scale index off the UI thread. The result maps each scale
     * index to the cumulative bytes from the current scale up to it. A failure is reported instead
     * as an entry under key ERROR whose value is one of the negative result codes.
     */
    private class CalculateDownloadSizeTask extends
            AsyncTask<MapExtent, Void, HashMap<Integer, Long>> {

        private final OfflineMapDownloadActivity activity;
        private final Geometry geometry;
        private final int geometryEpsg;
        private final int endScale;
        /**
         * Timestamp of the previous debug log, used to log the time between layer counts.
         */
        private long diff = 0;

        /**
         * Result codes stored under key ERROR (-1) in the returned map.
         */
        private static final long ERROR_RESULT = -2l;
        private static final long NO_NETWORK_RESULT = -3l;
        private static final long NO_LAYERS_RESULT = -1l;
        private static final long IN_OFFLINE_MODE_RESULT = -4l;
        private static final int ERROR = -1;
        private static final boolean DEBUG = true;

        /**
         * endScale bounds which scale indices are counted; the extent comes separately through
         * execute().
         */
        public CalculateDownloadSizeTask(OfflineMapDownloadActivity activity, Geometry geometry, int geometryEpsg, int endScale) {
            this.activity = activity;
            this.geometry = geometry;
            this.geometryEpsg = geometryEpsg;
            this.endScale = endScale;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, Long> result) {
            // A result that arrives after the activity is gone is dropped.
            if (activity.isDestroyed())
                return;

            // A map without an ERROR entry holds sizes, so the scale closest to PREFERED_VALUE is
            // preselected and then its size shown; scale here is the activity's field.
            if (result == null || result.get(ERROR) == null) {
                activity.setScaleToClosestValue(result, scale);
                activity.showSizeToDownload(result);
                return;
            }

            // The Long values unbox for these comparisons with the long constants.
            if (result.get(ERROR) == NO_LAYERS_RESULT) {
                activity.showNoLayers();
            } else if (result.get(ERROR) == NO_NETWORK_RESULT) {
                activity.showNoNetwork();
            } else if (result.get(ERROR) == IN_OFFLINE_MODE_RESULT) {
                activity.showOfflineModeWarning();
            }
        }

        /**
         * True when the active network is connected or connecting; no active network counts as
         * offline.
         */
        private boolean isOnline(Activity activity) {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }

        /**
         * For WMS the attribution comes from its server record; a missing server or empty text
         * means none.
         */
        private boolean wmsServerHasAttribution(LayerWms wmsData) {
            final WmsServer wmsServer = wmsData.getWmsServer();
            return wmsServer != null && !TextUtils.isEmpty(wmsServer.getAttribution());
        }

        /**
         * Checks offline mode, an empty layer list and the network in that order, returning the
         * matching error code at the first that applies; a database error returns ERROR_RESULT.
         * Then, for each scale index from the current one to the maximum, it adds each layer's
         * tile count times its average tile size to a running total and stores that total under
         * the index.
         */
        @Override
        protected HashMap<Integer, Long> doInBackground(MapExtent... param) {
            HashMap<Integer, Long> ret = new HashMap<Integer, Long>();

            if (MapComponent.getInstance().isOfflineMode()) {
                ret.put(ERROR, IN_OFFLINE_MODE_RESULT);
                return ret;
            }
            final List<MapLayer> layers;
            final MapReferenceSystem mrs;
            final MapViewSettings mapViewSettings;

            final MapExtent extent;
            try {
                layers = QueryHelper.getVisibleNonVectorNonRasterLayers(activity.getHelper());
                if (layers.isEmpty()) {
                    ret.put(ERROR, NO_LAYERS_RESULT);
                    return ret;
                }
                if (!isOnline(activity)) {
                    ret.put(ERROR, NO_NETWORK_RESULT);
                    return ret;
                }
                mapViewSettings = MapComponent.getInstance().getMapViewSettings();
                mrs = mapViewSettings.getMapReferenceSystem();
                extent = param[0];
            } catch (SQLException e) {
                Log.e(TAG, "Error while retrieving visible layers");
                ret.put(ERROR, ERROR_RESULT);
                return ret;
            }

            final int initScale = mapViewSettings.getScaleIndex();
            long sizeSum = 0;

            // With current index 10 and maximum 12 there are entries 10, 11 and 12, each at least
            // as large as the one before.
            for (int scaleIndex = initScale; scaleIndex <= mrs
                    .getMaxScaleIndex(); ++scaleIndex) {
                try {
                    for (MapLayer mapLayer : layers) {
                        // This leaves only the layer loop; the outer loop still runs and stores
                        // the partial total.
                        if (activity.isDestroyed())
                            break;
                        double avgSize = 0;
                        String type = mapLayer.getLayer().getType();
                        QueryHelper.getLayerData(activity.getHelper(), mapLayer.getLayer());
                        if (Layer.LayerType.TMS.toString().equals(type)) {
                            LayerTms tms = (LayerTms) mapLayer.getLayer().getData();
                            // TMS layers are skipped above their own zoom maximum or above the end
                            // scale.
                            if (scaleIndex > tms.getZoomMax() || scaleIndex > endScale)
                                continue;
                            // Average size of already cached tiles for this layer; 0 means no
                            // sample, and the fixed estimate below is used.
                            avgSize = TMSDatabaseCache.getInstance().getAvgTileSize(mapLayer.getLayer().getId());
                            if (!TextUtils.isEmpty(tms.getAttribution()))
                                activity.showLegalNotice();
                            if (0 == avgSize)
                                avgSize = mapViewSettings.tileSize * APPROX_PNG_RATIO * mapViewSettings.tileSize * BYTES_PER_PIXEL;
                            // TMS uses plain tile counts for the extent at this scale.
                            int tilesCount = mapViewSettings.calculateTileCountForExtentAndScale(extent, scaleIndex);
                            sizeSum += (long) (tilesCount * avgSize);
                        } else {
                            // Every non-TMS type comes here; a type that is neither WMTS nor WMS
                            // keeps avgSize 0 and is counted with the fallback estimate.
                            if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
                                LayerWmts wmts = (LayerWmts) mapLayer.getLayer().getData();
                                // For WMTS the attribution check runs before the zoom skip, unlike
                                // TMS.
                                if (!TextUtils.isEmpty(wmts.getAttribution())) {
                                    activity.showLegalNotice();
                                }
                                if (scaleIndex > wmts.getZoomMax() || scaleIndex > endScale)
                                    continue;
                                avgSize = WMTSDatabaseCache.getInstance().getAvgTileSize(
                                        mapLayer.getLayer().getId(), wmts.getCrs());
                            } else if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
                                if (scaleIndex > getMaxWmsZoomLevel(mrs) || scaleIndex > endScale)
                                    continue;
                                LayerWms wms = (LayerWms) mapLayer.getLayer().getData();
                                avgSize = WMSDatabaseCache.getInstance().getAvgTileSize(mapLayer.getLayer().getId(), wms.getCrs());
                                if (wmsServerHasAttribution(wms)) {
                                    activity.showLegalNotice();
                                }
                            }
                            // WMS and WMTS are counted as meta tiles with side tileSize*2, hence
                            // the 2*2 factor: for a tileSize of 256 this is 31,457.28 bytes.
                            if (0 == avgSize)
                                avgSize = mapViewSettings.tileSize * APPROX_PNG_RATIO
                                        * mapViewSettings.tileSize * 2 * 2 * BYTES_PER_PIXEL;
                            long tilesCount;
                            // With initScale 10 and endScale 18 the range is 8, so counting uses
                            // the extent only. A range of 6 or less counts against the geometry in
                            // the layer's map CRS.
                            if (endScale - initScale > 6) {
                                // for a wide scale range the meta tiles are counted by the extent only
                                tilesCount = mapViewSettings.calculateMetaTileCountForExtentAndScale(extent,
                                        scaleIndex, mapViewSettings.tileSize * 2);
                            } else {
                                tilesCount = mapViewSettings.calculateMetaTileCountForExtentAndScale(geometry, geometryEpsg, mapLayer.getMap().getCrs(), extent, scaleIndex, mapViewSettings.tileSize * 2);
                            }
                            // DEBUG is a constant true, so the elapsed times are always logged.
                            if (DEBUG) {
                                Log.d(TAG, "scale " + scaleIndex + " counting time :" + (new Date().getTime() - diff));
                                diff = new Date().getTime();
                            }
                            sizeSum = (long) (sizeSum + tilesCount * avgSize);
                        }
                    }
                    // Stored after all layers, so the value is the total for every scale up to
                    // this one.
                    ret.put(scaleIndex, sizeSum);
                } catch (SQLException e) {
                    Log.e(TAG, "Error while retrieving visible layers");
                    ret.put(ERROR, ERROR_RESULT);
                    return ret;
                }
            }
            return ret;
        }

    }
}
