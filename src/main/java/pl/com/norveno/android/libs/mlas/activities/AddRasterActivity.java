/*
 * Collects a raster file (or a directory) and a layer name, checks them, and passes the import to
 * a background service. It then waits for local broadcasts that report the result. onCreate builds
 * the form and restores state from either the saved bundle or the launching intent. onClick runs
 * validate, swaps the form for a progress frame and calls startImport, which sends the service
 * intent and registers one ImportStatusReceiver for the result actions. That receiver unregisters
 * itself on the first matching action and calls rasterImportFinished or rasterImportFailed, which
 * clear isDuringImport and update views on the UI thread. While isDuringImport is true, back
 * navigation is ignored, and the flag, the progress message and the selected file survive
 * recreation through onSaveInstanceState.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

public class AddRasterActivity extends Activity implements View.OnClickListener{

	/**
	 * matches() must fit the whole string and ".*" takes the rest, so this is true for any name
	 * whose first character is a digit.
	 */
	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
	private static final String TAG = "AddRasterActivity";
	private static final String SELECTED_FILE_PARAM = "selectedFile";
	private static final String IS_DURING_IMPORT_PARAM = "isDuringImport";
	private static final String IMPORTING_MSG_PARAM = "importingMsg";
	private static final String SELECTED_FILE_NAME = "selected_File_Name";
	private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";
	/**
	 * This and CHANGE_FILE are result codes set by onBackPressed; the boolean intent extra
	 * IS_FILE_IMPORTED_FROM_DROPBOX decides which one is used.
	 */
	private static final int CHANGE_DPORBOX_FILE = 320;
	private static final int CHANGE_FILE = 321;
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes, and the l suffix makes the constant a long. Files larger
	 * than this get the longer progress message in onClick.
	 */
	private static final long LARGE_FILE_SIZE = 3 * 1024 * 1024l;
	
	private ClearableEditText layerNameInput;
	TextView file_name;
	DropDownInstantAutoComplete coordinate;
	private View import_raster;
	private View inputFormView;
	private View spinnerView;
	private TextView rasterImportMsg;
	
	private File selectedFile;
	/**
	 * Read once in onCreate, shown in the disabled coordinate field and sent to the service as
	 * "epsg".
	 */
	private int currentEpsg;
	private boolean isDuringImport;
	/**
	 * When true, selectedFile is treated as a directory: the layer-name row is hidden and the
	 * service gets "rasterGroup" with no table or layer name.
	 */
	boolean importGroupOfFiles = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.add_raster);
		setContentView(R.layout.activity_add_raster);
		
        getActionBar().setDisplayHomeAsUpEnabled(true);

		currentEpsg = AppProperties.getInstance().getSelectedMapCrs();
		
		spinnerView = findViewById(R.id.raster_input_spinner);
		inputFormView = findViewById(R.id.raster_input_form);
		rasterImportMsg = (TextView)findViewById(R.id.import_raster_msg);
		
		layerNameInput = (ClearableEditText)findViewById(R.id.raster_layer_name);
		layerNameInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Clears the error that validate puts on an empty name once text is typed.
				if (!layerNameInput.getText().toString().isEmpty()){
					layerNameInput.setError(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
		
		import_raster = findViewById(R.id.import_raster);
		import_raster.setOnClickListener(this);
		
		coordinate = (DropDownInstantAutoComplete) findViewById(R.id.coordinate);
		// Disabled, so the import always uses currentEpsg and never a user choice.
		coordinate.setEnabled(false);
		coordinate.setText(getString(R.string.current_epsg_prefix)+ currentEpsg);
		
		file_name = (TextView)findViewById(R.id.file_name);
		
			//czy restart po wybraniu pliku
		if (savedInstanceState != null) {
			// A recreated activity still shows the progress frame with the saved message.
			if (savedInstanceState.getBoolean(IS_DURING_IMPORT_PARAM, false)) {
				isDuringImport = true;
				showImportingFrame(savedInstanceState.getString(IMPORTING_MSG_PARAM));
			}
			importGroupOfFiles = savedInstanceState.getBoolean("import_group_of_files");
			// Registers a fresh receiver for the same actions as startImport, so the result of a
			// still-running import reaches this instance.
			if (isDuringImport) {
				ImportStatusReceiver importFinishedReceiver = new ImportStatusReceiver();
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AddRasterActivity.this);
				broadcastManager.registerReceiver(importFinishedReceiver, new IntentFilter("importFinished"));
				broadcastManager.registerReceiver(importFinishedReceiver, new IntentFilter("tableAlreadyExists"));
				if (importGroupOfFiles) {
					broadcastManager.registerReceiver(importFinishedReceiver, new IntentFilter("tableWithThisNameAlreadyExists"));
					broadcastManager.registerReceiver(importFinishedReceiver, new IntentFilter("tooManyRastersInDirectory"));
				}
			}
			// The saved file goes back through onFilePicked, which also refills the layer name and
			// path label.
			selectedFile = (File) savedInstanceState.getSerializable(SELECTED_FILE_PARAM);
			if (selectedFile != null) {
				onFilePicked(selectedFile);
			}
			
		} else { //czy restart Activity po wybraniu pliku w mapchoosera
			Bundle extras = getIntent().getExtras();
			if (null != extras) {
				if (extras.containsKey(SELECTED_FILE_NAME)) {
					onFilePicked(new File(extras.getString(SELECTED_FILE_NAME)));
				}
				if (extras.containsKey("import_group_of_files")) {
					importGroupOfFiles = extras.getBoolean("import_group_of_files", false);
				}
			}
		}
		
		// importGroupOfFiles is settled by either branch above before the layout is adjusted.
		if (importGroupOfFiles) {
			findViewById(R.id.raster_layer_layout).setVisibility(View.GONE);
			((TextView)findViewById(R.id.file_title)).setText(R.string.directory);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved only during an import; a missing key reads back as false in onCreate.
		if (isDuringImport) {
			outState.putBoolean(IS_DURING_IMPORT_PARAM, isDuringImport);
			outState.putString(IMPORTING_MSG_PARAM, rasterImportMsg.getText().toString());
		}
		outState.putBoolean("import_group_of_files", importGroupOfFiles);
		if (selectedFile != null) {
			outState.putSerializable(SELECTED_FILE_PARAM, selectedFile);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * One instance is registered under several actions, so a single unregisterReceiver call
	 * detaches it from all of them after the first result.
	 */
	private class ImportStatusReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("importFinished".equals(intent.getAction())) {
				LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
				if (intent.getBooleanExtra("importSuccessful", false)) {
					rasterImportFinished();
				} else if (intent.hasExtra("importErrorMessage"))	{
					rasterImportFailed(intent.getStringExtra("importErrorMessage"));
				} else {
					rasterImportFailed(null);
				}
			} else if ("tableAlreadyExists".equals(intent.getAction())) {
				LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
				rasterImportFailed(
						getString(R.string.layer_already_exists));
			} else if ("tableWithThisNameAlreadyExists".equals(intent.getAction())) {
				LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
				rasterImportFailed(
						String.format(getString(R.string.layer_name_already_exists), 
						intent.getStringExtra("tableName")));
			} else if ("tooManyRastersInDirectory".equals(intent.getAction())) {
				LocalBroadcastManager.getInstance(AddRasterActivity.this).unregisterReceiver(this);
				rasterImportFailed(
					String.format(getString(R.string.layer_too_many_rasters_in_directory), 
					intent.getIntExtra("tooManyRastersInDirectory", -1), String.valueOf(20)));
			}			
		}		
	}
	
	private void onFilePicked(File file) {
		if (file != null) {
			// A name like "25k_sheet" becomes "r25k_sheet", while "sheet25" stays unchanged.
			String layerName = normalizeTableName(FileHelper.getFileWithoutExtension(file).getName());
			layerNameInput.setText(layerName);
			// Puts the cursor after the prefilled name.
			layerNameInput.setSelection(layerName.length());
			
			file_name.setText(file.getAbsolutePath());
		}
		// Assigned even when file is null, which clears the selection.
		this.selectedFile = file;
	}

	@Override
	public void onBackPressed() {
		// During an import the press does nothing at all: super is not called, so the activity
		// stays open.
		if (!isDuringImport) {
			if (getIntent().getBooleanExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false)) {
				setResult(CHANGE_DPORBOX_FILE);
			} else {
				setResult(CHANGE_FILE);
			}
			// A cached copy of the picked file is removed when the user leaves without importing.
			if (selectedFile != null && FileHelper.isThisFileInCache(this, selectedFile)) {
				FileHelper.justDeleteItProperly(selectedFile);
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// The action-bar up arrow goes through the same back logic, so it is also ignored
			// during an import.
			onBackPressed();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Adds the "r" prefix only to names that start with a digit, e.g. "5km" gives "r5km".
	 */
	private static String normalizeTableName(String fileNameWithoutExtension){
		if (fileNameWithoutExtension.matches(STARTS_WITH_DIGIT_PATTERN)){
			return "r".concat(fileNameWithoutExtension);
		} else {
			return fileNameWithoutExtension;
		}
	}
	
	@SuppressWarnings("deprecation")
	private static long getBytesAvailable(File f) {
		StatFs stats = new StatFs(f.getPath());
	    // The cast comes before the multiplication so that block size times block count cannot
	    // overflow int on large volumes.
	    return (long) stats.getBlockSize() * stats.getAvailableBlocks();
	}
	
	private boolean enoughAvailableSpaceLeft() {
		// A missing file counts as enough space here; validate fails on it separately.
		if (selectedFile == null) {
			return true;
		}
		// Example: a 600 MB file needs more than 1200 MB free on the volume of the base file path.
		return selectedFile.length() * 2 < // twice the file size must fit
				getBytesAvailable(new File(AppProperties.getInstance().getBaseFilePath()));
	}

	private boolean validate() {
		// All checks run without returning early, so every problem is shown at once.
		boolean isValid = true;
		if (selectedFile == null) {
			// A missing file fails silently, with no error or toast.
			isValid = false;
		}
		if (layerNameInput.getText().length() == 0){
			layerNameInput.setError(getString(R.string.layer_name_error));
			isValid = false;
		}
		if (!enoughAvailableSpaceLeft()) {
			Toast.makeText(this, R.string.not_enough_space_left, Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		// Upper limit of 1 GiB (1,073,741,824 bytes), checked separately from free space.
		if (selectedFile != null && selectedFile.length() > 1024 * 1024 * 1024l) {
			Toast.makeText(this, R.string.raster_file_too_large, Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		return isValid;
	}

	private void rasterImportFinished() {
		isDuringImport = false;
		Log.d(TAG, "Finished importing");
		// Wrapped so the cache cleanup, setResult and finish run on the UI thread whatever thread
		// calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (selectedFile != null && FileHelper.isThisFileInCache(AddRasterActivity.this, selectedFile)) {
					FileHelper.justDeleteItProperly(selectedFile);
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	private void rasterImportFailed(final String message) {
		isDuringImport = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Brings back the form with the file and name kept, so the user can retry.
				spinnerView.setVisibility(View.GONE);
				inputFormView.setVisibility(View.VISIBLE);
				import_raster.setEnabled(true);
				// A null message falls back to the generic raster error string.
				String displayedMessage = (message == null) ? getString(R.string.add_raster_error) : message;
				Toast.makeText(AddRasterActivity.this, displayedMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showImportingFrame(String msg) {
		rasterImportMsg.setText(msg);
		spinnerView.setVisibility(View.VISIBLE);
		inputFormView.setVisibility(View.GONE);
		import_raster.setEnabled(false);		
	}
	
	
	@Override
	public void onClick(View view) {
		// Only the import button uses this listener; any other view is ignored.
		if (view.getId() != R.id.import_raster) {
			return;
		}
		if (!validate()) {
			return;
		}
		String msg;
		if (selectedFile != null && selectedFile.length() > LARGE_FILE_SIZE) {
			msg = getString(R.string.importing_raster_large_msg);
		} else {
			msg = getString(R.string.importing_raster_msg);
		}
		// Set before the service starts, so back presses are ignored from this point.
		isDuringImport = true;
		//Schowaj klawiaturę, gdy uruchomiono import
		hideSoftKeyboard();
		//Pokaż pasek informacyjny o imporcie
		showImportingFrame(msg);
		startImport();
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing may have focus, in which case there is no window token and the keyboard is left
		// alone.
		View focused = AddRasterActivity.this.getCurrentFocus();
		if (focused != null) {
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	private void startImport() {
		Intent service = new Intent(AddRasterActivity.this, VectorAndRasterImporterService.class);
		if (!importGroupOfFiles) {
			// The table name has diacritics removed, whitespace and capitalization normalized,
			// then a prefix added if it starts with a digit; "layerName" keeps the raw text.
			String cleanTableName = normalizeTableName(StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(layerNameInput.getText().toString())));
			service.putExtra("importLayerType", "raster");
			service.putExtra("tableName", cleanTableName);
			service.putExtra("layerName", layerNameInput.getText().toString());
		} else {
			service.putExtra("importLayerType", "rasterGroup");
		}
		// selectedFile is non-null here because validate rejects a missing file before startImport
		// runs.
		service.putExtra("fileName",selectedFile.getAbsolutePath());
		service.putExtra("epsg", currentEpsg);
		// The receiver is registered before startService so that a quick result broadcast is not
		// missed.
		ImportStatusReceiver importFinishedReceiver = new ImportStatusReceiver();
		IntentFilter importFinishedfilter = new IntentFilter("importFinished");
		IntentFilter tableExistsfilter = new IntentFilter("tableAlreadyExists");
		LocalBroadcastManager.getInstance(AddRasterActivity.this).registerReceiver(importFinishedReceiver, importFinishedfilter);
		LocalBroadcastManager.getInstance(AddRasterActivity.this).registerReceiver(importFinishedReceiver, tableExistsfilter);
		if (importGroupOfFiles) {
			IntentFilter tableNameFilter = new IntentFilter("tableWithThisNameAlreadyExists");
			IntentFilter groupOfFilesFilter = new IntentFilter("tooManyRastersInDirectory");
			LocalBroadcastManager.getInstance(AddRasterActivity.this).registerReceiver(importFinishedReceiver, tableNameFilter);
			LocalBroadcastManager.getInstance(AddRasterActivity.this).registerReceiver(importFinishedReceiver, groupOfFilesFilter);
		}
		AddRasterActivity.this.startService(service);
	}
}
