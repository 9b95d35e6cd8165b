package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Tells the user that the project files were not found where they were, so the project was
 * opened again in the default location.
 */
public class ProjectFilesDisappearedDialog extends DialogFragment {

	public static final String TAG = ProjectFilesDisappearedDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_warning)
				.setMessage(R.string.project_files_disappeared_message)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
