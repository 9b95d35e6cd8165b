/*
 * Runs a SaveFileTask for a request supplied by the subclass, shows a progress bar and a cancel
 * button, and finishes with a result code once the task reports back. On first creation it starts
 * the task; after a configuration change it takes the task retained through
 * onRetainNonConfigurationInstance and rebinds it to this instance instead of starting a new copy.
 * Subclasses supply the title and the request and may supply result data for success.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.norveno.android.libs.commons.R;

/**
 * Base class for file download/upload activities. Provides progress bar and cancel button.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
abstract class TransferFileByUriBaseActivity extends Activity implements SaveFileFeedback, View.OnClickListener {

    public static final String SOURCE_KEY = "source_key";
    public static final String DESTINATION_KEY = "destination_key";

    private ProgressBar saveFileProgress;
    private SaveFileTask saveFileTask;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file);
        findViewById(R.id.save_file_cancel).setOnClickListener(this);
        saveFileProgress = findViewById(R.id.save_file_progress);
        TextView title = findViewById(R.id.save_file_title);
        title.setText(getTitleText());
        // A non-null value is the task handed over by the previous instance, so the copy continues
        // instead of restarting.
        Object retainedTask = getLastNonConfigurationInstance();
        if(retainedTask == null) {
            startSaveTask();
        } else {
            saveFileTask = (SaveFileTask)retainedTask;
            saveFileTask.updateContext(getContentResolver(), this);
        }

    }

    private void startSaveTask() {
        saveFileTask = new SaveFileTask(getContentResolver(), this);
        saveFileTask.execute(prepareParams());
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if(saveFileTask != null) {
            return saveFileTask;
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        // The bar stays indeterminate until the first percentage arrives.
        saveFileProgress.setIndeterminate(true);
    }

    @Override
    public void onProgressChanged(SaveFileTaskProgress progressInfo) {
        if(saveFileProgress.isIndeterminate()) {
            saveFileProgress.setIndeterminate(false);
        }
        saveFileProgress.setProgress(progressInfo.progress);
    }

    @Override
    public void onPostExecute(SaveFileResult result) {
        // SUCCESS gives RESULT_OK with the subclass's optional data; any other result gives
        // RESULT_CANCELED. A toast is shown in both cases before finishing.
        if(SaveFileResult.SaveFileResultEnum.SUCCESS.equals(result.result)) {
            setResult(Activity.RESULT_OK, prepareSuccessResultIntentData(result));
            Toast.makeText(this, R.string.intent_picker_save_on_device_success, Toast.LENGTH_LONG).show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            Toast.makeText(this, R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Because the task's callbacks check isCancelled, no onPostExecute arrives after this, so
        // the cancel result is set here directly.
        saveFileTask.cancel(true);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @StringRes
    abstract protected Integer getTitleText();

    protected abstract SaveFileRequest prepareParams();

    /**
     * The default of null gives RESULT_OK with no data.
     */
    protected Intent prepareSuccessResultIntentData(SaveFileResult result) {
        return null;
    }
}
