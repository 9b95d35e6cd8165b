/*
 * Runs one note-synchronization session on screen and ends with an OK or canceled result carrying
 * a message. On every start it starts and binds NotesSynchronizationService. It then reacts to
 * broadcast actions: progress and completion come from the service, and the three prompt dialogs
 * answer either by restarting the service with a different SynchronizationStartParam or by
 * cancelling. A key file chosen in a picker is imported and the sync re-runs. The licence and the
 * progress bar state are kept across recreation in the saved Bundle. The receiver lives from
 * onStart to onStop, so broadcasts are handled only while the activity is started.
 */
package pl.com.jalrovia.sync;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.NoteSyncProgress;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.services.NotesSynchronizationService;
import pl.com.jalrovia.sync.services.SynchronizationServiceState;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;

public class NotesSyncActivity extends Activity implements NewFilePickerDialog.NewOnFilePickedListener
{
	/**
	 * Ties the system file picker launched in showFilePickerForKey to the check in
	 * onActivityResult.
	 */
	private static final Integer FILE_PICKER_REQUEST_CODE = 7337;
	/**
	 * Shared with the three dialogs, which send it when the user declines. The receiver answers it
	 * by finishing with RESULT_CANCELED.
	 */
	public static final String ACTION_REQUEST_CANCELED = "requestCancelled";
	private TextView statusMsg;
	private ProgressBar progressBar;
	
	private static final String LICENCE_STATE_KEY = "licenceStateKey";
	private static final String PROGRESS_STATE_KEY = "progressStateKey";
	private static final String PROGRESS_VISIBILITY_KEY = "progressVisibilityKey";
	
	/**
	 * Login passed to the service with every start. It is read from the launching intent on first
	 * creation and from the saved Bundle after recreation.
	 */
	private String licence;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The pending-sync flag is cleared as soon as the screen opens, whatever the outcome of
		// this session.
		NoteSettingsPersister.setNotesSyncNeeded(this, false);
		
		setTitle(R.string.notes_sync_title);
		setContentView(R.layout.activity_notes_sync);
		
		this.statusMsg = (TextView) this.findViewById(R.id.notes_sync_statusMsg);
		this.progressBar = (ProgressBar) this.findViewById(R.id.notes_sync_progressbar);
		
		// Starts in indeterminate mode with the connecting message. Saved state, if any, then
		// overwrites this.
		this.updateProgressView(-1, -1, R.string.notes_sync_connecting);
		
		clearNotification();
		
