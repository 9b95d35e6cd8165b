/*
 * Shows two linked tables for the current arod: an upper one of MliMeasures rows and a lower one
 * of MliMeasuresGoal rows for the upper rows that are selected. onCreateView builds both grids and
 * calls requestActivityData, whose result may auto-select a lone row and then triggers
 * requestProductData. Row clicks and the context menu change the upper selection, hand its colour
 * map to the lower grid so product rows can match their measure, and schedule a product reload
 * through mHandler. Both loads share mSearchRunning, which together with the visibility hint
 * drives the activity's progress spinner.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.MliMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.MliMeasuresGoal;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class HistFragment extends Fragment {
	
	private ForestInfoActivity mForestInfo = null;
	
	private TableGridView mActivityGrid;
	
	private TableGridView mProductGrid;
	
	private TableGridAdapter<MliMeasures> mActivityAdapter = null;
	
	private TableGridAdapter<MliMeasuresGoal> mProductAdapter = null;
	
	/**
	 * Set by either load and cleared by that load's onPostExecute.
	 */
	private boolean mSearchRunning = false;
	
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * fragment; it carries the pending product reload.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * One shared instance, so removeCallbacks can cancel a reload that has been scheduled but has
	 * not run yet.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		
		@Override
		public void run() {
			requestProductData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Without a container no view is built and no query is started.
		if (container == null) { return null; }
		
		mForestInfo = (ForestInfoActivity) getActivity();
		
		View root = inflater.inflate(R.layout.forestinfo_2x_table, container, false);
		
		TextView activityTitle = (TextView) root.findViewById(R.id.forestinfo_upper_table_title);
		activityTitle.setText(R.string.forestinfo_inventory_hist_activity_title);
		
		mActivityGrid = (TableGridView) root.findViewById(R.id.forestinfo_upper_table);
		ViewGroup activityHeader = (ViewGroup) root.findViewById(R.id.forestinfo_upper_table_header);
		mActivityGrid.setHeaderContainer(activityHeader);
		mActivityGrid.setRowColorMode(1);		
		
		mActivityGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection is keyed by the measure id as a string, the same key both adapters
				// return from getItemId.
				MliMeasures mliMeasures = (MliMeasures) mActivityGrid.getItemAtPosition(position);
				String uniqueId = mliMeasures.getMliMeasuresId().toString();
				
				mActivityGrid.toggleRowSelection(uniqueId);
				// The lower grid receives the upper grid's colour map keyed by measure id; product
				// items report that same id through getItemId.
				mProductGrid.setSelectedColors(mActivityGrid.getSelectedColors());
				
				// Delay the product query so quick successive clicks trigger only one search
				mHandler.removeCallbacks(mSearchRunnable);
				mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);				
			}
		});
		
		mActivityAdapter = mActivityGrid.new TableGridAdapter<MliMeasures>(mForestInfo) {

			@Override
			protected String[] prepareData(MliMeasures item) {
				return new String[] {
					item.getPlanYear() != null ? item.getPlanYear().toString() : null,		
					item.getMeasureCd(),
					item.getArea() != null ? item.getArea().toString() : null,
					item.getAreaOdn() != null ? item.getAreaOdn().toString() : null
				};
			}

			@Override
			protected String getItemId(MliMeasures item) {
				// Used as the selection key, so it must match the string passed to
				// toggleRowSelection and stored in getSelectedRows.
				return item.getMliMeasuresId().toString();
			}
			
		};
		
		TableGridColumn[] activityColumns = new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_year), 85),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_measure), 90),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_area), 50),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_activity_area_odn), 80),
		};
		
		mActivityAdapter.setColumns(activityColumns);
		
		TextView productTitle = (TextView) root.findViewById(R.id.forestinfo_lower_table_title);
		productTitle.setText(R.string.forestinfo_inventory_hist_product_title);
		
		mProductGrid = (TableGridView) root.findViewById(R.id.forestinfo_lower_table);
		ViewGroup productHeader = (ViewGroup) root.findViewById(R.id.forestinfo_lower_table_header);
		mProductGrid.setHeaderContainer(productHeader);
		mProductGrid.setRowColorMode(2);
		
		mProductAdapter = mProductGrid.new TableGridAdapter<MliMeasuresGoal>(mForestInfo) {

			@Override
			protected String[] prepareData(MliMeasuresGoal item) {
				return new String[] {
					item.getSpeciesCd(),
					item.getQuant() != null ? item.getQuant().toString() : null
				};
			}
			
			@Override
			protected String getItemId(MliMeasuresGoal item) {
				// Returns the parent measure id, not a per-row id, so every product row of one
				// measure shares that measure's key and colour.
				return item.getMliMeasuresId().toString();
			}
			
		};
		
		TableGridColumn[] productColumns = new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_product_species), 120),
			new TableGridColumn(getString(R.string.forestinfo_inventory_hist_product_quant), 120)
		};
		
		mProductAdapter.setColumns(productColumns);
		
		// Long presses on the upper grid open the inventory menu built in onCreateContextMenu.
		registerForContextMenu(mActivityGrid);
		
		requestActivityData();

		return root;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, 
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_inventory, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item callbacks reach every fragment; a hidden page returns false so the visible
		// one handles the item.
		if (!getUserVisibleHint()) { return false; }
		
		if (item.getItemId() == R.id.forestinfo_menu_select_all) {
			// The grid's selection list and colour map are cleared and refilled, then the grid is
			// redrawn to show the new selection.
			ArrayList<String> selectedItems = mActivityGrid.getSelectedRows();
			HashMap<String, Integer> selectedColors = mActivityGrid.getSelectedColors();
			
			selectedItems.clear();
			selectedColors.clear();
			
			int count = mActivityAdapter.getCount();
			for (int i = 0; i < count; i++) {
				MliMeasures measure = mActivityAdapter.getItem(i);
				String rowId = measure.getMliMeasuresId().toString();
				selectedItems.add(rowId);
				// Colours cycle by position: if ROW_COLORS had four entries, row 5 would get
				// ROW_COLORS[5 % 4], that is ROW_COLORS[1].
				selectedColors.put(rowId, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
			}
			
			mActivityGrid.invalidateViews();
			mProductGrid.setSelectedColors(mActivityGrid.getSelectedColors());
			// Any delayed reload left by recent clicks is dropped, and one reload is posted to run
			// at once.
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
			// Clears both selections and empties the product table; no query is needed since
			// nothing is selected.
			mActivityGrid.getSelectedRows().clear();
			mActivityGrid.invalidateViews();
			mProductGrid.getSelectedRows().clear();
			mProductAdapter.clear();
		}
		return true;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager may call this before onCreateView; visible with a load running shows the
		// spinner, anything else hides it.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void requestActivityData() {
		// Sets the shared flag and claims the spinner only if this page is visible.
		mSearchRunning = true; 
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		AsyncTask<Void, Void, List<MliMeasures>> job = new AsyncTask<Void, Void, List<MliMeasures>>() {

			@Override
			protected List<MliMeasures> doInBackground(Void... params) {
				try {
				// All measures for the current arod, sorted by plan_year then measure_cd, the same
				// leading order the product query uses.
				return mForestInfo.getDb().getDao(MliMeasures.class)
					.queryBuilder()
					.orderBy("plan_year", true)
					.orderBy("measure_cd", true)
					.where()
					.eq("arodes_int_num", mForestInfo.getArod().getId())
					.query();
				} catch(SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<MliMeasures> result) {
				for (int i = 0; i < result.size(); i++) {
					mActivityAdapter.add(result.get(i));
				}
				// A single measure is selected automatically so its products show without a click;
				// the contains check keeps toggleRowSelection from deselecting a row already
				// selected.
				if (result.size() == 1) {
					String itemId = result.get(0).getMliMeasuresId().toString();
					if (!mActivityGrid.getSelectedRows().contains(itemId)) {
						mActivityGrid.toggleRowSelection(itemId);
					}
				}
				// Refreshes the lower grid's colour map after the possible automatic selection.
				mProductGrid.setSelectedColors(mActivityGrid.getSelectedColors());
				
				// Cleared before requestProductData, which sets it again for its own load.
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
				// Products are loaded only when at least one measure is selected.
				if (mActivityGrid.getSelectedRows().size() > 0) {
					requestProductData();
				}
			}
			
		};
		
		if (Build.VERSION.SDK_INT >= 11) {
			job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			job.execute();
		}
		
	}
	
	@SuppressLint("NewApi")
	private void requestProductData() {

		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		// Copied on the UI thread so the worker reads a fixed list even if clicks change the
		// selection in the meantime.
		final ArrayList<String> selectedSnapshot = new ArrayList<String>(mActivityGrid.getSelectedRows());
		
		AsyncTask<Void, Void, List<MliMeasuresGoal>> task = new AsyncTask<Void, Void, List<MliMeasuresGoal>>() {

			@Override
			protected List<MliMeasuresGoal> doInBackground(Void... params) {
				try {
				
				// Quoted, comma-separated list of the selected measure ids for the IN clause
				ArrayList<String> selectedItems = selectedSnapshot;
				String selectedStr = "";
				// For selected ids 7 and 12 the loop builds "7","12", putting a comma after every
				// id but the last.
				for (int i = 0; i < selectedItems.size(); i++) {
					selectedStr += "\""+selectedItems.get(i)+"\"";
					if (i < selectedItems.size()-1) { selectedStr += ","; }
				}
				Dao<MliMeasuresGoal, String> mliMeasuresGoalDao = mForestInfo.getDb().getDao(MliMeasuresGoal.class);
				// Joins each goal to its measure on both arodes_int_num and mli_measures_id, keeps
				// the current arod (bound to ?) and the selected ids, and sorts like the upper
				// table, then by species.
				GenericRawResults<MliMeasuresGoal> mliMeasuresGoalResults = mliMeasuresGoalDao.queryRaw(
						"SELECT mli_measures_goal.species_cd,"+
						"mli_measures_goal.quant,"+
						"mli_measures.mli_measures_id "+
						"FROM mli_measures,mli_measures_goal WHERE "+
						"mli_measures.arodes_int_num=mli_measures_goal.arodes_int_num AND "+
						"mli_measures.mli_measures_id=mli_measures_goal.mli_measures_id AND "+
						"mli_measures.arodes_int_num=? AND "+
						"mli_measures.mli_measures_id IN("+selectedStr+") "+
						"ORDER BY mli_measures.plan_year,mli_measures.measure_cd,mli_measures_goal.species_cd"
					,
					new RawRowMapper<MliMeasuresGoal>() {

						@Override
						public MliMeasuresGoal mapRow(String[] columnNames,
								String[] resultColumns) {
							// Indexes follow the SELECT list: species code, quantity parsed as a
							// float, then measure id parsed as an int.
							MliMeasuresGoal result = new MliMeasuresGoal();
							result.setSpeciesCd(resultColumns[0]);
							result.setQuant(ParseHelper.parseFloat(resultColumns[1]));
							result.setMliMeasuresId(ParseHelper.parseInt(resultColumns[2]));
							return result;
						}
					
					}, 
					mForestInfo.getArod().getId().toString()
				);
				return mliMeasuresGoalResults.getResults();
				} catch(SQLException e) {
					// doInBackground cannot throw checked exceptions, so the SQL failure is
					// rethrown unchecked.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<MliMeasuresGoal> result) {				
				// Earlier products are removed so the table shows only the results for the latest
				// selection.
				mProductAdapter.clear();
				
				for (int i = 0; i < result.size(); i++) {
					MliMeasuresGoal goal = result.get(i);
					mProductAdapter.add(goal);
				}
				
				// Releases the shared flag and, on the visible page, the spinner once the product
				// table is filled.
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};
		
		// executeOnExecutor exists only from API 11; the thread pool lets this load run beside
		// other tasks instead of waiting on the serial default executor.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		
	}	

}
