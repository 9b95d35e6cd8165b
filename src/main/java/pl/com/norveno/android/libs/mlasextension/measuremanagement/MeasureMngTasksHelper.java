/*
 * Starts the measurement import, unzip, export and clear tasks for one activity and keeps a
 * reference to the last one started. That reference can be handed back and rebound after the
 * activity changes. Each start replaces currentTask and passes this helper's activity and feedback
 * to the new task.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngTasksHelper {

    private static final String ZIP_FILE_EXT = "zip";

    private final Activity activity;
    private MeasureMngCommonTask currentTask;

    private final MeasureMngTaskFeedback measureMngFeedback;


    public MeasureMngTasksHelper(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    /**
     * The comparison ignores case, so a file named DATA.ZIP counts as a zip.
     */
    public static boolean isZip(File file){
        return FileHelper.getExtensionOfFile(file).equalsIgnoreCase(ZIP_FILE_EXT);
    }

    public MeasureMngCommonTask getCurrentTask(){
        return currentTask;
    }

    /**
     * Rebinds a task taken from getCurrentTask of an earlier helper to this helper's activity and
     * feedback through updateContext.
     */
    public void setRecoveredTask(MeasureMngCommonTask task){
        currentTask = task;
        currentTask.updateContext(activity,measureMngFeedback);
    }

    /**
     * Zip files go to the unzip task and all other files go straight to the import task; the same
     * flag decides whether the input is removed afterwards.
     */
    public void syncMeasurement(File file, boolean removeAfterUnzip) {
        if (isZip(file))
            unzipFile(file, removeAfterUnzip);
        else startImport(file, removeAfterUnzip);
    }

    private void unzipFile(File fileToUnZip,boolean removeAfterUnzip) {
        currentTask = new MeasureMngUnzipTask(activity, measureMngFeedback,removeAfterUnzip);
        ((MeasureMngUnzipTask)currentTask).execute(fileToUnZip);

    }

    private void startImport(File fileWithMeasurement,boolean removeAfterImport) {
        currentTask = new MeasureMngImportTask(activity, measureMngFeedback,removeAfterImport);
        ((MeasureMngImportTask)currentTask).execute(fileWithMeasurement);
    }


    public void exportMeasurement(String[] tablesToExport, boolean fastExport, ExportFilterParameters exportFilterParameters) {

        // The multimedia directory uses the same base path and resource name that the remove task
        // builds in its onPreExecute.
        currentTask = new MeasureMngExportTask(activity, measureMngFeedback,
                new File(AppProperties.getInstance().getBaseFilePath(), activity.getString(R.string.multimedia_dir)),
                fastExport, exportFilterParameters);

        ((MeasureMngExportTask)currentTask).execute(tablesToExport);
    }


    public void clearMeasurement(List<String> tablesToClear) {
        currentTask = new MeasureMngRemoveTask(activity, measureMngFeedback);
        ((MeasureMngRemoveTask)currentTask).execute(tablesToClear);
    }


}
