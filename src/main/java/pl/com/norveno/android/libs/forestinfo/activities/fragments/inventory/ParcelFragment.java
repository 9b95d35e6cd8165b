/*
 * Shows two linked tables: parcels on top and the land-use rows of the selected parcels below.
 * onCreateView builds both grids and adapters, then calls requestParcelsData, which lists either
 * the activity's single parcel or every parcel tied to the current arod. When that load finishes
 * it may auto-select a lone parcel and then calls requestParcelLandUseData if anything is
 * selected. Row clicks and the context menu change the upper grid's selection and rerun the
 * land-use query through a Runnable posted on the shared Handler. mLandUseRequest lets only the
 * newest land-use result fill the lower table, and mSearchRunning tells setUserVisibleHint whether
 * the activity's progress spinner should show.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodLandUse;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcelLandUse;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class ParcelFragment extends Fragment {

	/**
	 * Set in onCreateView and null before it, which is why setUserVisibleHint checks it before
	 * touching the progress bar.
	 */
	private ForestInfoActivity mForestInfo = null;

	private TableGridView mParcelGrid = null;
	
	private TableGridView mParcelLandUseGrid = null;

	private TableGridAdapter<FParcel> mParcelsAdapter = null;

	private TableGridAdapter<FParcelLandUse> mParcelLandUsesAdapter = null;

	/**
	 * True while a parcel or land-use query is in flight; read by setUserVisibleHint to restore
	 * the spinner when this page becomes visible again.
	 */
	private boolean mSearchRunning = false;
	
	/**
	 * Raised by each land-use request and by select-none; a finished task applies its rows only if
	 * its captured number still equals this value, e.g. clicks start requests 3 and 4, request 3
	 * finishes last, sees 3 != 4 and is ignored.
	 */
	private int mLandUseRequest = 0;

	private Handler mHandler = new Handler();

	/**
	 * One shared instance so removeCallbacks can cancel a pending post before a new one is queued.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestParcelLandUseData();
		}
	};

	public ParcelFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nowhere to attach the layout, so no view is built and no
		// data is loaded.
		if (container == null) {
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();

		View fragment = inflater.inflate(R.layout.forestinfo_2x_table, container, false);

		((TextView) fragment.findViewById(R.id.forestinfo_upper_table_title)).setText(R.string.forestinfo_inventory_parcel_title);

		mParcelGrid = (TableGridView) fragment.findViewById(R.id.forestinfo_upper_table);
		mParcelGrid.setHeaderContainer((ViewGroup) fragment.findViewById(R.id.forestinfo_upper_table_header));
		mParcelGrid.setRowColorMode(1);
		mParcelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are keyed by the parcel's internal number as a string, the same key
				// getItemId returns and the land-use query filters on.
				String itemId = ((FParcel) mParcelGrid.getItemAtPosition(position)).getParcelIntNum().toString();
				mParcelGrid.toggleRowSelection(itemId);
				// The lower grid gets the upper grid's per-parcel colors so land-use rows can be
				// tinted like their parcel.
				mParcelLandUseGrid.setSelectedColors(mParcelGrid.getSelectedColors());
				// Debounce: quick successive clicks trigger only one land use query
				mHandler.removeCallbacks(mSearchRunnable);
				mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
			}
		});
		mParcelsAdapter = mParcelGrid.new TableGridAdapter<FParcel>(mForestInfo) {
			@Override
			protected String[] prepareData(FParcel item) {
				// The leading empty cell fills the unnamed 20-wide first column; a null area stays
				// null instead of becoming the text "null".
				return new String[] {
					"",
					item.getCountyCd(),
					item.getDistrictCd(),
					item.getMunicipalityCd(),
					item.getCommunityCd(),
					item.getParcelNr(),
					item.getParcelArea() != null ? item.getParcelArea().toString() : null,
					item.getDistCourtRegNr(),
					item.getLandRegisterNr(),
					item.getParcelAddInfo()
				};
			}

			@Override
			protected String getItemId(FParcel item) {
				// Must produce the same string as the click handler and select-all use, or
				// selection lookups will not match.
				return item.getParcelIntNum().toString();
			}
		};

		mParcelsAdapter.setColumns(new TableGridColumn[] {
			new TableGridColumn("", 20f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_county), 40f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_district), 30f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_municipality), 40f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_community), 50f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_parcel_nr), 30f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_area), 80f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_dist_court_reg_nr), 150f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_register_nr), 60f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_add_info), 150f)
		});

		((TextView) fragment.findViewById(R.id.forestinfo_lower_table_title)).setText(R.string.forestinfo_inventory_parcel_land_use_title);

		mParcelLandUseGrid = (TableGridView) fragment.findViewById(R.id.forestinfo_lower_table);
		mParcelLandUseGrid.setHeaderContainer((ViewGroup) fragment.findViewById(R.id.forestinfo_lower_table_header));
		mParcelLandUseGrid.setRowColorMode(2);

		mParcelLandUsesAdapter = mParcelLandUseGrid.new TableGridAdapter<FParcelLandUse>(mForestInfo) {
			@Override
			protected String[] prepareData(FParcelLandUse item) {
				return new String[] {
					item.getAreaUseCd(),
					item.getSoilQualityCd(),
					item.getLandUseArea() != null ? item.getLandUseArea().toString() : null,
					item.getArodLandUseArea() != null ? item.getArodLandUseArea().toString() : null
				};
			}

			@Override
			protected String getItemId(FParcelLandUse item) {
				// Returns the parent parcel's number, so every land-use row of a parcel carries
				// the same id as that parcel's upper row.
				return item.getParcelIntNum().toString();
			}
		};

		mParcelLandUsesAdapter.setColumns(new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_area_use), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_soil_quality), 80f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_parcel_area), 80f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_parcel_land_use_arod_area), 80f)
		});

		// A long press on the parcel grid opens the inventory menu inflated in
		// onCreateContextMenu.
		registerForContextMenu(mParcelGrid);

		// Started only after both adapters exist, because its onPostExecute writes into them.
		requestParcelsData();

		return fragment;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mForestInfo.getMenuInflater().inflate(R.menu.forestinfo_menu_inventory, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu selections are offered to each fragment of the activity; a page that is not
		// visible returns false so the visible one handles it.
		if (!getUserVisibleHint()) {
			return false;
		}

		if (item.getItemId() == R.id.forestinfo_menu_select_all) {
			// The selection list and color map are edited in place through the references the grid
			// returns, then the grid is redrawn to show them.
			ArrayList<String> rows = mParcelGrid.getSelectedRows();
			HashMap<String, Integer> colors = mParcelGrid.getSelectedColors();
			rows.clear();
			colors.clear();
			for (int i = 0, size = mParcelsAdapter.getCount(); i < size; i++) {
				String itemId = mParcelsAdapter.getItem(i).getParcelIntNum().toString();
				rows.add(itemId);
				// Colors cycle by position through ROW_COLORS: with a palette of 3 colors, row 4
				// gets color 4 % 3 = 1.
				colors.put(itemId, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
			}
			mParcelGrid.invalidateViews();
			mParcelLandUseGrid.setSelectedColors(mParcelGrid.getSelectedColors());
			mHandler.removeCallbacks(mSearchRunnable);
			// Posted with no delay, after removing any pending debounced run, so the query runs
			// once for the new selection.
			mHandler.post(mSearchRunnable);
		}
		else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
			// Clearing the selection runs no query; the lower table is emptied directly, and a
			// pending or running query's result is dropped.
			mHandler.removeCallbacks(mSearchRunnable);
			mLandUseRequest++;
			mSearchRunning = false;
			mForestInfo.setProgressBarIndeterminateVisibility(false);
			mParcelGrid.getSelectedRows().clear();
			mParcelGrid.invalidateViews();
			mParcelLandUseGrid.getSelectedRows().clear();
			mParcelLandUsesAdapter.clear();
		}

		return true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView, while mForestInfo is still null.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			}
			else {
				// Hiding the page also hides the spinner; if the page returns while a query still
				// runs, the branch above shows it again.
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestParcelsData() {
		mSearchRunning = true;
		// The spinner belongs to the activity and is shared with other pages, so it is shown only
		// when this page is visible.
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		AsyncTask<Void, Void, List<FParcel>> parcelTask = new AsyncTask<Void, Void, List<FParcel>>() {
			@Override
			protected List<FParcel> doInBackground(Void... params) {
				try {
					List<FParcel> parcels = null;

					// With a current parcel set on the activity, only that parcel is listed and no
					// query runs.
					if (mForestInfo.getParcel() != null) {
						parcels = new ArrayList<FParcel>();
						parcels.add(mForestInfo.getParcel());
					}
					else {
						// Joins parcels to the arod's land-use rows; grouping by every selected
						// column collapses a parcel with several land-use rows into one row,
						// sorted by internal number.
						GenericRawResults<FParcel> dbParcels = mForestInfo.getDb().getDao(FParcel.class).queryRaw(
							"SELECT f_parcel.parcel_int_num,county_cd,district_cd,municipality_cd,community_cd,parcel_nr,parcel_area,dist_court_reg_nr,land_register_nr,parcel_add_info" +
							" FROM f_parcel,f_arod_land_use" +
							" WHERE f_parcel.parcel_int_num=f_arod_land_use.parcel_int_num AND f_arod_land_use.arodes_int_num=?" +
							" GROUP BY f_parcel.parcel_int_num,county_cd,district_cd,municipality_cd,community_cd,parcel_nr,parcel_area,dist_court_reg_nr,land_register_nr,parcel_add_info" +
							" ORDER BY f_parcel.parcel_int_num",
							new RawRowMapper<FParcel>() {
								@Override
								public FParcel mapRow(String[] columnNames, String[] resultColumns) {
									// Columns are read by position in SELECT-list order, so
									// changing the SELECT means changing these indices too.
									FParcel parcel = new FParcel();
									parcel.setParcelIntNum(ParseHelper.parseLong(resultColumns[0]));
									parcel.setCountyCd(resultColumns[1]);
									parcel.setDistrictCd(resultColumns[2]);
									parcel.setMunicipalityCd(resultColumns[3]);
									parcel.setCommunityCd(resultColumns[4]);
									parcel.setParcelNr(resultColumns[5]);
									parcel.setParcelArea(ParseHelper.parseFloat(resultColumns[6]));
									parcel.setDistCourtRegNr(resultColumns[7]);
									parcel.setLandRegisterNr(resultColumns[8]);
									parcel.setParcelAddInfo(resultColumns[9]);
									return parcel;
								}
							},
							mForestInfo.getArod().getId().toString()
						);

						parcels = dbParcels.getResults();
					}

					return parcels;
				}
				catch (SQLException e) {
					// The checked exception is rethrown unchecked on the background thread, so
					// onPostExecute is not reached.
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<FParcel> parcels) {
				// Appends to whatever the adapter already holds.
				for (int i = 0, size = parcels.size(); i < size; i++) {
					mParcelsAdapter.add(parcels.get(i));
				}

				// A lone parcel is selected automatically so its land uses appear without a click;
				// the contains check keeps toggleRowSelection from deselecting a row that is
				// already selected.
				if (parcels.size() == 1) {
					String parcelId = parcels.get(0).getParcelIntNum().toString();
					if (!mParcelGrid.getSelectedRows().contains(parcelId)) {
						mParcelGrid.toggleRowSelection(parcelId);
					}
				}

				// Recopied after the possible auto-selection so the lower grid sees that parcel's
				// color.
				mParcelLandUseGrid.setSelectedColors(mParcelGrid.getSelectedColors());
				
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
				// The land-use query starts only after the parcel list is loaded, and only when at
				// least one row is selected.
				if (mParcelGrid.getSelectedRows().size() > 0) {
					requestParcelLandUseData();
				}
			}
		};
		// From API 11 the thread-pool executor lets this run alongside other pages' tasks instead
		// of queuing on the serial default.
		if (Build.VERSION.SDK_INT >= 11) {
			parcelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			parcelTask.execute();
		}
	}

	@SuppressLint("NewApi")
	private void requestParcelLandUseData() {
		// A copy, so clicks made while the query runs cannot change the list the background thread
		// reads.
		final ArrayList<String> selectedRows = new ArrayList<String>(mParcelGrid.getSelectedRows());
		// This request's number, compared against mLandUseRequest in onPostExecute.
		final int request = ++mLandUseRequest;
		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		AsyncTask<Void, Void, List<FParcelLandUse>> parcelLandUseTask = new AsyncTask<Void, Void, List<FParcelLandUse>>() {
			@Override
			protected List<FParcelLandUse> doInBackground(Void... params) {
				try {
					List<FParcelLandUse> parcelLandUses = mForestInfo.getDb().getDao(FParcelLandUse.class).queryBuilder().where().in("parcel_int_num", selectedRows).query();
					for (int i = 0, size = parcelLandUses.size(); i < size; i++) {
						FParcelLandUse landUse = parcelLandUses.get(i);
						FArodLandUse arodLandUse = null;
						// Each land-use row is matched to an arod land-use row by parcel and shape
						// number, further restricted to the current arod when one is set; only the
						// first match is used.
						if (mForestInfo.getArod() == null) {
							arodLandUse = mForestInfo.getDb().getDao(FArodLandUse.class).queryBuilder().where()
									.eq("parcel_int_num", landUse.getParcelIntNum()).and()
									.eq("shape_nr", landUse.getShapeNr()).queryForFirst();
						}
						else {
							arodLandUse = mForestInfo.getDb().getDao(FArodLandUse.class).queryBuilder().where()
									.eq("parcel_int_num", landUse.getParcelIntNum()).and()
									.eq("shape_nr", landUse.getShapeNr()).and()
									.eq("arodes_int_num", mForestInfo.getArod().getId()).queryForFirst();
						}
						// With no match the arod area stays as loaded, so a null area shows as an
						// empty cell.
						if (arodLandUse != null) {
							landUse.setArodLandUseArea(arodLandUse.getArodLandUseArea());
						}
					}
					
					return parcelLandUses;
				}
				catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<FParcelLandUse> parcelLandUses) {
				// A newer request or select-none has superseded this one; mSearchRunning and the
				// spinner are left for the newer request to manage.
				if (request != mLandUseRequest) {
					return;
				}
				// Replaces the previous rows rather than appending.
				mParcelLandUsesAdapter.clear();
				for (int i = 0, size = parcelLandUses.size(); i < size; i++) {
					mParcelLandUsesAdapter.add(parcelLandUses.get(i));
				}
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
			
		};
		if (Build.VERSION.SDK_INT >= 11) {
			parcelLandUseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			parcelLandUseTask.execute();
		}
	}
}
