/*
 * Configuration screen for a background location-logging service: a switch starts or stops
 * TrackLogService, a drop-down picks the logging interval saved through TrackLogSettingPersister,
 * and three buttons remove, export or validate the logged data. Starting needs the fine location
 * permission and an enabled GPS provider, and the service is then bound through mConnection, which
 * keeps mBounded and mService in step; onStart and onStop rebind and unbind as the screen becomes
 * visible or hidden. While the switch is on, the other controls are disabled, and a local
 * "switchOffTrackLogBroadcast" received between onResume and onPause unchecks it. Export runs
 * ExportData to write a shapefile into the cache, zips it with ZipPackerTask and offers a share
 * dialog in onZipPackerFinish. Validation takes a file from a picker and runs
 * CheckTrackLogIsValid, which unpacks a zip if needed and shows the result in a dialog.
 */
package pl.com.norveno.android.libs.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.PredefinedTimeValuesAdapter;
import pl.com.norveno.android.libs.TimeValue;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.filepicker.TransferFileCapableActivity;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.commons.zip.ZipPackerFeedback;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.commons.zip.ZipPackerTask;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.db.TrackLogValidtionResult;
import pl.com.norveno.android.libs.services.TrackLogService;
import pl.com.norveno.android.libs.tracklog.R;

/**
 * The activity is its own listener for the interval list, the tracking switch, the three buttons,
 * zip packing feedback and the in-app file picker, so each callback below is wired by passing
 * this.
 */
public class TrackLogActivity extends TransferFileCapableActivity implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, ZipPackerFeedback, NewFilePickerDialog.NewOnFilePickedListener {

    /**
     * Pattern for the timestamp in export archive names; Locale.ENGLISH fixes the formatting
     * locale so the name does not change with the device language.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";
    /**
     * Database file name, joined to the app root directory in onCreate to build the path stored in
     * TrackLogSettingPersister.
     */
    private static final String TRACKLOG_DB_FILE = "tracklog.sqlite";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String SHP_FILE_EXT = "shp";
    private static final String ZIP_FILE_EXT = "zip";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * answer.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 51424;
    /**
     * Request code for the system file picker, matched in onActivityResult; the comparison there
     * unboxes this Integer to an int.
     */
    private static final Integer PICK_FILE_REQUEST_CODE = 7447;
    /**
     * Folder under the external cache where a picked zip is unpacked before validation.
     */
    private static final String TEMPLORARY_DIRECTORY = "tracklog_tmp";
    /**
     * Base name that marks exported shapefile parts; only files in the export folder with this
     * base name go into the zip.
     */
    private static final String TRACKLOG_FILE_NAME = "trac_WGS84";
    private static final String ZIP_NAME = "trac_WGS84_";

    /**
     * Main on/off switch; its listener is removed and restored around programmatic changes in
     * onResume.
     */
    Switch tracklog;
    /**
     * Service instance obtained from the binder in onServiceConnected and cleared on disconnect.
     */
    TrackLogService  mService;
    PredefinedTimeValuesAdapter<Long> timeFrequencyAdapter;
    DropDownInstantAutoComplete list;
    /**
     * Kept so onDestroy can cancel a running export; replaced on each export.
     */
    ExportData exportAsyncTask;
    CheckTrackLogIsValid checkAsyncTask;

    /**
     * True only between onServiceConnected and the next unbind or disconnect; it guards every
     * unbindService call, since unbinding a connection that is not bound throws.
     */
    boolean mBounded;
    private static final String TAG = TrackLogActivity.class.getSimpleName();

