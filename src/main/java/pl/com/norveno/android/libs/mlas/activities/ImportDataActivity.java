/*
 * Lets the user pick a zip or mlas data package and an import mode, then runs the import in
 * ImportVectorDataService and reports how it went. A press on OK takes a partial wake lock and
 * keeps the screen on, shows a progress dialog and starts the service with the file path and mode.
 * While the activity is started, a local receiver takes the service's progress messages and finish
 * results. On a finish it may chain a survey step and an OSM step, which are hooks that return
 * false here, then deletes the extracted files and shows the result. The picked file, the
 * temporary package location and the step flags go into the saved instance state, so a rebuilt
 * activity (for example after rotation) resumes the same chain.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportMode;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.ImportVectorDataService;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ImportErrorDialogFragment;

/**
 * Both hooks, importSurveys and importOSM, return false here, so with this class alone a finished
 * import goes straight to cleanup and its result.
 */
public class ImportDataActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
        implements NewFilePickerDialog.NewOnFilePickedListener,
        android.view.View.OnClickListener {

    /**
     * Serves as the saved-state key and as the launching intent's extra, so a caller can preselect
     * the package to import.
     */
    public static final String SELECTED_FILE_KEY = "selectedFile";
    /**
     * Set only through onFilePicked; while it is null the OK button shows a hint instead of
     * starting an import.
     */
    private File selectedFile;
    private Button selectFileButton;
    public static final String UPDATE_ONLY_KEY = "onlyUpdate";
    /**
     * Comes from the launching intent or the saved state; when true, prepareOptions locks the
     * dialog to the update option.
     */
    private boolean updateOnly = false;
    /**
     * Set to true when the add-to-base option starts an import, and kept across recreation.
     */
    protected boolean updateOnlyMode = false;
    /**
     * Created by acquireWakeLock and released by showResult and onDestroy; it is null until the
     * first import or resume starts one.
     */
    private PowerManager.WakeLock wakeLock;

    public static final String TMP_FILE_KEY = "tmpFile";
    /**
     * Location of the extracted package, taken from the first finish broadcast that carries one
     * and reused by later finishes until cleanup sets it back to null.
     */
    private File tmpFile;

    private static final String WAS_STARTED_KEY = "wasStarted";

    private static final String IMPORT_OF_SURVEYS_IS_RUNNING = "import_of_surveys_is_running";
    private static final String IMPORT_OF_OSM_IS_RUNNING = "import_of_osm_is_running";
    private static final String IMPORT_IS_RUNNING_IN_UPDATE_MODE = "import_is_running_in_update_mode";

    /**
     * Request code for the system picker; onActivityResult ignores results with any other code.
     */
    private static final Integer FILE_PICKER_RESULT_CODE = 8557;
    /**
     * Fragment tag of the in-app picker; showFilePicker opens nothing while a fragment with this
     * tag exists.
     */
    private static final String DIALOG_TAG = "dialog";

    /**
     * The show_* string resources are compared with this text, so an option stays visible only
     * when its resource reads exactly true.
     */
    private static final String TRUE_VAL = "true";

    /**
     * A single instance, so onStop unregisters the same receiver that onStart registered.
     */
    private ImportDataServiceReceiver serviceReceiver = new ImportDataServiceReceiver();

    /**
     * Set when an import starts. onResume uses it to show the stored result of an import that
     * ended while the receiver was unregistered, then clears it so the result shows only once.
     */
    private boolean wasStarted = false;
    /**
     * True while a survey step started by importSurveys is expected to send its own finish
     * broadcast.
     */
    private boolean importOfSurveyIsRunning = false;
    private boolean importOfOSMIsRunning = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before the buttons are looked up and before prepareOptions
        // changes the option views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);

        selectFileButton = (Button) findViewById(R.id.choose_file_btn);
        selectFileButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTED_FILE_KEY)) {
                // Goes through onFilePicked rather than setting the field, so the button label is
                // restored along with the file.
                onFilePicked(new File(savedInstanceState.getString(SELECTED_FILE_KEY)));
            }
            if (savedInstanceState.containsKey(TMP_FILE_KEY)) {
                tmpFile = new File(savedInstanceState.getString(TMP_FILE_KEY));
            }

            importOfSurveyIsRunning = savedInstanceState
                    .getBoolean(IMPORT_OF_SURVEYS_IS_RUNNING,false);
            importOfOSMIsRunning = savedInstanceState
                    .getBoolean(IMPORT_OF_OSM_IS_RUNNING, false);
            updateOnly = savedInstanceState.getBoolean(UPDATE_ONLY_KEY);

            updateOnly = savedInstanceState.getBoolean(UPDATE_ONLY_KEY);
            // A missing key gives false, so a bundle saved before any import leaves the chain
            // idle.
            wasStarted = savedInstanceState.getBoolean(WAS_STARTED_KEY,false);
            updateOnlyMode = savedInstanceState.getBoolean(IMPORT_IS_RUNNING_IN_UPDATE_MODE,false);
        } else {
            // First creation: the only state comes from the intent, and no chain step can be
            // running yet.
            Intent intent = getIntent();
            if (intent.getStringExtra(SELECTED_FILE_KEY) != null) {
                onFilePicked(new File(intent.getStringExtra(SELECTED_FILE_KEY)));
            }
            tmpFile = null;
            updateOnly = intent.getBooleanExtra(UPDATE_ONLY_KEY, false);
        }
        // Runs after both branches so the options reflect the updateOnly value that was just
        // restored or read.
        prepareOptions();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onSaveInstanceState(Bundle outPersistentState, PersistableBundle b) {
        // Only delegates; the activity's own state is written by the one-argument overload below.
        super.onSaveInstanceState(outPersistentState, b);
    }

    @Override
    protected void onResume() {
        // If the OSM service is still running after a recreation, the wake lock and the progress
        // message are restored. This check comes before the result check, so no result is shown
        // while that service runs.
        if(ImportOSMDataService.isCurrentlyRunning()) {
            acquireWakeLock();

            updateProgressDialog(getApplicationContext().getString(R.string.import_underlay_data));
        } else if(!ImportVectorDataService.isCurrentlyRunning() && wasStarted) {
            showResult(ImportVectorDataService.getImportResult(), importOfSurveyIsRunning);
            wasStarted = false;
        }

        super.onResume();
    }

    /**
     * Enables or hides the import mode options
     */
    private void prepareOptions() {
        // In update-only mode the two other options are disabled rather than hidden, and update is
        // preselected, so OK always leads to the update confirmation.
        if (updateOnly) {
            findViewById(R.id.new_base).setEnabled(false);
            findViewById(R.id.add_to_base).setEnabled(false);
            ((RadioButton) findViewById(R.id.update_base)).setChecked(true);
        } else {
            // Each option is hidden together with its summary and, where one exists, its
            // separator, so the layout shows no empty gaps.
            if (!getString(R.string.show_new_db).equals(TRUE_VAL)) {
                findViewById(R.id.new_base).setVisibility(View.GONE);
                findViewById(R.id.new_base_summary).setVisibility(View.GONE);
            }
            if (!getString(R.string.show_add_to_db).equals(TRUE_VAL)) {
                findViewById(R.id.add_to_base).setVisibility(View.GONE);
                findViewById(R.id.add_to_base_summary).setVisibility(View.GONE);
                findViewById(R.id.add_to_base_separator).setVisibility(View.GONE);
            }
            if (!getString(R.string.show_update_db).equals(TRUE_VAL)) {
                findViewById(R.id.update_base).setVisibility(View.GONE);
                findViewById(R.id.update_base_summary).setVisibility(View.GONE);
                findViewById(R.id.update_base_separator).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null files are not written, so the containsKey checks in onCreate skip them on restore.
        if (selectedFile != null) {
            outState.putString(SELECTED_FILE_KEY, selectedFile.getAbsolutePath());
        }
        if (tmpFile != null) {
            outState.putString(TMP_FILE_KEY, tmpFile.getAbsolutePath());
        }
        // Flags are always written, so a restore reads the values saved here rather than the
        // defaults.
        outState.putBoolean(UPDATE_ONLY_KEY, updateOnly);
        outState.putBoolean(WAS_STARTED_KEY, wasStarted);
        outState.putBoolean(IMPORT_OF_SURVEYS_IS_RUNNING, importOfSurveyIsRunning);
        outState.putBoolean(IMPORT_OF_OSM_IS_RUNNING, importOfOSMIsRunning);
        outState.putBoolean(IMPORT_IS_RUNNING_IN_UPDATE_MODE, updateOnlyMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver only listens for the service's action and only between onStart and onStop;
        // any broadcast sent while the activity is stopped is lost, which onResume makes up for
        // with wasStarted.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("importProgressAction");
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        super.onStop();
    }

    @Override
    public void onFilePicked(File file) {
        // The button shows a shortened package name, while the field keeps the full file for the
        // service.
        selectFileButton.setText(SilpDownloadService.simplifyMlasPackageName(file.getName()));
        selectedFile = file;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.choose_file_btn) {
            showFilePicker();
        } else if (view.getId() == R.id.cancel) {
            // A package copied into the app cache is deleted before leaving, so cancelling leaves
            // no copy behind.
            cleanIfRequired();
            finish();
        } else if (view.getId() == R.id.ok) {
            // Blocks OK until a file is chosen, which is also the precondition of
            // startImportService.
            if (selectedFile == null) {
                Toast.makeText(this, getString(R.string.pick_source_of_data_import), Toast.LENGTH_SHORT).show();
                return;
            }
            // If no radio button is checked the id is -1 and none of the branches runs, so nothing
            // happens.
            int selectedItem = ((RadioGroup) findViewById(R.id.import_mode_radio)).getCheckedRadioButtonId();
            if (selectedItem == R.id.new_base) {
                // Creating a new base first asks for confirmation, because the import then runs in
                // EMPTY_MODE.
                confirmCreatingDB();
            } else if (selectedItem == R.id.add_to_base) {
                // Adding to the base starts at once, without a confirmation dialog.
                updateOnlyMode = true;
                startImportService(AMLDatabaseImportMode.UPDATE_MODE);
            } else if (selectedItem == R.id.update_base) {
                // Updating the base asks first; only the positive button starts UPDATE_WOOD_MODE,
                // and cancel or an outside touch leaves everything as it was.
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.import_data)
                        .setMessage(R.string.update_base_message)
                        .setIcon(R.drawable.ic_action_warning)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startImportService(AMLDatabaseImportMode.UPDATE_WOOD_MODE);
                                dialog.dismiss();
                            }
                        }).create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        }
    }

    private void cleanIfRequired() {
        // Only files inside the app cache are deleted; a package the user picked from elsewhere on
        // the device is kept.
        if (selectedFile != null && FileHelper.isThisFileInCache(this, selectedFile)) {
            FileHelper.justDeleteItProperly(selectedFile);
        }
    }

    private void startImportService(AMLDatabaseImportMode importMode) {
        // The lock and the flag are set before the service starts, so even a fast finish finds
        // wasStarted set and a lock to release.
        acquireWakeLock();

        wasStarted = true;

        // Starts with an empty message; the service's progress broadcasts fill it in through
        // updateProgressDialog.
        ProgressInfoDialogFragment.showDialog(this, "");

        Intent serviceIntent = new Intent(this, ImportVectorDataService.class);
        serviceIntent.setAction("importDataAction");
        // Needs a non-null selectedFile; each caller is only reachable after the OK guard has
        // passed.
        serviceIntent.putExtra("filePathParam",
                selectedFile.getAbsolutePath());
        serviceIntent.putExtra("importModeParam", importMode);
        startService(serviceIntent);
    }

    private void confirmCreatingDB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(getText(R.string.data_import_confirm_delete_db_title));
        builder.setMessage(getText(R.string.data_import_confirm_delete_db_description));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the positive answer starts the import; the negative button just closes the
                // dialog.
                startImportService(AMLDatabaseImportMode.EMPTY_MODE);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_PICKER_RESULT_CODE) {
            // The picked file arrives as a serializable File extra; without it, or on a non-OK
            // result, the previous choice stays.
            if (resultCode == RESULT_OK && data.hasExtra("downloaded_file_result_key")) {
                onFilePicked((File) data.getSerializableExtra("downloaded_file_result_key"));
            }
        }
    }

    @Override
    public void onFilePickerCancel() {
    }

    private void showFilePicker() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
        if (dialogFragment == null) {
            // From KitKat the system picker is used and its result arrives in onActivityResult;
            // older devices get the in-app dialog, which reports through onFilePicked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                FilePickerHelper.selectFileToAutoDownload(this, FilePickerTypes.ZIP, FILE_PICKER_RESULT_CODE);
            } else {
                // The in-app dialog is limited to the two package extensions accepted here.
                String[] filterExtensions = {"zip", "mlas"};
                Bundle args = new Bundle(2);
                args.putInt("pickerType", 2);
                args.putStringArray("filterExtensions", filterExtensions);
                NewFilePickerDialog dialog = new NewFilePickerDialog();
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), DIALOG_TAG);
            }
        }
    }

    /**
     * Imports survey data from package file
     *
     * @param packagePath package path with survey data
     * @return true if a subclass started the survey import
     */
    public boolean importSurveys(File packagePath, boolean isFileExtracted) {
        // Returning false means the receiver moves on to the OSM step within the same finish
        // broadcast.
        return false;
    }

    /**
     * Clear ZIP unpacked files
     *
     * @param filePath directory with the extracted data
     */
    protected void clearZipExtractedData(File filePath) {
        // A null or missing directory is ignored, so calling this twice does no harm.
        if (filePath != null && filePath.exists()) {
            FileHelper.deleteDirectoryWithContent(filePath);
        }
    }

    /**
     * Imports OpenStreetMap data from package file
     *
     * @param packagePath file with datapack
     * @return true if a subclass started the OSM import
     */
    public boolean importOSM(File packagePath) {
        // Returning false means the receiver goes on to cleanup and shows the result within the
        // same broadcast.
        return false;
    }

    private void updateProgressDialog(String message) {
        ProgressInfoDialogFragment.updateMessage(this, message);
    }

    private void closeProgressDialog() {
        ProgressInfoDialogFragment.hideDialog(this);
    }

    @Override
    public void onBackPressed() {
        // Same cleanup as the cancel button, so leaving with back also removes a cached package.
        cleanIfRequired();
        super.onBackPressed();
    }

    public void showResult(AMLDatabaseImportResult importResult, boolean surveyImportRunning) {

        // Runs first for every outcome; the forced-update path gets a new lock through
        // startImportService.
        releaseWakeLock();

        switch (importResult) {
            case SUCCESS : {
                Toast.makeText(this, AMLDatabaseImportResult.getInfoResourceId(importResult), Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                // While a survey step runs, the progress dialog stays open and the activity stays
                // alive for that step's finish broadcast; RESULT_OK is already set.
                if(!surveyImportRunning) {
                    closeProgressDialog();
                    cleanIfRequired();
                    finish();
                }
                break;
            }
            default: {
                // A data range mismatch lets the user retry in UPDATE_WOOD_MODE_FORCED. The
                // progress dialog is not closed on this path, so a retry reuses it.
                if(importResult.equals(AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.ic_action_warning);
                    builder.setTitle(getText(R.string.import_data_update_wood));
                    builder.setMessage(getString(
                            AMLDatabaseImportResult.getInfoResourceId(AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH)));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startImportService(AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED);
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // Any other failure shows the error fragment and keeps the activity open.
                    showErrorDialog(importResult);
                    if(!surveyImportRunning) {
                        closeProgressDialog();
                    }
                }
            }
        }
    }

    private void showErrorDialog(AMLDatabaseImportResult importResult) {

        ImportErrorDialogFragment importErrorDialogFragment = new ImportErrorDialogFragment();

        Bundle arguments = new Bundle();
        // The fragment gets only the message resource id for the result.
        arguments.putInt("importDialogMsgKey", AMLDatabaseImportResult.getInfoResourceId(importResult));
        importErrorDialogFragment.setArguments(arguments);

        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm.findFragmentByTag(ImportErrorDialogFragment.TAG);
        FragmentTransaction ft = fm.beginTransaction();

        // Removing an earlier error fragment in the same transaction keeps only one error dialog
        // on screen.
        if (dialog != null) {
            ft.remove(dialog);
        }
        ft.add(importErrorDialogFragment, ImportErrorDialogFragment.TAG);
        ft.commit();
    }

    private void acquireWakeLock() {
        PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock is created only when none is held, so the calls from onResume and
        // startImportService do not stack holds.
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ImportDataActivity.class
                    .getSimpleName() + "WakelockTag");
            wakeLock.acquire();
        }
        Log.d(ImportDataActivity.class.getSimpleName(), "acquireWakeLock");
        // The keep-screen-on flag is set on every call; setting it again changes nothing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        Log.d(ImportDataActivity.class.getSimpleName(), "releaseWakeLock");
        // Releasing a lock that is not held throws, so the isHeld check makes this safe to call
        // from both showResult and onDestroy.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Releases the lock and the screen flag so they do not outlive the activity.
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Receives progress and finish broadcasts from the import service and chains
     * the survey and OSM imports before showing the result.
     */
    private class ImportDataServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("importProgressAction")){
                // A progress message is handled before any finish, so a broadcast that carries
                // both only updates the dialog.
                if(intent.hasExtra("importProgressMsgParam")){
                    updateProgressDialog(intent.getStringExtra("importProgressMsgParam"));
                } else if(intent.hasExtra("importFinishResultParam")
                        && (tmpFile != null || (
                        intent.hasExtra("importFinishFileLocation")
                                && intent.getStringExtra("importFinishFileLocation") != null))) {
                    if(tmpFile == null) {
                        // Only the first finish sets the location; later finishes from the survey
                        // or OSM steps reuse it.
                        tmpFile = new File(intent.getExtras().getString("importFinishFileLocation"));
                    }

                    // A package the data import refused (a forest range already in the project, a
                    // data range mismatch...) goes on to no survey or OSM step, nor one whose survey
                    // import failed to the OSM step: its result is shown.
                    Object result = intent.getExtras().get("importFinishResultParam");
                    // Only an import result other than SUCCESS counts as a refusal; a Boolean
                    // result never does.
                    boolean refused = result instanceof AMLDatabaseImportResult && result != AMLDatabaseImportResult.SUCCESS;

                    // Start the survey import only when no survey or OSM import is running and the
                    // package was not refused. A finish broadcast that arrives while a
                    // survey import runs marks it finished by resetting the flag to false.
                    if(!importOfSurveyIsRunning
                            && !importOfOSMIsRunning
                            && !refused) {

                        // Example with a subclass whose hook starts a survey: the first finish
                        // sets this flag to true and the checks below skip both the OSM step and
                        // cleanup.
                        importOfSurveyIsRunning = importSurveys(tmpFile,
                                intent.getBooleanExtra("importFinishIsFileExtracted",
                                        false));
                    }  else {
                        // On the next finish this branch clears the flag, so the OSM check right
                        // after can start that step in the same broadcast.
                        importOfSurveyIsRunning = false;
                    }

                    // The OSM step runs only for a package reported as extracted, and only when no
                    // other step is running.
                    if(!importOfSurveyIsRunning
                            && !importOfOSMIsRunning
                            && !refused
                            && intent.hasExtra("importFinishIsFileExtracted")
                            && intent.getBooleanExtra("importFinishIsFileExtracted", false)) {
                        importOfOSMIsRunning = importOSM(tmpFile);

                        if(importOfOSMIsRunning) {
                            // Orientation is locked while the OSM step runs and unlocked at
                            // cleanup below.
                            ScreenOrientationHelper.lockScreenOrientation(ImportDataActivity.this);

                            if(tmpFile != null) {
                                updateProgressDialog(getApplicationContext().getString(R.string.import_underlay_data));
                            } else {
                                updateProgressDialog(getApplicationContext().getString(R.string.clean_underlay_data));
                            }
                        }
                    } else {
                        // A finish that arrives while the OSM step runs lands here and clears the
                        // flag, which lets the cleanup block below run.
                        importOfOSMIsRunning = false;
                    }

                    // Cleanup and the result follow only once both steps are idle and the package
                    // was reported as extracted.
                    if (!importOfSurveyIsRunning
                            && !importOfOSMIsRunning
                            && intent.hasExtra("importFinishIsFileExtracted")
                            && intent.getBooleanExtra("importFinishIsFileExtracted", false)) {
                        clearZipExtractedData(tmpFile);
                        closeProgressDialog();
                        // Clearing the location lets the next import take its location from its
                        // own finish broadcast.
                        tmpFile = null;
                        ScreenOrientationHelper.unlockScreenOrientation(ImportDataActivity.this);
                        if (intent.hasExtra("importFinishResultParam")) {
                            // A Boolean result counts as success.
                            if(intent
                                    .getSerializableExtra("importFinishResultParam") instanceof Boolean){
                                showResult(AMLDatabaseImportResult.SUCCESS, false);
                            } else if ((AMLDatabaseImportResult) intent.getSerializableExtra(
                                    "importFinishResultParam") != null){
                                // importOfSurveyIsRunning is false at this point, so showResult
                                // closes the progress dialog and, on success, finishes the
                                // activity.
                                showResult((AMLDatabaseImportResult) intent
                                        .getSerializableExtra("importFinishResultParam"), importOfSurveyIsRunning);
                            }
                        } else {
                            showResult(AMLDatabaseImportResult.SUCCESS, false);
                        }
                    }
                } else if(intent.hasExtra("importFinishResultParam")) {
                    // A failure before any package location (a broken archive) has nothing to chain.
                    showResult((AMLDatabaseImportResult) intent.getSerializableExtra("importFinishResultParam"), false);
                }
            }
        }
    }
}
