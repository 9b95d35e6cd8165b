/*
 * Shows an alert for a failed import with a warning icon and one close button. The first creation
 * reads a string resource id from the arguments; the resolved text is saved under the same key and
 * read back after a recreate.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

public class ImportErrorDialogFragment extends DialogFragment {

	public static final String IMPORT_DIALOG_MSG_KEY = "importDialogMsgKey";
	public static final String TAG = ImportErrorDialogFragment.class.getSimpleName();
	private String msg;
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			msg = savedInstanceState.getString(IMPORT_DIALOG_MSG_KEY);
		} else {
			// Arguments must be set; a missing key gives id 0, which getString cannot resolve.
			msg = getString(getArguments().getInt(IMPORT_DIALOG_MSG_KEY));
		}

        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.import_data_service_error_title)
        .setIcon(R.drawable.ic_action_warning)
        .setMessage(msg)
        .setNeutralButton(R.string.close, null)
		.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(IMPORT_DIALOG_MSG_KEY, msg);
		super.onSaveInstanceState(outState);
	}

}
