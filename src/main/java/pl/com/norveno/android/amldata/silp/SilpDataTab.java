/*
 * Shows a tab for choosing what to import: a checkbox list of SilpImportOptions, a years field
 * that opens a picker dialog, and an update checkbox. getDataRange turns the current selection and
 * years into a SilpImportConfig. Checking update switches the hosting SilpImportActivity into
 * update mode. It then counts matching rows in the local database on a background thread and
 * pre-selects every option that has data. Most fields are set in onCreateView, so the public
 * getters work only after the view has been created. The host activity must be a
 * SilpImportActivity, because onCheckedChanged casts to it.
 */
package pl.com.norveno.android.amldata.silp;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.SilpYearsPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.SilpYearsPickerDialog.YearsPicked;
import pl.com.norveno.android.libs.mlas.fragments.DataScopeItem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Acts as its own listener for the update checkbox and as the feedback target of
 * SilpYearsPickerDialog.
 */
public class SilpDataTab extends Fragment implements
YearsPicked,
OnCheckedChangeListener {

	private CheckBox isUpdate;
	private ListView optionsList;
	private OptionsAdapter optionsAdapter;
	private EditText yearsEdit;
	/**
	 * Default to the current year and the next one; onYearsPicked replaces both.
	 */
	private int yearFrom;
	private int yearTo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		this.yearFrom = calendar.get(Calendar.YEAR);
		this.yearTo = calendar.get(Calendar.YEAR) + 1;

		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.silp_data_tab, null);
		isUpdate = (CheckBox)root.findViewById(R.id.silp_data_tab_update);
		isUpdate.setOnCheckedChangeListener(this);
		// Starts disabled; the host enables it through setEnabledIsUpdate.
		isUpdate.setEnabled(false);


		optionsList = (ListView)root.findViewById(R.id.silp_data_tab_import_range_list);
		yearsEdit = (EditText)root.findViewById(R.id.silp_data_tab_range_years);
		// Stays disabled until a dated option is selected (see refreshDataPickers); TYPE_NULL
		// keeps the soft keyboard away, so tapping only opens the picker dialog.
		yearsEdit.setEnabled(false);
		yearsEdit.setInputType(InputType.TYPE_NULL);
		yearsEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SilpYearsPickerDialog yearsPickerDialog = new SilpYearsPickerDialog();
				yearsPickerDialog.setYearsPickedFeedback(SilpDataTab.this);
				// The dialog opens on the current range and reports the new one back through
				// onYearsPicked.
				yearsPickerDialog.setPreviouslyPickedYears(yearFrom, yearTo);
				yearsPickerDialog.show(getActivity().getFragmentManager(), "years_picker");
			}
		});
		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));
		// The adapter constructor calls getActivity(), so it can only be built once the fragment
		// is attached.
		optionsAdapter = new OptionsAdapter();
		optionsList.setAdapter(optionsAdapter);

		return root;
	}


	/**
	 * Returns the adapter's own live set rather than a copy, so changes made by a caller change
	 * the selection shown in the list.
	 */
	public Set<SilpImportOptions> getSelectedOptions(){
		return optionsAdapter.getSelected();
	}

	public Set<SilpImportOptions> getSelectedAndVisibleOptions(){
		// The TreeSet keeps the enum declaration order of SilpImportOptions.
		Set<SilpImportOptions> optionSet = new TreeSet<SilpImportOptions>();
		for (SilpImportOptions silpImportOptions : getSelectedOptions()) {
			if(silpImportOptions.visible) optionSet.add(silpImportOptions);
		}
		return optionSet;
	}

	public boolean isUpdateChecked(){
		return isUpdate.isChecked();
	}

	public void setEnabledIsUpdate(boolean enabled){
		isUpdate.setEnabled(enabled);
	}


	/**
	 * Codes follow the iteration order of the selected set; an empty selection gives an empty
	 * array. The years are passed on whether or not the years field is enabled.
	 */
	public SilpImportConfig getDataRange(){
		String[] choices;
		Set<SilpImportOptions> selectedOptions = getSelectedOptions();

		choices = new String[selectedOptions.size()];
		int counter = 0;
		for (SilpImportOptions option : selectedOptions) {
			choices[counter] = option.code;
			counter++;
		}

		SilpImportConfig importConfig = new SilpImportConfig(choices, this.yearFrom, this.yearTo);
		importConfig.setUpdate(isUpdateChecked());
		return importConfig;
	}


	/**
	 * Caches the row's checkbox in the row tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public CheckBox option;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The adapter's update mode is read back from the activity rather than taken from
		// isChecked. Turning update on clears the selection and starts detection; turning it off
		// keeps the current selection.
		if (isChecked) {
			((SilpImportActivity)getActivity()).setUpdate(true);
			this.optionsAdapter.setInUpdateMode(((SilpImportActivity)getActivity()).isUpdate());
			this.optionsAdapter.selectUpdateOptions();	
		}
		else {
			((SilpImportActivity)getActivity()).setUpdate(false);
			this.optionsAdapter.setInUpdateMode(((SilpImportActivity)getActivity()).isUpdate());
		}
		this.optionsAdapter.notifyDataSetChanged();
	}

	/**
	 * Guarded because it is also reached from an AsyncTask callback, which may run after the
	 * fragment has been detached.
	 */
	private void invalidateOptionsMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * visibleOptions fixes the rows and their order; selectedOptions holds what is checked;
	 * detectedOptions receives the result of the background detection.
	 */
	private class OptionsAdapter extends BaseAdapter{

		private boolean inUpdateMode = false;

		private Set<SilpImportOptions> detectedOptions = new TreeSet<SilpImportOptions>();

		private LayoutInflater inflater;
		private ArrayList<SilpImportOptions> visibleOptions;
		private Set<SilpImportOptions> selectedOptions;

		public OptionsAdapter() {
			inflater = (LayoutInflater)
					getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			visibleOptions = SilpImportOptions.getVisible();
			selectedOptions = new TreeSet<SilpImportOptions>();
			// Copied into a fresh set, so toggling rows never changes the set returned by
			// SilpImportOptions.getSelected.
			selectedOptions.addAll(SilpImportOptions.getSelected());
		}

		public Set<SilpImportOptions> getSelected() {
			return selectedOptions;
		}

		public void setInUpdateMode(boolean inUpdateMode) {
			this.inUpdateMode = inUpdateMode;
		}

		/**
		 * The selection is emptied at once and refilled in onPostExecute from options detected on
		 * a background thread. The list and the years field refresh only in onPostExecute.
		 */
		public void selectUpdateOptions() {
			this.visibleOptions = SilpImportOptions.getVisible();
			this.selectedOptions.clear();
			new AsyncTask<Void, Void, ArrayList<DataScopeItem>>(){
				@Override
				protected ArrayList<DataScopeItem> doInBackground(Void... params) {
					SilpConfiguration configFromPrefs = getSilpConfigFromPrefs();
					// Both numbers are left-padded to two characters: inspectorate 3 and rdlp "7"
					// give the address prefix "07-03".
					String inspNo = String.valueOf(configFromPrefs.getDbNrInspectorate());
					inspNo = inspNo.length() < 2 ? "0" + inspNo : inspNo;
					String rdlpNo = configFromPrefs.getDbNrRdlp();
					rdlpNo = rdlpNo.length() < 2 ? "0" + rdlpNo : rdlpNo;
					// The returned list is always empty; onPostExecute uses detectedOptions
					// instead.
					return detectAvailableOptions(rdlpNo + "-" + inspNo);
				}

				@Override
				protected void onPostExecute(ArrayList<DataScopeItem> result) {
					// Runs on the UI thread, so selectedOptions and the views are changed only
					// there.
					selectedOptions.addAll(detectedOptions);
					refreshDataPickers();
					notifyDataSetChanged();
					invalidateOptionsMenu();
				};
			}.execute();
		}


		/**
		 * Returns null when no address is set. A non-empty stored database name takes precedence;
		 * otherwise the rdlp and inspectorate values are used.
		 */
		private SilpConfiguration getSilpConfigFromPrefs() {
			AppProperties instance = AppProperties.getInstance();
			if (StringUtils.isNullOrEmpty(instance.getSilpAddress())) {
				return null;
			}
			else {
				if (StringUtils.isNullOrEmpty(instance.getSilpDbName())) {
					return new SilpConfiguration(instance.getSilpAddress(), instance.getSilpPort(),
							instance.getSilpLogin(),
							instance.getSilpRdlp(),
							Integer.valueOf(instance.getSilpInspectorate()));
				}
				else {
					return new SilpConfiguration(instance.getSilpAddress(), instance.getSilpPort(),
							instance.getSilpLogin(), instance.getSilpDbName());
				}
			}
		}

		/**
		 * Each query counts rows linked to stands whose adress_forest starts with the given
		 * prefix. A non-zero count adds the matching option to detectedOptions, and that set is the
		 * real output, merged into the selection on the UI thread. A SQLException is rethrown
		 * unchecked.
		 */
		private ArrayList<DataScopeItem> detectAvailableOptions(String arodesAddress){
			ArrayList<DataScopeItem> importScope = new ArrayList<DataScopeItem>();
			Set<SilpImportOptions> selectedOptions = new TreeSet<SilpImportOptions>();
			DatabaseOpenHelper dbHelper = null;
			try {
				// The helper is closed in the finally block, including when a query throws.
				dbHelper = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17);
				GenericRawResults<String[]> queryRaw = null;
				String[] results = null;
				int counter = 0;
				String string = "";
				// address prefix bound as a query argument
				String addressPattern = arodesAddress + "%";

				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*) FROM f_arodes WHERE adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				// COUNT(*) arrives as the string in the first column and is parsed into an int
				// here.
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.TAKSACYJNY);
				}


				// Counts only stands that can be joined through their land-use rows to parcel
				// records.
				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT Count(*) FROM f_arodes, f_arod_land_use, f_parcel_land_use, f_parcel WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num AND "
						+ " f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num AND "
						+ " f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr AND "
						+ " f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num AND "
						+ "f_arodes.adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.EWIDENCJA);
				}


				queryRaw =  dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*),min(plan_year),max(plan_year) FROM f_object_measures JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num WHERE f_arodes.adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				if(results[1] != null && results[2] != null){
					if (results[1].equals(results[2])) {
						string = results[1];
					}
					else {
						string = results[1] + " - " + results[2];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.PLANY);
				}


				// The same count decides both POZYSKANIE and MAGAZYN, so the two are always
				// detected together.
				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*),min(orig_document_dat),max(orig_document_dat),min(wood_dat),max(wood_dat)"
						+ " FROM c_wood_head"
						+ " JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos"
						+ " JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num"
						+ " WHERE f_arodes.adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				if(results[1] != null && results[2] != null) {
					if (results[1].equals(results[2])) {
						string = results[1];
					}
					else {
						string = results[1] + " - " + results[2];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.POZYSKANIE);
				}
				if(results[3] != null && results[4] != null){
					if (results[3].equals(results[4])) {
						string = results[3];
					}
					else {
						string = results[3] + " - " + results[4];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.MAGAZYN);
				}


				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*),min(upd_dat),max(upd_dat) "
						+ "FROM fc_object_measures "
						+ "JOIN f_arodes ON fc_object_measures.object_ref=f_arodes.arodes_int_num "
						+ "WHERE f_arodes.adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				if(results[1] != null && results[2] != null){
					if (results[1].equals(results[2])) {
						string = results[1];
					}
					else {
						string = results[1] + " - " + results[2];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.PLANYPROJ);
				}

				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*),min(booking_dat),max(booking_dat) FROM a_cost_entry JOIN f_arodes ON a_cost_entry.arodes_int_num=f_arodes.arodes_int_num WHERE f_arodes.adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				if(results[1] != null && results[2] != null){
					if (results[1].equals(results[2])) {
						string = results[1];
					}
					else {
						string = results[1] + " - " + results[2];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.CZYNNOSCI);
				}

				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*),min(ins_dat),max(ins_dat) "
						+ "FROM rn_zlc_odb "
						+ "JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc "
						+ "JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num "
						+ "where adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				if(results[1] != null && results[2] != null){
					if (results[1].equals(results[2])) {
						string = results[1];
					}
					else {
						string = results[1] + " - " + results[2];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.ZLECENIA);
				}

				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*),min(rn_zest_odb.ins_dat),max(rn_zest_odb.ins_dat) FROM rn_zest_odb "
						+ "JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zest_odb.nr_zlc JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num "
						+ "where adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				if(results[1] != null && results[2] != null){
					if (results[1].equals(results[2])) {
						string = results[1];
					}
					else {
						string = results[1] + " - " + results[2];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.ZESTAWIENIA);
				}


				queryRaw = dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*),min(rok),max(rok) "
						+ "FROM ac_lok "
						+ "JOIN f_arodes on f_arodes.arodes_int_num=ac_lok.object_ref "
						+ "WHERE adress_forest LIKE ?", addressPattern);
				results = queryRaw.getFirstResult();
				if(results[1] != null && results[2] != null){
					if (results[1].equals(results[2])) {
						string = results[1];
					}
					else {
						string = results[1] + " - " + results[2];
					}
				}
				counter = Integer.valueOf(results[0]);
				if(counter > 0){
					selectedOptions.add(SilpImportOptions.SZACUNKI);
				}
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			} finally {
				if (dbHelper != null) {
					dbHelper.close();
				}
			}

			// Replaces the set as a whole, so an option detected in an earlier run but missing now
			// drops out.
			detectedOptions = selectedOptions;
			return importScope;
		}

		@Override
		public int getCount() {
			return visibleOptions.size();
		}


		@Override
		public Object getItem(int position) {
			// Rows are looked up by position in getView, so neither the item nor the id is used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SilpImportOptions item = visibleOptions.get(position);
			View row = null;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				row = inflater.inflate(R.layout.silp_import_list_item, null);
				holder.option = (CheckBox)row.findViewById(R.id.silp_import_item_checkBox);
				row.setTag(holder);
			}
			else {
				row = convertView;
				holder = (ViewHolder)row.getTag();
			}
			holder.option.setText(getEnumNameFromResources(visibleOptions.get(position)));

			// Evaluates to true only in update mode for an item whose availableInUpdate is false;
			// such rows are locked.
			if (inUpdateMode
					&& (!inUpdateMode ||
					!item.availableInUpdate)) {
				holder.option.setEnabled(false);
				holder.option.setClickable(false);
			}
			else {
				holder.option.setEnabled(true);
				holder.option.setClickable(true);
			}

			// An option with its own selected flag set is locked even when the previous branch
			// enabled it. Its checked state is still reset from selectedOptions at the end of this
			// method.
			if (item.selected) {
				holder.option.setChecked(true);
				holder.option.setSelected(true);
				holder.option.setEnabled(false);
				holder.option.setClickable(false);
			}
			else {
				holder.option.setSelected(false);
			}

			// A new listener is set on each bind, so a recycled checkbox always acts on the item
			// of its current position.
			holder.option.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox optionCheckBox = (CheckBox)v;
					if (optionCheckBox.isChecked()) {
						selectedOptions.add(item);
					}
					else {
						selectedOptions.remove(item);
					}
					// After a toggle, the years field is re-evaluated and the dependency rules are
					// applied; the list is redrawn only when the rules added an option.
					refreshDataPickers();
					if(checkRules()){
						optionsAdapter.notifyDataSetChanged();
					}
					invalidateOptionsMenu();
				}
			});


			// Set last, so a recycled row shows the current selection; setChecked does not fire
			// the click listener, so this causes no toggle.
			holder.option.setChecked(selectedOptions.contains(item));
			return row;
		}

		/**
		 * Tries to retrieve string value from enum from string resources
		 * and uses name() method if no string has been found. 
		 * @param e enum value that we try to retrieve string value for from resources.
		 * @return retrieved string.
		 */
		private String getEnumNameFromResources(Enum<?> e){
			String string = ResourcesHelper.getStringForEnum(getActivity(), e);
			if (string != null) {
				return string;
			}
			else {
				return e.name();
			}
		}

		/**
		 * Checks rules:
		 * <ul>
		 * <li>POZYSKANIE -> MAGAZYN
		 * <li>ZLECENIA, ZESTAWIENIA -> PLANY
		 * </ul>
		 * if selected options are violating any of those rules then correct options are selected.
		 * @return true if selection has been corrected, false otherwise.
		 */
		private boolean checkRules() {
			// Only adds options, never removes them. Example: checking ZLECENIA while PLANY is
			// unchecked adds PLANY and returns true; unchecking MAGAZYN while POZYSKANIE stays
			// selected puts MAGAZYN back.
			boolean isChanged = false;
			if (selectedOptions.contains(SilpImportOptions.POZYSKANIE)
					&& !selectedOptions.contains(SilpImportOptions.MAGAZYN)) {
				selectedOptions.add(SilpImportOptions.MAGAZYN);
				isChanged = true;
			}
			if (selectedOptions.contains(SilpImportOptions.ZLECENIA)
					|| selectedOptions.contains(SilpImportOptions.ZESTAWIENIA)) {
				if (!selectedOptions.contains(SilpImportOptions.PLANY)) {
					selectedOptions.add(SilpImportOptions.PLANY);
					isChanged = true;
				}
			}
			return isChanged;
		}

		/**
		 * Checks if data range pickers are needed or not base on selected options.
		 * Data range pickers are needed if <b>at least one</b> selected option is dated.
		 */
		private void refreshDataPickers() {
			boolean showDataRange = false;
			for (SilpImportOptions silpImportOptions : selectedOptions) {
				if (silpImportOptions.dateNeeded) {
					showDataRange = true;
					break;
				}
			}
			// An empty selection disables the years field.
			yearsEdit.setEnabled(showDataRange);
		}
	}


	@Override
	public void onYearsPicked(int yearFrom, int yearTo) {
		this.yearFrom = yearFrom;
		this.yearTo = yearTo;
		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));
	}

	private String buildYearRangeString(int yearFrom, int yearTo){
		// Uses the same "from - to" form as the initial text set in onCreateView.
		return yearFrom + " - " + yearTo;
	}
}
