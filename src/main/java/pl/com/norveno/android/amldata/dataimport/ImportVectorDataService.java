/*
 * Handles import request intents by resolving the picked path to a directory and then importing
 * every package found under it. A valid zip is first extracted, and a single .mlas file stands for
 * its parent directory. Each directory holding .mlas files is then imported through
 * AMLDatabaseImportTask, or for the wood modes only after AMLDatabaseWoodCheckTask approves it.
 * Progress and the final result go out as local broadcasts on IMPORT_STATUS_ACTION, and the result
 * is also kept in a static reference. The loop shares packageCounter and packageTotal with
 * publishProgress and publishResult, which use them to label progress and to hold back the results
 * of all packages but the last.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ImportVectorDataService extends ImporterServiceBase {


    public static final String IMPORT_STATUS_ACTION = "importProgressAction";

    public static final String IMPORT_MODE_PARAM = "importModeParam";
    public static final String FILE_PATH_PARAM = "filePathParam";
    public static final String IMPORT_DATA_ACTION = "importDataAction";

    public static final String IMPORT_PROGRESS_MSG_PARAM = "importProgressMsgParam";

    public static final String IMPORT_FINISH_RESULT_PARAM = "importFinishResultParam";
    public static final String IMPORT_FINISH_IS_FILE_EXTRACTED = "importFinishIsFileExtracted";
    public static final String IMPORT_FINISH_FILE_LOCATION = "importFinishFileLocation";


    private static final String TAG = ImportVectorDataService.class.getSimpleName();
    public static final String MLAS_FILE_EXTENSION = "mlas";

    private static final String SILP_DB_FILE = "SILP.db";
    /**
     * Static, so the latest result is shared by all instances; it reads FAILED_ON_INITIALIZATION
     * until some request publishes a result.
     */
    private static AtomicReference<AMLDatabaseImportResult> WORK_RESULT = new AtomicReference<>(AMLDatabaseImportResult.FAILED_ON_INITIALIZATION);

    /**
     * Sent in the finish broadcast so the receiver can tell whether pickedLocation points at a
     * directory extracted from a zip.
     */
    boolean isExtracted = false;
    File pickedLocation = null;


    AMLDatabaseImportMode importMode;
    /**
     * 1-based number of the package being imported, and the number of packages found; with more
     * than one package, publishResult drops results until the two are equal.
     */
    private int packageCounter;
    private int packageTotal;

    /**
     * Handed to each AMLDatabaseImportTask, so the task's progress and finish result pass through
     * the same labelling and holding rules as the service's own messages.
     */
    private AMLDatabaseImportFeedback importFeedback = new AMLDatabaseImportFeedback() {
        @Override
        public void onImportProgress(String msg) {
            publishProgress(msg);
        }

        @Override
        public void onImportFinish(AMLDatabaseImportResult result) {
            publishResult(result);
        }
    };

    /**
     * Returns the last result stored by publishResult.
     */
    public static AMLDatabaseImportResult getImportResult() {
        return WORK_RESULT.get();
    }


    public ImportVectorDataService() {
        super(ImportVectorDataService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (IMPORT_DATA_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(FILE_PATH_PARAM) && intent.hasExtra(IMPORT_MODE_PARAM)) {
                // Set before any check; each early return below is preceded by publishResult,
                // which clears the flag when it does publish.
                DOING_WORK.set(true);
                // Reset for each request because the field is reused between intents.
                isExtracted = false;
                pickedLocation = new File(intent.getStringExtra(FILE_PATH_PARAM));
                importMode = (AMLDatabaseImportMode) intent.getSerializableExtra(IMPORT_MODE_PARAM);

                if (!pickedLocation.exists()) {
                    publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
                    return;
                }

                if (isZipFile(pickedLocation)) {
                    if (FileHelper.isValidZipFile(pickedLocation)) {
                        isExtracted = true;
                        try {
                            final File extractedFilePath = prepareExtractPlace(pickedLocation);
                            pickedLocation = unzipFile(pickedLocation, extractedFilePath);
                            // pickedLocation ends as the extraction directory, not the value
                            // unzipFile returns, so the .mlas search below scans everything that
                            // was extracted.
                            pickedLocation = extractedFilePath;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // A missing file during extraction counts as no data, while any other
                            // I/O failure reports FAILED_ON_UNPACK.
                            publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            publishResult(AMLDatabaseImportResult.FAILED_ON_UNPACK);
                            return;
                        }
                    } else {
                        // Cleared so that the finish broadcast carries a null location for an
                        // invalid zip.
                        pickedLocation = null;
                        publishResult(AMLDatabaseImportResult.FAILED_ON_INVALID_ZIP);
                        return;
                    }
                } else if (isMlasFile(pickedLocation)) {
                    // Sibling files in the same directory are imported along with the picked file.
                    pickedLocation = pickedLocation.getParentFile();
                }

                // Holds one entry per .mlas file found, each entry being the file's parent
                // directory, so a directory holding two such files appears twice.
                List<File> packages = countMlasFiles(pickedLocation);
                String[] mLasVectorLayerNames;
                try {
                    mLasVectorLayerNames = QueryHelper.getMLasVectorLayerNames(getHelper());
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A failure to read layer names is reported with the same result as an I/O
                    // error during extraction.
                    publishResult(AMLDatabaseImportResult.FAILED_ON_UNPACK);
                    return;
                }
                // containsMlasLayer skips the layer name check for both wood update modes, but at
                // least one .mlas file is still required.
                if (packages.size() == 0 || !(containsMlasLayer(importMode, pickedLocation, mLasVectorLayerNames))) {
                    publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
                    return;
                }

                // Set only after all checks pass; from here on, publishResult suppresses the
                // results of every package except the last.
                packageTotal = packages.size();
                packageCounter = 0;

                for (int i = 0; i < packages.size(); i++) {
                    packageCounter++;
                    File file = packages.get(i);

                    // reconfigure actions for second and next files from archive
                    AMLDatabaseImportMode mode = importMode;
                    // EMPTY_MODE applies to the first package only: with three packages the modes
                    // run EMPTY_MODE, UPDATE_MODE, UPDATE_MODE.
                    if ((i != 0) && AMLDatabaseImportMode.EMPTY_MODE.equals(importMode)) {
                        mode = AMLDatabaseImportMode.UPDATE_MODE;
                    }


                    boolean forceWoodUpdate = false;
                    switch (mode) {
                        case EMPTY_MODE:
                        case UPDATE_MODE:
                            importData(file, mode, null);
                            break;
                        // No break: the forced mode sets forceWoodUpdate and then runs the
                        // UPDATE_WOOD_MODE branch, passing the flag on as skipVersionCheck.
                        case UPDATE_WOOD_MODE_FORCED:
                            forceWoodUpdate = true;
                        case UPDATE_WOOD_MODE:
                            List<AMLDatabaseWoodUpdateItem> woodUpdateList = checkIfWoodUpdateIsNecessary(file, forceWoodUpdate);
                            // A null or empty check list ends this package with
                            // FAILED_ON_INITIALIZATION, and the loop goes on with the next
                            // package.
                            if (woodUpdateList == null || woodUpdateList.size() == 0) {
                                publishResult(AMLDatabaseImportResult.FAILED_ON_INITIALIZATION);
                                break;
                            }

                            //we use only first detected package import result. All next import packages should be treated as same source
                            if (AMLDatabaseImportResult.SUCCESS.equals(woodUpdateList.get(0).result)) {
                                importData(file, mode, woodUpdateList);
                            } else {
                                // A first item that is not SUCCESS is published as it is, and this
                                // package is not imported.
                                publishResult(woodUpdateList.get(0).result);
                            }
                            break;
                    }
                }
                // Cleared here as well as in publishResult, so the flag is false once the loop
                // ends, whatever the tasks reported.
                DOING_WORK.set(false);
            }
        }
    }

    @Override
    protected void unzipProgressCallback(int processed, int total) {
        // Percentage by integer division: 50 of 200 entries gives 25; total must be above zero or
        // the division throws.
        publishProgress(String.format(Locale.ENGLISH, getString(R.string.data_import_zip_extract_progress_format), processed * 100 / total));
    }

    private void publishProgress(String message) {
        final StringBuilder msgSb = new StringBuilder();

        // With several packages, a header line comes first: the progress label, then " 2/3", then
        // an HTML <br>, then the message; a single package shows only the message.
        if (packageTotal > 1) {
            msgSb.append(String.format(getString(R.string.data_import_forestry_progress)));
            msgSb.append(' ').append(String.valueOf(packageCounter)).append('/').append(String.valueOf(packageTotal));
            msgSb.append("<br>");
        }
        msgSb.append(message);
        Intent i = new Intent(IMPORT_STATUS_ACTION);
        i.putExtra(IMPORT_PROGRESS_MSG_PARAM, msgSb.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void publishResult(AMLDatabaseImportResult result) {
        // With three packages, results reported while packageCounter is 1 or 2 are dropped; only
        // results reported while it is 3 are stored and broadcast.
        if (packageTotal > 1 && packageCounter != packageTotal) {
            return;
        }

        WORK_RESULT.set(result);
        // the result is out: a request that ends early with a failure is over too
        DOING_WORK.set(false);
        Intent i = new Intent(IMPORT_STATUS_ACTION);

        i.putExtra(IMPORT_FINISH_RESULT_PARAM, result);
        i.putExtra(IMPORT_FINISH_IS_FILE_EXTRACTED, this.isExtracted);
        // Absolute path of the resolved import directory, or null after an invalid zip.
        i.putExtra(IMPORT_FINISH_FILE_LOCATION, pickedLocation != null ? pickedLocation.getAbsolutePath() : null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }





    /**
     * A new task is created for each package using the service's database helper; the mode is the
     * one the loop chose, which may differ from the requested one.
     */
    private void importData(File importLocation, AMLDatabaseImportMode importMode, List<AMLDatabaseWoodUpdateItem> woodUpdateItems) {
        AMLDatabaseImportTask importTask = new AMLDatabaseImportTask(this, importFeedback, importMode, woodUpdateItems, getHelper());
        importTask.startImport(importLocation.getAbsolutePath());
    }

    private List<AMLDatabaseWoodUpdateItem> checkIfWoodUpdateIsNecessary(File importPath, boolean skipVersionCheck) {
        return AMLDatabaseWoodCheckTask.check(this.getResources(), importPath, skipVersionCheck);
    }


    /**
     * Walks the tree depth-first; a path that is not a directory yields an empty list, which
     * onHandleIntent treats as no data.
     */
    private List<File> countMlasFiles(File selectedPath) {

        if (!selectedPath.isDirectory()) {
            Log.w(TAG, "File: " + selectedPath.getAbsolutePath() + " is not a directory");
            return new ArrayList<File>();
        }

        List<File> filesList = new ArrayList<>();

        for (File f : selectedPath.listFiles()) {
            if (f.isDirectory()) {
                filesList.addAll(countMlasFiles(f));
            } else {
                // Case-sensitive suffix test with no dot, whereas isMlasFile compares the
                // extension ignoring case.
                if (f.getName().endsWith(MLAS_FILE_EXTENSION)) {
                    // The parent directory is stored rather than the file, because each package is
                    // imported from its directory.
                    filesList.add(f.getParentFile());
                }
            }
        }

        return filesList;

    }

    /**
     * True when any file in the tree starts with one of the layer names, compared
     * case-insensitively. Only UPDATE_WOOD_MODE and UPDATE_WOOD_MODE_FORCED skip the check.
     */
    private boolean containsMlasLayer(AMLDatabaseImportMode importMode, File selectedPath, String[] mlasLayerNames) {
        if (importMode.equals(AMLDatabaseImportMode.UPDATE_WOOD_MODE) || importMode.equals(AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED)) {
            //forestry file does not have mlas data inside
            return true;
        }

        if (!selectedPath.isDirectory()) {
            Log.w(TAG, "File: " + selectedPath.getAbsolutePath() + " is not a directory");
            return false;
        }

        // Recurses depth-first and returns on the first match, so the rest of the tree is not
        // read.
        for (File f : selectedPath.listFiles()) {
            if (f.isDirectory()) {
                if (containsMlasLayer(importMode, f, mlasLayerNames)) {
                    return true;
                }
            } else {
                for (String mLasLayerName : mlasLayerNames) {
                    // A layer name "Roads" matches a file named "roads_2.dbf" but not one named
                    // "old_roads.dbf".
                    if (f.getName().toLowerCase().startsWith(mLasLayerName.toLowerCase())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isMlasFile(File f) {
        return FileHelper.getExtensionOfFile(f).equalsIgnoreCase(MLAS_FILE_EXTENSION);
    }

}
