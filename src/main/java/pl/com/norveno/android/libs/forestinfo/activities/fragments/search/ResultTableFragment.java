/*
 * Shows search results from an SQLite database read through ORMLite as a dialog with a
 * three-column table, a description line, a counter line and a save button that starts an export
 * task. The database path must be set through setDataDbPath before the dialog is built, or be
 * restored from saved state. SubareaAsyncTask runs the queries off the UI thread, then fills the
 * adapter, colors each row by its selection and wires the header cells for sorting. A header click
 * rewrites the shared orderBy clause, clears the table and starts a fresh load, so orderBy,
 * sortOrderFlag and the helper in mDataDb persist across loads.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelectionIntegerItem;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Display search results in tabular form 
 */
public class ResultTableFragment extends DialogFragment {
	
	private static final String TAG = ResultTableFragment.class.getSimpleName();

	public final static String KEY_DB_PATH = "key_db_path";

	TableGridView.TableGridAdapter<FSubarea> resultsAdapter;
	TableGridView resultsGrid;
	ExportSearchResultAsyncTask exportAsyncTask;
	String resultCounterString;
	SubareaAsyncTask subareaAsyncTask;
	ViewGroup view;
	private DatabaseOpenHelper mDataDb;
	TextView tableCounter,tableDesc;
	private String mDataDbPath = null;
	private OnResultItemClickListener onResultItemClickListener = null;
	private String mResultDesc = null;

	/**
	 * Rows pick a color by their selection's offset from the smallest selection id, modulo the
	 * seven entries, so the eighth selection reuses the first color.
	 */
	public static final int ROW_COLORS[] = new int[]{ 
		Color.rgb(0xFF, 0x80, 0x00),
		Color.rgb(0x00, 0x80, 0xFF),
		Color.parseColor("#9C27B0"),
		Color.parseColor("#F44336"),
		Color.parseColor("#FFFF28"),
		Color.rgb(0x00, 0xFF, 0xFF),
		Color.rgb(94, 177, 183),
	};
	/**
	 * Default order keeps rows grouped by selection; a header click replaces it for good with a
	 * single-column order.
	 */
	private String orderBy = " ORDER BY mlas_selection_integer_item.selection_id,f_arodes.order_key";
	/**
	 * One counter is shared by all columns: even means ascending with the down icon, odd means
	 * DESC with the up icon.
	 */
	int sortOrderFlag = 0;
		
	@Override
	public void onDestroyView() {
		// Stops a running export once the dialog's views are gone.
		if (exportAsyncTask!=null){
			exportAsyncTask.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A restored path wins over any value given earlier through setDataDbPath.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_DB_PATH)) {
			mDataDbPath = savedInstanceState.getString(KEY_DB_PATH);
		}
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		final	View view = inflater.inflate(R.layout.forestinfo_search_result_table, null, false);
        if (getDialog() != null) {
            getDialog().setTitle(getString(R.string.forestinfo_search_result_dialog_title));
        }
		tableDesc = (TextView) view.findViewById(R.id.forestinfo_search_result_desc);
		tableCounter = (TextView) view.findViewById(R.id.forestinfo_search_result_counter_desc);
		resultsGrid = (TableGridView) view.findViewById(R.id.forestinfo_search_result_table);
		/*
		* Set custom table grid view header view
		* */
		this.view = (ViewGroup) view.findViewById(R.id.forestinfo_search_result_table_header);
		// The header's even children are the clickable column titles at indexes 0, 2 and 4, which
		// the loader later wires for sorting.
		resultsGrid.setHeaderContainer(this.view);
		resultsGrid.setRowColorMode(2);
		resultsAdapter = resultsGrid.new TableGridAdapter<FSubarea>(getActivity()) {

            @Override
			protected String[] prepareData(FSubarea fSubarea) {
				// Values follow the order of the columns set below, and a missing sub area leaves
				// its cell null.
				return new String[] {
				    fSubarea.getAddressForest(),
                    fSubarea.getAreaTypeCd(),
                    fSubarea.getSubArea() != null ? fSubarea.getSubArea().toString() : null,
                };
			}

			@Override
			protected String getItemId(FSubarea fSubarea) {
				// The forest address is also the key of the row color map built after each load.
				return fSubarea.getAddressForest();
			}

        };

