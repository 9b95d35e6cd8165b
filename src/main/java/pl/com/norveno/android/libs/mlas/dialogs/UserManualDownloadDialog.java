/*
 * Shows a dialog for a DownloadManager download, whose id it receives in its arguments, and
 * removes that download when the user taps cancel or presses back. On re-creation the id is read
 * from saved state, otherwise from the arguments. onSaveInstanceState writes the id back under the
 * same key, so the fragment keeps pointing at the same download across re-creation.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import pl.com.norveno.android.libs.mlas.R;

public class UserManualDownloadDialog extends DialogFragment implements DialogInterface.OnKeyListener {

	public static final String TAG = UserManualDownloadDialog.class.getSimpleName();
	
	/**
	 * The same key is used for both the arguments bundle and the saved state.
	 */
	public static final String DOWNLOAD_ID_KEY = "downloadIdKey";
	
	private long downloadId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			this.downloadId = savedInstanceState.getLong(DOWNLOAD_ID_KEY);
		} else {
			this.downloadId = getArguments().getLong(DOWNLOAD_ID_KEY);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		builder.setView(inflater.inflate(R.layout.dialog_user_manual_download, null))
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelDownload();
				}
			});
		
		AlertDialog dialog = builder.create();
		
		// Together with the key listener, this keeps stray touches from closing the dialog without
		// the download being removed.
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnKeyListener(this);
		
		return dialog;
	}

	private void cancelDownload() {
		DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		// remove cancels the download and deletes any file it has already written.
		downloadManager.remove(downloadId);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(DOWNLOAD_ID_KEY, downloadId);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelDownload();
			// Returning true consumes the key, so back does not close the dialog by itself.
			return true;
		} else {
			return false;
		}
	}

}
