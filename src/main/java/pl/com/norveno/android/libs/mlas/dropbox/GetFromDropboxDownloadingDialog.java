/*
 * Shows download progress as a bar, a percent text and a "done / total" size text, all fed by
 * GetFromDropboxDownloadFile. Widgets and values live in static fields, so the setters act on the
 * most recently created view. They need onCreateView to have run, and setMessage also needs the
 * Dialog. Title, format, max and progress are saved in onSaveInstanceState and applied again when
 * the view is recreated.
 */
package pl.com.norveno.android.libs.mlas.dropbox;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;

public class GetFromDropboxDownloadingDialog extends DialogFragment {
    private static final String DIALOG_TITLE = "get_from_dropbox_dialog_title";
    private static final String DIALOG_PROGRESS_FORMAT = "get_from_dropbox_progressNumberFormat";
    private static final String DIALOG_PROGRESS_MAX = "get_from_dropbox_max";
    private static final String DIALOG_PROGRESS = "get_from_dropbox_progress";
    View view;
    static String title;
    /**
     * Static, so every instance shares these views, and each onCreateView replaces them.
     */
    private static ProgressBar progress;
    private static TextView precent;
    private static TextView value;
    private static int max;
    private static String progressNumberFormat;

    public GetFromDropboxDownloadingDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.dialog_dropbox_download, container, false);
        progress = (ProgressBar) this.view.findViewById(R.id.progressBar);
        precent = (TextView) this.view.findViewById(R.id.precent);
        value = (TextView) this.view.findViewById(R.id.value);
        // The default close action cancels the GetFromDropboxDownloadFile returned by
        // GetFromDropboxDialog.getAsyncTask; setButtonOnClickListener can replace it.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((GetFromDropboxDownloadFile) GetFromDropboxDialog.getAsyncTask()).downloadCancel();
            }
        });
        // Max is restored before progress because the percent text divides by it.
        if (savedInstanceState != null) {
            setMessage(savedInstanceState.getString(DIALOG_TITLE));
            setProgressNumberFormat(savedInstanceState.getString(DIALOG_PROGRESS_FORMAT));
            setMax(savedInstanceState.getInt(DIALOG_PROGRESS_MAX));
            setProgress(savedInstanceState.getInt(DIALOG_PROGRESS));
        }
        return this.view;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(DIALOG_TITLE, title);
        outState.putInt(DIALOG_PROGRESS, getProgress().getProgress());
        outState.putString(DIALOG_PROGRESS_FORMAT, progressNumberFormat);
        outState.putInt(DIALOG_PROGRESS_MAX, max);
        super.onSaveInstanceState(outState);
    }

    private static ProgressBar getProgress() {
        return progress;
    }

    /**
     * The bar, the percent text and the size text all update from the same count in kB, as max.
     */
    public void setProgress(int kBytes) {
        getProgress().setProgress(kBytes);
        setPrecent(kBytes);
        // kB are turned back into bytes with long math, so large totals do not overflow int.
        setValue(StorageHelper.bytesToHumanReadable(kBytes * 1024L) + " / " + StorageHelper.bytesToHumanReadable(max * 1024L));
    }

    private static void setValue(String text) {
        value.setText(String.valueOf(text));
    }

    private void setPrecent(int bytes) {
        // Truncated percent of max: 512 of 2048 gives 25.
        precent.setText(String.valueOf((int) ((double) bytes / max * 100.0D)) + precent.getContext().getString(R.string.getFromDropboxDownloadFilePrecent));
    }

    public void onPause() {
        super.onPause();
    }

    public void setMessage(String message) {
        title = message;
        getDialog().setTitle(message);
    }

    public void setMax(int newMax) {
        max = newMax;
        getProgress().setMax(newMax);
    }

    public void setProgressNumberFormat(String format) {
        // Only stored, so it can be saved with the state.
        progressNumberFormat = format;
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        view.findViewById(R.id.close).setOnClickListener(listener);
    }
}
