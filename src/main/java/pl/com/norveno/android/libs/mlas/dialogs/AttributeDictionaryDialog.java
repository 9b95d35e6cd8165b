/*
 * A dialog fragment that lets the user build a list of attribute values. The user can type and add
 * a value, remove single entries or all of them, take in values read from a file, export the list
 * as a CSV file to share, and on Save hand the list to a listener. The list lives in the
 * mDictionaryList field, which the fragment and its inner adapter both read and write. Changes
 * made through the adapter call its notifyDataSetChanged override, which also decides whether Save
 * is enabled. onAttach must find the attribute editor fragment by tag before the dialog is built,
 * because that fragment becomes the listener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Dialog which allows to select and add dictionary entry.
 * 
 */

public class AttributeDictionaryDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Key for the maximum value length in the arguments and saved state; onCreateDialog throws
	 * IllegalStateException if neither holds it.
	 */
	public static final String ATTRIBUTE_LENGTH_KEY = "attributeLengthKey";
	/**
	 * Passed to FilePickerHelper when choosing a file to import on KitKat and later.
	 */
	public final static Integer ATTR_DIC_FILE_RESULT_KEY = 7757;
	/**
	 * Pattern for the export file name; colons are later replaced by dashes, so a time of 10:30:05
	 * appears as 10-30-05.
	 */
	private static final String SIMPLE_DATE_FORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String TAG = AttributeDictionaryDialog.class.getSimpleName();

	/**
	 * Saved-state key for the current list of values.
	 */
	private static final String ATTRIBUTES_DICT_KEY = "attributesDictKey";
	/**
	 * Key for the flag that makes an empty list block saving, read from the arguments or saved
	 * state.
	 */
	public static final String ATTRIBUTE_TYPE_DICTIONARY= "attributesIsDictionary";
	
	
	private static final String TXT_FILE_EXT = "txt";
	private static final String CSV_FILE_EXT = "csv";
	
	/**
	 * Values longer than this are refused both when typed and when imported from a file.
	 */
	private int valueMaxLength;
	
	/**
	 * Null until a value is added, a list is restored or setDictionaryList is called; the adapter
	 * treats null as an empty list.
	 */
	private ArrayList<String> mDictionaryList;
	private ListView mDictionaryListView;
	private DictionaryListViewAdapter mDictionaryListViewAdapter;
	private Button mDictEntryAdd;
	private EditText mDictEntryValue;
	private Button saveButton;

	/**
	 * Kept so that a new export is started only when no earlier one exists or the earlier one has
	 * finished.
	 */
	private ExportDictionaryAsyncTask exportAsyncTask;
	
	/**
	 * Set in onAttach to the attribute editor fragment; receives the list when Save is pressed.
	 */
	private OnAttributeValuesChangeListener mOnAttributeValuesChangeListener;
	/**
	 * When true, Save is disabled while the list is empty; when false, Save stays enabled.
	 */
	private boolean isDictionary=false;
	
	public interface OnAttributeValuesChangeListener{
		public void onAttributeValuesChange(ArrayList<String> attributeValues);
	}
	
	
	/**
	 * Requires arguments to be set. Arguments take precedence over saved state for both the
	 * dictionary flag and the length limit; the flag stays false when neither holds it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dictionaryView = inflater.inflate(R.layout.dialog_attribute_dictionary, null, false);
		
		if(getArguments().containsKey(ATTRIBUTE_TYPE_DICTIONARY)){
			isDictionary= getArguments().getBoolean(ATTRIBUTE_TYPE_DICTIONARY);
		}else if (savedInstanceState!=null && savedInstanceState.containsKey(ATTRIBUTE_TYPE_DICTIONARY)){
			isDictionary = savedInstanceState.getBoolean(ATTRIBUTE_TYPE_DICTIONARY);
		}
		
		if (getArguments().containsKey(ATTRIBUTE_LENGTH_KEY)) {
			valueMaxLength = getArguments().getInt(ATTRIBUTE_LENGTH_KEY);
		} else {
			if (savedInstanceState != null && savedInstanceState.containsKey(ATTRIBUTE_LENGTH_KEY)) {
				valueMaxLength = savedInstanceState.getInt(ATTRIBUTE_LENGTH_KEY);
			} else {
				throw new IllegalStateException("The maximum length of attribute is not provided");
			}
		}
		mDictEntryValue = (EditText) dictionaryView.findViewById(R.id.attribute_dict_entry_add_value);
		// Live length check: with a limit of 5, typing "abcdef" shows the error and disables Add
		// until a character is removed.
		mDictEntryValue.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > valueMaxLength) {
					mDictEntryValue.setError(String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_length_too_long),
							valueMaxLength));
					mDictEntryAdd.setEnabled(false);
				} else {
					mDictEntryValue.setError(null);
					mDictEntryAdd.setEnabled(true);
				}
			}
		});
		mDictEntryAdd = (Button) dictionaryView.findViewById(R.id.attribute_dict_entry_add_button);
		mDictEntryAdd.setOnClickListener(this);
		
		
		// On recreation the list comes from saved state.
		if(savedInstanceState!= null){
			mDictionaryList = savedInstanceState.getStringArrayList(ATTRIBUTES_DICT_KEY);
		}
		// The adapter keeps no copy of its own; it reads and changes mDictionaryList directly.
		mDictionaryListViewAdapter = new DictionaryListViewAdapter(inflater);

		mDictionaryListView = (ListView) dictionaryView.findViewById(R.id.simple_list_view);
		mDictionaryListView.setAdapter(mDictionaryListViewAdapter);
		
		dictionaryView.findViewById(R.id.cancel).setOnClickListener(this);
		saveButton = (Button) dictionaryView.findViewById(R.id.save); 
		saveButton.setOnClickListener(this);
		// Must run after saveButton is assigned, because updateSaveButtonState does nothing while
		// it is null.
		updateSaveButtonState();
		
		// A separate header holding the import, export and clear-all actions, stacked above the
		// main content in a vertical layout; the builder gets no title.
		View titleView = inflater.inflate(R.layout.dialog_attribute_dictionary_title, null, false);
		titleView.findViewById(R.id.add_values_from_file).setOnClickListener(this);
		titleView.findViewById(R.id.export_values_to_file).setOnClickListener(this);
		titleView.findViewById(R.id.remove_values).setOnClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout mainLayout = new LinearLayout(getActivity());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(titleView);
		mainLayout.addView(dictionaryView);
		
		builder.setView(mainLayout);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	/**
	 * Enables Save when the list has at least one value or the dialog is not in dictionary mode;
	 * for example, dictionary mode with an empty or null list disables it.
	 */
	private void updateSaveButtonState() {
		if (saveButton == null)
			return;
		if (mDictionaryList != null && mDictionaryList.size()>0 || !isDictionary){
			saveButton.setEnabled(true);
		}else{
			saveButton.setEnabled(false);
		}
		
	}

	/**
	 * Stores the list, length limit and flag so that onCreateDialog can fall back on them after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(ATTRIBUTES_DICT_KEY, mDictionaryList);
		outState.putInt(ATTRIBUTE_LENGTH_KEY, valueMaxLength);
		outState.putBoolean(ATTRIBUTE_TYPE_DICTIONARY, isDictionary);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Add dictionary entry from file to adapter and notifies it about change
	 * 
	 * @param message values read from the file
	 * @return false when any value exceeds the maximum length
	 */
	public boolean addDictionaryEntryFromFile(ArrayList<String> message) {
		// All values are checked before any is added, so one value over the limit refuses the
		// whole batch; duplicates are filtered later by the adapter.
		for(String word: message){
			if (word.length() > valueMaxLength) {
				return false;
			}
		}
		return mDictionaryListViewAdapter.addDictionaryEntryFromFile(message);
	}

	/**
	 * Allow to add dictionary entry. Value won't be added when it already exists or it is empty. Notifies list view adapter when value has been added
	 */
	@Override
	public void onClick(View v) {
		// Empty text and an existing value both set an error and add nothing; the match is
		// case-sensitive, so "Abc" and "abc" are both accepted.
		if (v.getId() == R.id.attribute_dict_entry_add_button) {
			if (mDictEntryValue.getText().toString().isEmpty()) {
				mDictEntryValue.setError(getString(R.string.empty_value_error));
				return;
			}
			if (mDictionaryList != null && mDictionaryList.contains(mDictEntryValue.getText().toString())) {
				mDictEntryValue.setError(getString(R.string.value_exists_error));
				return;
			}

			mDictionaryListViewAdapter.addDictionaryEntry(mDictEntryValue.getText().toString());
			// Clearing the field runs the watcher again, which clears its error and re-enables
			// Add.
			mDictEntryValue.setText(null);
			mDictEntryValue.setError(null);
		}
		else if (v.getId() == R.id.cancel) {
			dismiss();
		}
		else if (v.getId() == R.id.save) {
			// Hides the keyboard before closing. The listener receives the live list field, not a
			// copy, and it is null if no value was ever added or set.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			dismiss();
			if(mOnAttributeValuesChangeListener!= null){
				mOnAttributeValuesChangeListener.onAttributeValuesChange(mDictionaryList);
			}
		} 
		else if (v.getId() == R.id.add_values_from_file){
			showFilePickerDialog();
		}
		else if (v.getId() == R.id.remove_values){
			// Clearing the list needs confirmation; only OK empties it.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.delete_dictionary_values_confirmation));
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDictionaryListViewAdapter.removeAllValues();
				}
			});
			builder.show();
			
		}
		else if (v.getId() == R.id.export_values_to_file){
			// Export runs only when there is at least one value; otherwise a toast is shown
			// instead.
			if (mDictionaryList!= null && mDictionaryList.size() > 0){
				exportDictionary();	
			}else{
				Toast.makeText(getActivity(), getString(R.string.no_directory_values_to_export), Toast.LENGTH_LONG).show();;
			}
		}
	}
	
	/**
	 * Names the file after the current local time and starts the export task on the thread pool,
	 * or with plain execute below Honeycomb. A click while an earlier task has not finished does
	 * nothing.
	 */
	@SuppressLint("NewApi")
	protected void exportDictionary() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME);
		String date = dateFormat.format(calendar.getTime());
		Log.d(TAG, "Exporting dictionary");
		if(exportAsyncTask == null || exportAsyncTask.getStatus() == AsyncTask.Status.FINISHED){
		Log.d("EXPORT", exportAsyncTask != null ? exportAsyncTask.getStatus().toString() : "null");
		exportAsyncTask = new ExportDictionaryAsyncTask(getActivity(), date, mDictionaryList);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}else{
			exportAsyncTask.execute(new Void[0]);
		}
		}

	}
	
	/**
	 * Writes the values to a CSV file on a background thread, then on the UI thread either offers
	 * the file for sharing or shows a failure toast.
	 */
	private class ExportDictionaryAsyncTask extends AsyncTask<Void, Void, ExportResult> {

		private static final String MIME_CSV = "text/csv";
		private Activity activity;
		private ArrayList<String> valuesList;
		private String fileName;
		private File file = null;

		public ExportDictionaryAsyncTask(Activity activity, String fileName, ArrayList<String> valuesList) {
			this.activity = activity;
			this.fileName = fileName;
			// The copy means that later edits to the dialog's list do not change what this task
			// writes.
			this.valuesList = new ArrayList<String>(valuesList);

		}

		@Override
		protected ExportResult doInBackground(Void... params) {

			File externalCacheDirectory = activity.getExternalCacheDir();
			String directoryNameString = externalCacheDirectory.getAbsolutePath();
			String temporaryDirectory = "/TemporaryExcelFiles";
			File temporaryDirectoryFile = new File(directoryNameString + temporaryDirectory);
			// The folder is deleted and recreated on each export, so only the latest exported file
			// stays in it.
			FileHelper.deleteDirectoryWithContent(temporaryDirectoryFile);
			if (temporaryDirectoryFile.mkdirs()) {
				Log.d("MKDIR", "true");
			}
			// The result of mkdirs is only logged; whether the folder exists is what decides
			// failure.
			if (temporaryDirectoryFile.exists()) {

			} else {

				return ExportResult.FAILED;
			}

			// The name follows the pattern "yyyy-MM-dd HH-mm-ss.csv", so it contains a space and
			// no colons.
			file = new File(temporaryDirectoryFile, fileName.replace(':', '-') + "." + CSV_FILE_EXT);
			FileOutputStream fileOutputStream = null;
			OutputStreamWriter outputStreamWriter;
			Writer w;
			try {
				// write text to file
				fileOutputStream = new FileOutputStream(file.getAbsoluteFile());
				
				// The charset comes from the app properties. Each value is written on its own
				// CRLF-terminated line with no quoting, so the file has a single column.
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.forName(AppProperties.getInstance()
						.getMeasurementCharset()));
				w = new BufferedWriter(outputStreamWriter);
				for (String value : valuesList){
					w.write(value + "\r\n");
				}
				w.flush();
				w.close();
				outputStreamWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
				return ExportResult.FAILED;
			} finally {
				// Runs even when writing fails before the writers are closed, for example when
				// Charset.forName throws; closing an already closed stream again is harmless.
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return ExportResult.SUCCESS;
		}

		@Override
		protected void onPostExecute(ExportResult result) {

			// The share picker gets the file path and the CSV MIME type under fixed keys; any
			// fragment already using the same tag is removed in the same transaction.
			if (ExportResult.SUCCESS.equals(result)) {
				ShareIntentPicker filePicker = new ShareIntentPicker();
				Bundle bundle = new Bundle();
				bundle.putString("fileUriKey", file.toString());
				bundle.putString("fileMimePicker", MIME_CSV);

				filePicker.setArguments(bundle);

				FragmentManager manager = activity.getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				// Avoid adding the picker fragment twice
				Fragment f = manager.findFragmentByTag("filePickerDialogFragment");
				if (f != null) {
					transaction.remove(f);
				}
				transaction.add(filePicker, "filePickerDialogFragment");
				transaction.commit();
			} else if (ExportResult.FAILED.equals(result)) {
				Toast.makeText(activity.getApplication().getApplicationContext(), activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}

	}
	/**
	 * KitKat and later use FilePickerHelper limited to CSV; older versions show
	 * NewFilePickerDialog filtered to csv and txt, committed even if state has already been saved.
	 */
	private void showFilePickerDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			FilePickerHelper.selectFileToDownload(getActivity(), FilePickerTypes.CSV, ATTR_DIC_FILE_RESULT_KEY);
		} else {
			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putStringArray("filterExtensions", new String[]{CSV_FILE_EXT, TXT_FILE_EXT});
			NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
			filePickerDialog.setArguments(dialogArgs);
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
			fragmentTransaction.add(filePickerDialog, NewFilePickerDialog.class.getSimpleName());
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Holds the views of one row so a recycled row does not look them up again.
	 */
	private static class ViewHolder {
		public TextView entry;
		public Button remove;
	}

	/**
	 * Adapts attribute dictionary list to list view
	 * 
	 * 
	 */
	private class DictionaryListViewAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater mInflater;

		public DictionaryListViewAdapter(LayoutInflater inflater) {
			this.mInflater = inflater;
		}

		/**
		 * Appends and re-sorts; the empty-value and duplicate checks are done by the dialog's
		 * onClick, not here.
		 */
		public void addDictionaryEntry(String value) {
			if (mDictionaryList == null) {
				mDictionaryList = new ArrayList<String>();
			}
			mDictionaryList.add(value);
			Collections.sort(mDictionaryList, new DictionaryValuesComparator());
			notifyDataSetChanged();
		}
		
		/**
		 * Skips values already present, including repeats within the same batch: the list [b] with
		 * [a, b, a] becomes [a, b]. Always returns true.
		 */
		public boolean addDictionaryEntryFromFile(ArrayList<String> message) {
			if (mDictionaryList == null) {
				mDictionaryList = new ArrayList<String>();
			}
			for(String value: message){
				if (!mDictionaryList.contains(value)){
					mDictionaryList.add(value);
				}
			}
			Collections.sort(mDictionaryList, new DictionaryValuesComparator());
			notifyDataSetChanged();
			return true;
		}
		

		@Override
		public int getCount() {
			return mDictionaryList != null ? mDictionaryList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDictionaryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids shift after each removal or re-sort.
			return position;
		}

		/**
		 * Reuses convertView and its ViewHolder; the adapter itself is the click listener for
		 * every row's remove button.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.dialog_attribute_dictionary_list_item, null);
				viewHolder.entry = (TextView) view.findViewById(R.id.attribute_dict_entry_value);
				viewHolder.remove = (Button) view.findViewById(R.id.attribute_dict_entry_remove_button);

				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.entry.setText(mDictionaryList.get(position));
			viewHolder.remove.setOnClickListener(this);
			
			return view;
		}

		@Override
		public void onClick(View v) {
			// Finds the row from the remove button's parent, so that parent must be the row view
			// or lie inside it.
			mDictionaryList.remove(mDictionaryListView.getPositionForView((View) v.getParent()));
			notifyDataSetChanged();
		}
		/**
		 * Each list change made through the adapter passes here, so the Save button's state
		 * follows the list.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			updateSaveButtonState();
		}

		/**
		 * Does nothing for a null or empty list.
		 */
		public void removeAllValues() {
			if (mDictionaryList != null && mDictionaryList.size() >0 ){
				mDictionaryList.clear();
				notifyDataSetChanged();
			}
				
		}
	}



	/**
	 * Copies the given list, which must not be null, so later edits do not change the caller's
	 * list. It can be called before the dialog is built; Save is then updated once it exists.
	 */
	public void setDictionaryList(ArrayList<String> dictionaryList){
		mDictionaryList = new ArrayList<String>(dictionaryList);
		updateSaveButtonState();
	}
	
	/**
	 * Looks up the fragment tagged with AttributeEditorDialog's simple name and uses it as the
	 * listener; throws if none is found, and the cast fails if it does not implement the
	 * interface.
	 */
	@Override
	public void onAttach(Activity activity) {	
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(AttributeEditorDialog.class.getSimpleName());
		if (fragment == null){
			throw new IllegalStateException("Activity have to implement OnAttributeValuesChangeListener");
		}else{
			setOnAttributeValuesChangeListener((OnAttributeValuesChangeListener) fragment);
		}
		super.onAttach(activity);
	}
	
	private void setOnAttributeValuesChangeListener(OnAttributeValuesChangeListener listener){
		mOnAttributeValuesChangeListener = listener;
	}
	
	/**
	 * Strings that parse as int come first and are ordered by value; the rest follow, ordered
	 * case-insensitively. For example, b, 10, A, 9 sorts to 9, 10, A, b. Numbers outside the int
	 * range count as text.
	 */
	public class DictionaryValuesComparator implements Comparator<String>{
        @Override
        public int compare(final String left, final String right) {
        	Integer leftI = null;
        	Integer rightI = null;
        	
        	try {
				leftI = Integer.valueOf(left);
			} catch (NumberFormatException ex){
				leftI = null;
			}
        	try {
        		rightI = Integer.valueOf(right);
        	}catch (NumberFormatException ex){
				rightI = null;
			}
        	
        	// Both are text, compared after lower-casing.
        	if (leftI==null && rightI==null){
        		return left.toLowerCase().compareTo(right.toLowerCase());
        	}else if (leftI!=null && rightI!=null){
            	return leftI.compareTo(rightI);
            }else {
            	// Exactly one side is numeric, and it sorts first.
            	if (leftI!=null){
            		return -1;
            	}	
				return 1;
            }
        }
	}

}
