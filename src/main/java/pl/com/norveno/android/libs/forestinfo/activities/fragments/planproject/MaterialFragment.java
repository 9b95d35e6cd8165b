/*
 * Shows, in a five-column table grid, the material rows of the plan projects selected in the
 * parent fragment. Selection changes arrive through onPlanProjectSelectionChanged while the
 * fragment is resumed. The handler debounces them into one run of requestMaterialsData, which
 * queries FcPlanMaterial through the ORMLite query builder on a background AsyncTask and refills
 * the adapter on the UI thread. A generation counter drops results of superseded loads, and
 * mSearchRunning with the user-visible hint controls the activity's spinner. onCreateView must run
 * before onResume, which relies on the fields it sets.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FcPlanMaterial;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class MaterialFragment extends Fragment implements PlanProjectFragment.PlanProjectSelectionChangedListener {
	private ForestInfoActivity mForestInfo = null;
	private PlanProjectFragment mPlanProject = null;

	private TableGridView mMaterialsGrid;
	private TableGridView.TableGridAdapter<FcPlanMaterial> mMaterialsAdapter = null;
	private List<String> mSelectedPlanProjects = null;

	/**
	 * Set at the start of each load and cleared by the latest load's onPostExecute.
	 * setUserVisibleHint reads it to decide whether to show the spinner.
	 */
	private boolean mSearchRunning = false;

	/** Incremented per load; only the latest load's result is shown. */
	private int mSearchGeneration = 0;

	private Handler mHandler = new Handler();
	/**
	 * One shared instance, so removeCallbacks can withdraw a pending load before a new one is
	 * posted.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestMaterialsData();
		}
	};

	/**
	 * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments
	 * can return null (which is the default implementation). This will be called between onCreate(Bundle) and
	 * onActivityCreated(Bundle).
	 * If you return a View from here, you will later be called in onDestroyView() when the view is being released.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = null;
		if (container == null) {
			// No containing frame, so there is no view hierarchy to create.
			return null;
		}

		// Both casts assume the host and parent types; any other type throws ClassCastException.
		mForestInfo = (ForestInfoActivity) getActivity();
		mPlanProject = (PlanProjectFragment) getParentFragment();

		layout = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
		mMaterialsGrid = (TableGridView) layout.findViewById(R.id.forestinfo_lower_tab_table);
		mMaterialsGrid.setHeaderContainer((ViewGroup) layout.findViewById(R.id.forestinfo_lower_tab_table_header));
		mMaterialsGrid.setRowColorMode(2);

		mMaterialsAdapter = mMaterialsGrid.new TableGridAdapter<FcPlanMaterial>(mForestInfo) {
			@Override
			protected String[] prepareData(FcPlanMaterial item) {
				// The five cells follow the column order set below. Null numbers stay null cells.
				String[] data = new String[5];
				data[0] = item.getCsPlanGrpCd();
				data[1] = item.getUnitCd();
				data[2] = (item.getMatAmnt() != null) ? item.getMatAmnt().toString() : null;
				data[3] = (item.getCostAmnt() != null) ? item.getCostAmnt().toString() : null;
				data[4] = (item.getUnitPrice() != null) ? item.getUnitPrice().toString() : null;

				return data;
			}

			@Override
			protected String getItemId(FcPlanMaterial item) {
				// Rows of one plan project share this id; getPlanPos must be non-null.
				return item.getPlanPos().toString();
			}
		};
		mMaterialsAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_plangrp),
						120.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_unit),
						50.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_amnt),
						60.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_cost),
						60.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_material_price),
						60.0F)
		});

		return layout;
	}

	@Override
	public void onPlanProjectSelectionChanged(List<String> ids, HashMap<String, Integer> colors, boolean forceNow) {
		// Kept by reference. The background query reads this field when it runs, so it uses
		// whatever list is assigned by then.
		mSelectedPlanProjects = ids;
		mMaterialsGrid.setSelectedColors(colors);

		// disable delaying
		if (forceNow) {
			// Cancelling first leaves at most one pending load. For example, three quick changes
			// lead to one query.
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			// 500ms refresh delay
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
		}
	}

	@Override
	public void onResume() {
		// Listening lasts only while resumed, matching onPause. The selection is re-read because
		// changes made while paused were missed.
		mPlanProject.addPlanProjectSelectionChangedListener(this);
		mSelectedPlanProjects = mPlanProject.getSelectedPlanProjects();
		mMaterialsGrid.setSelectedColors(mPlanProject.getSelectedColors());

		// intial load
		if (mSelectedPlanProjects.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		mPlanProject.removePlanProjectSelectionChangedListener(this);
		mHandler.removeCallbacks(mSearchRunnable);

		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Null until onCreateView, so earlier hints are ignored.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Loads materials for selected plan-projects in the background and shows them in the grid.
	 */
	@SuppressLint("NewApi")
	private void requestMaterialsData() {
		mSearchRunning = true;
		// Captured so onPostExecute can tell whether a newer load has started.
		final int generation = ++mSearchGeneration;
		if (getUserVisibleHint())
			mForestInfo.setProgressBarIndeterminateVisibility(true);

		// Load Material data..
		AsyncTask<Void, Void, List<FcPlanMaterial>> task = new AsyncTask<Void, Void, List<FcPlanMaterial>>() {
			@Override
			protected List<FcPlanMaterial> doInBackground(Void... params) {
				try {
					// in() binds each selected id as an argument. Rows are sorted by plan_pos,
					// cs_plan_grp_cd and unit_cd ascending, then by tag_act_fl descending.
					return mForestInfo.getDb().getDao(FcPlanMaterial.class).queryBuilder()
							.orderBy("plan_pos", true).orderBy("cs_plan_grp_cd", true)
							.orderBy("unit_cd", true).orderBy("tag_act_fl", false) //
							.where().in("plan_pos", mSelectedPlanProjects).query();
				} catch (SQLException e) {
					// An unchecked rethrow ends the task before onPostExecute.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<FcPlanMaterial> materials) {
				// The result is dropped when another load started after this one.
				if (generation != mSearchGeneration)
					return;
				// Show materials (and complete other tasks)
				mMaterialsAdapter.clear();
				for (int i = 0; i < materials.size(); i++)
					mMaterialsAdapter.add(materials.get(i));

				// Cleared only by the latest load, so the spinner stays up while a newer query is
				// still running.
				mSearchRunning = false;
				if (getUserVisibleHint())
					mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		};

		// API 11 and later use the parallel pool. Earlier versions only have execute.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

}
