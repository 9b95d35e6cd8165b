/*
 * Screen where the user picks export options for a list of notes and starts writing them to an
 * .xls file in the background. The integer list and the recommendation flag come from the
 * launching intent, or after rotation from the saved state, which also restores the four option
 * indices. Each option is held as an index into a list of labels; tapping its text view opens a
 * single-choice dialog that updates both the label and the index. Save checks for a file name and
 * hands the indices, turned into flags, to an ExportAsyncTask, which onDestroy cancels.
 */
package pl.com.jalrovia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.filepicker.TransferFileCapableActivity;

public class Export extends TransferFileCapableActivity implements View.OnClickListener {
	EditText etExportFileName;
	TextView tvExportNoteRange, tvExportStructure, tvExportHeader, tvExportCharacter;
	/**
	 * Integer list from the caller under NOTE_LIST; it is passed unchanged to the export task and
	 * into the saved state.
	 */
	ArrayList<Integer> list;
	/**
	 * Label lists for the four options. noteRange, noteStructure, noteHeader and noteCharacter are
	 * indices into noteType, fileStructure, header and character respectively, so each must stay
	 * within the size of its list.
	 */
	ArrayList<String> noteType, fileStructure, header, character;
	//wartość domyslne dla wszystkich wartości
	int noteRange = 0, noteStructure = 0, noteHeader = 0, noteCharacter = 0;
	/**
	 * Either the saved state or the intent extras; both carry NOTE_LIST and
	 * IS_RECOMMENDATION_MODE. It is null when the intent has no extras, and then the whole block
	 * below is skipped.
	 */
	Bundle extras; 

	private static final String TAG = "Export";
	File file = null;
	boolean isRecommendation = false;

	private static final String NOTE_LIST 			   = "note_list";
	private static final String IS_RECOMMENDATION_MODE = "is_recommendation_mode";
	private static final String NOTE_RANGE			   = "note_range";
	private static final String NOTE_STRUCTURE 			   = "note_structure";
	private static final String NOTE_HEADER 		   = "note_header";
	private static final String NOTE_CHARACTER	   = "note_character";

