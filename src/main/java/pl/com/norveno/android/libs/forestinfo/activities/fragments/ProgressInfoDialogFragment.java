/*
 * Shows a progress message in a title-less dialog and defers any dismiss requested after the state
 * has been saved. Between onSaveInstanceState and onResume, dismiss only records the request, both
 * in a field and in the saved bundle, and onResume then performs the real dismiss. The message
 * text is stored in the bundle so that a recreated dialog shows it again.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import pl.com.norveno.android.libs.forestinfo.R;

public class ProgressInfoDialogFragment extends DialogFragment {
    public static final String TAG = "ProgressInfoDialogFragment";
    private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";
    private static final String WAS_DISMISSED_KEY = "progressInfoDialog.WasDismissed";

    private String progressInfo = null;
    private TextView progressInfoText;
    private boolean wasDismissed = false;
    private boolean wasSavedInstanceState = false;
    private Bundle savedState = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_info_dialog, container);

        progressInfoText = (TextView) view.findViewById(R.id.progress_info_progressInfoText);
        if(savedInstanceState != null) {
            progressInfoText.setText(savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY));
            // The two flags are combined with OR, so a dismiss recorded either on this instance or
            // in the bundle still stands.
            wasDismissed = wasDismissed || savedInstanceState.getBoolean(WAS_DISMISSED_KEY, false);
        } else if(progressInfo != null) {
            progressInfoText.setText(progressInfo);
        }

        // Removes the dialog's title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    /**
     * Sets the progress message shown in the dialog.
     */
    public void setProgressInfo(String progressInfo) {
        // The text is kept so onCreateView can apply it if the view does not exist yet.
        this.progressInfo = progressInfo;
        if(progressInfoText != null) {
            progressInfoText.setText(progressInfo);
        }
    }

    @Override
    public void dismiss() {
        wasDismissed = true;
        // After the state has been saved, the real dismiss is skipped. The request is only marked
        // here and carried out in onResume.
        if(wasSavedInstanceState) {
            if(savedState != null) {
                // Marks the already-saved bundle too, so a dialog recreated from it also dismisses
                // itself.
                savedState.putBoolean(WAS_DISMISSED_KEY, true);
            }
            return;
        }

        super.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saving is over, so the next dismiss call can act directly.
        wasSavedInstanceState = false;
        if(wasDismissed) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        wasSavedInstanceState = true;
        super.onSaveInstanceState(outState);
        outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfoText.getText().toString());
        outState.putBoolean(WAS_DISMISSED_KEY, wasDismissed);
        // The bundle is kept so a later dismiss can mark it as dismissed.
        savedState = outState;
    }
}
