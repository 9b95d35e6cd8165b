package pl.com.jalrovia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.com.jalrovia.NoteStorageList;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.SubStock;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.jalrovia.WoodStockMode;
import pl.com.jalrovia.WoodStockOption;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

/**
 * Storage note.
 */
public class StorageNoteActivity extends PlanNoteActivity
{
	private final static String TAG = StorageNoteActivity.class.getSimpleName();

	private final static int ADD_NOTE = 3;
	private final static int ACTION_SELECT_LIST = 102;

	//Tags for saving state, and data in it
	private static final String STORAGE_LIST = "storageList";
	private static final String SUB_STOCK_STRING = "subStockNr";
	private static final String STOCK_MODE = "stockMode";
	private static final String SUB_STOCK_LIST = "subStockList";
	private static final String SELECTED_POSITIONS = "storageListSelectedItems";
	private static final String WOOD_STOCK_MODE = "forestinfo_woodstock_mode";
	private static final String STOCK_OPTION = "stockOption";

	private static final String ROD = "ROD";
	private static final String WOD = "WOD";

	//Name of the preferences holding the wood stock mode
	private static final String PREFERENCES_KEY = "key_forestinfo_woodstock_preferences";


	/** ROD number containing selected values */
	String rodNumber = "";
	/** WOD number containing selected values */
	String wodNumber = "";
	/** Number of SubStock selected */
	String subStockNr = "";
	/** Integer arodes number */
	int arodes_int_num = 0;

	//TextViews displayed on main page
	TextView tvStorageStack;
	TextView tvStorageStackSelected;
	TextView tvStorageNumber;
	TextView tvStorageNumberLabel;
	
	private WoodStockMode mWoodStockMode;
	/**
	 * Stays null until set from extras or from the selection result. onSaveInstanceState skips it
	 * when null.
	 */
	private WoodStockOption mWoodStockOption;

	/** List to store remaining SubStock values */
	ArrayList<SubStock> list = null;

	/** Key-value pair containing selected SubStocks objects */
	HashMap<String, Integer> selectedPositions = null;

	/**
	 * ROD - used for storage
	 *
	 * @return a ROD number - string
	 */
	public String getROD() {
		return rodNumber;
	}

	/**
	 * Sets ROD number - used for storage
	 *
	 * @param _rodNumber
	 *            - string
	 */
	public void setROD(String _rodNumber) {
		rodNumber = _rodNumber;
	}

	/**
	 * WOD - used for storage
	 *
	 * @return a WOD number - string
	 */
	public String getWOD() {
		return wodNumber;
	}

	/**
	 * Sets WOD number - used for storage
	 *
	 * @param _wodNumber
	 *            - string
	 */
	public void setWOD(String _wodNumber) {
		wodNumber = _wodNumber;
	}

	/**
	 * Arodes number - used for storage
	 *
	 * @return a Arodes number - integer
	 */
	public int getArodesIntNum() {
		return arodes_int_num;
	}


	/**
	 * Sets arodes number - used for storage
	 *
	 * @param aROD -
	 *            integer
	 */
	public void setArodesIntNum(int aROD) {
		this.arodes_int_num = aROD;
	}

	/**
	 * @return a Substock number - string (Magazyn)
	 */
	public String getSubStockNr() {
		return subStockNr;
	}

	/** @param subStockNr
	 * 	Substock number - string (Magazyn) used for storage */
	public void setSubStockNr(String subStockNr) {
		this.subStockNr = subStockNr;
	}

	/** @return the {@link #mWoodStockMode} */
	public WoodStockMode getWoodStockMode() {
		return mWoodStockMode;
	}

	/** Reads the {@link #mWoodStockMode} from the preferences */
	public void setWoodStockMode() {
		SharedPreferences savedPreferences = getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		// Defaults to WOD when nothing is stored. valueOf throws if the stored text is not a
		// WoodStockMode constant name.
		mWoodStockMode = WoodStockMode.valueOf(savedPreferences.getString(WOOD_STOCK_MODE, "WOD"));
	}
	
	/** @return the {@link #mWoodStockOption} */
	public WoodStockOption getWoodStockOption() {
		return mWoodStockOption;
	}