	//deklaracja asynchronicznego zadania eksportu
	ExportAsyncTask exportAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);
		
		//getting data from savedInsfanceStare if the form view was rotated
		if (savedInstanceState != null) { 
			// On rotation the saved state stands in for the intent extras, because
			// onSaveInstanceState copied the list and the mode flag into it; the option indices
			// are read back with 0 as the default.
			extras = savedInstanceState;	
			noteRange= extras.getInt(NOTE_RANGE, 0);
			noteStructure = extras.getInt(NOTE_STRUCTURE, 0);
			noteHeader = extras.getInt(NOTE_HEADER, 0);
			noteCharacter = extras.getInt(NOTE_CHARACTER, 0);
		} else {
			extras = getIntent().getExtras();
		}
		
		
		if (extras!=null) {
			//pobranie z intentu danych dotyczących eksporotwanej listy
			list = extras.getIntegerArrayList(NOTE_LIST);
			isRecommendation = extras.getBoolean(IS_RECOMMENDATION_MODE, false);

			setTitle(isRecommendation ? getString(R.string.tilte_recommendation_export) : getString(R.string.tilte_noteExport));
			// On a fresh start the character index follows the mode: 1 (recommendation) in
			// recommendation mode, otherwise 2 (all). After rotation the restored index is kept.
			if (savedInstanceState == null) noteCharacter = isRecommendation ? 1 : 2;
			//schowanie tych informacji, które nie mają zastosowania w rekomendacjach (selekcja zakresu, struktura eksportu, wymagana linia nagłówkowa
			if(isRecommendation) {
				findViewById(R.id.tvExportNoteRangeHeader).setVisibility(View.GONE);
				findViewById(R.id.tvExportNoteRange).setVisibility(View.GONE);
				findViewById(R.id.tvExportStructureHeader).setVisibility(View.GONE);
				findViewById(R.id.tvExportStructure).setVisibility(View.GONE);
				findViewById(R.id.tvExportHeaderHeader).setVisibility(View.GONE);
				findViewById(R.id.tvExportHeader).setVisibility(View.GONE);
			}
		}
		
		etExportFileName = (EditText) findViewById(R.id.etExportFileName);
		//pobranie kategorii notatek z bazy danych i zmiana nazwy pierwszej kategorii nna "aktualna lista"
		NotesDatabase db = new NotesDatabase(this);
		db.open();
		// Categories are read from the database each time the screen is created. Entry 0 is
		// relabelled as the current list, so noteRange 0 means the list passed in.
		// getTemplatesTypes must return at least one entry, or set(0) throws.
		noteType = new ArrayList<String>(db.getTemplatesTypes());
		noteType.set(0, getString(R.string.export_current_list));
		db.close();
		
		//tworzenie i obsluga widoku dla kategorii notatek
		tvExportNoteRange =  (TextView) findViewById(R.id.tvExportNoteRange);
		tvExportNoteRange.setText(noteType.get(noteRange));
		tvExportNoteRange.setOnClickListener(this);
		
		//tworzenie i obsluga widoku dla struktury eksportu
		fileStructure = new ArrayList<String>();
		fileStructure.add(getString(R.string.export_columns_with_data));
		fileStructure.add(getString(R.string.export_columns_all));
		tvExportStructure = (TextView) findViewById(R.id.tvExportStructure);
		// Index 0 means columns with data only and 1 means all columns; export() turns any
		// non-zero index into the all-columns flag.
		tvExportStructure.setText(fileStructure.get(noteStructure));
		tvExportStructure.setOnClickListener(this);
		
		//tworzenie i obsluga widoku dla opcji z naglowkiem
		header = new ArrayList<String>();
		header.add(getString(R.string.yes));
		header.add(getString(R.string.no));
		tvExportHeader = (TextView) findViewById(R.id.tvExportHeader);
		// Index 0 is yes and 1 is no, which export() passes on as noteHeader == 0.
		tvExportHeader.setText(header.get(noteHeader));
		tvExportHeader.setOnClickListener(this);
		
		//tworzenie i obsluga widoku dla typu eksportowanej notatki (ewidencja, rekomendacja, ewidencja+rekomendacja)
		character = new ArrayList<String>();
		character.add(getString(R.string.export_character_note));
		character.add(getString(R.string.export_character_recommendation));
		character.add(getString(R.string.export_character_all));
		tvExportCharacter = (TextView) findViewById(R.id.tvExportCharacter);
		// Index 0 is notes only, 1 is recommendations and 2 is both. In recommendation mode the
		// index is set to 1 and the view is disabled, so it cannot be changed.
		tvExportCharacter.setText(character.get(noteCharacter));
		if(isRecommendation){
			tvExportCharacter.setEnabled(false);
		} else {
			tvExportCharacter.setEnabled(true);
		}
		tvExportCharacter.setOnClickListener(this);
		
		//obsluga przyciskow anuluj i zapisz
		Button bSaveExport = (Button) findViewById(R.id.bSaveExport);
		bSaveExport.setOnClickListener(this);
		Button bCancelExport = (Button) findViewById(R.id.bCancelExport);
		bCancelExport.setOnClickListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The list and the mode flag are saved next to the indices so that onCreate can use this
		// bundle as its extras after rotation.
		outState.putIntegerArrayList(NOTE_LIST, list);
		outState.putBoolean(IS_RECOMMENDATION_MODE, extras.getBoolean(IS_RECOMMENDATION_MODE, false));
		outState.putInt(NOTE_RANGE, noteRange);
		outState.putInt(NOTE_STRUCTURE, noteStructure);
		outState.putInt(NOTE_HEADER, noteHeader);
		outState.putInt(NOTE_CHARACTER, noteCharacter);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Stops a running export when the screen is destroyed; cancel(true) also asks for its
		// worker thread to be interrupted.
		if(exportAsyncTask != null)exportAsyncTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		//obsluga przycisku kategorii eksportu
		if (v.getId() == R.id.tvExportNoteRange) {
			final ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_single_choice, noteType);
			// The dialog is built with no click listener for the choices. Selection is handled by
			// the list view listener below, which stores the tapped position, updates the label
			// and closes the dialog in one step, while the negative button closes it without
			// changes. The same pattern repeats for the other three options.
			final AlertDialog range = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.tvTemplatesRange))
			.setSingleChoiceItems(dateAdapter, noteRange, null)
			.setNegativeButton(getResources().getString(android.R.string.cancel), null)
			.create();
			range.getListView().getCheckedItemIds();
			range.getListView().setItemsCanFocus(true);
			range.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position,
						long id) {
					tvExportNoteRange.setText(dateAdapter.getItem(position));
					// The position is the index into noteType that export() and
					// onSaveInstanceState read.
					noteRange = position;
					range.dismiss();
				}
			});
			range.show();
		} //obsluga przycisku struktury eksportu
		        else if (v.getId() == R.id.tvExportStructure) {
					final ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_list_item_single_choice, fileStructure);
					final AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.export_structure))
							.setSingleChoiceItems(dateAdapter, noteStructure, null)
							.setNegativeButton(getResources().getString(android.R.string.cancel), null)
							.create();
					dialog.getListView().getCheckedItemIds();
					dialog.getListView().setItemsCanFocus(true);
					dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position,
												long id) {
							tvExportStructure.setText(dateAdapter.getItem(position));
							noteStructure = position;
							dialog.dismiss();
						}
					});
					dialog.show();
				} //obsluga przycisku naglowka
				else if (v.getId() == R.id.tvExportHeader) {
					final ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_list_item_single_choice, header);
					final AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.export_header))
							.setSingleChoiceItems(dateAdapter, noteHeader, null)
							.setNegativeButton(getResources().getString(android.R.string.cancel), null)
							.create();
					dialog.getListView().getCheckedItemIds();
					dialog.getListView().setItemsCanFocus(true);
					dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position,
												long id) {
							tvExportHeader.setText(dateAdapter.getItem(position));
							noteHeader = position;
							dialog.dismiss();
						}
					});
					dialog.show();
				} else if (v.getId() == R.id.tvExportCharacter) {
					final ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_list_item_single_choice, character);
					final AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.export_notes_character))
							.setSingleChoiceItems(dateAdapter, noteCharacter, null)
							.setNegativeButton(getResources().getString(android.R.string.cancel), null)
							.create();
					dialog.getListView().getCheckedItemIds();
					dialog.getListView().setItemsCanFocus(true);
					dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position,
												long id) {
							tvExportCharacter.setText(dateAdapter.getItem(position));
							noteCharacter = position;
							dialog.dismiss();
						}
					});
					dialog.show();
				} else if(v.getId() == R.id.bCancelExport){
					//obsluga przycisku anuluj
					onBackPressed();
				} else if (v.getId() == R.id.bSaveExport){
					//obsluga przycisku zapisz, jesli podano nazwa mozna przejsc do eksportu
					if(!etExportFileName.getText().toString().isEmpty())
						export();
					else //wyswietlenie
						Toast.makeText(this, getString(R.string.export_put_file_name), Toast.LENGTH_LONG).show();
				}
	}

	@SuppressLint("NewApi")
	private void export() {
		// The .xls extension is always appended to the typed name, so report becomes report.xls
		// and report.xls becomes report.xls.xls.
		String fullFileName = etExportFileName.getText().toString()+".xls";
		// The range is also passed as its displayed label, for example the current-list text when
		// noteRange is 0.
		String dateFrom = tvExportNoteRange.getText().toString();
		// A new task is created only when none exists or the previous one has finished, so
		// repeated Save taps during an export do nothing. The options are translated on the way
		// in: header yes (index 0) becomes true, any non-zero structure index becomes true, and
		// the character index is passed as it is.
		Log.d(TAG, "Exporting notes");

		//jesli zadanie eksportu nie zostalo zainicjalizowane lub jego ostatnia próba się zakończyła
		if(exportAsyncTask == null || exportAsyncTask.getStatus() == AsyncTask.Status.FINISHED){
			//inizjalizacja i uruchomienie zadania eksportu
			exportAsyncTask = new ExportAsyncTask(
					this,
					fullFileName,
					list,
					noteRange,
					noteHeader == 0,
					noteStructure != 0,
					noteCharacter,
					dateFrom,
					true);
			// From Honeycomb on, the task runs on the thread pool executor, so it does not queue
			// behind other AsyncTasks on the default serial executor; older versions start it with
			// execute().
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{});
			}
			else
				exportAsyncTask.execute();
		}
	}
}
