/*
 * Shows a cancelable, buttonless dialog holding a single string message.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

public class UpdateProgressDialog extends DialogFragment {

	public static final String TAG = UpdateProgressDialog.class.getSimpleName();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.dialog_connecting)
			.setCancelable(true)
			.create();
	}
	
}
