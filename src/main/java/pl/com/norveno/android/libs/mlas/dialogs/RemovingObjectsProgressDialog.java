/*
 * Shows a cancelable, message-only alert saying that objects are being removed. It has no buttons
 * or progress value, so it stays up until it is dismissed or the user cancels it.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

public class RemovingObjectsProgressDialog extends DialogFragment{

    public static final String TAG = "RemovingObjectsProgressDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage( R.string.data_dialog_remove_in_progress)
                .setCancelable(true)
                .create();
    }
}