	/** @param woodStockOption value for {@link #mWoodStockOption}*/
	public void setWoodStockOption(WoodStockOption woodStockOption) {
		mWoodStockOption = woodStockOption;
	}
	
	/**
	 * Get controls from xml file
	 */
	public void setupControls() {
		super.setupControls();
		
		//Save the view located on a screen
		tvStorageNumber = (TextView) findViewById(R.id.tvStorageNumber);
		tvStorageNumberLabel = (TextView) findViewById(R.id.tvStorageNumberLabel);
		tvStorageStack = (TextView) findViewById(R.id.tvStorageStack);
		// Clicking the stack field opens the substock selection list through onClick.
		tvStorageStack.setOnClickListener(this);
		tvStorageStackSelected = (TextView) findViewById(R.id.tvStorageStackSelected);
		
	}

	/**
	 * Set fields for newly created note. This method override method from
	 * PlanNoteActivity.
	 *
	 * @param editMode
	 *            - indicates whether this is mode of editing already existing
	 *            note
	 */
	@Override
	public void setFields(boolean editMode) {
		//Get data fromPlanNote class
		super.setFields(editMode);
		// The mode must be read before the branches below, because the labels and the query depend
		// on it.
		setWoodStockMode();

		//IF editMode = true => Edit data, else => Add data
		if (editMode) {
			list = new ArrayList<SubStock>();
			// load data
			list.add(new SubStock(noteDetails.getStockNr(), noteDetails
					.getOrigDocumentNr(), noteDetails.getSubStockNr(),
					noteDetails.getBeginQty(), noteDetails.getStockQty(),
					noteDetails.getArtNr(), noteDetails.getPlanPos(), noteDetails.getPlanTypeCd(),  noteDetails.getMeasureCd()));

			// The stock number fills WOD and the original document number fills ROD. These are the
			// same columns the ROD/WOD filter in getStorageData uses.
			setEditModeStorageStack(noteDetails.getStockNr(), noteDetails.getOrigDocumentNr(), noteDetails.getSubStockNr());
			setSubStockNr(noteDetails.getSubStockNr());

			// save selected item
			selectedPositions = new HashMap<String, Integer>();
			// Keys are substock numbers as text, and values are the same parsed as int. For
			// example, "07" maps to 7. Integer.valueOf throws on non-numeric text.
			selectedPositions.put(noteDetails.getSubStockNr(), Integer.valueOf(noteDetails.getSubStockNr()));

			if (getWoodStockMode() == WoodStockMode.ROD) {
				tvStorageNumber.setText(getROD());
			} else {
				tvStorageNumber.setText(getWOD());
			}

			tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);

			setPlanPosFields(noteDetails.getPlanPos(), noteDetails.getPlanTypeCd(), noteDetails.getMeasureCd());
		} else {
			// Fills the list and the plan fields from the database. The views from setupControls
			// must already exist.
			getStorageData();
			getPlanFieldsData(getPlanPosNumber());
		}
	}

	/**
	 * Set fields for already existing note. This method override method from
	 * PlanNoteActivity.
	 */
	@Override
	public void setSavedFields() {
		//Get all saved substocks and start remaining activities
		selectedPositions = (HashMap<String, Integer>) extras.getSerializable(SELECTED_POSITIONS);
		list = extras.getParcelableArrayList(SUB_STOCK_LIST);

		//If selected data from database are not null => load data
		if (extras.containsKey("arodes_int_num")) {
			setArodesIntNum((extras.getInt("arodes_int_num")));
		}
		if (extras.containsKey(ROD)) {
			setROD(extras.getString(ROD));
		}
		if (extras.containsKey(WOD)) {
			setWOD(extras.getString(WOD));
		}
		if(extras.containsKey(STOCK_OPTION))
		{
			setWoodStockOption(WoodStockOption.valueOf(extras.getString(STOCK_OPTION)));
		}
		// load data
		if (getWoodStockMode() == WoodStockMode.ROD) {
			tvStorageNumber.setText(extras.getString(ROD));
		} else {
			tvStorageNumber.setText(extras.getString(WOD));
		}
		
		// The mode is read again from preferences, so the label below follows the stored
		// preference rather than the saved STOCK_MODE value.
		setWoodStockMode();
		tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);

		// If a substock number is present, one substock was chosen. If it is absent, the
		// multi-substock controls are rebuilt from the restored selection.
		if (extras.containsKey(SUB_STOCK_STRING))
		{
			setSubStockNr(extras.getString(SUB_STOCK_STRING));
			tvStorageStack.setText(list.get(0).getSubStockNr());
		} else
		{
			disableRecommendation();
			setStorageStackControlForManySubStock();
			setStorageStackViewMultipleItems();
		}

		// The parent's saved fields are restored after this class's fields.
		super.setSavedFields();
	}

	/**
	 * Save instance state for this view and subviews
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putInt("arodes_int_num", getArodesIntNum());
		bundle.putString(WOD, getWOD());
		bundle.putString(ROD, getROD());

		bundle.putString(STOCK_MODE, String.valueOf(getWoodStockMode()));
		
		if(getWoodStockOption() != null)
			bundle.putString(STOCK_OPTION, String.valueOf(getWoodStockOption()));

		// The substock number is stored only when non-empty. Its presence later decides between
		// single and multiple substock handling.
		if ((getSubStockNr() != null) && (!getSubStockNr().isEmpty())) {
			bundle.putString(SUB_STOCK_STRING, getSubStockNr());
		}

		// save selectd item;
		bundle.putSerializable(SELECTED_POSITIONS, this.selectedPositions);
		// save selected data in list
		bundle.putParcelableArrayList(SUB_STOCK_LIST, this.list);
		// The parent state is saved after this class's keys are added.
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Gets information for fields of form
	 */
	private void getStorageData() {
		// get data from activity
		setArodesIntNum(extras.getInt("arodes_int_num"));
		setROD(extras.getString("ROD"));
		setWOD(extras.getString("WOD"));
		
		if(extras.containsKey(STOCK_OPTION))
		{
			setWoodStockOption(WoodStockOption.valueOf(extras.getString(STOCK_OPTION)));
		}
		
		DatabaseOpenHelper newDbHelper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
		String query = "";
		try {
			String where;
			// ROD mode matches the header by orig_document_nr, and WOD mode matches it by
			// stock_nr.
			if (getWoodStockMode() == WoodStockMode.ROD) {
				where = "c_wood_head.orig_document_nr=?";
			} else {
				where = "c_wood_head.stock_nr=?";
			}

			// values bound to the query placeholders, in order
			ArrayList<String> queryArgs = new ArrayList<String>();
			// The placeholders are bound in list order: the first two both carry the arodes number
			// (arodes_int_num=? and object_ref=?), the third matches the where clause, and an
			// optional fourth the substock number.
			queryArgs.add(String.valueOf(getArodesIntNum()));
			queryArgs.add(String.valueOf(getArodesIntNum()));
			queryArgs.add(String.valueOf(getWoodStockMode() == WoodStockMode.ROD ? getROD() : getWOD()));

			query = "SELECT c_wood_head.stock_nr,c_wood_head.orig_document_nr,c_wood_pos.sub_stock_nr,c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_pos.art_nr,c_wood_head.plan_pos,"
					+ "f_object_measures.plan_type_cd,f_object_measures.measure_cd FROM c_wood_pos LEFT JOIN c_wood_head "
					+ "ON c_wood_pos.stock_nr=c_wood_head.stock_nr LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos WHERE ("
					+ "c_wood_head.arodes_int_num=?"
					+ " OR f_object_measures.object_ref=?"
					+ ") AND " + where;

			if (extras.containsKey(SUB_STOCK_STRING))
			{
				setSubStockNr(extras.getString(SUB_STOCK_STRING));
				query = query + " AND c_wood_pos.sub_stock_nr=?";
				queryArgs.add(String.valueOf(getSubStockNr()));
			}

			// Sorting by substock number gives list.get(0) the lowest entry, which the range
			// labels rely on.
			query = query + " ORDER BY c_wood_pos.sub_stock_nr";

			Dao<FObjectMeasures, Integer> db = newDbHelper.getDao(FObjectMeasures.class);

			list = new ArrayList<SubStock>(db.queryRaw(query, new RawRowMapper<SubStock>()
			{
				@Override
				public SubStock mapRow(String[] columnNames, String[] resultColumns) throws SQLException
				{
					// The indices follow the SELECT column order. A null column passed to
					// String.valueOf becomes the text "null", which can happen for the LEFT JOINed
					// head and measure columns.
					return new SubStock(String.valueOf(resultColumns[0]),
							String.valueOf(resultColumns[1]),
							String.valueOf(resultColumns[2]),
							Float.valueOf(resultColumns[3]),
							Float.valueOf(resultColumns[4]), 
							String.valueOf(resultColumns[5]),
							String.valueOf(resultColumns[6]), 
							String.valueOf(resultColumns[7]),
							String.valueOf(resultColumns[8])
					);
				}
			}, queryArgs.toArray(new String[0])).getResults());

			
			// display data
			if (getWoodStockMode() == WoodStockMode.ROD) {
				tvStorageNumber.setText(getROD());
			} else {
				tvStorageNumber.setText(getWOD());
			}

			// 1. Display Substock data
			setStorageStack(!StringUtils.isNullOrEmpty(getSubStockNr()));

			// 2. Display the plan pos in form
			setPlanPosFields(getReducedPlanNumber(Long.valueOf(list.get(0).getPlanPoz())), list.get(0).getPlanType(),  list.get(0).getActivityCd());

		} catch (SQLException e) {
			// On SQL failure the query text is logged, and list is left empty.
			Log.d(TAG, query);
			e.printStackTrace();
			list = new ArrayList<SubStock>();
		} finally {
			newDbHelper.close();
		}
	}

	/**
	 * Displays data fetched from database in edit mode
	 * @param stockNr WOD number
	 * @param rod ROD Number
	 * @param subStockNr Substock Number
	 */
	private void setEditModeStorageStack(String stockNr, String rod, String subStockNr)
	{
		setWOD(stockNr);
		setROD(rod);
		tvStorageNumber.setText(stockNr);
		tvStorageStack.setText(subStockNr);
	}

	/**
	 * Fills storage stack item textfield
	 */
	private void setStorageStack(boolean onlyOne)
	{
		if (onlyOne)
		{
			// found one item of stack;
			tvStorageStack.setText(subStockNr);

			// save selected item;
			selectedPositions = new HashMap<String, Integer>();
			selectedPositions.put(getSubStockNr(), Integer.valueOf(getSubStockNr()));

			tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
		} else
		{
			disableRecommendation();


			setStorageStackControlForManySubStock();
			// select all items 
			selectedPositions = new HashMap<String, Integer>();
			for (SubStock subStock: this.list)
			{
				// ALL selects every substock. Any other option selects only substocks with a stock
				// quantity above zero.
				if(getWoodStockOption() == WoodStockOption.ALL)
				{
					selectedPositions.put(subStock.getSubStockNr(), Integer.valueOf(subStock.getSubStockNr()));
				} else
				{
					if(subStock.getStockQuantity() > 0) {
						selectedPositions.put(subStock.getSubStockNr(), Integer.valueOf(subStock.getSubStockNr()));
					}
				}
			}

			setStorageStackViewMultipleItems();
		}
	}

	/**
	 * sets storage stack field with represents multiple Substock data
	 */
	private void setStorageStackViewMultipleItems()
	{
		// sets storage stackfield substock field
		int selected = selectedPositions.size();
		// check selected items
		if (selected > 1)
		{
			// The range is built from the lowest and highest selected substock values.
			int min = Integer.MAX_VALUE;
			int max = 0;
			for (Integer n : selectedPositions.values()) {
				min = Math.min(min, n);
				max = Math.max(max, n);
			}
			tvStorageStack.setText(getString(R.string.note_for_storage_substock_from) + min + getString(R.string.note_for_storage_substock_to)
					+ max);
		} else if (selected > 0)
		{
			// If the list holds more entries than are selected, the single selected value is
			// shown. Otherwise the list's only entry is shown.
			if (list.size() > selected)
			{
				tvStorageStack.setText(String.valueOf(selectedPositions.values().toArray()[0]));
			} else
			{
				tvStorageStack.setText(list.get(0).toString());
			}
		} else
		{
			tvStorageStack.setText("");
		}

		// Shows the selected count against the list size, for example 3 and 5.
		tvStorageStackSelected.setText(getString(R.string.note_for_storage_substock_control)
				+ ((mWoodStockMode == WoodStockMode.ROD)? ROD :WOD) + getString(R.string.note_empty_sign)
				+ String.valueOf(selected) + getString(R.string.note_divider) + list.size());
	}

	private void disableRecommendation() {
		//Calling recomendation disabler
		findViewById(R.id.tvDocumentType).setEnabled(false);
	}

	private void setStorageStackControlForManySubStock()
	{
		tvStorageStack.setEnabled(true);

		// this change padding for textview (dp to px, rounded)
		float density = getResources().getDisplayMetrics().density;
		// Converts dp to px, rounding to nearest with +0.5. At density 1.5, 25 dp gives 38 px and
		// 5 dp gives 8 px.
		int px1 = (int) (25.0F * density + 0.5F);
		int px0 = (int) (5.0F * density + 0.5F);

		tvStorageStack.setPadding(px0, px1, 0, px1);
		tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
	}

	/*
	 * Dispatch onActivityResult
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This compares the result code, not the request code, with ACTION_SELECT_LIST. The list
		// screen must return 102 as its result code.
		if (resultCode == ACTION_SELECT_LIST) {
			this.selectedPositions = new HashMap<String, Integer>();
			// get all selected items
			Map<String, Integer> selected = (Map<String, Integer>) data
					.getSerializableExtra(SELECTED_POSITIONS);
			// The new selection replaces the previous one entirely.
			this.selectedPositions.putAll(selected);

			if (selectedPositions != null) {
				// sets storage stackfield substock field
				if (selectedPositions.size() > 1) {
					// Min and max are taken over the numeric values, so gaps are hidden. For
					// example, a selection of {2, 5, 9} is shown as 2 to 9.
					int min = Integer.MAX_VALUE;
					int max = 0;
					for (Integer n : selectedPositions.values()) {
						if (n < min)
						{
							min = n;
						}

						if (n > max)
						{
							max = n;
						}
					}

					tvStorageStack.setText(getString(R.string.note_for_storage_substock_from) + min + getString(R.string.note_for_storage_substock_to) + max);
				} else if (selectedPositions.size() > 0) 
				{
					tvStorageStack.setText(String.valueOf(this.selectedPositions
							.values().toArray()[0]));
				} else 
				{
					tvStorageStack.setText("");
				}
				// sets storage field for selected items 
				String rodOrWod = getString(R.string.note_empty_sign)
						+ ((mWoodStockMode == WoodStockMode.ROD)? ROD :WOD)  
						+ getString(R.string.note_empty_sign);
				
				// The STOCK_OPTION extra must be present in the result. Any value other than ALL
				// becomes STOCK.
				if(data.getExtras().getString(STOCK_OPTION).equals(String.valueOf(WoodStockOption.ALL)))
					mWoodStockOption = WoodStockOption.ALL;
				else
					mWoodStockOption = WoodStockOption.STOCK;
					
				tvStorageStackSelected.setText(getString(R.string.note_for_storage_substock_control)
						+ rodOrWod
						+ getString(R.string.note_empty_sign)
						+ String.valueOf(selectedPositions.size())
						+ getString(R.string.note_divider) 
						+ list.size());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Override method depending on case:
	 * - R.id.ivAddTemplate - start add template activity
	 * - R.id.tvStorageStack - start NoteStorageList - to add
	 * - Other - continue default
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.ivAddTemplate) {
			Intent intent = new Intent(this, TemplatesToPosition.class);
			intent.putExtra("TemplateType", 3);

			startActivityForResult(intent, ACTION_SELECT_TEMPLATE);
		} else if (viewId == R.id.tvStorageStack) {
			Intent intentLista = new Intent(this, NoteStorageList.class);
			// Passes the current list, option and selection so the list screen can show the
			// current state.
			intentLista.putParcelableArrayListExtra(STORAGE_LIST, list);
			intentLista.putExtra(STOCK_OPTION, String.valueOf(mWoodStockOption));
			intentLista.putExtra(SELECTED_POSITIONS, selectedPositions);
			startActivityForResult(intentLista, ACTION_SELECT_LIST);
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * Returns Integer with Layout ID of this Activity
	 *
	 * @return LayoutID
	 */
	public int getResourcesLayoutID() {
		return R.layout.note_storage;
	}
	
	/**
	 * This method is called when note is save for the first time, or its data
	 * is edited.
	 *
	 * @return True on success, false otherwise.
	 */
	public Boolean onSaveNote() {

		NotesDatabase dh = new NotesDatabase(this);
		dh.open();
		//Get the id of edited note
		if (getEditedNoteId() >= 0) {
			// edit & save note
			Intent addNoteIntent = new Intent();

			// simple edit note to storage
			if (list.size() == 1)
			{
				dh.editNoteToStorage(getEditedNoteId(), getForestAddress(),
						getNoteContent(), getControlDate(), getStatus(),
						getPlanPos(), getPlanType(), getGroupOfActivities(), getWOD(),
						getROD(), list.get(0).getSubStockNr(), list.get(0).getBeginQuantity(),
						list.get(0).getStockQuantity(), getNoteType(), getRealizationDate());
			} else
			{
				try
				{
					// Thrown and caught here only to log a stack trace. The method still sets the
					// result and returns true.
					throw new IllegalNumberOfEditedStorageNotes();
				} catch (IllegalNumberOfEditedStorageNotes e)
				{
					Log.e(TAG, "IllegalNumberOfEditedStorageNotes");
					e.printStackTrace();
				}
			}

			//This is new note or not (no position on list)
			if (getEditedNotePosition() >= 0) {
				addNoteIntent.putExtra("notePosition",
						getEditedNotePosition());
				addNoteIntent.putExtra("noteId", getEditedNoteId());
				addNoteIntent.putExtra("noteAddress", getForestAddress());
				addNoteIntent.putExtra("noteText", getNoteContent());
				addNoteIntent.putExtra("noteDate", getControlDate());
				addNoteIntent.putExtra("noteType", getNoteType());
				addNoteIntent.putExtra("noteStatus", getStatus());
			}
			// Result code EDIT_NOTE (1) marks an edit, while ADD_NOTE (3) marks an add.
			setResult(EDIT_NOTE, addNoteIntent);
		} else {
			Date currentDate = new Date();
			// The timestamp is taken once, so every note added in this save shares it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			boolean hasAnyNoteAdded = false;
			SQLiteDatabase sqlDB = dh.getSqlDB();
			// All inserts for the selected substocks are committed in one transaction.
			sqlDB.beginTransaction();
			for (SubStock subStock : list) {
				// Only substocks whose number is a key in selectedPositions are added.
				if (selectedPositions.containsKey(subStock.getSubStockNr())) {
					// Add new note to database
					dh.addNoteToStorage(getForestAddress(), getNoteContent(),
							getControlDate(), getStatus(),
							sdf.format(currentDate), getPlanPos(), getPlanType(),
							getGroupOfActivities(),
							getWOD(), getROD(), subStock.getSubStockNr(),
							subStock.getBeginQuantity(),
							subStock.getStockQuantity(), subStock.getArtNr(),
							isNote(), getRealizationDate());
					hasAnyNoteAdded = true;
				}
			}
			sqlDB.setTransactionSuccessful();
			sqlDB.endTransaction();

			//Information that there is no place selected
			if (hasAnyNoteAdded == false)
			{
				// The toast is posted through the handler rather than shown directly.
				mHandler.post(new Runnable()
				{
					@Override
					public void run() {
						Context context = getApplicationContext();
						Toast.makeText(context, getResources().getString(R.string.note_for_storage_select_substock), Toast.LENGTH_LONG).show();
					}
				});

				dh.close();
				return false;
			}

			// The add result is set only when the caller passed a notes position.
			if (extras.containsKey("numberOfNotesPosition"))
			{
				setResult(ADD_NOTE, new Intent().putExtra("numberOfNotesPosition",
						extras.getInt("numberOfNotesPosition")));
			}
				mHandler.post(mNoteAddedResults);
		}
		dh.close();
		return true;
	}

	/**
	 * Does nothing; plan fields are filled from the storage data
	 */
	@Override
	protected void getPlanFieldsData(long plan_pos) {
		// execute nothing
	}

	private class IllegalNumberOfEditedStorageNotes extends Exception {
	}
}
