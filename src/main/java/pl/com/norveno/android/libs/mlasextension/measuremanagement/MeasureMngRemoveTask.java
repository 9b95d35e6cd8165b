/*
 * Deletes the rows of a list of measurement tables in the background, first removing each table's
 * multimedia, and reports progress and the result to a feedback object. The screen orientation is
 * locked in onPreExecute and unlocked in onPostExecute, so the bound activity stays the same while
 * the task runs. The meta database helper is obtained lazily from the current activity and
 * released both when the context is rebound and after the task finishes.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngRemoveTask extends AsyncTask<List<String>,String,  MeasureMngTaskResult> implements MeasureMngCommonTask{

    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.CLEAR_LAYER_TASK;


    private Activity activity;

    private MetaDatabaseHelper helper;

    private MeasureMngTaskFeedback measureMngFeedback;

    private File multimediaDir;



    public MeasureMngRemoveTask(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
        updateContext(activity, measureMngFeedback);
    }

    @Override
    public void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        // Releases the cached helper, so the next getMetaHelper call obtains one from the new
        // activity.
        clearHelper();
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {

        multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(),
                activity.getString(R.string.multimedia_dir));

        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(List<String>... params) {


        // Only the first list passed to execute is read.
        List<String> tablesNames = params[0];

        publishProgress(activity.getString(R.string.data_dialog_remove_in_progress));


        for (int i = 0; i < tablesNames.size(); i++) {
            try {
                // The percentage is taken before each table, so for 4 tables it reads 0, 25, 50
                // and 75; integer division truncates, so 1 of 3 gives 33.
                publishProgress(String.format(Locale.ENGLISH, activity.getString(R.string.data_dialog_remove_multimedia_in_progress), i * 100 / tablesNames.size()));
                MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), getMetaHelper(), tablesNames.get(i));
            } catch (SQLException e) {
                // A failed multimedia removal is only logged; the loop goes on, and that table's
                // rows are still removed below.
                e.printStackTrace();
            }
        }

        // Rows are removed for all listed tables in one call, after the multimedia loop has
        // finished.
        AMLDatabase.getInstance().removeTableItems(tablesNames);

        return new MeasureMngTaskResult(true, activity.getString(R.string.data_dialog_remove_success));
    }

    /**
     * Reused across loop iterations, so the helper is acquired once per run; each acquisition is
     * paired with a release in clearHelper.
     */
    private MetaDatabaseHelper getMetaHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        }
        return helper;
    }

    private void clearHelper() {
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult measureMngTaskResult) {
        measureMngFeedback.onTaskFinish(TAG, measureMngTaskResult.success, measureMngTaskResult.resultMsg);
        clearHelper();

        ScreenOrientationHelper.unlockScreenOrientation(activity);
        super.onPostExecute(measureMngTaskResult);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }
}
