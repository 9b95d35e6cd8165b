/*
 * Tells the user their stored key does not match and offers three ways forward, each sent to
 * NotesSyncActivity as a broadcast. "Generate" sends notesForceRegistration, and the activity
 * restarts the service with FORCE_REGISTRATION. "Read" sends showFilePickerForKey so the activity
 * opens a picker to import a key file. "Cancel" or Back sends the cancel action, and the activity
 * finishes.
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

public class PublicKeyMismatchDialog extends DialogFragment
{
	public static final String TAG = "PublicKeyMismatchDialog";
	/**
	 * Argument key for a replacement message resource id. The activity sets it to the
	 * import-failed string after a failed key import.
	 */
	public static final String MESSAGE_ID_KEY = "messageIdKey";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The default message is used when no arguments are set or the key is missing.
		Integer messageId = R.string.notes_sync_key_recover;
		
		if(getArguments() != null && getArguments().containsKey(MESSAGE_ID_KEY))
		{
			messageId = getArguments().getInt(MESSAGE_ID_KEY, messageId);
		}
		
		Dialog dialog = new AlertDialog.Builder(getActivity())
			.setMessage(messageId)
			.setPositiveButton(R.string.notes_sync_key_generate, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					broadcastResult(true);
				}
			})
			.setNeutralButton(R.string.notes_sync_key_read, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The picker is opened by the activity, not by this dialog, because the
					// activity receives the picked file and runs the import.
					startFilePicker();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					broadcastResult(false);
				}
			})
			.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
			{
				// Both Back events are consumed so the dialog never closes by default handling.
				// Only the release sends the cancel broadcast.
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					if(keyEvent.getAction() == KeyEvent.ACTION_UP)
					{
						broadcastResult(false);
					}
					return true;
				}
				return false;
			}
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	private void startFilePicker()
	{
		Intent intent = new Intent();
		intent.setAction("showFilePickerForKey");
		this.getActivity().sendBroadcast(intent);
	}
	
	private void broadcastResult(boolean forceRegistration)
	{
		Intent intent = new Intent();
		// Generate maps to forced registration. Every other answer maps to the activity's shared
		// cancel action.
		intent.setAction(forceRegistration ? "notesForceRegistration"
						: NotesSyncActivity.ACTION_REQUEST_CANCELED);
		getActivity().sendBroadcast(intent);
	}
}