		// A Bundle without the progress key is treated like a first launch, so the licence is read
		// from the intent instead.
		if(savedInstanceState != null && savedInstanceState.containsKey(PROGRESS_STATE_KEY))
		{
			NoteSyncProgress progress = savedInstanceState.getParcelable(PROGRESS_STATE_KEY);
			this.updateProgressView(progress.progress, progress.max, progress.messageId);
			this.switchProgressViewVisibility(savedInstanceState.getBoolean(PROGRESS_VISIBILITY_KEY));
			this.licence = savedInstanceState.getString(LICENCE_STATE_KEY);
		}
		else
		{
			this.licence = getIntent().getStringExtra("licence");
		}
	}
	
	private void clearNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification is cancelled by the same string resource id that serves as its
		// notification id.
		notificationManager.cancel(R.string.notes_sync_note_notification_content);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putString(LICENCE_STATE_KEY, this.licence);
		// Snapshots the bar's current numbers and the displayed text so onCreate can restore the
		// same view after recreation.
		outState.putParcelable(PROGRESS_STATE_KEY, new NoteSyncProgress(this.progressBar.getProgress(),
							this.progressBar.getMax(), this.statusMsg.getText().toString()));
		outState.putBoolean(PROGRESS_VISIBILITY_KEY, this.progressBar.getVisibility() == View.VISIBLE);
	}
	
	private BroadcastReceiver syncReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Dispatches on the action string. Each branch matches one action registered in
			// onStart.
			if(intent.getAction().equals("actionProgress"))
			{
				NoteSyncProgress progress = (NoteSyncProgress)intent.getParcelableExtra("progressStateKey");
				updateProgressView(progress.progress, progress.max, progress.messageId);
			}
			else if(intent.getAction().equals("notesForceRegistration"))
			{
				// The three branches below restart the service in the mode chosen in a dialog.
				// They also show the progress views again, because the dialog hid them.
				startSyncService(SynchronizationStartParam.FORCE_REGISTRATION);
				switchProgressViewVisibility(true);
			}
			else if(intent.getAction().equals("replaceInconsistent"))
			{
				startSyncService(SynchronizationStartParam.REPLACE_INCONSISTENT);
				switchProgressViewVisibility(true);
			}
			else if(intent.getAction().equals("removeDisabled"))
			{
				startSyncService(SynchronizationStartParam.REMOVE_DISABLED);
				switchProgressViewVisibility(true);
			}
			else if(intent.getAction().equals("showFilePickerForKey"))
			{
				showFilePickerForKey();
			}
			else if(intent.getAction().equals(NotesSyncActivity.ACTION_REQUEST_CANCELED))
			{
				// The cancel path returns the cancel string as the result message and stops the
				// service before finishing.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("actionFinishResultMessageKey",
						getString(R.string.notes_sync_cancel));
				NotesSyncActivity.this.setResult(Activity.RESULT_CANCELED, resultIntent);
				
				stopService();
				finish();
			}
			else if(intent.getAction().equals("actionFinished"))
			{
				// Prompts are checked before success. Key mismatch wins over notes mismatch, which
				// wins over disabled notes. Each prompt returns without finishing, so the session
				// stays open for the user's answer.
				if(intent.getBooleanExtra("actionPublicKeyMismatch", false))
				{
					showKeyMismatchDialog(false);
					return;
				}
				else if(intent.getBooleanExtra("actionNotesMismatch", false))
				{
					showNotesMismatchDialog();
					return;
				}
				else if(intent.getBooleanExtra("keyDisabledNotes", false))
				{
					showDisabledNotesDialog();
					return;
				}
				
				if(intent.getBooleanExtra("actionFinishResultKey", false))
				{
					Intent resultIntent = new Intent();
					// newKeypairGenerated is copied to the caller only if the service sent it, so
					// callers can tell an absent value from false.
					if(intent.hasExtra("newKeypairGenerated"))
					{
						resultIntent.putExtra("newKeypairGenerated",
								intent.getBooleanExtra("newKeypairGenerated", false));
					}
					showPositiveResult(intent.getStringExtra("actionFinishResultMessageKey"),
							resultIntent);
				}
				else
				{
					showNegativeResult(intent.getStringExtra("actionFinishResultMessageKey"));
				}
			}
		};
	};
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("actionProgress");
		intentFilter.addAction("actionFinished");
		intentFilter.addAction("removeDisabled");
		intentFilter.addAction("actionPublicKeyMismatch");
		intentFilter.addAction("showFilePickerForKey");
		intentFilter.addAction("replaceInconsistent");
		intentFilter.addAction("notesForceRegistration");
		intentFilter.addAction(ACTION_REQUEST_CANCELED);
		// Only senders holding the app's signature permission (the app's own service and dialogs)
		// reach the receiver.
		this.registerReceiver(this.syncReceiver, intentFilter, getPackageName() + ".permission.NOTES_SYNC", null);
		
		// The sync is requested on every start, including a return from the background. The bind
		// callback in mConnection then decides from the service's last state whether to actually
		// begin.
		this.startSyncService(SynchronizationStartParam.SYNCHRONIZE);
	};
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Pairs with the registration and binding done in onStart and startSyncService, so nothing
		// stays registered or bound while stopped.
		this.unregisterReceiver(this.syncReceiver);
		
		this.unbindService(mConnection);
	};
	
	/**
	 * The bar and the message are always shown or hidden together. Dialogs hide them, and actions
	 * that restart the service show them.
	 */
	private void switchProgressViewVisibility(boolean visible)
	{
		this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.statusMsg.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void updateProgressView(int progress, int max, Integer messageId)
	{
		// Resolves the string resource first, then delegates to the String overload.
		this.updateProgressView(progress, max, this.getString(messageId));
	}
	
	private void updateProgressView(int progress, int max, String message)
	{
		// A null message leaves the previous text in place and only updates the bar.
		if(message != null)
		{
			this.statusMsg.setText(message);
		}
		
		// A value of -1 in either position means the total is unknown. For example, (3, 10) gives
		// a determinate bar at 3 of 10, while (-1, 10) switches to indeterminate.
		if(progress != -1 && max != -1)
		{
			// The bar is reset only when the numbers differ from what it already shows.
			if(progress != this.progressBar.getProgress() || max != this.progressBar.getMax())
			{
				this.progressBar.setIndeterminate(false);
				this.progressBar.setMax(max);
				this.progressBar.setProgress(progress);
			}
		}
		else
		{
			this.progressBar.setIndeterminate(true);
		}
	}
	
	private void startSyncService(SynchronizationStartParam param)
	{
		// The service is started as well as bound, so it keeps running after unbindService in
		// onStop. The start option and licence travel as extras.
		Intent intent = new Intent(this, NotesSynchronizationService.class);
		intent.putExtra("serviceStartOption", param);
		intent.putExtra("notesLicenceLogin", this.licence);
		this.startService(intent);
		// The bind is what makes mConnection.onServiceConnected run, and that callback picks the
		// next step from the service state.
		this.bindService(new Intent(this, NotesSynchronizationService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void showFilePickerForKey()
	{
		// On KitKat and later the system picker is used with no type filter, and its result
		// arrives in onActivityResult. Older versions use an in-app dialog limited to .crt files,
		// whose result arrives in onFilePicked.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			//open systems file selector (KitKat or above)
			FilePickerHelper.selectFileToDownload(this, FilePickerTypes.ALL,
					FILE_PICKER_REQUEST_CODE);
		}
		else
		{
			//open file picker dialog. Restricted to .crt files
			String[] filterExtensions = { "crt" };
			Bundle filePickerSettings = new Bundle(2);
			filePickerSettings.putInt("pickerType", 1);
			filePickerSettings.putStringArray("filterExtensions", filterExtensions);
			filePickerSettings.putBoolean("cancelOnTouchOutside", false);
			NewFilePickerDialog newFilePickerDialog = new NewFilePickerDialog();
			newFilePickerDialog.setArguments(filePickerSettings);
			newFilePickerDialog.show(getFragmentManager(), NewFilePickerDialog.class.getSimpleName());
		}
	}
	
	private void showDisabledNotesDialog()
	{
		this.switchProgressViewVisibility(false);
		
		// Any earlier copy of the dialog is removed before a new one is added, so repeated finish
		// broadcasts do not stack dialogs.
		Fragment previousDialog = getFragmentManager().findFragmentByTag(DisabledNotesDialog.TAG);
		if(previousDialog != null)
		{
			getFragmentManager().beginTransaction().remove(previousDialog).commit();
		}
		
		getFragmentManager().beginTransaction().add(new DisabledNotesDialog(), DisabledNotesDialog.TAG).commit();
	}
	
	private void showNotesMismatchDialog()
	{
		this.switchProgressViewVisibility(false);
		
		Fragment previousDialog = getFragmentManager().findFragmentByTag(NotesMismatchDialog.TAG);
		if(previousDialog != null)
		{
			getFragmentManager().beginTransaction().remove(previousDialog).commit();
		}
		
		getFragmentManager().beginTransaction().add(new NotesMismatchDialog(), NotesMismatchDialog.TAG).commit();
	}
	
	private void showKeyMismatchDialog(boolean showImportError)
	{
		// The key prompt is skipped while the in-app picker fragment is present, so it does not
		// cover a pick in progress.
		if(this.isFilePickerOpened())
		{
			return;
		}
		
		this.switchProgressViewVisibility(false);
		
		Fragment previousDialog = getFragmentManager().findFragmentByTag(PublicKeyMismatchDialog.TAG);
		if(previousDialog != null)
		{
			getFragmentManager().beginTransaction().remove(previousDialog).commit();
		}
		
		PublicKeyMismatchDialog dialog = new PublicKeyMismatchDialog();
		// Without arguments the dialog shows its default message. true switches it to the
		// import-failed text.
		if(showImportError)
		{
			Bundle arguments = new Bundle();
			arguments.putInt(PublicKeyMismatchDialog.MESSAGE_ID_KEY, R.string.notes_sync_key_import_failed);
			dialog.setArguments(arguments);
		}
		getFragmentManager().beginTransaction().add(dialog, PublicKeyMismatchDialog.TAG).commit();
	}
	
	private boolean isFilePickerOpened()
	{
		return getFragmentManager().findFragmentByTag(NewFilePickerDialog.class.getSimpleName()) != null;
	}
	
	
	private void showPositiveResult(String message, Intent optionalIntent)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		// A null intent sets RESULT_OK with no data. This is the case when the result comes from
		// the bind callback rather than from a broadcast.
		if(optionalIntent != null)
		{
			this.setResult(RESULT_OK, optionalIntent);
		}
		else
		{
			this.setResult(RESULT_OK);
		}
		
		this.stopService();
		
		this.finish();
	}
	
	private void showNegativeResult(String message)
	{
		Intent result = new Intent();
		result.putExtra("actionFinishResultMessageKey", message);
		this.setResult(Activity.RESULT_CANCELED, result);
		
		this.stopService();
		
		this.finish();
	}
	
	private void stopService()
	{
		this.stopService(new Intent(this, NotesSynchronizationService.class));
	}
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast assumes the service runs in this process and returns its LocalBinder.
			NotesSynchronizationService.LocalBinder binder = (NotesSynchronizationService.LocalBinder) service;
			NotesSynchronizationService syncService = binder.getService();
			
			SynchronizationServiceState serviceState = syncService.getLastState();
			
			Log.d(NotesSyncActivity.class.getSimpleName(), serviceState.toString());
			
			// IDLE means no run is active, so one is started here. IN_PROGRESS needs nothing,
			// because progress keeps arriving by broadcast. Any finished state is turned into the
			// matching prompt or result, which lets a recreated activity pick up an outcome it
			// missed.
			if(serviceState.status.equals(SynchronizationServiceState.Status.IDLE))
			{
				syncService.startSynchronization();
			}
			else if(serviceState.status.equals(SynchronizationServiceState.Status.IN_PROGRESS))
			{
				return; //do nothing
			}
			else if(serviceState.status.equals(SynchronizationServiceState.Status.KEY_MISMATCH))
			{
				showKeyMismatchDialog(true);
			}
			else if(serviceState.success)
			{
				showPositiveResult(serviceState.message, null);
			}
			else if(!serviceState.success)
			{
				showNegativeResult(serviceState.message);
			}
			else
			{
				throw new IllegalStateException("Unknown state: " + serviceState.status);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// do nothing
		}
	};
	
	@Override
	public void onFilePicked(File file)
	{
		// Only an existing file is imported. A successful import re-runs the sync. A failed one
		// shows the key prompt again with the import-failed message.
		if(file.exists())
		{
			if(NoteEncryptionHelper.importKeyFile(this, file))
			{
				this.switchProgressViewVisibility(true);
				this.startSyncService(SynchronizationStartParam.SYNCHRONIZE);
			}
			else
			{
				this.showKeyMismatchDialog(true);
			}
		}
	}
	
	@Override
	public void onFilePickerCancel()
	{
		//cancel key download
		Intent resultIntent = new Intent();
		resultIntent.putExtra("actionFinishResultMessageKey",
				this.getString(R.string.notes_sync_cancel));
		this.setResult(Activity.RESULT_CANCELED, resultIntent);
		
		this.stopService();
		
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with a data URI for this request code imports a key. Every other
		// result reaches the cancel path below.
		if(requestCode == FILE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			if(data != null && data.getData() != null)
			{
				if(NoteEncryptionHelper.importKeyFile(this, data.getData()))
				{
					this.switchProgressViewVisibility(true);
					this.startSyncService(SynchronizationStartParam.SYNCHRONIZE);
				}
				else
				{
					this.showKeyMismatchDialog(true);
				}
				// The return keeps a handled pick from also reaching the cancel path.
				return;
			}
		}
		//cancel key download
		Intent resultIntent = new Intent();
		resultIntent.putExtra("actionFinishResultMessageKey",
				this.getString(R.string.notes_sync_cancel));
		this.setResult(Activity.RESULT_CANCELED, resultIntent);
		
		this.stopService();
		
		this.finish();
	}
}
