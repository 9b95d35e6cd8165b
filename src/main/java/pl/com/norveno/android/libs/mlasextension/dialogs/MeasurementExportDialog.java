/*
 * Shows a dialog that lists the measurement layers holding data, lets the user tick which layer
 * tables to export, and can narrow the counts to a start date and attach multimedia. The host
 * activity must implement the feedback interface, which onAttach checks. The host supplies the
 * database helper used to load the layers and, by default, receives the picked table names. Rows
 * are loaded off the UI thread by LoadLayersAsyncTask, which refills the adapter. Each date pick
 * or filter reset starts a new task, and only the most recently started task may update the list.
 * Subclasses can override exportPicked to export through exportTables themselves.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.commons.views.ViewColorHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Listens to the date picker through DateSetupCallback and to the two filter icons in the title
 * through OnClickListener.
 */
public class MeasurementExportDialog extends DialogFragment implements
		DatePickerFragment.DateSetupCallback, View.OnClickListener {

	public static final String TAG = MeasurementExportDialog.class.getSimpleName();
	/**
	 * Activity must implement this interface in order to catch results from
	 * dialog
	 */
	public interface ExportMeasurementDialogFeedback {
		/**
		 * Receives data table names, not display names, plus the multimedia checkbox state and a
		 * filter whose only field set here is dateFrom, which is null when no date was picked.
		 */
		void onExportLayersPicked(String[] layerNames, boolean attachMultimedia, ExportFilterParameters filter);

		/**
		 * Called from doInBackground, so the helper it returns is used on a background thread.
		 */
		MetaDatabaseHelper getHelper();
	}

	/**
	 * Selection is kept as table names in selectedItems rather than in the views, so it survives
	 * row recycling and is what the export button reads.
	 */
	private class MeasurementExportAdapter extends BaseAdapter {

		private List<MeasurementExportItem> itemsList = new ArrayList<MeasurementExportDialog.MeasurementExportItem>();
		private List<String> selectedItems = new ArrayList<String>();
		private LayoutInflater mInflater;

		public MeasurementExportAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Stores the given list without copying it and resets the selection, preselecting each
		 * exportable layer that has at least one object. For example, counts 5, 0 and 2, where the
		 * third layer is not exportable, preselect only the first.
		 */
		public void setExportItemsList(List<MeasurementExportItem> items) {
			selectedItems.clear();

			this.itemsList = items;

			for (MeasurementExportItem item : items) {
				if (item.getObjectsCounter() > 0
						&& LayerVector.canBeExported(item.writeMode)) {
					selectedItems.add(item.getTableName());
				}
			}
		}

		/**
		 * Returns a new array in the order names were added, either preselected or ticked later.
		 */
		public String[] getSelectedItems() {
			return selectedItems.toArray(new String[selectedItems.size()]);
		}

		@Override
		public int getCount() {
			return itemsList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Both branches reapply text, colours and checkbox state, because a recycled view still
		 * shows the previous row's item. Text colour follows canBeEdited, while the checkbox's
		 * enabled state follows canBeExported.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			ViewHolder holder = null;

			final MeasurementExportItem item = itemsList.get(position);

			if (convertView == null) {
				holder = new ViewHolder();

				rowView = mInflater.inflate(R.layout.measurement_export_list_row, null);
				holder.layerName = (CheckBox) rowView.findViewById(R.id.measurement_export_row_layer_name);
				prepareCheckBox(position, holder, item);
				holder.objectsCounter = (TextView) rowView.findViewById(R.id.measurement_export_row_items_counter);

				holder.layerName.setText(itemsList.get(position).getTableDescription());
				holder.layerName.setTextColor(LayerVector.canBeEdited(item.writeMode) ?
						ViewColorHelper.determineEnabledColour(holder.layerName) : ViewColorHelper.determineDisabledColour(holder.layerName));

				holder.objectsCounter.setText(prepareObjectCounterString(position));
				holder.objectsCounter.setTextColor(LayerVector.canBeEdited(item.writeMode) ?
						ViewColorHelper.determineEnabledColour(holder.objectsCounter) : ViewColorHelper.determineDisabledColour(holder.objectsCounter));

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.layerName.setText(itemsList.get(position).getTableDescription());
				holder.layerName.setTextColor(LayerVector.canBeEdited(item.writeMode) ?
						ViewColorHelper.determineEnabledColour(holder.layerName) : ViewColorHelper.determineDisabledColour(holder.layerName));

				holder.objectsCounter.setText(prepareObjectCounterString(position));
				holder.objectsCounter.setTextColor(LayerVector.canBeEdited(item.writeMode) ?
						ViewColorHelper.determineEnabledColour(holder.objectsCounter) : ViewColorHelper.determineDisabledColour(holder.objectsCounter));

				rowView = convertView;
				prepareCheckBox(position, holder, item);
			}

			// A fresh listener is set on every bind so it captures this position's item; otherwise
			// a recycled checkbox would toggle the old row's table.
			holder.layerName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						addSelectedItem(item.getTableName());
					} else {
						removeSelectedItem(item.getTableName());
					}
				}
			});
			return rowView;
		}

		/**
		 * Non-exportable layers show the read-only label in place of their object count.
		 */
		private String prepareObjectCounterString(int position) {
			String result = "";
			MeasurementExportItem item = itemsList.get(position);
			if (!LayerVector.canBeExported(item.writeMode)) {
				result = getString(R.string.measurement_export_dialog_read_only);
			} else {
				result = String.valueOf(item.getObjectsCounter());
			}
			return result;
		}

		/**
		 * The box is checked only when the table is both selected and exportable, so a
		 * non-exportable name can never appear ticked.
		 */
		private void prepareCheckBox(int position, ViewHolder holder,
				MeasurementExportItem item) {
			boolean canMakeChanges = LayerVector.canBeExported(item.writeMode);
			holder.layerName.setEnabled(canMakeChanges);

			if (selectedItems.contains(item.getTableName())
					&& LayerVector.canBeExported(item.writeMode)) {
				holder.layerName.setChecked(true);
			} else {
				holder.layerName.setChecked(false);
			}
		}

		/**
		 * Guards against duplicates, since a name listed twice would be exported twice.
		 */
		private void addSelectedItem(String name) {
			if (selectedItems.indexOf(name) == -1) {
				selectedItems.add(name);
			}
		}

		/**
		 * remove(name) uses the Object overload, removing the first equal string.
		 */
		private void removeSelectedItem(String name) {
			if (selectedItems.indexOf(name) != -1) {
				selectedItems.remove(name);
			}
		}

	}

	private class ViewHolder {
		public CheckBox layerName;
		public TextView objectsCounter;
	}

	/**
	 * Immutable row model. writeMode has no getter and is read directly by the enclosing classes.
	 */
	private class MeasurementExportItem {

		private final String tableName;
		private final String tableDescription;
		private final int objectsCounter;
		private final LayerVector.SurveyWriteMode writeMode;

		public MeasurementExportItem(String tableName,
				String tableDescritpion, int objectsCounter,
				LayerVector.SurveyWriteMode writeMode) {
			this.tableName = tableName;
			this.tableDescription = tableDescritpion;
			this.objectsCounter = objectsCounter;
			this.writeMode = writeMode;
		}

		public String getTableName() {
			return tableName;
		}

		public String getTableDescription() {
			return tableDescription;
		}

		public int getObjectsCounter() {
			return objectsCounter;
		}

	}

	private class LoadLayersAsyncTask extends
			AsyncTask<Void, Void, List<MeasurementExportItem>> {

		ExportFilterParameters filter;

		public LoadLayersAsyncTask(ExportFilterParameters paramenters) {
			this.filter = paramenters;
		}


		@Override
		protected List<MeasurementExportItem> doInBackground(Void... params) {
			List<MeasurementExportItem> editableItems = new ArrayList<MeasurementExportItem>();
			List<MeasurementExportItem> readOnlyItems = new ArrayList<MeasurementExportItem>();

			try {
				final List<Layer> measurementLayersWithData = QueryHelper
						.getMeasurementLayersWithData(feedback.getHelper());
				
				for (Layer layer : measurementLayersWithData) {
					// The layer's data is treated as a LayerVector; its data table name is both
					// the row key and the table whose geometries are counted.
					MeasurementExportItem item = new MeasurementExportItem(
								((LayerVector) layer.getData()).getDataTableName(),
								layer.getName(), AMLDatabase.getInstance().getNumberOfGeometries(
										((LayerVector) layer.getData()).getDataTableName(), filter),
										((LayerVector) layer.getData()).getSurveyWriteMode());
						if (((LayerVector) layer.getData()).canBeEdited()) {
							editableItems.add(item);
						}else {
							readOnlyItems.add(item);
						}
				}
			} catch (SQLException e) {
				Log.w(TAG, "Cannot retrieve measurement layers: " + e.getMessage() +
						", skipping");
			}

			// Puts editable layers first and read-only ones after, keeping query order within each
			// group.
			editableItems.addAll(readOnlyItems);

			return editableItems;
		}

		@Override
		protected void onPostExecute(List<MeasurementExportItem> result) {
			// loadLayers replaces currentLoadTask on every call, so results from an older, slower
			// task are dropped. Results are also dropped once the fragment has left its activity.
			if (this != currentLoadTask || getActivity() == null) {
				return;
			}
			loadingProgressBar.setVisibility(View.GONE);
			// With no layers there is nothing to show, so the dialog closes.
			// dismissAllowingStateLoss tolerates this running after instance state was saved.
			if (result == null || result.size() == 0) {
				Toast.makeText(getActivity(),
						R.string.measurement_export_settings_no_measurement_layers, Toast.LENGTH_SHORT).show();
				dismissAllowingStateLoss();
			} else {
				// setExportItemsList resets the selection, so changing the date filter discards
				// manual ticks.
				measurementExportAdapter.setExportItemsList(result);
				measurementExportAdapter.notifyDataSetChanged();
			}
		}
	}

	private static final String DIALOG_PICKER_TAG = "DatePicker";
	ImageView exportFilter;
	ImageView exportFilterOff;
	private MeasurementExportAdapter measurementExportAdapter;
	private CheckBox attachMultimediaCheckBox;
	private ExportMeasurementDialogFeedback feedback;
	private ProgressBar loadingProgressBar;

	/**
	 * Set by onDatePicked and cleared by the filter-off icon. Null means no date filter when the
	 * export button builds its parameters.
	 */
	private String dateFrom;

	/**
	 * The task whose results onPostExecute accepts. Any older task is ignored.
	 */
	private LoadLayersAsyncTask currentLoadTask;

	public MeasurementExportDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View container = inflater.inflate(R.layout.measurement_export_dialog, null);
		measurementExportAdapter = new MeasurementExportAdapter();

		// On API 23+ this may ask for the permission and return false right away. The grant is not
		// awaited here.
		if(isStoragePermissionGranted(getActivity())){
			loadLayers(null);

			ListView layersList = (ListView) container
					.findViewById(R.id.measurement_export_dialog_layersList);
			attachMultimediaCheckBox = (CheckBox) container.findViewById(R.id.measurement_export_attach_checkBox);
			loadingProgressBar = (ProgressBar) container.findViewById(R.id.measurement_export_dialog_layers_loading);

			layersList.setAdapter(measurementExportAdapter);
		} else {
			dismiss();
		}

		((TextView) container.findViewById(R.id.measurement_export_dialog_encodingInfo))
				.setText(String.format(getString(R.string.measurement_export_settings_encoding_info), AppProperties
						.getInstance().getMeasurementCharset()));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A custom title carries the two filter icons. Only one of the two is visible at a time,
		// swapped by onDatePicked and onClick.
		View title = inflater.inflate(R.layout.measurement_export_dialog_title,null,false);
		exportFilter = (ImageView) title.findViewById(R.id.measurement_export_filter);
		exportFilter.setOnClickListener(this);
		exportFilterOff = (ImageView) title.findViewById(R.id.measurement_export_filter_off);
		exportFilterOff.setOnClickListener(this);
		// Title and body are stacked in one vertical layout because the builder takes a single
		// content view.
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(title);
		view.addView(container);

		builder.setView(view);
		builder.setPositiveButton(R.string.measurement_export_settings_export,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// With nothing ticked, only a toast is shown. The AlertDialog still closes
						// on the positive button.
						if (measurementExportAdapter.getSelectedItems().length > 0 ) {
							ExportFilterParameters parameters = new ExportFilterParameters();
							parameters.setDateFrom(dateFrom);
							exportPicked(measurementExportAdapter.getSelectedItems(), parameters);
						} else {
							Toast.makeText(getActivity(),
									R.string.measurement_export_settings_nothing_to_export,
									Toast.LENGTH_LONG).show();
						}

					}
				});


		// A null listener makes Cancel simply close the dialog.
		builder.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws before super.onAttach, so a host without the interface fails at attach time
		// rather than later when feedback is used.
		if (!(activity instanceof ExportMeasurementDialogFeedback)) {
			throw new IllegalStateException(
					"Measure management activity not found");
		}
		feedback = (ExportMeasurementDialogFeedback) activity;
		super.onAttach(activity);
	}

