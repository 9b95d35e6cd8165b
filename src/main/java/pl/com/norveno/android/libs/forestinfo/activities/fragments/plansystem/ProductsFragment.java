/*
 * Shows the goals of the plans selected in the parent PlanSystemFragment in a six-column grid,
 * with four totals under it. The fragment listens for selection changes only while resumed, and
 * each change posts mSearchRunnable on mHandler, either at once or after
 * ForestInfoActivity.SELECTION_DELAY; any pending post is replaced, so a burst of changes leads to
 * one load. requestProductsData queries the goals on a background thread, then on the UI thread
 * folds "M" rows into the "R" row before them, fills the adapter and writes the totals. A
 * generation counter drops the results of superseded loads, and mSearchRunning decides whether the
 * progress indicator shows while this tab is visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanGoal;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ProductsFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener {

	/**
	 * Forest Info Activity property.
	 */
	private ForestInfoActivity mForestInfo = null;
	
	/**
	 * Plan System Fragment property.
	 */
	private PlanSystemFragment mPlanSystem = null;
	
	/**
	 * Result grid.
	 */
	private TableGridView mProductsGrid;
	
	/**
	 * Grid data adapter.
	 */
	private TableGridView.TableGridAdapter<FPlanGoal> mProductsAdapter = null;
	
	/**
	 * Summary of mat quantity plan.
	 */
	private TextView mMatQtySummary;
	
	/**
	 * Summary of mat quantity done.
	 */
	private TextView mMatQtyDoneSummary;
	
	/**
	 * Summary of cost amount plan.
	 */
	private TextView mCostAmntSummary;
	
	/**
	 * Summary of cost amount done.
	 */
	private TextView mCostAmntDoneSummary;
	
	/**
	 * Selected plans.
	 */
	private List<String> mSelectedPlans = null;
	
	/**
	 * True from the start of a load until the latest load's onPostExecute. setUserVisibleHint reads
	 * it to decide whether the progress indicator shows when this tab becomes visible.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Number of the latest requested load; results of earlier loads are ignored.
	 */
	private int mSearchGeneration = 0;
	/**
	 * Built with no looper argument, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One shared instance is both posted and removed, so removeCallbacks can cancel a pending load
	 * before a new one is queued.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestProductsData();
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If container is null then return null view
		if (container == null) {
	        // No view is built here, so the grid, adapter and summary fields stay unset.
	        return null;
		}
		
		// These casts require a ForestInfoActivity host and a PlanSystemFragment parent; any other
		// host or parent throws ClassCastException.
		mForestInfo = (ForestInfoActivity)getActivity();
		mPlanSystem = (PlanSystemFragment)getParentFragment();
		
		View view = inflater.inflate(R.layout.forestinfo_plansystem_products, container, false);
		
		mProductsGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_tab_table);
		mProductsGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_header));
		mProductsGrid.setFooterContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_footer));
		mProductsGrid.setRowColorMode(2);
		
		// Each goal maps to six strings, in the same order as the columns set below. Null amounts
		// stay null instead of being formatted. Other amounts get two decimals in the default
		// locale, so 12.5 becomes "12.50" or "12,50".
		mProductsAdapter = mProductsGrid.new TableGridAdapter<FPlanGoal>(mForestInfo) {
			@Override
			protected String[] prepareData(FPlanGoal product) {
				return new String[] {
					product.getCsPlanGrpCd(),
					product.getUnitCd(),
					product.getMatQty() != null ? String.format("%.2f", product.getMatQty()) : null,
					product.getMatQtyDone() != null ? String.format("%.2f", product.getMatQtyDone()) : null,
					product.getCostAmnt() != null ? String.format("%.2f", product.getCostAmnt()) : null,
					product.getCostAmntDone() != null ? String.format("%.2f", product.getCostAmntDone()) : null
				};
			}
			
			@Override
			protected String getItemId(FPlanGoal item) {
				// Every goal of one plan gives the same id.
				return item.getPlanPos().toString();
			}
		};
		// The order must match prepareData. Only the four amount columns are right-aligned.
		mProductsAdapter.setColumns(new TableGridView.TableGridColumn[] {
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_product_plan_grp), 100.0f),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_product_unit), 50.0f),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_product_amnt_plan), 90.0f, false, Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_product_amnt_done), 90.0f, false, Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_product_cost_plan), 90.0f, false, Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_product_cost_done), 90.0f, false, Gravity.RIGHT)
		});
		
		mMatQtySummary = (TextView) view.findViewById(R.id.forestinfo_plansystem_product_amnt_plan_summary);
		mMatQtyDoneSummary = (TextView) view.findViewById(R.id.forestinfo_plansystem_product_amnt_done_summary);
		mCostAmntSummary = (TextView) view.findViewById(R.id.forestinfo_plansystem_product_cost_plan_summary);
		mCostAmntDoneSummary = (TextView) view.findViewById(R.id.forestinfo_plansystem_product_cost_done_summary);
		
		return view;
	}

	@Override
	public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> selectedColors, boolean immediateSearch) {
		mSelectedPlans = selectedPlans;
		mProductsGrid.setSelectedColors(selectedColors);
		
		if (immediateSearch) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
		}
	}

	@Override
	public void onResume() {
		// Reads the current selection here as well, because changes made while paused never
		// reached this listener. A load runs only if at least one plan is selected.
		mPlanSystem.addPlanSelectionChangedListener(this);
		mSelectedPlans = mPlanSystem.getSelectedPlans();
		mProductsGrid.setSelectedColors(mPlanSystem.getSelectedColors());
		
		if (mSelectedPlans.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		mPlanSystem.removePlanSelectionChangedListener(this);
		// Only a pending post is cancelled; a load already running still reaches onPostExecute and
		// updates the views.
		mHandler.removeCallbacks(mSearchRunnable);
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// This can be called before onCreateView, while mForestInfo is still null. When the tab is
		// hidden, or no load is running, the indicator is turned off.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/**
	 * Call background task loading products of the selected plans.
	 */
	@SuppressLint("NewApi")
	private void requestProductsData() {
		// The incremented counter is captured as final, so onPostExecute can tell whether a newer
		// request has started since.
		final int generation = ++mSearchGeneration;
		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		AsyncTask<Void, Void, List<FPlanGoal>> task = new AsyncTask<Void, Void, List<FPlanGoal>>() {

			@Override
			protected List<FPlanGoal> doInBackground(Void... params) {
				try {
					// Sorts by plan, group and unit, then tag_act_fl descending, so an "R" row
					// comes before the "M" row of the same plan, group and unit, which the merge
					// in onPostExecute needs. SQLException is rethrown unchecked on the background
					// thread.
					return mForestInfo.getDb().getDao(FPlanGoal.class).queryBuilder()
							.orderBy("plan_pos", true)
							.orderBy("cs_plan_grp_cd", true)
							.orderBy("unit_cd", true)
							.orderBy("tag_act_fl", false)
							.where().in("plan_pos", mSelectedPlans)
							.query();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<FPlanGoal> result) {
				// A stale result is dropped, and mSearchRunning stays true because the newer load
				// is still running.
				if (generation != mSearchGeneration) {
					return;
				}
				mProductsAdapter.clear();
				double MatQtySum = 0d;
				double MatQtyDoneSum = 0d;
				double CostAmntSum = 0d;
				double CostAmntDoneSum = 0d;
				// For example, R(plan 10, cost 5) followed by a matching M(4, 2) becomes one row
				// with plan 10/5 and done 4/2, and i skips the M. An M with no R before it becomes
				// a done-only row with null plan values. Any other row is added as loaded. The
				// goal objects in result are modified in place.
				for (int i = 0; i < result.size(); i++) {
					FPlanGoal goal = result.get(i);
					if (goal.getTagActFl().equals("M")) {
						goal.setMatQtyDone(goal.getMatQty());
						goal.setCostAmntDone(goal.getCostAmnt());
						goal.setMatQty(null);
						goal.setCostAmnt(null);
					} else if (i+1 < result.size()) {
						// Merge a planned row with the following done row of the same group and unit
						FPlanGoal current = result.get(i+1);
						if (goal.getTagActFl().equals("R") && current.getTagActFl().equals("M")
								&& current.getPlanPos().equals(goal.getPlanPos())
								&& current.getCsPlanGrpCd().equals(goal.getCsPlanGrpCd()) 
								&& current.getUnitCd().equals(goal.getUnitCd())) {
							goal.setMatQtyDone(current.getMatQty());
							goal.setCostAmntDone(current.getCostAmnt());
							i++;
						}
					}
					mProductsAdapter.add(goal);
					// Null amounts count as 0 in the totals, which are accumulated in double.
					MatQtySum += goal.getMatQty() != null ? goal.getMatQty().doubleValue() : 0;
					MatQtyDoneSum += goal.getMatQtyDone() != null ? goal.getMatQtyDone().doubleValue() : 0;
					CostAmntSum += goal.getCostAmnt() != null ? goal.getCostAmnt().doubleValue() : 0;
					CostAmntDoneSum += goal.getCostAmntDone() != null ? goal.getCostAmntDone().doubleValue() : 0;
				}
				
				// The totals cover the rows as displayed after merging, with two decimals.
				mMatQtySummary.setText(String.format("%.2f", MatQtySum));
				mMatQtyDoneSummary.setText(String.format("%.2f", MatQtyDoneSum));
				mCostAmntSummary.setText(String.format("%.2f", CostAmntSum));
				mCostAmntDoneSummary.setText(String.format("%.2f", CostAmntDoneSum));
				
				// Only the latest generation gets here, so the flag clears only when no newer load
				// is outstanding.
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}

		};
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is named
		// here to let this load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

}
