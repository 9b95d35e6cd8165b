/*
 * Shows two linked tables for the activity's current arod: the upper one lists its special-area
 * rows, the lower one lists the species rows of whichever upper rows are selected. onCreateView
 * builds both grids and starts the upper query; when that query finishes with any row selected, it
 * starts the species query. Row clicks and the select-all and select-none context items change the
 * upper selection, pass its colour map to the lower grid and reschedule the species query through
 * one Handler. Both queries run as AsyncTasks and share mSearchRunning with setUserVisibleHint,
 * which keeps the activity's progress bar in step with the visible page.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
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

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodSpecArea;
import pl.com.norveno.android.libs.forestinfo.data.models.FSpeciesSparea;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class PnswFragment extends Fragment {
	
	/**
	 * Owning activity, set in onCreateView; it supplies the database, the current arod and the
	 * progress bar, and stays null until then, which setUserVisibleHint checks.
	 */
	private ForestInfoActivity mForestInfo = null;
	private TableGridView mArodSpecAreaGrid;
	private TableGridAdapter<FArodSpecArea> mArodSpecAreaAdapter = null;
	private TableGridView mSpeciesSpareaGrid;
	private TableGridAdapter<FSpeciesSparea> mSpeciesSpareaAdapter = null;
	/**
	 * One flag shared by both queries: each sets it when it starts, and the latest one clears it
	 * when it finishes. setUserVisibleHint reads it to restore the progress bar.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Id of the latest species query; results of older queries are dropped.
	 */
	private int mSpeciesRequestId = 0;
	/**
	 * Bound to the Looper of the thread that creates the fragment; mSearchRunnable posted here
	 * runs requestSpeciesSpareaData on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One shared instance, so removeCallbacks can cancel a pending search before a new one is
	 * posted.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestSpeciesSpareaData();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// no container, nothing to show
		if (container == null)
			return null;
		
		// context
		mForestInfo = (ForestInfoActivity) getActivity();
		
		// load layout and find view controls
		View rootView = inflater.inflate(R.layout.forestinfo_2x_table, container, false);
		
		// ************************
		// * TABLE
		// ************
		// title
		((TextView) rootView.findViewById(R.id.forestinfo_upper_table_title)).setText(
				R.string.forestinfo_inventory_arod_spec_area_title);
		// grid view
		mArodSpecAreaGrid = (TableGridView) rootView.findViewById(R.id.forestinfo_upper_table);
		// header
		mArodSpecAreaGrid.setHeaderContainer(
				(ViewGroup) rootView.findViewById(R.id.forestinfo_upper_table_header));
		// row color mode
		mArodSpecAreaGrid.setRowColorMode(1);
		// on item click
		mArodSpecAreaGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// toggle row selection and color
				FArodSpecArea model = (FArodSpecArea) mArodSpecAreaGrid.getItemAtPosition(position);
				// Same key that the adapter's getItemId returns, so the selection list and colour
				// map use one key per row.
				String key = model.getArodSpareaOrder().toString();
				mArodSpecAreaGrid.toggleRowSelection(key);
				// Passed after the toggle so the lower grid sees the updated colour map.
				mSpeciesSpareaGrid.setSelectedColors(mArodSpecAreaGrid.getSelectedColors());
				// run the search
				mHandler.removeCallbacks(mSearchRunnable);
				// Cancel-then-post debounces clicks: three quick taps within SELECTION_DELAY give
				// a single species query after the last tap, using the selection at that moment.
				mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
			}
		});
		// adapter
		mArodSpecAreaAdapter = mArodSpecAreaGrid.new TableGridAdapter<FArodSpecArea>(mForestInfo) {
			@Override
			protected String[] prepareData(FArodSpecArea item) {
				// Cells in the same order as the six columns set below; null numbers become null
				// cells instead of throwing.
				return new String[] {
						(item.getArodSpareaOrder() != null ? item.getArodSpareaOrder().toString() : null),
						item.getSpecialAreaCd(),
						item.getLocationCd(),
						(item.getSpecialArea() != null ? item.getSpecialArea().toString() : null),
						(item.getSpecialAreaYear() != null ? item.getSpecialAreaYear().toString() : null),
						(item.getSpecialAreaNum() != null ? item.getSpecialAreaNum().toString() : null)
					};
			}
			@Override
			protected String getItemId(FArodSpecArea item) {
				// The order is the row key and is dereferenced without a null check here, so each
				// row needs an order.
				return item.getArodSpareaOrder().toString();
			}
		};
		// Titles and widths must line up one to one with the cells from prepareData.
		mArodSpecAreaAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_order), 60.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_area_cd), 90.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_location), 40.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_area), 50.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_year), 70.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_arod_spec_area_num), 70.f)
			});
		
		// ************************
		// * TABLE 2
		// ************
		// title
		((TextView) rootView.findViewById(R.id.forestinfo_lower_table_title)).setText(
				R.string.forestinfo_inventory_species_sparea_title);
		// grid view
		mSpeciesSpareaGrid = (TableGridView) rootView.findViewById(R.id.forestinfo_lower_table);
		// header
		mSpeciesSpareaGrid.setHeaderContainer(
				(ViewGroup) rootView.findViewById(R.id.forestinfo_lower_table_header));
		// row color mode
		mSpeciesSpareaGrid.setRowColorMode(2);
		// adapter
		mSpeciesSpareaAdapter = mSpeciesSpareaGrid.new TableGridAdapter<FSpeciesSparea>(mForestInfo) {
			@Override
			protected String[] prepareData(FSpeciesSparea item) {
				// Two cells, matching the species and age columns below.
				return new String[] {
						item.getSpeciesCd(),
						(item.getSpAge() != null ? item.getSpAge().toString() : null)
					};
			}
			@Override
			protected String getItemId(FSpeciesSparea item) {
				// Species rows are keyed by the order of the upper row they belong to, the same
				// string that keys the upper grid's colour map handed to this grid.
				return item.getArodSpareaOrder().toString();
			}
		};
		mSpeciesSpareaAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridColumn(getString(R.string.forestinfo_inventory_species_sparea_species), 120.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_species_sparea_age), 120.f)
			});
		
		// register for context menu
		registerForContextMenu(mArodSpecAreaGrid);
		
		// request data
		requestArodSpecAreasData();
		
		// return
		return rootView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		// Only the upper grid is registered for a context menu, so this menu applies to it alone.
		inflater.inflate(R.menu.forestinfo_menu_inventory, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to each fragment in turn until one returns true, so
		// a page that is not visible declines and leaves the item to the visible one.
		if (!getUserVisibleHint())
			return false;
		
		if (item.getItemId() == R.id.forestinfo_menu_select_all) {
			// Select all rebuilds the selection from scratch by clearing and refilling the list
			// and map the grid returns, then redrawing.
			ArrayList<String> selectedKeys = mArodSpecAreaGrid.getSelectedRows();
			HashMap<String,Integer> selectedColors = mArodSpecAreaGrid.getSelectedColors();
			selectedKeys.clear();
			selectedColors.clear();
			for(int i = 0, l = mArodSpecAreaAdapter.getCount(); i < l; i++) {
				FArodSpecArea model = mArodSpecAreaAdapter.getItem(i);
				String key = model.getArodSpareaOrder().toString();
				selectedKeys.add(key);
				// Colours cycle through ROW_COLORS by position: with four rows and a three-entry
				// palette, rows 0 to 3 get entries 0, 1, 2, 0.
				selectedColors.put(key,
						TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
			}
			mArodSpecAreaGrid.invalidateViews();
			mSpeciesSpareaGrid.setSelectedColors(mArodSpecAreaGrid.getSelectedColors());
			// run the search
			mHandler.removeCallbacks(mSearchRunnable);
			// Posted without delay, as a menu choice is one deliberate action; removing first
			// drops any click search still pending.
			mHandler.post(mSearchRunnable);
		} else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
			mHandler.removeCallbacks(mSearchRunnable);
			// Bumping the id makes any species query still in flight discard its result, and the
			// pending runnable was removed above, so nothing refills the lower table after it is
			// cleared.
			mSpeciesRequestId++;
			// Reset here because a discarded query returns early and never clears the flag or
			// hides the bar itself.
			mSearchRunning = false;
			mForestInfo.setProgressBarIndeterminateVisibility(false);
			mArodSpecAreaGrid.getSelectedRows().clear();
			mArodSpecAreaGrid.invalidateViews();
			mSpeciesSpareaGrid.getSelectedRows().clear();
			// No new query starts; the lower table is just emptied.
			mSpeciesSpareaAdapter.clear();
		}
		// Returns true for every item while the page is visible, including items not handled
		// above.
		return true;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before onCreateView has set the activity; there is nothing to update
		// then.
		if (mForestInfo == null)
			return;
		// Becoming visible while a query runs shows the bar; any other case hides it, so a page
		// swiped away does not leave the bar spinning.
		if (isVisibleToUser && mSearchRunning)
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		else
			mForestInfo.setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Loads the upper table once per view creation; rows are appended to the adapter without
	 * clearing it first.
	 */
	@SuppressLint("NewApi")
	private void requestArodSpecAreasData() {
		// async task
		AsyncTask<Void,Void,List<FArodSpecArea>> task = new AsyncTask<Void,Void,List<FArodSpecArea>>() {
			
			@Override
			protected List<FArodSpecArea> doInBackground(Void... params) {
				try {
					QueryBuilder<FArodSpecArea,?> queryBuilder = mForestInfo.getDb()
							.getDao(FArodSpecArea.class).queryBuilder();
					queryBuilder.orderBy("arod_sparea_order", true);
					// Only rows of the current arod, sorted ascending by order.
					queryBuilder.where().eq("arodes_int_num", mForestInfo.getArod().getId());
					return queryBuilder.query();
				} catch (SQLException e) {
					// A database error is rethrown unchecked on the worker thread, so
					// onPostExecute does not run for it.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<FArodSpecArea> result) {
				// make results
				for (int i = 0; i < result.size(); i++) {
					mArodSpecAreaAdapter.add(result.get(i));
				}
				// if there is only one element in the table, make it selected
				if (result.size() == 1) {
					String key = result.get(0).getArodSpareaOrder().toString();
					// Checked first because toggling an already selected row would unselect it.
					if (mArodSpecAreaGrid.getSelectedRows().indexOf(key) == -1)
						mArodSpecAreaGrid.toggleRowSelection(key);
				}
				// Given after the possible auto-selection so the lower grid gets its colour; the
				// flag is then cleared just before a species query may set it again.
				mSpeciesSpareaGrid.setSelectedColors(mArodSpecAreaGrid.getSelectedColors());
				// set search running to false
				mSearchRunning = false;
				// hide the progress bar
				if(getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
				// run search
				if(mArodSpecAreaGrid.getSelectedRows().size() > 0)
					requestSpeciesSpareaData();
			}
		};
		
		// change search running status
		mSearchRunning = true;
		
		// show the progress bar
		if(getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		// executeOnExecutor needs API level 11
		// run async method
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// The thread pool lets this query run alongside other AsyncTasks instead of queuing on
			// the serial default executor that execute() uses on newer platforms; older ones fall
			// back to execute().
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestSpeciesSpareaData() {
		// copy the selection on the UI thread for use by the background query
		final ArrayList<String> selectedRows = new ArrayList<String>(mArodSpecAreaGrid.getSelectedRows());
		// Captured per call so onPostExecute can tell whether it is still the latest request.
		final int requestId = ++mSpeciesRequestId;
		// async task
		AsyncTask<Void,Void,List<FSpeciesSparea>> task = new AsyncTask<Void,Void,List<FSpeciesSparea>>() {
			
			@Override
			protected List<FSpeciesSparea> doInBackground(Void... params) {
				try {
					ArrayList<String> rows = selectedRows;
					
					String orderRows = "";
					for (int i = 0, l = rows.size(); i < l; i++) {
						// Selected keys are joined into a quoted, comma-separated list: keys 1 and
						// 3 give "1","3" and the clause IN("1","3").
						orderRows += "\"" + rows.get(i).toString() + "\"";
						if (i < (l - 1))
							orderRows += ",";
					}
					
					// Joins each special-area row to its species rows on both arod number and
					// order, limited to the current arod bound through the ? parameter and to the
					// selected orders; rows come grouped by order and, within one order, by
					// species rank.
					GenericRawResults<FSpeciesSparea> results = mForestInfo.getDb()
							.getDao(FSpeciesSparea.class)
							.queryRaw("SELECT f_species_sparea.species_cd,"
									+ "f_species_sparea.sp_age,"
									+ "f_arod_spec_area.arod_sparea_order "
									+ "FROM f_arod_spec_area,f_species_sparea "
									+ "WHERE f_arod_spec_area.arodes_int_num=f_species_sparea.arodes_int_num "
									+ "AND f_arod_spec_area.arod_sparea_order=f_species_sparea.arod_sparea_order "
									+ "AND f_arod_spec_area.arodes_int_num=? "
									+ "AND f_arod_spec_area.arod_sparea_order IN(" + orderRows + ") "
									+ "ORDER BY f_arod_spec_area.arod_sparea_order,f_species_sparea.sp_rank_order",
								new RawRowMapper<FSpeciesSparea>() {
									@Override
									public FSpeciesSparea mapRow(String[] columnNames, String[] resultColumns) {
										FSpeciesSparea specSpArea = new FSpeciesSparea();
										// Indices follow the SELECT list: species code, age, then
										// order.
										specSpArea.setSpeciesCd(resultColumns[0]);
										specSpArea.setSpAge(ParseHelper.parseInt(resultColumns[1]));
										specSpArea.setArodSpareaOrder(ParseHelper.parseInt(resultColumns[2]));
										return specSpArea;
									}
								},
								mForestInfo.getArod().getId().toString());
					return results.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<FSpeciesSparea> result) {
				// a newer query or select none has replaced this one
				if (requestId != mSpeciesRequestId)
					return;
				// make results
				mSpeciesSpareaAdapter.clear();
				// Cleared first because each query returns the full set for the current selection,
				// replacing the previous one.
				for (int i = 0; i < result.size(); i++) {
					mSpeciesSpareaAdapter.add(result.get(i));
				}
				// set search running to false
				mSearchRunning = false;
				// hide the progress bar
				if(getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};
		
		// change search running status
		mSearchRunning = true;
		
		// show the progress bar
		if(getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		// executeOnExecutor needs API level 11
		// run async method
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
}