    /**
     * Turns the switch off when the local broadcast arrives; with the switch listener attached,
     * the change runs onCheckedChanged, which stops and unbinds the service.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeButtonState(false);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleManager.updateResources before the activity
        // uses it, so strings loaded later, such as the interval labels, come from the returned
        // context.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only to a service that is already running; binding with BIND_AUTO_CREATE
        // unconditionally would create the service just by opening this screen.
        if (ServiceUtils.isServiceRunning(this, TrackLogService.class)) {
            Intent mIntent = new Intent(this, TrackLogService.class);
            bindService(mIntent, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        // The listener is detached so that setting the switch from the saved state does not call
        // onCheckedChanged and start or stop the service again.
        tracklog.setOnCheckedChangeListener(null);
        // Either the persisted running flag or the actual running service counts as tracking being
        // on.
        if(TrackLogSettingPersister.isTrackLogServiceRunning(this) || ServiceUtils.isServiceRunning(this, TrackLogService.class)){
            changeButtonState(true);
        }else{
            changeButtonState(false);
        }
        tracklog.setOnCheckedChangeListener(this);
        IntentFilter intentFilter = new IntentFilter("switchOffTrackLogBroadcast");
        // Registered only while the screen is resumed and unregistered in onPause, so a switch-off
        // broadcast sent while the screen is hidden is not received here; onResume then reads the
        // state again.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unbinds only if bound and resets the flag, so a later switch-off in onCheckedChanged
        // does not unbind the same connection twice.
        super.onStop();
        if(mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracklog_config);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The database path is stored before anything reads it, since the export, removal and
        // validation code all fetch it from TrackLogSettingPersister.
        File databaseLocation = new File(ContextFileHelper.getRootDir(this, true).getAbsolutePath());
        String tracklogDbPath = new File(databaseLocation, TRACKLOG_DB_FILE).getAbsolutePath();
        TrackLogSettingPersister.setTrackLogDbPath(this, tracklogDbPath);
        TrackLogSettingPersister.isTrackLogServiceRunning(this);

        tracklog = (Switch)findViewById(R.id.switch_tracklog);
        tracklog.setOnCheckedChangeListener(this);

        Switch tracklogShortcutSwitch = (Switch) findViewById(R.id.tracklog_shortcut);
        // The saved value is applied before the listener is attached, so showing it does not save
        // it again or send the shortcut broadcast.
        tracklogShortcutSwitch.setChecked(isTracklogShortcutEnabled());
        tracklogShortcutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTracklogShortcutEnabled(isChecked);
                // After saving the setting, a local broadcast asks the map screen to refresh its
                // shortcut.
                updateTracklogShortcut();
            }
        });

        // Interval choices in milliseconds paired with labels, e.g. 300000 ms = 5 × 60 × 1000,
        // shown as "5 minutes"; the number is what gets saved on selection.
        List<TimeValue<Long>> dataList = Arrays.asList( new TimeValue<Long>( 1000l,  "1 " + getString(R.string.seconds)),
                                                        new TimeValue<Long>( 2000l,  "2 " + getString(R.string.seconds)),
                                                        new TimeValue<Long>( 5000l,  "5 " + getString(R.string.seconds)),
                                                        new TimeValue<Long>(10000l, "10 " + getString(R.string.seconds)),
                                                        new TimeValue<Long>(30000l, "30 " + getString(R.string.seconds)),
                                                        new TimeValue<Long>(60000l,  "1 " + getString(R.string.minutes)),
                                                        new TimeValue<Long>(120000l, "2 " + getString(R.string.minutes)),
                                                        new TimeValue<Long>(300000l, "5 " + getString(R.string.minutes)),
                                                        new TimeValue<Long>(600000l, "10 " + getString(R.string.minutes)),
                                                        new TimeValue<Long>(1800000l, "30 " + getString(R.string.minutes)),
                                                        new TimeValue<Long>(3600000l, "1 " + getString(R.string.hour)),
                                                        new TimeValue<Long>(7200000l, "2 " + getString(R.string.hour)));

        timeFrequencyAdapter = new PredefinedTimeValuesAdapter(this, dataList);
        list = (DropDownInstantAutoComplete) findViewById(R.id.input_gps_quality);
        // The saved interval selects the matching entry, and its label fills the text field before
        // the adapter is attached.
        timeFrequencyAdapter.setSelectedValue(TrackLogSettingPersister.getTimeInterval(this));
        list.setText(timeFrequencyAdapter.getDisplayValueForSelectedValue());
        list.setAdapter(timeFrequencyAdapter);
        list.setOnItemClickListener(this);

        findViewById(R.id.remove_data).setOnClickListener(this);
        findViewById(R.id.export_data).setOnClickListener(this);
        findViewById(R.id.validate_data).setOnClickListener(this);

    }

    /**
     * Sends the same broadcast each time the shortcut switch changes; the receiver reads the new
     * value from the persisted setting.
     */
    private void updateTracklogShortcut() {
        Intent intent = new Intent("mapView:updateTracklogShortcut");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean isTracklogShortcutEnabled() {
        return TrackLogSettingPersister.isTracklogShortcutEnabled(this);
    }

    private void setTracklogShortcutEnabled(boolean enabled) {
        TrackLogSettingPersister.setTracklogShortcutEnabled(this, enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled so a background export or validation does not outlive the
        // activity; AsyncTask then calls onCancelled instead of onPostExecute, so no dialog is
        // shown on a destroyed screen.
        if(exportAsyncTask != null)
            exportAsyncTask.cancel(true);
        if(checkAsyncTask != null)
            checkAsyncTask.cancel(true);

        super.onDestroy();
    }

    /**
     * Sets the switch and disables the interval, frequency and data buttons while tracking is on,
     * so settings and data cannot change under a running logger.
     */
    private void changeButtonState(boolean checked){
        tracklog.setChecked(checked);
        findViewById(R.id.input_gps_quality).setEnabled(!checked);
        findViewById(R.id.tracking_frequency).setEnabled(!checked);
        findViewById(R.id.remove_data).setEnabled(!checked);
        findViewById(R.id.export_data).setEnabled(!checked);
        findViewById(R.id.validate_data).setEnabled(!checked);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen interval is saved first, then marked selected in the adapter and shown as
        // text, using the item at the clicked position.
        TrackLogSettingPersister.setTimeInterval(this, timeFrequencyAdapter.getItem(position).getValue());
        timeFrequencyAdapter.setSelectedValue(timeFrequencyAdapter.getItem(position).getValue());
        list.setText(timeFrequencyAdapter.getItem(position).getDisplayValue());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Only one permission is requested, so the first result is its answer; when granted,
        // tracking starts directly without the GPS-provider check in onCheckedChanged.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startTrackLog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // The request is answered asynchronously in onRequestPermissionsResult, so nothing
                // is started here.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                buttonView.setChecked(false);
            } else {

                LocationManager service = (LocationManager) this.getApplicationContext().getSystemService(LOCATION_SERVICE);
                // When the GPS provider is off, a dialog offers the location settings and
                // isChecked is forced to false, so the switch is written back off and the controls
                // stay enabled.
                boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if(!enabled) {
                    buildAlertMessageNoGps();
                    isChecked = false;
                }else {
                    startTrackLog();
                }
            }
        }else{
            // Unbinds only if bound, then stops the service whether or not the connection was
            // bound.
            if(mBounded) {
                unbindService(mConnection);
            }
            mBounded = false;

            Intent mIntent = new Intent(this, TrackLogService.class);
            stopService(mIntent);
        }

        // Writes back isChecked, which is false when GPS was off; the enabling below uses the same
        // value.
        buttonView.setChecked(isChecked);

        findViewById(R.id.input_gps_quality).setEnabled(!isChecked);
        findViewById(R.id.tracking_frequency).setEnabled(!isChecked);
        findViewById(R.id.remove_data).setEnabled(!isChecked);
        findViewById(R.id.export_data).setEnabled(!isChecked);
        findViewById(R.id.validate_data).setEnabled(!isChecked);

    }

