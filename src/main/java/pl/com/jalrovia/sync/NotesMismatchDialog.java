/*
 * Asks whether inconsistent notes should be replaced and sends the answer to NotesSyncActivity as
 * a broadcast. "Yes" sends replaceInconsistent, and the activity restarts the sync service with
 * REPLACE_INCONSISTENT. "No" or Back sends the cancel action and then calls
 * NoteSynchronizationHelper.removeRejectedJson().
 */
package pl.com.jalrovia.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteSynchronizationHelper;

public class NotesMismatchDialog extends DialogFragment
{
	public static final String TAG = "NotesMismatchDialog";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new AlertDialog.Builder(getActivity())
			.setMessage(R.string.notes_sync_incompatible_notes)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					broadcastResult(true);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					broadcastResult(false);
					NoteSynchronizationHelper.removeRejectedJson();
				}
			})
			.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
			{
				// Both Back events are consumed so the key never falls through to default
				// handling. Only the up event sends the cancel broadcast and calls the helper,
				// which happens once per press.
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					if(keyEvent.getAction() != KeyEvent.ACTION_UP)
						return true;
					broadcastResult(false);
					NoteSynchronizationHelper.removeRejectedJson();
					return true;
				}
				return false;
			}
		});
		// With cancelling turned off, the buttons and the Back handler above are the only ways to
		// close the dialog, and each of them broadcasts an answer.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	private void broadcastResult(boolean replace)
	{
		Intent intent = new Intent();
		// "replaceInconsistent" must match the action registered in NotesSyncActivity.onStart.
		intent.setAction(replace ? "replaceInconsistent" : NotesSyncActivity.ACTION_REQUEST_CANCELED);
		getActivity().sendBroadcast(intent);
	}
}
