/*
 * Lets the user browse the file system and returns the chosen file or folder to a listener. The
 * picker type, extension filter and cancel-on-touch-outside setting come from saved state or, on
 * first creation, the arguments bundle. onCreateView reads them, builds the adapter and list, and
 * then shows the start directory: the last path saved in shared preferences, or external storage.
 * Each showDirectory call updates the parent header, saves the path and refills the list. The
 * listener comes from onAttach: a fragment under FILE_PICKER_DIALOG_FRAGMENT, or else the
 * activity, and only when storage permissions are granted.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;

/**
 * 
 * If you wish to use default pick project file handler you should use this two static fields
 * PICKER_TYPE = PICKER_TYPE_? - specify type of picker 
 * and 
 * FILTER_EXTENSION - set it to expected extensions
 *
 */

public class NewFilePickerDialog extends DialogFragment
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Bundle key for the picker type, which must be one of the PICKER_TYPE_* values; the code
	 * compares types with ==, so only one type applies at a time, and a missing key means
	 * PICKER_TYPE_FILE.
	 */
	public static final String PICKER_TYPE = "pickerType";
	public static final int PICKER_TYPE_FILE = 1;
	public static final int PICKER_TYPE_PROJECT = 2;
	public static final int PICKER_TYPE_SAVE_TO_FOLDER = 4;
	public static final int PICKER_TYPE_GET_FROM_FOLDER = 8;

	/**
	 * Bundle key for a String array of extensions, which is passed straight to the adapter; the
	 * array is null when the key is absent.
	 */
	public static final String FILTER_EXTENSION = "filterExtensions";

	/**
	 * Tag that onAttach looks up; a fragment under this tag that implements the listener is used
	 * instead of the activity.
	 */
	public static final String FILE_PICKER_DIALOG_FRAGMENT = "filePickerDialogFragment";

	/**
	 * Shared preferences file and key that hold the last shown directory between openings of the
	 * dialog.
	 */
	private static final String PKG_NAME = "pl.com.norveno.android.libs.commons.filepicker";
	private static final String LAST_DIR_KEY = "lastDirectory";

	/**
	 * Evaluated once, when the class loads; it is the fallback start directory.
	 */
	private static final String START_PATH = Environment.getExternalStorageDirectory().getPath();
	private static final String ROOT_DIR = "/";

	private static final String TAG = NewFilePickerDialog.class.getSimpleName();

	private NewFilePickerAdapter adapter;
	/**
	 * Request code sent with the storage permission request, so the receiver of the result can
	 * recognise it.
	 */
	public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;

	/**
	 * onFilePicked receives either a clicked file or, for the two folder types, the current
	 * directory; onFilePickerCancel is called only from the close button.
	 */
	public interface NewOnFilePickedListener {
		void onFilePicked(File picked);
		void onFilePickerCancel();
	}

	private NewOnFilePickedListener listener;
	/**
	 * Directory currently listed; showDirectory sets it, and parent navigation and the folder
	 * button read it.
	 */
	private File currentDir;
	private TextView parentFolder;
	private View parentContainer;

	private int pickerType;
	private String[] filterExtensions;

	public static final String CANCEL_ON_TOUCH_OUTSIDE = "cancelOnTouchOutside";

	private boolean cancelOnTouchOutside=true;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If permission is missing, isStoragePermissionGranted has already sent the request, and
		// the dialog dismisses itself with no listener set.
		if (isStoragePermissionGranted()) {
			Fragment callingFragment = activity.getFragmentManager().findFragmentByTag(
					FILE_PICKER_DIALOG_FRAGMENT);
			if (callingFragment instanceof NewOnFilePickedListener) {
				this.listener = (NewOnFilePickedListener) callingFragment;
			} else {
				try {
					this.listener = (NewOnFilePickedListener) activity;
				} catch (ClassCastException e) {
					// A failed cast becomes an IllegalStateException naming the interface, so a
					// host that does not implement it fails at attach time.
					throw new IllegalStateException(TAG + " must be attached to "
							+ NewOnFilePickedListener.class.getSimpleName()
							+ " or have another fragment attached implementing this interface");
				}
			}
		}else{
			dismiss();
		}

	}

	public boolean isStoragePermissionGranted() {
		// Runtime permissions exist only from API 23; on older versions they are granted at
		// install, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Both permissions must be granted; if either is missing, both are requested together
			// and false is returned at once, while the user's answer arrives later.
			if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED ) {
				Log.v(TAG,"Permission is granted");
				return true;
			} else {
				Log.v(TAG,"Permission is revoked");
				requestPermissions(
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE
						},
						PICKER_REQUEST_STORAGE_PERMISSION);
				return false;
			}
		}
		else {
			Log.v(TAG,"Permission is granted");
			return true;
		}



	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	private void showDirectory(File directory) {

		// "/" has no parent to go up to, so the parent header is hidden there.
		if (ROOT_DIR.equals(directory.getAbsolutePath())) {
			parentContainer.setVisibility(View.GONE);
		} else {
			parentContainer.setVisibility(View.VISIBLE);
			parentFolder.setText(directory.getName());
		}

		// The path is saved on every navigation, so prepareInitialView reopens here next time.
		saveCurrentLocation(directory.getAbsolutePath());

		currentDir = directory;
		adapter.clear();
		// listFiles returns null for a directory that cannot be read or is not a directory, and
		// then the list stays empty; only at root does the dialog jump to START_PATH, so an
		// unreadable "/" shows external storage instead.
		if (directory.listFiles() != null) {
			adapter.addAll(directory.listFiles());
		} else {
			if (ROOT_DIR.equals(directory.getAbsolutePath())) {
				showDirectory(new File(START_PATH));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().setTitle(R.string.choose_file_label);

		View view = inflater.inflate(R.layout.dialog_new_file_picker, container, false);

		view.findViewById(R.id.close).setOnClickListener(this);
		parentFolder = (TextView) view.findViewById(R.id.parent_folder);
		parentContainer = view.findViewById(R.id.parent_folder_container);
		parentContainer.setOnClickListener(this);

		// Saved state takes precedence; on first creation the arguments bundle is read with the
		// same keys.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			filterExtensions = savedInstanceState.getStringArray(NewFilePickerDialog.FILTER_EXTENSION);
			pickerType = savedInstanceState.getInt(NewFilePickerDialog.PICKER_TYPE, PICKER_TYPE_FILE);
			cancelOnTouchOutside = savedInstanceState.getBoolean(CANCEL_ON_TOUCH_OUTSIDE,true);
		} else {
			pickerType = PICKER_TYPE_FILE;
		}

		getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);

		// The third argument is false only for the save-to-folder type.
		adapter = new NewFilePickerAdapter(getActivity(), filterExtensions, (pickerType == PICKER_TYPE_SAVE_TO_FOLDER) ? false : true);
		ListView listView = (ListView) view.findViewById(R.id.files);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Only the two folder types show the extra button; onClick checks the type again before
		// acting on it.
		if (pickerType == PICKER_TYPE_PROJECT) {
			getDialog().setTitle(R.string.choose_project_label);
		} else if (pickerType == PICKER_TYPE_SAVE_TO_FOLDER) {
			getDialog().setTitle(R.string.choose_folder_label);
			Button btn = (Button) view.findViewById(R.id.other);
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.pick_this_folder);
			btn.setOnClickListener(this);
		} else if (pickerType == PICKER_TYPE_GET_FROM_FOLDER) {
			getDialog().setTitle(R.string.choose_file_label);
			Button btn = (Button) view.findViewById(R.id.other);
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.choose_folder_label);
			btn.setOnClickListener(this);
		}
		// Must run after the adapter and header views are assigned, because showDirectory uses
		// them.
		prepareInitialView();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (filterExtensions != null) {
			outState.putStringArray(NewFilePickerDialog.FILTER_EXTENSION, filterExtensions);
		}
		outState.putInt(NewFilePickerDialog.PICKER_TYPE, pickerType);
		outState.putBoolean(CANCEL_ON_TOUCH_OUTSIDE,cancelOnTouchOutside);

		super.onSaveInstanceState(outState);
	}

	/**
	 * save last known location to search from it next time
	 */
	private void saveCurrentLocation(String currentLocation) {
		getActivity().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).edit()
				.putString(LAST_DIR_KEY, currentLocation).apply();
	}

	/**
	 * get or create folder where there is last known location
	 */
	private void prepareInitialView() {
		// With no saved path, or a saved path that no longer exists, the dialog starts at
		// START_PATH; for example, a deleted saved folder falls back to external storage.
		String lastDir = getActivity().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).getString(LAST_DIR_KEY,
				null);

		File initDir;
		if (lastDir == null) {
			initDir = new File(START_PATH);
		} else {
			initDir = new File(lastDir);
			if (!initDir.exists())
				initDir = new File(START_PATH);
		}

		showDirectory(initDir);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		File clickedFile = adapter.getItem(position);
		// A directory is opened in place; any other entry is reported to the listener and the
		// dialog closes.
		if (clickedFile.isDirectory()) {
			showDirectory(clickedFile);
		} else {
			listener.onFilePicked(clickedFile);
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.parent_folder_container) {
			// The root guard avoids passing getParentFile's null result for "/" to showDirectory.
			if (!ROOT_DIR.equals(currentDir.getAbsolutePath())) {
				showDirectory(currentDir.getParentFile());
			}
		} else if (v.getId() == R.id.close) {
			listener.onFilePickerCancel();
			dismiss();
		} else if (v.getId() == R.id.other && pickerType == NewFilePickerDialog.PICKER_TYPE_SAVE_TO_FOLDER) {
			listener.onFilePicked(currentDir);
			dismiss();
		} else if (v.getId() == R.id.other && pickerType == NewFilePickerDialog.PICKER_TYPE_GET_FROM_FOLDER) {
			listener.onFilePicked(currentDir);
			dismiss();
		}
	}
}