    private void startTrackLog() {
        // From Android O a started background service must be launched with
        // startForegroundService, and the platform then expects the service to call
        // startForeground soon after.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(this, TrackLogService.class));
        } else {
            startForegroundService(new Intent(this, TrackLogService.class));
        }

        Intent mIntent = new Intent(this, TrackLogService.class);
        // mBounded is not set here; it becomes true only when onServiceConnected arrives.
        bindService(mIntent, mConnection, BIND_AUTO_CREATE);
    }

    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "Service is unbinded");
            mBounded = false;
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "Service is binded");
            mBounded = true;
            // The cast relies on the service returning its LocalBinder, which only works for a
            // service in the same process.
            TrackLogService.LocalBinder mLocalBinder = (TrackLogService.LocalBinder)service;
            mService = mLocalBinder.getServerInstance();
        }
    };

    /**
     * Non-cancellable dialog: Yes opens the system location settings, No just closes it; neither
     * changes the switch, which the caller has already kept off.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gps_is_disable);
        builder.setMessage(R.string.gps_turn_on)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three data buttons by view id; other clicks are ignored.
        int id = v.getId();
        if(id == R.id.export_data){
            exportData();
        }else if( id == R.id.remove_data ){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.remove_data_title);
            builder.setMessage(R.string.remove_data_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                // Removal runs on the UI thread after confirmation, against the
                                // path stored in onCreate; failures are only logged.
                                TrackLogDatabase trackLogDatabase = new TrackLogDatabase(getApplicationContext());
                                trackLogDatabase.removeTrackLogData(TrackLogSettingPersister.getTrackLogDbPath(getApplicationContext()));
                            } catch (dorvoza.Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }else if(id == R.id.validate_data){
            // From KitKat the system picker is used and its result arrives in onActivityResult;
            // older versions use the in-app dialog filtered to shp and zip files, whose result
            // arrives in onFilePicked.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                FilePickerHelper.selectFileToAutoDownload(this, FilePickerTypes.ZIP, PICK_FILE_REQUEST_CODE);
            }else {
                NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
                Bundle args = new Bundle(1);
                args.putStringArray("filterExtensions", new String[]{SHP_FILE_EXT, ZIP_FILE_EXT});
                filePickerDialog.setArguments(args);
                getFragmentManager().beginTransaction().add(filePickerDialog,
                        "filePickerDialogFragment").commit();
            }
        }
    }

    @SuppressLint("NewApi")
    private void exportData() {
        try {
            Log.d(TAG, "ExportData check if points exsists");
            TrackLogDatabase trackLogDatabase = new TrackLogDatabase(this);
            // The boolean returned for the stored path decides whether to export or show the
            // empty-database toast.
            if(trackLogDatabase.getTrackLogPointsCount(TrackLogSettingPersister.getTrackLogDbPath(this))) {
                Log.d(TAG, "ExportData AsyncTask");
                exportAsyncTask = new ExportData(this);
                // The thread-pool executor lets the export run alongside other AsyncTasks instead
                // of waiting behind them on the default serial executor.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    exportAsyncTask.execute();
                }
            }else{
                Toast.makeText(this, R.string.database_is_empty, Toast.LENGTH_LONG).show();
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the picker's own request code, an OK result and non-null data; the chosen
        // file comes back as a serializable File extra.
        if(requestCode == PICK_FILE_REQUEST_CODE && resultCode == RESULT_OK && data != null){
            if(data.hasExtra("downloaded_file_result_key")){
                File selectedFile = (File) data.getSerializableExtra("downloaded_file_result_key");
                checkTrackLog(selectedFile);
            }
        }
    }

    @SuppressLint("NewApi")
    private void checkTrackLog(File selectedFile){
        Log.d(TAG, "Check track log AsyncTask");
        // Each call replaces checkAsyncTask, so onDestroy cancels only the latest validation.
        checkAsyncTask = new CheckTrackLogIsValid(this, selectedFile);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            checkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            checkAsyncTask.execute();
        }
    }

    @Override
    public void onZipPackerProgressChange(int progress) {

    }

    @Override
    public void onZipPackerFinish(ZipPackerResult result, String resultUri) {
        // Only a successful pack opens the share dialog; any other result ends silently.
        if(ZipPackerResult.SUCCESS.equals(result)){
            showIntentPickerDialog(resultUri);
        }
    }

    @Override
    public void onFilePicked(File file) {
        checkTrackLog(file);
    }

    @Override
    public void onFilePickerCancel() { }

    /**
     * Shows the share chooser for the zip, first removing any fragment under the tag the in-app
     * file picker also uses, so at most one of them is attached under that tag.
     */
    private void showIntentPickerDialog(String fileUri){
        ShareIntentPicker shareIntentPicker = new ShareIntentPicker();
        Bundle bundle = new Bundle();
        bundle.putString("fileUriKey", fileUri);
        shareIntentPicker.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("filePickerDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.add(shareIntentPicker, "filePickerDialogFragment");
        // The packing may end after the screen has saved its state, e.g. once the user has left it.
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the export in the background: doInBackground writes the shapefile into a fresh cache
     * folder, and onPostExecute on the UI thread zips its parts and hands the result to
     * ZipPackerTask, whose callbacks are this activity.
     */
    private class ExportData extends AsyncTask<Void, Integer, Boolean>{
        public static final String tempDirName = "temp";
        public static final String tempShapeDirName = "tracklog";
        private File tempDir;
        private ProgressDialog dialog;
        public ExportData(TrackLogActivity activity) {
            // The progress dialog is built on the activity, and its context is also used in
            // doInBackground to reach the cache directories.
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.export_progress));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The external cache is preferred and the internal cache used when it is unavailable;
            // the final folder is cache/temp/tracklog.
            tempDir = dialog.getContext().getExternalCacheDir();

            if(tempDir == null)
                tempDir = dialog.getContext().getCacheDir();

            tempDir = new File( tempDir, tempDirName );
            tempDir = new File( tempDir, tempShapeDirName);
            // Any earlier export folder is removed first so stale files are not zipped with the
            // new ones.
            if( tempDir.exists() )
                FileHelper.justDeleteItProperly(tempDir);

            tempDir.mkdirs();

            try {
                TrackLogDatabase trackLogDatabase = new TrackLogDatabase(TrackLogActivity.this);
                // A false result from the shapefile writer or any exception returns false, which
                // skips zipping in onPostExecute.
                if( !trackLogDatabase.createTrackLogShapeFile(  TrackLogSettingPersister.getTrackLogDbPath(TrackLogActivity.this),
                                                                tempDir ))
                    return false;
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(result){
                File zipFile;
                ZipPackerTask zipPackerTask = new ZipPackerTask(TrackLogActivity.this);
                SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
                // The name is ZIP_NAME, the current time in DATE_TIME_FORMAT and ".zip", e.g.
                // trac_WGS84_ followed by year-month-day_hour.minute.second.zip; the archive is
                // written into the same folder as its source files.
                String zipFileName = ZIP_NAME + df.format(new Date()) + ZIP_EXTENSION;
                zipFile = new File(tempDir, zipFileName);

                List<File> tracklogFiles = new ArrayList<>();
                List<File> archivePathFiles = new ArrayList<>();
                // Only files whose base name equals TRACKLOG_FILE_NAME are packed, and each is
                // stored under its bare file name, so the archive has no subfolders.
                for(File f : tempDir.listFiles()) {
                    if(TRACKLOG_FILE_NAME.equals(TrackLogSettingPersister.getBaseName(f.getName()))) {
                        tracklogFiles.add(new File(tempDir, f.getName()));
                        archivePathFiles.add(new File(f.getName()));
                    }
                }
                zipPackerTask.start(tracklogFiles, archivePathFiles, zipFile.getPath() , true);

            }
            // The progress dialog is closed whether or not the export succeeded.
            if(dialog.isShowing())
                dialog.dismiss();

            super.onPostExecute(result);
        }
    }

    /**
     * Validates a picked file in the background: a zip is first unpacked into TEMPLORARY_DIRECTORY
     * and its shp entry replaces pickedFile, then the file is checked against the database code
     * and onPostExecute shows a dialog for the result.
     */
    private class CheckTrackLogIsValid extends AsyncTask<Void, Void, TrackLogValidtionResult>{

        private ProgressDialog dialog;
        private File pickedFile;
        private File zipFile;
        private TrackLogActivity activity;

        private CheckTrackLogIsValid(TrackLogActivity activity, File pickedFile) {
            dialog = new ProgressDialog(activity);
            this.activity = activity;
            this.pickedFile = pickedFile;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.validation_progress));
            dialog.show();
        }

        @Override
        protected TrackLogValidtionResult doInBackground(Void... params) {
            TrackLogValidtionResult result;
            File destinationDir = null;

            try {
                // A zip archive is unpacked and the shapefile found inside is validated instead
                if(getFileExtension(pickedFile).equalsIgnoreCase(ZIP_FILE_EXT)) {
                    // zipFile is set only for zip input; it marks the picked archive for deletion
                    // after validation.
                    zipFile = new File(pickedFile.getAbsolutePath());
                    destinationDir = new File(getExternalCacheDir(), TEMPLORARY_DIRECTORY);
                    if (destinationDir.exists()) {
                        FileHelper.justDeleteItProperly(destinationDir);
                    } else {
                        destinationDir.mkdirs();
                    }

                    FileInputStream fis = null;
                    ZipInputStream zis = null;
                    try {
                        fis = new FileInputStream(pickedFile);
                        zis = new ZipInputStream(new BufferedInputStream(fis));
                        ZipEntry ze;
                        int count;
                        byte[] buffer = new byte[1024];
                        // The trailing separator makes the prefix check exact: an entry resolving
                        // to a sibling such as tracklog_tmp2/x or escaping through "../" does not
                        // start with the folder path and is skipped.
                        String destinationPath = destinationDir.getCanonicalPath() + File.separator;
                        while ((ze = zis.getNextEntry()) != null) {
                            File file = new File(destinationDir, ze.getName());
                            if (!file.getCanonicalPath().startsWith(destinationPath))
                                continue;

                            // Each shp entry replaces pickedFile, so with several the last one is
                            // validated; with none, pickedFile stays the zip itself.
                            if(getFileExtension(file).equalsIgnoreCase(SHP_FILE_EXT))
                                pickedFile = file;

                            // Directory entries only create the folder, since they carry no data
                            // to copy.
                            if (ze.isDirectory()) {
                                file.mkdirs();
                                continue;
                            }

                            if(!file.getParentFile().exists())
                                file.getParentFile().mkdirs();

                            // Copies the current entry in 1024-byte chunks; read returns -1 at the
                            // end of this entry, not of the whole archive.
                            FileOutputStream fout = new FileOutputStream(file);
                            try {
                                while ((count = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, count);
                                }
                            } finally {
                                fout.close();
                            }
                            zis.closeEntry();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closing the zip stream also closes the buffered and file streams it
                            // wraps, so fis needs no separate close.
                            if (zis != null)
                                zis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                TrackLogDatabase trackLogDatabase = new TrackLogDatabase(getApplicationContext());
                // The validation result decides which dialog onPostExecute shows.
                result = trackLogDatabase.tracklogValidation(getApplicationContext(), pickedFile);

                // Removes the unpacked folder and the picked archive itself once validation is
                // done.
                FileHelper.justDeleteItProperly(destinationDir);
                FileHelper.justDeleteItProperly(zipFile);
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                // Any exception of the caught type during validation is reported as a database
                // problem.
                result = TrackLogValidtionResult.DATABASE_PROBLEM;
            }

            return result;
        }

        /**
         * Returns the text after the last dot of the absolute path, e.g. /x/track.ZIP gives "ZIP",
         * which callers compare ignoring case; a path without a dot gives index -1 and so the
         * whole path.
         */
        public String getFileExtension(File file) {
            int extensionStartIndex = file.getAbsolutePath().lastIndexOf(".");
            int extensionEndIndex = file.getAbsolutePath().length();
            return file.getAbsolutePath().substring(extensionStartIndex+1, extensionEndIndex);
        }

        @Override
        protected void onPostExecute(TrackLogValidtionResult result) {
            String title;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Each known result sets its own title and message, and the failures also get an error
            // icon; an unlisted result gets a dialog with only the OK button.
            if(TrackLogValidtionResult.SUCCESS.equals(result)){
                title = TrackLogActivity.this.getResources().getString(R.string.tracklog_ok);
                builder.setTitle(title);
                builder.setMessage(R.string.tracklog_ok_message);
            }else if(TrackLogValidtionResult.INVALID.equals(result)){
                title = TrackLogActivity.this.getResources().getString(R.string.tracklog_invalid);
                builder.setTitle(title);
                builder.setMessage(R.string.tracklog_invalid_message);
                builder.setIcon(android.R.drawable.stat_notify_error);
            }else if(TrackLogValidtionResult.INVALID_TABLE_SCHEMA.equals(result)){
                title = TrackLogActivity.this.getResources().getString(R.string.tracklog_invalid_schema);
                builder.setTitle(title);
                builder.setMessage(R.string.tracklog_invalid_schema_message);
                builder.setIcon(android.R.drawable.stat_notify_error);
            }else if(TrackLogValidtionResult.DATABASE_PROBLEM.equals(result)){
                title = TrackLogActivity.this.getResources().getString(R.string.tracklog_db_problem);
                builder.setTitle(title);
                builder.setMessage(R.string.tracklog_db_problem);
                builder.setIcon(android.R.drawable.stat_notify_error);
            }

            builder.setPositiveButton(TrackLogActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // Closes the progress dialog field of this task, not the click-handler parameter of
            // the same name above.
            dialog.dismiss();
        }

    }
}