		resultsAdapter.setColumns(new TableGridView.TableGridColumn[] {
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_address_forest), 200.0f),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_area_type), 80.0f),
        	new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_sub_area), 60.0f),
        	
        });
		resultsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					FSubarea fSubarea = (FSubarea) parent.getItemAtPosition(position);
					onResultItemClick(fSubarea);
			}

		});
		resultCounterString = getString(R.string.forestinfo_search_table_result_counter);

		// The helper must exist before the first load, which reopens it if an earlier load closed
		// it.
		mDataDb = new DatabaseOpenHelper(mDataDbPath,
				17);

		requestSubareaData();
		/*
		* Display custom title with save as button
		* */
		View customTitle = inflater.inflate(R.layout.fi_search_result_table_custom_title, null,false);

		ImageView saveButton = (ImageView) customTitle.findViewById(R.id.result_save_button);
		// Dims the icon to 138 of 255 alpha, using setImageAlpha from API 16 and setAlpha on older
		// systems.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			saveButton.setImageAlpha(138);
		}else{
			saveButton.setAlpha(138);
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportResults();
			}
		});
		// The custom title row sits above the table in one vertical layout, and that layout is the
		// dialog's only content.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(customTitle);
		linearLayout.addView(view);
		alertDialogBuilder.setView(linearLayout);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}




	@SuppressLint("NewApi")
	private void exportResults() {
		Log.d(TAG, "Exporting seach result");
		// Only one export runs at a time: a click while an export is pending or running is
		// ignored.
		if (exportAsyncTask == null || exportAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			exportAsyncTask = new ExportSearchResultAsyncTask(this, mDataDbPath);
			// From Honeycomb the thread pool lets the task run beside other AsyncTasks instead of
			// waiting behind them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				exportAsyncTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				exportAsyncTask.execute();
			}
		}
	}

	private void requestSubareaData() {
		// A new task replaces the field each time, and header clicks check that field's status.
		subareaAsyncTask = new SubareaAsyncTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			subareaAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			subareaAsyncTask.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_DB_PATH, mDataDbPath);
	}

	public String getDataDbPath() {
		return mDataDbPath;
	}
	
	public void setDataDbPath(String dataDbPath){
		mDataDbPath=dataDbPath;
	}

	public interface OnResultItemClickListener {
		void onResultItemClick(FSubarea fSubarea);
	}

	/**
	 * Clicks are dropped when no listener has been set.
	 */
	private void onResultItemClick(FSubarea fSubarea) {
		if (onResultItemClickListener != null) {
			onResultItemClickListener.onResultItemClick(fSubarea);
		}
	}

	public void setOnResultItemClickListener(
			OnResultItemClickListener listener) {
		onResultItemClickListener = listener;
	}

	private class SubareaAsyncTask extends AsyncTask<Void, Void, List<FSubarea>> {

		String [] minSelection;
		String[] subareaCounter;
		@Override
		protected List<FSubarea> doInBackground(Void... params) {
			try {
				// onPostExecute closes the helper after every load, so a re-sort has to open a new
				// one here.
				if (!mDataDb.isOpen())
					mDataDb = new DatabaseOpenHelper(mDataDbPath, 17);
				List<MlasSelection> selections = mDataDb.getDao(MlasSelection.class).queryForAll();
				// Total row count of f_arodes, shown as the second number in the counter.
				GenericRawResults<String[]> results = mDataDb.getDao(FSubarea.class).queryRaw("SELECT COUNT(f_arodes.adress_forest) FROM f_arodes");
				subareaCounter= results.getFirstResult();
				// The smallest selection id is the base for the row color offsets.
				results = mDataDb.getDao(MlasSelectionIntegerItem.class).queryRaw("SELECT MIN(selection_id) FROM mlas_selection_integer_item");
				minSelection= results.getFirstResult();
				// With no selections the table stays empty, but both counts above have already
				// been read.
				if (selections.size() == 0) return new ArrayList<FSubarea>();
				// The description of the last selection in the list becomes the text above the
				// table.
				MlasSelection lastSelection = selections.get(selections.size() - 1);
				mResultDesc = lastSelection.getDescription();

				// GROUP BY keeps one row per arodes number; the column order here must match the
				// indexes read by the row mapper below.
				String subareaQuery = "SELECT DISTINCT f_arodes.adress_forest,f_subarea.area_type_cd,f_subarea.sub_area,f_arodes.arodes_int_num,mlas_selection_integer_item.selection_id" +
						" FROM mlas_selection_integer_item,f_subarea,f_arodes"+
						" WHERE mlas_selection_integer_item.referenced_id=f_subarea.arodes_int_num"+
						" AND f_subarea.arodes_int_num=f_arodes.arodes_int_num"+
						" GROUP BY f_arodes.arodes_int_num"+ orderBy;

				GenericRawResults<FSubarea> fSubareaResults = mDataDb.getDao(FSubarea.class).queryRaw(subareaQuery,
						new RawRowMapper<FSubarea>() {

							@Override
							public FSubarea mapRow(String[] columnNames,
									String[] resultColumns) throws SQLException {
								FSubarea fSubarea = new FSubarea();
								fSubarea.setAddressForest(resultColumns[0]);
								fSubarea.setAreaTypeCd(resultColumns[1]);
								// A null sub area stays null instead of being parsed.
								fSubarea.setSubArea(resultColumns[2] != null ? Float.parseFloat(resultColumns[2]) : null);
								fSubarea.setArodID(Integer.parseInt(resultColumns[3]));
								fSubarea.setSelectionID(Integer.parseInt(resultColumns[4]));

								return fSubarea;
							}
						});

				List<FSubarea> fSubareas = fSubareaResults.getResults();

				return fSubareas;
			} catch (SQLException e) {
				Log.e(getClass().getSimpleName(), e.toString());
				// A null result tells onPostExecute to skip the result display.
				return null;
			}
		}

		@Override
		protected void onPostExecute(final List<FSubarea> result) {
			if (result == null) return;
			tableDesc.setText(mResultDesc);
			// Rows are appended; a header click clears the adapter before it starts the next load.
			for (int i = 0; i < result.size(); i++) {
				resultsAdapter.add(result.get(i));
			}
			// The first row's selection id is only a fallback, replaced by the MIN query result
			// whenever that returned a row.
			int minSelectionID = result.size() > 0 ? result.get(0).getSelectionID() : 0;
			if (minSelection != null && minSelection.length >0){
				minSelectionID = minSelection[0]!=null ? Integer.parseInt(minSelection[0]) : 0;
			}
			HashMap<String, Integer> rowColors = new HashMap<>();
			Float totalSubArea=0.0f;
			for(FSubarea fSubarea: result) {
				int selectionID = fSubarea.getSelectionID() - minSelectionID;
				// The selection color's RGB gets a fixed 0x96 alpha. Example: min id 5 and row id
				// 12 give offset 7, 7 % 7 = 0, orange, so 0x96FF8000.
				int rowColor = (0x96000000 | ROW_COLORS[selectionID % ROW_COLORS.length] & 0xffffff);
				// Rows sharing an address share one map entry, and the later row's color wins.
				rowColors.put(fSubarea.getAddressForest(),rowColor);
				if (fSubarea.getSubArea() != null)
					totalSubArea += fSubarea.getSubArea();
			}
			resultsGrid.setSelectedColors(rowColors);
			// Sort listeners are set again after every load, replacing the previous ones.
			for (int i=0; i<view.getChildCount();i++){
				if (i%2 == 0) {
					final int index = i;
					view.getChildAt(i).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A header click is ignored while a load is still running.
							if (subareaAsyncTask != null && subareaAsyncTask.getStatus() != AsyncTask.Status.FINISHED) return;
							resultsAdapter.clear();
							// Clears every sort arrow so only the clicked column shows one.
							for (int j=0; j<view.getChildCount();j++){
								if (j%2 == 0) {
									((TextView) view.getChildAt(j)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
								}
							}
							TextView tview = (TextView) view.getChildAt(index);
							tview.setId(index);
							tview.setCompoundDrawablesWithIntrinsicBounds(sortOrderFlag%2 == 0 ? R.drawable.sort_order_icon_down :R.drawable.sort_order_icon_up,0,0,0);
							// Example: the first click on the address column (flag 0) sorts
							// ascending; a next click on any column (flag 1) sorts descending.
							if (index == 0){
								orderBy = " ORDER BY adress_forest "+ (sortOrderFlag%2 == 0 ? "" : " DESC ");
							}else if ((index == 2)){
								orderBy = " ORDER BY area_type_cd "+ (sortOrderFlag%2 == 0 ? "" : " DESC ");
							}else if ((index == 4)){
								orderBy = " ORDER BY sub_area " + (sortOrderFlag%2 == 0 ? "" : " DESC ");
							}
							// The flag is raised after the load is requested, so the next click
							// flips the direction.
							requestSubareaData();
							sortOrderFlag++;
						}
					});
				}
			}
			// Counter arguments are the shown row count, the total row count and the summed area
			// rounded half up to two places, with English formatting for a dot decimal point.
			// Example: 12.345 becomes 12.35.
			tableCounter.setText(String.format(Locale.ENGLISH,resultCounterString,result.size(),subareaCounter[0],new BigDecimal(totalSubArea.toString()).setScale(2, RoundingMode.HALF_UP).floatValue()));
			// The next load reopens the closed helper in doInBackground.
			mDataDb.close();
		}


	}
}
