/*
 * Shows a per-species table of wood positions for the wood stocks selected in the parent fragment,
 * with totals for count, begin quantity and stock quantity. The parent calls
 * onWoodStockSelectionChanged, which stores the selection and schedules requestSpeciesData on the
 * main-thread handler, at once when forced and after a delay otherwise, so rapid changes collapse
 * into one query. requestSpeciesData copies the selection, runs a grouped raw SQL query in the
 * background and fills the adapter in onPostExecute. A generation counter discards results from
 * superseded queries, and mSearchRunning works with the user-visible hint to drive the activity's
 * progress indicator.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.com.jalrovia.WoodStockMode;
import pl.com.jalrovia.WoodStockOption;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class SpeciesFragment extends Fragment implements
		WoodStockFragment.WoodStockSelectionChangedListener {
	private ForestInfoActivity mForestInfo = null;
	private WoodStockFragment mWoodStock = null;
	private TableGridView.TableGridAdapter<CWoodPos> mSpeciesAdapter = null;
	private TableGridView mSpeciesGrid;
	private List<String> mSelectedStocks = null;
	private TextView mCountSummary;
	private TextView mBeginQtySummary;
	private TextView mStockQtySummary;

	private boolean mSearchRunning = false;

	/**
	 * Incremented for each request, and each task captures its value; a finished task applies its
	 * rows only if that value still equals this field, so only the latest query updates the table.
	 */
	private int mSearchGeneration = 0;

	private Handler mHandler = new Handler();

	/**
	 * Posted only through mHandler, and every post is preceded by removeCallbacks, so at most one
	 * search is pending at a time.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestSpeciesData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container this returns no view and leaves every field unset.
		if (container == null) {
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();
		// The parent must be a WoodStockFragment, because it supplies the mode, option and
		// selection that the query depends on.
		mWoodStock = (WoodStockFragment) getParentFragment();
		View v = inflater.inflate(R.layout.forestinfo_woodstock_species,
				container, false);

		mSpeciesGrid = (TableGridView) v
				.findViewById(R.id.forestinfo_lower_tab_table);
		mSpeciesGrid.setHeaderContainer((ViewGroup) v
				.findViewById(R.id.forestinfo_lower_tab_table_header));
		mSpeciesGrid.setFooterContainer((ViewGroup) v
				.findViewById(R.id.forestinfo_lower_tab_table_footer));
		mSpeciesAdapter = Objects.requireNonNull(mSpeciesGrid).new TableGridAdapter<CWoodPos>(
				mForestInfo) {

			@Override
			protected String[] prepareData(CWoodPos item) {
				return new String[] {
						item.getSpeciesCd(),
						item.getCount() != null ? item.getCount().toString()
								: null,
						item.getBeginQty() != null ? String.format("%.2f",
								item.getBeginQty()) : null,
						item.getStockQty() != null ? String.format("%.2f",
								item.getStockQty()) : null };
			}

			// In ROD mode rows are identified by the head's original document number, the same
			// column the query filters on in that mode; otherwise they are identified by stock
			// number.
			@Override
			protected String getItemId(CWoodPos item) {
				if (mWoodStock.getWoodStockMode() == WoodStockMode.ROD
						&& item.getWoodHead() != null) {
					return item.getWoodHead().getOrigDocumentNr();
				} else {
					return item.getStockNr();
				}
			}
		};
		// Column order must match the array returned by prepareData: species code first, then
		// count, begin quantity and stock quantity.
		mSpeciesAdapter
				.setColumns(new TableGridView.TableGridColumn[] {
						new TableGridView.TableGridColumn(
								getString(
										R.string.forestinfo_woodstock_species_gat),
								110.0F),
						new TableGridView.TableGridColumn(
								getString(
										R.string.forestinfo_woodstock_species_count),
								50.0F, false, 5),
						new TableGridView.TableGridColumn(
								getString(
										R.string.forestinfo_woodstock_species_begin_qty),
								70.0F, false, 5),
						new TableGridView.TableGridColumn(
								getString(
										R.string.forestinfo_woodstock_species_stock_qty),
								70.0F, false, 5) });
		mCountSummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_species_count_summary);
		mBeginQtySummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_species_begin_qty_summary);
		mStockQtySummary = (TextView) v
				.findViewById(R.id.forestinfo_woodstock_species_stock_qty_summary);

		return v;
	}

	public void onWoodStockSelectionChanged(List<String> selectedStocks,
			HashMap<String, Integer> objectStockCounts, boolean isForce,
			boolean hasAttachedObjects) {
		mSelectedStocks = selectedStocks;
		// A forced change searches at once; any other change waits SELECTION_DELAY. Since each
		// call cancels the pending runnable first, a burst of selections leads to a single query.
		if (isForce) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
		}
	}

	@Override
	public void onResume() {
		// The listener is active only between onResume and onPause, so changes made while paused
		// are never received; reading the selection directly here picks them up.
		mWoodStock.addWoodStockSelectionChangedListener(this);
		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		// An empty selection starts no query and leaves the previous table contents in place.
		if (mSelectedStocks.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mWoodStock.removeWoodStockSelectionChangedListener(this);
		mHandler.removeCallbacks(mSearchRunnable);
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mForestInfo != null) {
			// The progress indicator belongs to the activity, so it is shown only when this tab is
			// visible and its own search is in flight.
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestSpeciesData() {
		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		// The copy fixes the selection for the background thread, so later reassignments of
		// mSelectedStocks cannot change this query.
		final List<String> selectedStocks = new ArrayList<String>(mSelectedStocks);
		final int generation = ++mSearchGeneration;
		AsyncTask<Void, Void, List<CWoodPos>> loadSpecies = new AsyncTask<Void, Void, List<CWoodPos>>() {
			@Override
			protected List<CWoodPos> doInBackground(Void... params) {
				try {
					String stockNr = (mWoodStock.getWoodStockMode() == WoodStockMode.ROD) ? "c_wood_head.orig_document_nr"
							: "c_wood_pos.stock_nr";
					// one bound placeholder per selected stock
					String args = "";
					List<String> stockArgs = new ArrayList<String>();
					// Builds one placeholder per stock, for example a selection [A, B] gives "?,?"
					// with stockArgs [A, B].
					for (int i = 0; i < selectedStocks.size(); i++) {
						args += "?";
						stockArgs.add(selectedStocks.get(i));
						if (i < selectedStocks.size() - 1) {
							args += ",";
						}
					}
					String onlyStock = "";
					// With the STOCK option, only positions that still have a positive stock
					// quantity are counted.
					if (mWoodStock.getWoodStockOption() == WoodStockOption.STOCK) {
						onlyStock = " AND c_wood_pos.stock_qty > 0 ";
					}
					Dao<CWoodPos, Object> dao = mForestInfo
							.getDb().getDao(CWoodPos.class);
					// Argument order must match the placeholders: the arod id twice, for
					// arodes_int_num and object_ref, then one argument per selected stock.
					List<String> queryArgs = new ArrayList<String>();
					queryArgs.add(mForestInfo.getArod().getId().toString());
					queryArgs.add(mForestInfo.getArod().getId().toString());
					queryArgs.addAll(stockArgs);
					// Positions are joined to their heads and grouped by species code. Within each
					// group, stock_nr and orig_document_nr are not aggregated, so their values
					// come from one of the group's rows.
					GenericRawResults<CWoodPos> result = dao
							.queryRaw(
									"SELECT c_wood_pos.species_cd, COUNT(*), SUM(c_wood_pos.begin_qty), SUM(c_wood_pos.stock_qty),c_wood_pos.stock_nr,c_wood_head.orig_document_nr FROM c_wood_pos,c_wood_head WHERE (c_wood_head.arodes_int_num=? OR EXISTS(SELECT 1 FROM f_object_measures WHERE f_object_measures.plan_pos=c_wood_head.plan_pos AND f_object_measures.object_ref=?)) AND c_wood_head.stock_nr=c_wood_pos.stock_nr AND "
											+ stockNr
											+ " IN("
											+ args
											+ ")"
											+ onlyStock
											+ " GROUP BY c_wood_pos.species_cd ORDER BY c_wood_pos.species_cd",
									new RawRowMapper<CWoodPos>() {
										// Indices follow the SELECT order: species, count, begin
										// sum, stock sum, stock number and original document
										// number. The last value is wrapped in a new CWoodHead so
										// that getItemId can read it in ROD mode.
										@Override
										public CWoodPos mapRow(
												String[] columnNames,
												String[] rawColumns) {
											CWoodPos woodPos = new CWoodPos();
											woodPos.setSpeciesCd(rawColumns[0]);
											woodPos.setCount(ParseHelper
													.parseInt(rawColumns[1]));
											woodPos.setBeginQty(ParseHelper
													.parseFloat(rawColumns[2]));
											woodPos.setStockQty(ParseHelper
													.parseFloat(rawColumns[3]));
											woodPos.setStockNr(rawColumns[4]);
											CWoodHead woodHead = new CWoodHead();
											woodHead.setOrigDocumentNr(rawColumns[5]);
											woodPos.setWoodHead(woodHead);
											return woodPos;
										}
									}, queryArgs.toArray(new String[0]));
					return result.getResults();
				} catch (SQLException e) {
					// The checked SQLException is rethrown unchecked on the worker thread, so no
					// result reaches onPostExecute.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<CWoodPos> result) {
				// A newer request has started and will replace the table, so this result is
				// dropped, leaving mSearchRunning for the newer task to reset.
				if (generation != mSearchGeneration) {
					return;
				}
				mSpeciesAdapter.clear();
				Integer count = 0;
				float beginQty = 0;
				float stockQty = 0;
				// A null count or sum adds zero, so rows with stock quantities 2.5 and null give a
				// total of 2.50.
				for (int i = 0; i < result.size(); i++) {
					CWoodPos item = result.get(i);
					mSpeciesAdapter.add(item);
					count += (item.getCount() != null) ? item.getCount() : 0;
					beginQty += (item.getBeginQty() != null) ? item
							.getBeginQty() : 0;
					stockQty += (item.getStockQty() != null) ? item
							.getStockQty() : 0;
				}
				mCountSummary.setText(count.toString());
				mBeginQtySummary.setText(String.format("%.2f", beginQty));
				mStockQtySummary.setText(String.format("%.2f", stockQty));

				mSearchRunning = false;
				if (SpeciesFragment.this.getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};

		// executeOnExecutor exists only from API 11. The thread pool lets this query run without
		// queuing behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11) {
			loadSpecies.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadSpecies.execute();
		}
	}

}
