/*
 * Builds the settings screen as one ListView of SettingsAdapterItem rows: map options,
 * measurement, data and application sections, filled in a fixed order by loadSettings. A click is
 * dispatched on the clicked row's id to a dialog, an activity or a command. Each change is
 * recorded as an extra in resultIntent, which is returned with RESULT_OK on back press and kept
 * across recreation. Background work feeds the rows through shared fields: a CalcCacheSizeTask
 * fills cacheItems for the cache row, a DownloadManager download (matched by downloadEnqueueId)
 * delivers the user manual, and a bound SilpDownloadService plus a local broadcast report project
 * imports. Receivers and the service binding are tied to onStart/onStop and onResume/onPause.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.gps.GPSSettingsDialogFragment;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheSizeItem;
import pl.com.norveno.android.libs.mapdata.db.cache.CalcCacheSizeTask;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementEncodingDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UserManualDownloadDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.mapview.views.MapViewMagnifierSettingsDialog;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;
import pl.com.norveno.android.view.ScreenOrientationSetter;

/**
 * 
 * Main settings
 * 
 */
public class SettingsActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
        implements ClearCacheDialog.ClearCacheResponse, NewFilePickerDialog.NewOnFilePickedListener, CalcCacheSizeTask.CacheSizeCalculation, EncodingPickerDialog.OnEncodingPickedHandler
{
    /**
     * Log tag; the class's simple name.
     */
    static final String TAG = SettingsActivity.class.getSimpleName();
    static final boolean DEBUG = false;
    
    public static final String LANGUAGE_KEY = "language_key";
    public static final String LANGUAGE_PREFERENCES_KEY = "language_preferences_key";
    public static final int SETTINGS_SET_LANGUAGE = 100;
    /**
     * Request code passed to requestPermissions in isStoragePermissionGranted and matched in
     * onRequestPermissionsResult to resume the manual download.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;

    public static final String REQUESTED_ROTATION_KEY = "RequestedRotation";
    public static final String REQUESTED_ORIENTATION_KEY = "RequestedOrientation";
    /**
     * Fragment tag looked up by onFilePicked to forward a picked file to the dialog that is
     * currently shown.
     */
    public static final String SETTINGS_DIALOG_FRAGMENT = "dialogFragment";

    /**
     * Static, so it is shared by every instance and rebuilt on each onCreate with names from that
     * activity's resources; the LinkedHashMap keeps the insertion order en, pl, de, ru, hu, fr.
     */
    private static LinkedHashMap<String, Language> languageLists;

    protected MapComponent mapComponent;
    protected SettingsAdapter sAdapter;
    protected AdapterView.OnItemClickListener settingsClickListener;
    protected CompoundButton.OnCheckedChangeListener settingsCheckChangeListener;
    /**
     * Collects boolean or int extras keyed by BundleResultsTypes names; it is saved in
     * onSaveInstanceState and handed to setResult on back press, so every change made on this
     * screen reaches the caller in one intent.
     */
    protected Intent resultIntent;
    private DownloadedProjectReceiver projectReceiver;
    private ListView settingsList;
    private ScreenOrientationSetter.Orientation screenOrientation;
    private MapViewColorFilter colorFilter;
    /**
     * Space between a flag and its label in LanguageArrayAdapter, in dip; it is converted to
     * pixels there.
     */
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6.0f;
    private static final String RESULT_INTENT_KEY = "RESULT_INTENT_KEY";
    private static final String PDF_APPLICATION_TYPE = "application/pdf";
    /**
     * Replaced on every bindToImportService call, that is on every onResume, and unbound in
     * onPause.
     */
    private ServiceConnection mConnection;
    /**
     * Set only while the service is connected; isSilpServiceBusy treats null as not busy.
     */
    private SilpDownloadService sDownloadService;
    private static final String DOWNLOAD_ENQUEUE_ID_KEY = "downloadEnqueueId";
    /**
     * Id returned by DownloadManager.enqueue for the manual; null means this activity started no
     * download, and the completion receiver then ignores every broadcast.
     */
    private Long downloadEnqueueId = null;
    private DownloadManager downloadManager = null;
    /**
     * A local manual must be strictly larger than this (4096 bytes) to count as present; a
     * 4096-byte file is treated as missing and downloaded again.
     */
    private static final long USER_MANUAL_FILE_MIN_LENGTH = 4 * 1024; // 4 kB;
    /**
     * Target of the downloaded manual, placed in the parent of the projects directory; for a
     * projects path /a/b/projects it resolves to /a/b plus the relative path from
     * app_manual_local_file_path.
     */
    private File userManualFile;
    /**
     * Running size calculation; with cacheItems it forms the state read by
     * prepareClearCacheDescription: both null means not started, a partly filled map means
     * calculating, a map with every CacheDbExtensions key means done.
     */
    private CalcCacheSizeTask cacheCalcTask = null;
    /**
     * Size in bytes per cache type, filled by onNewCacheSizeItem and set to 0 by removeCacheItem;
     * also handed to ClearCacheDialog as its argument.
     */
    private HashMap<CacheDbExtensions, Long> cacheItems = null;

    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE in onResume and unregistered in onPause, so it
     * receives completions only while the activity is resumed.
     */
    private final UserManualDownloadBroadcastReceiver downloadReceiver = new UserManualDownloadBroadcastReceiver();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The superclass receives the context returned by LocaleManager.updateResources, so every
        // string and drawable this activity loads comes through that context.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    public int getNotificationID()
    {
        // The import service's notification id; newProjectDialog cancels that notification when
        // the import-finished dialog appears.
        return SilpDownloadService.NOTIFICATION;
    }
    private void registerNewProjectReceiver()
    {
        // A new receiver instance each onStart; onStop unregisters that same instance, so the
        // field must not be replaced between the two.
        projectReceiver = new DownloadedProjectReceiver();
        IntentFilter filter = new IntentFilter(SilpDownloadService.BROADCAST_MSG);
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // with the service's BROADCAST_MSG action arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(projectReceiver,filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saving the intent keeps earlier changes when the activity is recreated, for example on
        // rotation; onCreate restores it before falling back to a new Intent.
        outState.putParcelable(RESULT_INTENT_KEY, resultIntent);
        // A Bundle long cannot hold null, so the id is stored only when set, and onCreate restores
        // it only when the key is present.
        if (downloadEnqueueId != null) {
            outState.putLong(DOWNLOAD_ENQUEUE_ID_KEY, downloadEnqueueId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        // Registered before the superclass call so project broadcasts are received from the moment
        // the activity starts.
        registerNewProjectReceiver();
        super.onStart();
    }

    protected Collection<Language> getLanguageListValues()
    {
        // Returns a view of the static map built in onCreate; it is null if onCreate has not run
        // yet.
        return languageLists.values();
    }
    protected LinkedHashMap<String,Language> getLanguageList()
    {
        return languageLists;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_settings);
        
        // Built here rather than statically because the names come from getString, which needs the
        // activity's resources; the anonymous subclass fills the map in its instance initializer.
        languageLists = new LinkedHashMap<String, SettingsActivity.Language>()
        {
            private static final long serialVersionUID = 8371410238471720197L;

            {
                put("en", new Language(getString(R.string.language_english), R.drawable.language_uk));
                put("pl", new Language(getString(R.string.language_polish), R.drawable.language_pl));
                put("de", new Language(getString(R.string.language_deutch), R.drawable.language_de));
                put("ru", new Language(getString(R.string.language_russian), R.drawable.language_ru));
                put("hu", new Language(getString(R.string.language_hungarian), R.drawable.language_hu));
                put("fr", new Language(getString(R.string.language_french), R.drawable.language_fr));
            }
        };

        mapComponent = MapComponent.getInstance();
        setContentView(R.layout.settings_activity);
        // Kept for the completion receiver, which queries it with the stored download id.
        this.downloadManager = (DownloadManager)this.getSystemService(Context.DOWNLOAD_SERVICE);
        // Restoring the id lets a download that finishes after recreation still be matched by the
        // receiver.
        if (savedInstanceState != null && savedInstanceState.containsKey(DOWNLOAD_ENQUEUE_ID_KEY)) {
            this.downloadEnqueueId = savedInstanceState.getLong(DOWNLOAD_ENQUEUE_ID_KEY);
        }

        File taxusDir = new File(AppProperties.getInstance().getProjectsPath()).getParentFile();
        String userManualFilePath = this.getString(R.string.app_manual_local_file_path);
        this.userManualFile = new File(taxusDir, userManualFilePath);
        
        try {
            // Reads the system auto-rotate flag and converts it with Orientation.valueOf; when the
            // setting does not exist, ENABLED is assumed.
            screenOrientation = ScreenOrientationSetter.Orientation.valueOf(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        } catch (Settings.SettingNotFoundException e) {
            screenOrientation = ScreenOrientationSetter.Orientation.ENABLED;
        }

        // Current filter from AppProperties; the choice dialog compares against it and the row
        // shows its localized name.
        colorFilter = MapViewColorFilter.valueOf(AppProperties.getInstance().getColorFilter());

        if (savedInstanceState != null)
            resultIntent = (Intent) savedInstanceState.get(RESULT_INTENT_KEY);
        if (resultIntent == null)
            resultIntent = new Intent();

        // The adapter must exist before loadSettings adds rows to it, and the rows are added
        // before the list is given the adapter.
        sAdapter = new SettingsAdapter();
        loadSettings();

        settingsList = (ListView) findViewById(R.id.settings_list);
        settingsList.setOnItemClickListener(getSettingsClickListener());
        settingsList.setAdapter(sAdapter);

        // Uses the same extra names as DownloadedProjectReceiver; when the activity is started
        // with a downloaded project URI, the data dialog opens at once for it.
        String projectUri = getIntent().getStringExtra("DownloadedProjectUri");
        boolean isUpdate = getIntent().getBooleanExtra("DownloadedProjectIsUpdate", false);
        if(!StringUtils.isNullOrEmpty(projectUri)){
            showDataDialog(projectUri, isUpdate);
        }
    }

    public MapComponent getMapComponent() {
        return mapComponent;
    }
    @Override
    protected void onDestroy()
    {
        // Removes the manual download dialog fragment so it is not left behind after the activity
        // is gone.
        dismissProgressDialog();

        if(this.cacheCalcTask != null) {
            // Cancels with interruption; its later callbacks would otherwise update rows of a
            // destroyed activity.
            this.cacheCalcTask.cancel(true);
            this.cacheCalcTask = null;
        }

        super.onDestroy();
    }
    private void newProjectDialog(final String projectUri, final boolean isUpdate)
    {

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The import-finished notification is removed because this dialog replaces it.
        mNotifyMgr.cancel(getNotificationID()); // -- cancel the notification.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.silp_config_dialog_title)
                .setMessage(R.string.silp_import_finished_message)
                .setIcon(R.drawable.ic_action_about)
                .setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Yes opens the data dialog only when the broadcast carried a
                                // project URI; No just closes.
                                if (!StringUtils.isNullOrEmpty(projectUri))
                                    showDataDialog(projectUri, isUpdate);
                            }

                        }).setNegativeButton(R.string.no, null);
        builder.create();
        builder.show();
        // Resets the stored last imported project and its update flag once the dialog has been
        // shown.
        AppProperties.getInstance().setSilpLastImportedProject("");
        AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(false);
    }

    @Override
    protected void onStop()
    {
        // Pairs with registerNewProjectReceiver in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(projectReceiver);
        super.onStop();
    }
    @Override
    protected void onPause()
    {
        if (this.downloadReceiver != null) {
            // Unregisters the receiver registered in onResume; a manual download that completes
            // while paused is not handled here, though its id stays in downloadEnqueueId.
            this.unregisterReceiver(this.downloadReceiver);
        }
        this.unbindService(mConnection);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // ACTION_DOWNLOAD_COMPLETE is a system broadcast, so this uses the context's
        // registerReceiver rather than LocalBroadcastManager.
        this.registerReceiver(this.downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Binding on every resume gives isSilpServiceBusy a live service reference once the
        // connection callback has run.
        bindToImportService();
        // Redraws rows whose descriptions may have changed while the screen was not in front.
        sAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After a successful import, the result is flagged and the cache row is refreshed. Since
        // cacheItems already exists by then, prepareClearCacheDescription only sums the sizes
        // already known and starts no new calculation.
        if (requestCode == DataDialog.IMPORT_DATA_TASK_CODE) {
            if (resultCode == RESULT_OK) {
                resultIntent.putExtra(BundleResultsTypes.DATA_IMPORTED.toString(), true);
                SettingsAdapterItem clearCache = sAdapter.findItemById(SettingsAdapterItemId.CLEAR_CACHE);
                clearCache.setDescription(prepareClearCacheDescription());
                sAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void prepareMeasurementSection()
    {
        SettingsAdapterItem localization = new SettingsAdapterItem(SettingsAdapterItemId.LOCALIZATION, ItemViewType.SIMPLE_ITEM, R.drawable.settings_localization,
                getString(R.string.gps_localization_title), getString(R.string.gps_localization_description), null);
        // The factory may return null; addItem drops null items, so then neither the logging row
        // nor the separator appears.
        SettingsAdapterItem logginSettings = SettingsMeasurementItemFactory.getInstance().create(this);

        if (logginSettings != null) {
            // The measurements separator is added only when the logging row exists; otherwise the
            // localization row follows the map rows with no heading.
            sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM,
                    null, getString(R.string.settings_items_separator_measurements), null, null));
        }

        sAdapter.addItem(localization);
        sAdapter.addItem(logginSettings);
    }

    protected void prepareMapOptions()
    {
        // Checkbox row showing the map component's current offline state; toggling it goes through
        // ItemOnCheckedChangeListener.
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.OFFLINE_MODE, ItemViewType.CHECKBOX_ITEM, R.drawable.settings_offline_mode,
                getString(R.string.offline_mode), getString(R.string.offline_mode_description), mapComponent.isOfflineMode()));
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.MAGNIFIER_PROPERTIES, ItemViewType.SIMPLE_ITEM, R.drawable.settings_magnifier,
                        getString(R.string.mapviewmagnifiersettings_title), getString(R.string.mapviewmagnifiersettings_description), null));
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.COLOR_FILTER, ItemViewType.SIMPLE_ITEM, R.drawable.settings_color_filter,
                getString(R.string.settings_color_filter), prepareColorFilterDescription(), null));
        // The first call to prepareClearCacheDescription starts the size calculation and returns
        // null, so this progress row first shows the loading text and a spinner.
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.CLEAR_CACHE, ItemViewType.PROGRESS_ITEM, R.drawable.settings_cache,
                getString(R.string.clear_cache_dialog_title), prepareClearCacheDescription(), null));
    }
    
    protected void prepareDataOptions()
    {
        sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM,
                null, getString(R.string.settings_items_separator_data), null, null));
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.DATA, ItemViewType.SIMPLE_ITEM, R.drawable.settings_data,
                getString(R.string.data), getString(R.string.data_description), null));
        // Both factories may return null, in which case addItem leaves the row out.
        sAdapter.addItem(SettingsNotesItemFactory.getInstance().create(this));
        sAdapter.addItem(SettingsLoginCredentialsItemFactory.getInstance().create(this));
    }
    protected void loadSettings()
    {
        // Row order is fixed here: map separator, map options, measurement, data, app separator,
        // language, orientation, update, help, about. Clicks are dispatched by id, not position,
        // so reordering does not change behavior.
        sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM,
                null, getString(R.string.settings_items_separator_map), null, null));
        prepareMapOptions();
        prepareMeasurementSection();
        prepareDataOptions();

        sAdapter.addItem(new SettingsAdapterItem(-1, ItemViewType.SEPARATOR_ITEM,
                null, getString(R.string.settings_items_separator_app), null, null));
        prepareLanguageOptions();
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.SCREEN_ORIENTATION, ItemViewType.SIMPLE_ITEM, R.drawable.settings_orientation,
                getString(R.string.screen_orientation), prepareScreenOrientationDescription(), null));
        sAdapter.addItem(SettingsUpdateItemFactory.getInstance().create(this));
        // The help row uses the two-line layout only while the manual needs downloading, because
        // prepareHelpDescription then returns the download hint; otherwise it is a single-line
        // row.
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.HELP,
                prepareHelpDescription() == "" ? ItemViewType.SINGLE_LINE_ITEM : ItemViewType.SIMPLE_ITEM,
                R.drawable.settings_help, getString(R.string.help), prepareHelpDescription(),
                null));
        sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.ABOUT, ItemViewType.SINGLE_LINE_ITEM, R.drawable.settings_about,
                getString(R.string.title_about_activity),"", null));
    }

    /**
     * Protected and empty here, so no language row is added unless a subclass adds one.
     */
    protected void prepareLanguageOptions()
    {
    }
    protected Integer getLanguageFlag()
    {
        getResources().getConfiguration();
        // Falls back to the English flag when the stored language code is not a key of the map.
        if (languageLists.get(AppProperties.getInstance().getLanguage()) != null)
            return languageLists.get(AppProperties.getInstance().getLanguage()).getLanguageFlagResource();
        else
            return languageLists.get("en").getLanguageFlagResource();
    }
    protected Language getLanguage()
    {
        getResources().getConfiguration();
        // Returns null when the stored language code is not a key of the map.
        return languageLists.get(AppProperties.getInstance().getLanguage());
    }
    protected String prepareHelpDescription()
    {
        // Non-empty only while userManualShouldBeDownloaded is true; loadSettings picks the help
        // row's layout from this.
        if (this.userManualShouldBeDownloaded()) {
            return getString(R.string.app_about_user_manual_download_current_version);
        }
        else {
            return "";
        }
    }

    private void showWarningDialog(int messageId) {
        AlertDialog dial = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.warning)
                .setMessage(messageId)
                .setNeutralButton(R.string.close, null)
                .create();

        // The warning can be closed by touching outside it as well as by the Close button.
        dial.setCanceledOnTouchOutside(true);
        dial.show();
    }

    private void showUserManualLocalFileDoesNotExistDialog() {
        this.showWarningDialog(R.string.app_about_warning_local_user_manual_does_not_exist);
    }

    private void showUserManualFromAppLocalFile() {
        // FileProvider builds a content URI under the authority package name plus ".provider",
        // which must match a provider declared in the manifest for this file's location.
        Uri userManualUri = FileProvider.getUriForFile(SettingsActivity.this,
                                                       getPackageName() + ".provider",
                                                       this.userManualFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(userManualUri, PDF_APPLICATION_TYPE);
        // Without the read grant, the PDF viewer could not open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // No installed activity handles application/pdf, so the user gets a warning instead of
            // a crash.
            this.showWarningDialog(R.string.app_about_warning_cannot_show_manual_because_no_pdf_viewer_installed);
        }
    }

    private void dismissProgressDialog() {
        Fragment oldFrag = SettingsActivity.this.getFragmentManager().findFragmentByTag(UserManualDownloadDialog.TAG);
        if (oldFrag != null) {
            // commitAllowingStateLoss is used because this runs from onDestroy and from the
            // broadcast receiver, possibly after the state was saved, where a plain commit would
            // throw IllegalStateException.
            getFragmentManager().beginTransaction().remove(oldFrag).commitAllowingStateLoss();
        }
    }
    private boolean userManualLocalFileExists() {
        // Existence and the strict size check together decide whether a usable local copy is
        // present.
        return this.userManualFile.exists() &&
               this.userManualFile.length() > USER_MANUAL_FILE_MIN_LENGTH;
    }

    private void canWrite() {
        // From API 23, writing Settings.System needs the write-settings grant from the system
        // screen. Without it, that screen is opened for this package and the orientation dialog is
        // not shown; the user must tap the row again after returning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(SettingsActivity.this)) {
                showScreenOrientationSettings();
            } else {
                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                goToSettings.setData(Uri.parse("package:" + getPackageName()));
                goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToSettings);
            }
        } else {
            showScreenOrientationSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case PICKER_REQUEST_STORAGE_PERMISSION: {
                // Results follow the order requested, so index 0 is the write-storage permission;
                // only that one is checked before the download resumes.
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    SettingsActivity.this.downloadUserManualAndShow();
                }
                break;
            }
        }
    }

    private void showNotesSettingsDialog()
    {
        // The command is built through the shared factory container with the activity as its only
        // context argument, then executed at once.
        StartNotesSettingsCommand command = (StartNotesSettingsCommand) CommandFactoryContainer.getInstance()
                                                 .getFactory(StartNotesSettingsCommandFactory.class)
                                                 .createCommand(new Context[]{this});
        command.executeCommand();
    }

    private void showLoginCredentialsDialog() {
        ShowLoginCredentialsDialogCommand command = (ShowLoginCredentialsDialogCommand) CommandFactoryContainer.getInstance()
                .getFactory(ShowLoginCredentialsDialogCommandFactory.class)
                .createCommand(this.getFragmentManager());
        command.executeCommand();
    }

    protected AdapterView.OnItemClickListener getSettingsClickListener()
    {
        // Created once and reused by every list click.
        if (settingsClickListener == null)
            settingsClickListener = new SettingsClickListener();
        return settingsClickListener;
    }
    public synchronized void userManual()
    {
        // When a download is needed but permission is missing, isStoragePermissionGranted raises
        // the request and the download continues later from onRequestPermissionsResult.
        if (userManualShouldBeDownloaded()) {
            if(isStoragePermissionGranted()) {
                //permission is granted
                this.downloadUserManualAndShow();
            }
        }
        else {
            // Reached when no download is needed, which already implies a local copy larger than
            // the minimum size.
            if (this.userManualFile.exists()) {
                this.showUserManualFromAppLocalFile();
            }
            else {
                this.showUserManualLocalFileDoesNotExistDialog();
            }
        }
    }

    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Both storage permissions must be granted; if either is missing, both are requested
            // and false is returned, and the answer arrives asynchronously in
            // onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }
                    , PICKER_REQUEST_STORAGE_PERMISSION
                );

                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    protected void showDataDialog(String projectUri, boolean isUpdate)
    {
        // While the import service reports an import in progress, the user is offered to cancel it
        // instead of opening data management.
        if (isSilpServiceBusy()) {
            showImportInProgressDialog();
        } else {
            ShowDataManagementDialogCommand command = (ShowDataManagementDialogCommand) CommandFactoryContainer.getInstance()
                    .getFactory(ShowDataManagementDialogCommandFactory.class)
                    .createCommand(this, projectUri, isUpdate);
            command.executeCommand();
            //force reload of old measurements
            sendExtras(BundleResultsTypes.CLEAR_MEASUREMENTS.toString(), true);
        }
    }
    protected void sendExtras(String key, boolean value)
    {
        // All result flags go into the one result intent; a later call with the same key
        // overwrites the earlier value.
        resultIntent.putExtra(key, value);
    }
    private void showAboutActivity()
    {
        StartAppAboutActivityCommand command = CommandFactoryContainer.getInstance()
                                                 .getFactory(StartAppAboutActivityCommandFactory.class)
                                                 .createCommand(new Context[]{this});
        command.executeCommand();
    }
    private void showUpdateActivity()
    {
        StartUpdateActivityCommand command = CommandFactoryContainer.getInstance()
                .getFactory(StartUpdateActivityCommandFactory.class)
                .createCommand(new Context[]{this});
        command.executeCommand();
    }

    protected String prepareClearCacheDescription()
    {
        // start the size calculation on first request
        if (this.cacheCalcTask == null && this.cacheItems == null) {
            // First request: the map is created empty and the task scans the cache path on the
            // thread pool for every CacheDbExtensions value, reporting each size through
            // onNewCacheSizeItem. Null is returned so the row shows its loading state.
            this.cacheItems = new HashMap<CacheDbExtensions, Long>();
            this.cacheCalcTask = new CalcCacheSizeTask(AppProperties.getInstance().getCachePath(), this);
            this.cacheCalcTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CacheDbExtensions.values());

            return null;
        }
        else if (this.cacheItems == null) {
            return null;
        }
        else {
            // Sums sizes only once every cache type has reported; with two types of 1024 and 2048
            // bytes the sum is 3072, passed to bytesToHumanReadable. A missing entry sets the -1
            // marker and stops the loop.
            long cacheSizeSum = 0;
            for (CacheDbExtensions cde: CacheDbExtensions.values()) {
                Long cacheSize = this.cacheItems.get(cde);
                if (cacheSize == null) {
                    cacheSizeSum = -1;
                    break;
                }
                else {
                    cacheSizeSum += cacheSize.longValue();
                }
            }
            if (cacheSizeSum == -1) {
                // null means calculating description
                return null;
            }
            else {
                return StorageHelper.bytesToHumanReadable(cacheSizeSum);
            }
        }
    }
    /**
     * After a cache type is cleared its size becomes 0 and the row is refreshed; once every type
     * is 0, the formatted sum equals bytesToHumanReadable(0) and a click shows the no-cache toast.
     */
    public void removeCacheItem(final CacheDbExtensions cde)
    {
        this.cacheItems.remove(cde);
        this.cacheItems.put(cde, 0l);
        this.onClearCacheDialogClose();
    }
    protected void showImportInProgressDialog()
    {
        new AlertDialog.Builder(this).setTitle(R.string.silp_config_dialog_silp_title).setIcon(R.drawable.ic_action_warning)
                                     .setMessage(R.string.silp_config_dialog_import_in_progress).setPositiveButton(
                                                                                                                   R.string.yes, new DialogInterface.OnClickListener()
                                                                                                                   {
                                                                                                                       public void onClick(DialogInterface dialog, int which)
                                                                                                                       {
                                                                                                                           // Reached only after isSilpServiceBusy saw a
                                                                                                                           // connected service reporting an import, so the
                                                                                                                           // service reference was set when the dialog opened.
                                                                                                                           sDownloadService.cancelImport(true);
                                                                                                                       }

                                                                                                                   }).setNegativeButton(R.string.no, null).create().show();
    }
    private void showClearCacheDialog()
    {
        FragmentManager fm = getFragmentManager();
        ClearCacheDialog clearCache = new ClearCacheDialog();
        Bundle data = new Bundle();
        // The dialog gets the sizes known at this moment; sizes reported later are pushed to it by
        // onNewCacheSizeItem through the same tag.
        data.putSerializable("KeyCacheSizeItems", this.cacheItems);
        clearCache.setArguments(data);
        clearCache.show(fm, ClearCacheDialog.TAG);
        // The result is flagged when the dialog opens, whether or not anything is cleared.
        this.sendExtras(BundleResultsTypes.CLEAR_CACHE.toString(), true);
    }
    private void showLocalizationDialog()
    {
        GpsMapComponent gpsComponent = mapComponent.getGpsComponent();
        // With advanced GPS and localization both on, only a toast is shown and the result is not
        // flagged.
        if (gpsComponent.isAdvancedGps() && gpsComponent.isLocalizationEnabled()) {
            Toast.makeText(this, R.string.gps_config_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            FragmentManager fm = getFragmentManager();
            GPSSettingsDialogFragment gpsFragment = new GPSSettingsDialogFragment();
            gpsFragment.setGpsComponent(MapComponent.getInstance().getGpsComponent());
            gpsFragment.show(fm, "GPS");
            this.sendExtras(BundleResultsTypes.LOCALIZATION_SOURCE.toString(), true);
        }
    }

    private String getEnumNameFromResources(Enum<?> element) {
        // Uses the localized name from resources, falling back to the enum constant's name when
        // none exists.
        String enumName = ResourcesHelper.getStringForEnum(this, element);
        if(enumName != null)
            return enumName;
        return element.name();
    }

    private void showMagnifierProperties()
    {
        MapViewMagnifierSettingsDialog magnifier = new MapViewMagnifierSettingsDialog(this);
        // Flagged before the dialog is shown, so the caller reloads magnifier settings even if the
        // user changes nothing.
        sendExtras(BundleResultsTypes.MAGNIFIER_SETTINGS.toString(), true);
        magnifier.showDialog();
    }
    protected void showMeasurementProperties()
    {
        MeasurementToolSettingsDialog measurement = new MeasurementToolSettingsDialog(this);
        sendExtras(BundleResultsTypes.MEASUREMENT_SETTINGS.toString(), true);
        measurement.showDialog();
    }
    protected void languageSettings()
    {
        // Only informs the user; there is no language choice to make here.
        Toast.makeText(getApplicationContext(), getString(R.string.only_one_supported_language), Toast.LENGTH_LONG).show();
    }

    private void showScreenOrientationSettings()
    {
        final ScreenOrientationSetter.Orientation[] orientations = ScreenOrientationSetter.Orientation.values();
        final String[] localizedOrientations = new String[orientations.length];
        int currentPosition = -1;
        // Labels follow the enum's declaration order, so the index the dialog reports maps back
        // through values()[which]; currentPosition stays -1, leaving nothing preselected, when the
        // current value is not found.
        for (int i = 0; i < orientations.length; ++i) {
            final ScreenOrientationSetter.Orientation orientation = orientations[i];
            localizedOrientations[i] = getEnumNameFromResources(orientation);
            if(orientation == screenOrientation) {
                currentPosition = i;
            }
        }

        AlertDialog dial = new AlertDialog.Builder(this).setTitle(R.string.screen_orientation).setCancelable(true)
                .setNeutralButton(R.string.close, null).setSingleChoiceItems(localizedOrientations, currentPosition, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final ScreenOrientationSetter.Orientation selectedOrientation = ScreenOrientationSetter.Orientation.values()[which];
                        // Choosing the current value just closes the dialog; a new value updates
                        // the field, the result extra, the row text and the system settings.
                        if (screenOrientation != selectedOrientation) {
                            screenOrientation = selectedOrientation;
                            resultIntent.putExtra(BundleResultsTypes.SCREEN_ORIENTATION.toString(), screenOrientation.enabled);
                            SettingsAdapterItem screenOrientationItem = sAdapter.findItemById(SettingsAdapterItemId.SCREEN_ORIENTATION);
                            screenOrientationItem.setDescription(prepareScreenOrientationDescription());
                            sAdapter.notifyDataSetChanged();
                            // Writes the system auto-rotate flag, which is why canWrite must have
                            // confirmed the write-settings grant first.
                            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, selectedOrientation.enabled);
                            // When rotation is disabled, the system rotation is pinned to the
                            // display's present rotation, so the screen keeps its current
                            // orientation instead of snapping to another.
                            if(ScreenOrientationSetter.Orientation.DISABLED.equals(selectedOrientation)){
                                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, display.getRotation());
                            }

                        }

                        dialog.dismiss();
                    }
                }).create();

        dial.setCanceledOnTouchOutside(true);
        dial.show();
    }

    private String prepareScreenOrientationDescription()
    {
        // Text shown in the orientation row, derived from the current screenOrientation field.
        return getEnumNameFromResources(screenOrientation);
    }

    private void showColorFilterProperties()
    {
        final MapViewColorFilter[] colorFilters = MapViewColorFilter.values();
        final String[] localizedColorFilters = new String[colorFilters.length];
        int currentPosition = -1;
        // Same index scheme as the orientation dialog: labels in enum order, with the current
        // filter preselected.
        for (int i = 0; i < colorFilters.length; ++i) {
            localizedColorFilters[i] = getEnumNameFromResources(colorFilters[i]);
            if(colorFilters[i] == colorFilter) {
                currentPosition = i;
            }
        }

        AlertDialog dial = new AlertDialog.Builder(this).setTitle(R.string.settings_color_filter).setCancelable(true)
                .setNeutralButton(R.string.close, null).setSingleChoiceItems(localizedColorFilters, currentPosition, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final MapViewColorFilter selectedFilter = MapViewColorFilter.values()[which];
                        if (colorFilter != selectedFilter) {
                            colorFilter = selectedFilter;
                            // The chosen filter travels to the caller as its filterId extra; this
                            // method does not write it to AppProperties.
                            resultIntent.putExtra(BundleResultsTypes.COLOR_FILTER.toString(), colorFilter.filterId);
                            SettingsAdapterItem colorFilterItem = sAdapter.findItemById(SettingsAdapterItemId.COLOR_FILTER);
                            colorFilterItem.setDescription(prepareColorFilterDescription());
                            sAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                }).create();

        dial.setCanceledOnTouchOutside(true);
        dial.show();
    }

    protected String prepareColorFilterDescription()
    {
        // Text shown in the color filter row, derived from the current colorFilter field.
        return getEnumNameFromResources(colorFilter);
    }

    private void bindToImportService()
    {
        mConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder is the service's local binder, so the service object is reachable
                // directly inside this process.
                SilpDownloadService.LocalBinder binder = (SilpDownloadService.LocalBinder) service;
                sDownloadService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                sDownloadService = null;
            }
        };
        Intent intent = new Intent(this, SilpDownloadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so the busy check works even
        // when no import was started.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected boolean isSilpServiceBusy()
    {
        // Before the connection callback has run, for example right after onResume, the service
        // counts as not busy.
        if (sDownloadService != null)
        {
            return sDownloadService.isImportInProgress();
        }
        else
        {
            return false;
        }
    }
    @Override
    public void onBackPressed()
    {
        // Back always finishes with RESULT_OK and the collected extras, which may be empty when
        // nothing changed.
        finishWithOrmKill();
    }
    private void finishWithOrmKill()
    {
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * A single instance, handed out by getSettingsOnCheckChangeListener, serves every checkbox
     * row.
     */
    public class ItemOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
    {
        protected ItemOnCheckedChangeListener()
        {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The tag is the item id set in getView. The row keeps the state, so that a redraw of
            // the list binds it again. Only the offline-mode item is acted on, and its value is
            // applied to the map component and also stored in AppProperties.
            int viewId = (Integer) buttonView.getTag();
            sAdapter.findItemById(viewId).setChecked(isChecked);
            if (viewId == SettingsAdapterItemId.OFFLINE_MODE)
            {
                mapComponent.setOfflineMode(isChecked);
                AppProperties.getInstance().setOfflineMode(buttonView.isChecked());
            }

        }
    }

    protected CompoundButton.OnCheckedChangeListener getSettingsOnCheckChangeListener()
    {
        // Created once so all checkbox rows share the same listener.
        if (settingsCheckChangeListener == null)
            settingsCheckChangeListener = new ItemOnCheckedChangeListener();
        return settingsCheckChangeListener;
    }

    private boolean userManualShouldBeDownloaded() {
        // A download is needed when there is no usable local copy, or when the URL in the string
        // resource differs from the one recorded at the last download.
        if (!this.userManualLocalFileExists()) {
            return true;
        }
        else {
            String userManualUrl = this.getString(R.string.app_manual_source_url);
            String userManualUrlLast = AppProperties.getInstance().getLastAppManualSourceUrl();
            return !StringUtils.equals(userManualUrl,  userManualUrlLast);
        }
    }
    
    private void downloadUserManualAndShow() {
        String userManualUrl = SettingsActivity.this.getString(R.string.app_manual_source_url);
        Uri uri = Uri.parse(userManualUrl);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The download goes to the public Downloads directory under the same relative path as the
        // in-app manual file, and is moved into place when it completes.
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                SettingsActivity.this.getString(R.string.app_manual_local_file_path));

        File downloadsFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                SettingsActivity.this.getString(R.string.app_manual_local_file_path));
        // Creates the parent directory when missing, otherwise removes a leftover file at the
        // target path before enqueueing.
        if (!downloadsFile.getParentFile().exists()) {
            downloadsFile.getParentFile().mkdirs();
        }
        else {
            if (downloadsFile.exists()) {
                downloadsFile.delete();
            }
        }

        // The stored id lets the completion receiver query this download; the progress dialog
        // receives it under "downloadIdKey".
        this.downloadEnqueueId = downloadManager.enqueue(request);
        Bundle progressDialogParams = new Bundle();
        progressDialogParams.putLong("downloadIdKey", downloadEnqueueId);
        UserManualDownloadDialog progressDialog = new UserManualDownloadDialog();
        progressDialog.setArguments(progressDialogParams);
        // Plain commit, so this must run while the activity's state is not yet saved, as it does
        // from a click or a permission result.
        SettingsActivity.this.getFragmentManager().beginTransaction().add(progressDialog, UserManualDownloadDialog.TAG).commit();

        // The URL is recorded as current at enqueue time, before the download has finished.
        AppProperties.getInstance().setLastAppManualSourceUrl(userManualUrl);
    }
    
    private boolean moveLocalFileToUserManualFile(String localUri) {
        Uri uri = Uri.parse(localUri);
        // DownloadManager reports a file URI; its path is the downloaded file.
        File inputFile = new File(uri.getPath());
        if (!this.userManualFile.getParentFile().exists()) {
            this.userManualFile.getParentFile().mkdirs();
        }
        // Returns false when the downloaded file is missing or the move throws; the receiver then
        // shows a copy-failure warning.
        if (!inputFile.exists()) {
            return false;
        }
        else {
            try {
                FileHelper.move(inputFile, this.userManualFile);
                return true;
            }
            catch (IOException e) {
                Log.e(TAG, "moveLocalFileToUserManualFile - IOException: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public void onEncodingPicked(String encoding)
    {
        // Forwards the chosen encoding to the measurement encoding dialog when it is shown;
        // otherwise the choice is dropped.
        final Fragment measurementEncDialog =
                SettingsActivity.this.getFragmentManager().findFragmentByTag(MeasurementEncodingDialog.TAG);
        if (measurementEncDialog != null) {
            ((MeasurementEncodingDialog) measurementEncDialog).onEncodingPicked(encoding);
        }
    }

    @Override
    public void onClearCacheDialogClose() {
        // Also called by removeCacheItem and onCacheSizeCalculate, so the row reflects the latest
        // known cache sizes.
        SettingsAdapterItem clearCache = sAdapter.findItemById(SettingsAdapterItemId.CLEAR_CACHE);
        clearCache.setDescription(prepareClearCacheDescription());
        sAdapter.notifyDataSetChanged();
    }

    /**
     * Each constant's default toString, its name, is the extra key put into the result intent.
     */
    public enum BundleResultsTypes {OFFLINE_MODE, LOCALIZATION_SOURCE, DATA_IMPORTED, BACKBUTTON_MODE,
                                    SCREEN_ORIENTATION, MAGNIFIER_SETTINGS, COLOR_FILTER, CLEAR_CACHE, MEASUREMENT_SETTINGS, CLEAR_MEASUREMENTS,
                                    TRANSFER_PROJECTS, TRANSFER_MOVE_DB, RELOAD_MAP_CONFIG};

    /**
     * Ids returned by SettingsAdapterItem.getId and matched in SettingsClickListener; separator
     * rows use -1, which matches no case.
     */
    public static class SettingsAdapterItemId {
        public static final int OFFLINE_MODE = 0;
        public static final int LOCALIZATION = 1;
        public static final int DATA = 2;
        public static final int BACKBUTTON_MODE = 3;
        public static final int LANGUAGE = 4;
        public static final int SCREEN_ORIENTATION = 5;
        public static final int MAGNIFIER_PROPERTIES = 6;
        public static final int COLOR_FILTER = 7;
        public static final int ABOUT = 8;
        public static final int CLEAR_CACHE = 9;
        public static final int MEASUREMENT_PROPERTIES = 10;
        public static final int HELP = 11;
        public static final int UPDATE = 12;
        public static final int LOGIN_CREDENTIALS = 13;
        public static final int NOTES_SETTINGS = 14;
        public static final int GPS_INFO = 16;
        public static final int GPS_QUALITY = 17;
        public static final int NOTIFICATIONS = 18;
        public static final int RANGEFINDER = 19;
        public static final int TRACKLOG = 20;
        public static final int PERSISTENT_ATTRIBUTES = 21;
        public static final int PRINT = 22;
        public static final int FIRE_PROTECTION = 23;
    }

    /**
     * Single-choice list rows that show each language's flag to the left of its name.
     */
    protected class LanguageArrayAdapter extends ArrayAdapter<Language>
    {

        public LanguageArrayAdapter(Context context, ArrayList<Language> languageList)
        {
            super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, languageList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);

            TextView textView = (TextView) view.findViewById(android.R.id.text1);

            Language language = getItem(position);

            // Set the flag drawable on the left of the text.
            textView.setCompoundDrawablesWithIntrinsicBounds(language.getLanguageFlagResource(), 0, 0, 0);

            textView.setText(language.getName());
            // Set the spacing between the drawable and the text.
            textView.setCompoundDrawablePadding((int) (getResources().getDisplayMetrics().density * COMPOUND_DRAWABLE_PADDING_DIP + 0.5f));

            return view;
        }
    }

    /**
     * Immutable pair of a display name and a flag drawable id.
     */
    public static class Language
    {
        public final String langName;
        public final int langResouce;

        public Language(String langName, int langResouce)
        {
            this.langName = langName;
            this.langResouce = langResouce;
        }

        public int getLanguageFlagResource()
        {
            return langResouce;
        }

        public String getName()
        {
            return langName;
        }

    }

    public class SettingsClickListener implements AdapterView.OnItemClickListener
    {

        protected SettingsClickListener()
        {

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The item is looked up by position but dispatched by its id, so the list order does
            // not affect which action runs.
            SettingsAdapterItem settingsItem = sAdapter.get(position);
            switch (settingsItem.getId())
            {
            case SettingsAdapterItemId.LOCALIZATION:
                showLocalizationDialog();
                break;
            case SettingsAdapterItemId.DATA:
                showDataDialog(null, false);
                break;
            case SettingsAdapterItemId.LANGUAGE:
                languageSettings();
                break;
            case SettingsAdapterItemId.SCREEN_ORIENTATION:
                // Orientation changes write system settings, so the write-settings check runs
                // first.
                canWrite();
                break;
            case SettingsAdapterItemId.MAGNIFIER_PROPERTIES:
                showMagnifierProperties();
                break;
            case SettingsAdapterItemId.COLOR_FILTER:
                showColorFilterProperties();
                break;
            case SettingsAdapterItemId.ABOUT:
                showAboutActivity();
                break;
            case SettingsAdapterItemId.CLEAR_CACHE:
                // The toast appears only when the description is the formatted empty size. A null
                // description, which means the sizes are still being calculated, opens the
                // clear-cache dialog instead.
                if (StorageHelper.bytesToHumanReadable(0).equals(prepareClearCacheDescription())) {
                    Toast.makeText(SettingsActivity.this, getText(R.string.clear_cache_no_cache_toast), Toast.LENGTH_LONG).show();
                }
                else {
                    showClearCacheDialog();
                }
                break;
            case SettingsAdapterItemId.MEASUREMENT_PROPERTIES:
                showMeasurementProperties();
                break;
            case SettingsAdapterItemId.HELP:
                userManual();
                break;
            case SettingsAdapterItemId.UPDATE:
                showUpdateActivity();
                break;
            case SettingsActivity.SettingsAdapterItemId.LOGIN_CREDENTIALS:
                showLoginCredentialsDialog();
                break;
            case SettingsActivity.SettingsAdapterItemId.NOTES_SETTINGS:
                showNotesSettingsDialog();
                break;
            case SettingsActivity.SettingsAdapterItemId.GPS_INFO:
                startActivity(new Intent(SettingsActivity.this, GpsSatelliteStatusActivity.class));
                break;
            default:
                break;
            }

            // Clicking anywhere on a checkbox row flips its checkbox, which fires
            // ItemOnCheckedChangeListener; the offline mode row has no case above and is handled
            // only here.
            if (settingsItem.getItemViewType() == ItemViewType.CHECKBOX_ITEM)
            {
                CheckBox enabled = ((CheckBox) view.findViewById(R.id.settings_simple_item_enabled));
                if (enabled.isChecked())
                    enabled.setChecked(false);
                else
                    enabled.setChecked(true);
            }
        }

    }

    /**
     * Holds the rows in display order and inflates one of five layouts per row type, reusing views
     * through ViewHolder tags.
     */
    public class SettingsAdapter extends BaseAdapter
    {
        private ArrayList<SettingsAdapterItem> items;
        private LayoutInflater mInflater;

        public SettingsAdapter()
        {
            super();
            // The initial capacity is only a hint; the list grows as loadSettings adds rows.
            items = new ArrayList<SettingsAdapterItem>(4);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(SettingsAdapterItem item)
        {
            // Null items are ignored, which lets optional factory rows be added without checks;
            // each add notifies the list.
            if (item != null)
            {
                items.add(item);
                notifyDataSetChanged();
            }
        }

        public SettingsAdapterItem findItemById(int id)
        {
            // Linear search returning the first row with the id, or null when none has it.
            for (SettingsAdapterItem item : items) {
                if (item.getId() == id)
                    return item;
            }
            return null;
        }

        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).getItemViewType();
        }

        public SettingsAdapterItem get(int index)
        {
            return items.get(index);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return items.get(position).getId();
        }

        @Override
        public int getViewTypeCount()
        {
            // ListView recycles only views of the same type, so this must cover every type; the
            // five ItemViewType values 0 to 4 fit.
            return 5;
        }

        @Override
        public boolean isEnabled(int position)
        {
            int viewType = getItemViewType(position);
            // Separator rows are disabled, so the list never reports clicks on them.
            if (viewType == ItemViewType.SEPARATOR_ITEM)
                return false;
            else
                return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SettingsAdapterItem item = items.get(position);
            if (convertView == null)
            {
                ViewHolder holder = new ViewHolder();
                // A view is inflated per row type and its child views are kept in a holder set as
                // the view's tag, so recycled views skip the lookups.
                switch (item.getItemViewType())
                {
                case ItemViewType.CHECKBOX_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_switch_item, parent, false);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                    holder.title = ((TextView) convertView.findViewById(R.id.settings_simple_item_title));
                    holder.description = ((TextView) convertView.findViewById(R.id.settings_simple_item_description));
                    holder.enabled = ((CheckBox) convertView.findViewById(R.id.settings_simple_item_enabled));
                    // The checkbox tag carries the item id, which the change listener uses to find
                    // its item.
                    holder.enabled.setTag(item.getId());
                    // The listener is attached before setChecked, so if setChecked changes the
                    // state, the listener runs with the item's own value.
                    holder.enabled.setOnCheckedChangeListener(getSettingsOnCheckChangeListener());
                    holder.enabled.setChecked((item.getChecked() == null || item.getChecked() == false) ? false : true);

                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    holder.description.setText(item.getDescription());

                    break;
                case ItemViewType.SIMPLE_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_simple_item, parent, false);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                    holder.title = ((TextView) convertView.findViewById(R.id.settings_simple_item_title));
                    holder.description = ((TextView) convertView.findViewById(R.id.settings_simple_item_description));

                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    holder.description.setText(item.getDescription());
                    break;
                case ItemViewType.SINGLE_LINE_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_single_line_item, parent, false);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title = ((TextView) convertView.findViewById(R.id.settings_simple_item_title));
                    holder.title.setText(item.getTitle());
                    break;

                case ItemViewType.SEPARATOR_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_separator_item, parent, false);
                    convertView.setEnabled(false);
                    convertView.setClickable(false);
                    holder.title = ((TextView) convertView.findViewById(R.id.settings_separator_item_title));
                    holder.title.setText(item.getTitle());
                    break;
                case ItemViewType.PROGRESS_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_progress_item, parent, false);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                    holder.title = ((TextView) convertView.findViewById(R.id.settings_progress_item_title));
                    holder.description = ((TextView) convertView.findViewById(R.id.settings_progress_item_description));
                    holder.progressBar = ((ProgressBar) convertView.findViewById(R.id.settings_progress_item_progress));

                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    // A null or empty description means the value is still being calculated: the
                    // loading text and the spinner are shown; once a value exists, the text is
                    // shown and the spinner hidden.
                    if (StringUtils.isNullOrEmpty(item.getDescription())) {
                        holder.description.setText(R.string.settings_items_progress_loading_description);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.description.setText(item.getDescription());
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    break;
                default:
                    // Any view type besides the five known ones stops rendering with an exception.
                    throw new IllegalStateException(String.format("Unsupported item view type: %d.", item.getItemViewType()));
                }
                convertView.setTag(holder);
            }
            else
            {
                // A recycled view always has the same type as this row, so the holder fields that
                // type needs were filled when it was inflated.
                ViewHolder holder = (ViewHolder) convertView.getTag();

                switch (item.getItemViewType())
                {
                case ItemViewType.CHECKBOX_ITEM:
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    // The tag and listener are re-bound before setChecked, so a state change on a
                    // reused checkbox updates the item now shown, not the one it showed before.
                    holder.enabled.setTag(item.getId());
                    holder.enabled.setOnCheckedChangeListener(getSettingsOnCheckChangeListener());
                    holder.enabled.setChecked((item.getChecked() == null || item.getChecked() == false) ? false : true);
                    holder.description.setText(item.getDescription());
                    break;
                case ItemViewType.SIMPLE_ITEM:
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    holder.description.setText(item.getDescription());
                    break;

                case ItemViewType.SINGLE_LINE_ITEM:
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    break;
                case ItemViewType.SEPARATOR_ITEM:
                    holder.title.setText(item.getTitle());
                    break;
                case ItemViewType.PROGRESS_ITEM:
                    holder.iconView.setImageResource(item.getIconRes());
                    holder.title.setText(item.getTitle());
                    if (StringUtils.isNullOrEmpty(item.getDescription())) {
                        holder.description.setText(R.string.settings_items_progress_loading_description);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.description.setText(item.getDescription());
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    break;
                default:
                    throw new IllegalStateException(String.format("Unsupported item view type: %d.", item.getItemViewType()));
                }
            }
            return convertView;
        }
    }

    /**
     * Fields a row type does not use stay null; for example, separators fill only the title.
     */
    public static class ViewHolder
    {
        public ImageView iconView;
        public TextView title;
        public TextView description;
        public CheckBox enabled;
        public ProgressBar progressBar;

    }
    /**
     * Values run from 0 to 4, matching the count returned by getViewTypeCount.
     */
    public static class ItemViewType
    {
        public static final int SIMPLE_ITEM = 0;
        public static final int CHECKBOX_ITEM = 1;
        public static final int SINGLE_LINE_ITEM = 2;
        public static final int SEPARATOR_ITEM = 3;
        public static final int PROGRESS_ITEM = 4;
        public static final int VIEW_TYPE_COUNT = 5;
    }
    private class DownloadedProjectReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reads the same extras as onCreate and shows the import-finished dialog for them.
            String projectUri = intent.getStringExtra("DownloadedProjectUri");
            boolean isUpdate = intent.getBooleanExtra("DownloadedProjectIsUpdate", false);
            newProjectDialog(projectUri, isUpdate);
        }

    }
    private class UserManualDownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // Completions arrive for any download in the system; those that come while this
                // activity has no enqueued download are ignored.
                if (SettingsActivity.this.downloadEnqueueId != null) {

                    // closing download progress dialog
                    SettingsActivity.this.dismissProgressDialog();

                    long downloadIdFromIntent = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The query uses the stored id, so the cursor describes this activity's
                    // download whichever download the broadcast announced.
                    query.setFilterById(SettingsActivity.this.downloadEnqueueId.longValue());
                    Cursor dmCursor = SettingsActivity.this.downloadManager.query(query);

                    // An empty cursor, an unsuccessful status and a failed file move each lead to
                    // their own warning dialog.
                    if (dmCursor.moveToFirst()) {
                        int columnIndex = dmCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == dmCursor.getInt(columnIndex)) {
                            String localUri = dmCursor.getString(dmCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (SettingsActivity.this.moveLocalFileToUserManualFile(localUri)) {
                                SettingsActivity.this.showUserManualFromAppLocalFile();
                                // user manual downloaded, so the help item no longer needs its description
                                if (sAdapter != null) {
                                    SettingsAdapterItem updateItem = sAdapter.findItemById(SettingsAdapterItemId.HELP);
                                    if (updateItem != null) {
                                        // Only the layout changes: the single-line layout shows no
                                        // description, so the download hint disappears from the
                                        // help row.
                                        updateItem.setItemViewType(ItemViewType.SINGLE_LINE_ITEM);
                                        sAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            else {
                                //file move problem
                                Log.w(TAG, "onReceive() - file move problem: " + localUri);
                                SettingsActivity.this.showWarningDialog(R.string.app_about_manual_download_failed_on_file_copy);
                            }
                        }
                        else {
                            Log.w(TAG, "onReceive() - wrong status: " + dmCursor.getString(columnIndex));
                            SettingsActivity.this.showWarningDialog(R.string.app_about_manual_download_failed_on_download_manager_status);
                        }
                    } else {
                        Log.w(TAG, "onReceive() - problem with no results");
                        SettingsActivity.this.showWarningDialog(R.string.app_about_manual_download_failed_on_download_manager_file_query);
                    }
                    // The cursor is closed after every branch.
                    dmCursor.close();
                }
            }
        }
    }

    @Override
    public void onFilePicked(File pickedFile)
    {
        // Forwards the picked file to the dialog tagged SETTINGS_DIALOG_FRAGMENT when that dialog
        // implements the listener; otherwise the pick is dropped.
        Fragment currentFragment = getFragmentManager().findFragmentByTag(SETTINGS_DIALOG_FRAGMENT);
        if(currentFragment != null && currentFragment instanceof  NewFilePickerDialog.NewOnFilePickedListener)
            ((NewFilePickerDialog.NewOnFilePickedListener)currentFragment).onFilePicked(pickedFile);
    }

    /**
     * Cancelling the picker needs no action here.
     */
    @Override
    public void onFilePickerCancel()
    {
    }

    /**
     * Marks the result so that the map configuration gets reloaded.
     */
    public void setReloadMapResult() {
        // Like sendExtras, this writes into the shared result intent that is returned on back
        // press.
        this.resultIntent.putExtra(BundleResultsTypes.RELOAD_MAP_CONFIG.toString(), true);
    }

    @Override
    public void onCacheSizeCalculate()
    {
        // Refreshes the cache row; prepareClearCacheDescription shows a size only once every cache
        // type has reported.
        this.onClearCacheDialogClose();
    }

    @Override
    public void onNewCacheSizeItem(final CacheSizeItem cacheSizeItem)
    {
        // Records the size. If the clear-cache dialog is shown, it gets the item plus a completion
        // flag, which becomes true once the map holds as many keys as CacheDbExtensions has
        // values, for example 3 of 3.
        this.cacheItems.put(cacheSizeItem.cacheType, cacheSizeItem.cacheSize);
        Fragment clearCacheDialog = SettingsActivity.this.getFragmentManager().findFragmentByTag(ClearCacheDialog.TAG);
        if (clearCacheDialog != null) {
            ((ClearCacheDialog) clearCacheDialog).addNewCacheItem(cacheSizeItem.cacheType, cacheSizeItem.cacheSize, this.cacheItems.size() == CacheDbExtensions.values().length);
        }

    }

}
