/*
 * Shows a help dialog with a "do not show again" checkbox, and writes the checkbox state straight
 * to AppProperties on every toggle. The choice is also kept in a static field, so each instance
 * created in the same process starts with the checkbox as it was last left. Tapping outside
 * cancels the dialog, and onCancel forwards the cancel to cancelListener when one is set.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class StartupHelpDialog extends DialogFragment {

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Being static, this outlives the fragment and is shared by all instances. It starts false in
     * each new process, because nothing shown here reads the stored property back.
     */
    private static boolean doNotShowStartupHelp = false;

    private static CompoundButton.OnCheckedChangeListener doNotShowThisAgainCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            doNotShowStartupHelp = isChecked;

            AppProperties.getInstance().setStartupNoDataDoNotShowHelpDialog(doNotShowStartupHelp);
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.common_info_not_show_again, null);

        CheckBox doNotShowThisAgainCheckBox = (CheckBox) dialogView
                .findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
        doNotShowThisAgainCheckBox.setOnCheckedChangeListener(doNotShowThisAgainCheckedChangeListener);
        doNotShowThisAgainCheckBox.setVisibility(View.VISIBLE);
        // Because the listener is attached first, checking the box here fires it when the value
        // changes, which writes the same value back to AppProperties.
        doNotShowThisAgainCheckBox.setChecked(doNotShowStartupHelp);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.startup_no_data_help_title)
                .setNeutralButton(R.string.close, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

}