public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12350;

	public boolean isStoragePermissionGranted(Activity activity) {
		// Below API 23 the permission is granted at install, so only newer releases need the
		// runtime check. A request started here reports its result to the activity, not to this
		// dialog.
		if (Build.VERSION.SDK_INT >= 23) {
			if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted");
				return true;
			} else {

				Log.v(TAG,"Permission is revoked");
				activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG,"Permission is granted");
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadLayers(ExportFilterParameters paramenters) {
		LoadLayersAsyncTask loadTask = new LoadLayersAsyncTask(paramenters);
		currentLoadTask = loadTask;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadTask.execute();
		}
	}

	/**
	 * Reads the checkbox that onCreateDialog looks up only when the permission was granted.
	 */
	protected boolean attachMultimedia() {
		return attachMultimediaCheckBox.isChecked();
	}

	@Override
	public void onDatePicked(String dateString) {
		this.dateFrom = dateString;
		exportFilterOff.setVisibility(View.VISIBLE);
		exportFilter.setVisibility(View.GONE);
		ExportFilterParameters parameters = new ExportFilterParameters();
		parameters.setDateFrom(dateString);
		loadLayers(parameters);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.measurement_export_filter_off){
			v.setVisibility(View.GONE);
			exportFilter.setVisibility(View.VISIBLE);
			dateFrom = null;
			loadLayers(null);
		} else {
			FragmentManager fm = getActivity().getFragmentManager();
			DatePickerFragment dialog =  new DatePickerFragment(this);
			dialog.show(fm, DIALOG_PICKER_TAG);
		}
	}

	/**
	 * Hands the checked tables to the host, which exports them. Subclasses that export themselves
	 * send them to exportTables.
	 */
	protected void exportPicked(String[] selectedItems, ExportFilterParameters parameters) {
		feedback.onExportLayersPicked(selectedItems, attachMultimedia(), parameters);
	}

	/**
	 * Exports into a multimedia folder under the app's base path with ExportMeasurement, then
	 * closes the dialog. The base exportPicked never calls it; subclasses do.
	 */
	protected void exportTables(List<String> selectedItems) {
		final File mediaDir = new File(AppProperties.getInstance()
				.getBaseFilePath(), getActivity()
				.getString(R.string.multimedia_dir));
		ExportMeasurement dataExport = new ExportMeasurement(
				getActivity(), mediaDir);
		dataExport.export(selectedItems, attachMultimedia());
		dismiss();
	}

}
