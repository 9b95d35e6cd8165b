/*
 * Shows, in a table grid, the activity rows of the plan projects selected in the parent
 * PlanProjectFragment, and reloads them whenever that selection changes. While this fragment is
 * resumed the parent calls onPlanProjectSelectionChanged. The handler merges a burst of such calls
 * into one posted run of requestActivitiesData. That method queries the database on a background
 * AsyncTask and refills the adapter on the UI thread. A generation counter throws away results
 * from loads that a newer load has replaced, and mSearchRunning together with the user-visible
 * hint decides whether the activity's progress spinner is shown. onCreateView must run before
 * onResume, because onResume uses the grid and the parent fragment that onCreateView stores.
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

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FcPlanActivity;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ActivityFragment extends Fragment implements PlanProjectFragment.PlanProjectSelectionChangedListener {
	private ForestInfoActivity mForestInfo = null;
	private PlanProjectFragment mPlanProject = null;

	private TableGridView mActivitiesGrid;
	private TableGridView.TableGridAdapter<FcPlanActivity> mActivitiesAdapter = null;
	private List<String> mSelectedPlanProjects = null;

	/**
	 * True from the start of a load until onPostExecute of the latest load; setUserVisibleHint reads it to decide
	 * whether the spinner belongs on screen.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Each load increments this and captures the new value. A finished load fills the grid only if
	 * its captured value still equals this field. So if loads 1 and 2 overlap, the result of load
	 * 1 is dropped even when it arrives last.
	 */
	private int mSearchGeneration = 0;

	/**
	 * Bound to the thread that constructs the fragment, so posted loads start on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One shared instance, so removeCallbacks can cancel a load that is pending but not yet
	 * started before a new one is posted.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestActivitiesData();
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

		// Both casts assume the host and parent types; any other host or parent throws
		// ClassCastException here.
		mForestInfo = (ForestInfoActivity) getActivity();
		mPlanProject = (PlanProjectFragment) getParentFragment();

		layout = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
		mActivitiesGrid = (TableGridView) layout.findViewById(R.id.forestinfo_lower_tab_table);
		mActivitiesGrid.setHeaderContainer((ViewGroup) layout.findViewById(R.id.forestinfo_lower_tab_table_header));
		mActivitiesGrid.setRowColorMode(2);

		// Anonymous subclass of the grid's inner adapter class, so it must be created through this
		// grid instance.
		mActivitiesAdapter = mActivitiesGrid.new TableGridAdapter<FcPlanActivity>(mForestInfo) {
			@Override
			protected String[] prepareData(FcPlanActivity item) {
				// The eight cells follow the order of the columns set below. Null numbers become
				// null cells rather than the text "null".
				String[] data = new String[8];
				data[0] = item.getActivityCd();
				data[1] = item.getUnitCd();
				data[2] = item.getRelevantActFl();
				data[3] = (item.getActAmnt() != null) ? item.getActAmnt().toString() : null;
				data[4] = (item.getCostAmnt() != null) ? item.getCostAmnt().toString() : null;
				data[5] = item.getDiffCd();
				data[6] = (item.getExpFactorPerc() != null) ? item.getExpFactorPerc().toString() : null;
				data[7] = item.getPlanInfo();

				return data;
			}

			@Override
			protected String getItemId(FcPlanActivity item) {
				// All activities of one plan project share this id, because it is the plan
				// position. getPlanPos must be non-null.
				return item.getPlanPos().toString();
			}
		};
		// Column count and order must match the array built in prepareData.
		mActivitiesAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_cd),
						120.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_unit),
						50.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_relevant),
						50.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_amnt),
						60.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_cost),
						60.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_diff),
						60.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_fact),
						70.0F), //
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_planproject_activity_info),
						60.0F)
		});

		return layout;
	}

	@Override
	public void onPlanProjectSelectionChanged(List<String> ids, HashMap<String, Integer> colors, boolean forceNow) {
		// The list is kept by reference; each load copies it before the background query.
		mSelectedPlanProjects = ids;
		mActivitiesGrid.setSelectedColors(colors);

		// Both branches first cancel any pending load, so a burst leaves at most one queued. For
		// example, three changes inside the delay produce a single load of the last list.
		if (forceNow) {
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
		// Registration lasts only while resumed, matching onPause. The selection is re-read here
		// because changes made while paused were not delivered.
		mPlanProject.addPlanProjectSelectionChangedListener(this);
		mSelectedPlanProjects = mPlanProject.getSelectedPlanProjects();
		mActivitiesGrid.setSelectedColors(mPlanProject.getSelectedColors());

		// With an empty selection no load starts and the grid keeps its previous rows.
		if (mSelectedPlanProjects.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		mPlanProject.removePlanProjectSelectionChangedListener(this);
		// Cancels only a pending load; a task already running still reaches onPostExecute.
		mHandler.removeCallbacks(mSearchRunnable);

		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mForestInfo is set in onCreateView, so this guard skips hints that arrive before the
		// view exists.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Loads activities for selected plan-projects in the background and shows them in the grid.
	 */
	@SuppressLint("NewApi")
	private void requestActivitiesData() {
		mSearchRunning = true;
		// Captured for the stale-result check in onPostExecute.
		final int generation = ++mSearchGeneration;
		final List<String> selected = new ArrayList<String>(mSelectedPlanProjects);
		if (getUserVisibleHint())
			mForestInfo.setProgressBarIndeterminateVisibility(true);

		// Load activity data..
		AsyncTask<Void, Void, List<FcPlanActivity>> task = new AsyncTask<Void, Void, List<FcPlanActivity>>() {
			@Override
			protected List<FcPlanActivity> doInBackground(Void... params) {
				try {
					// Raw join query with own mapper; plan positions are bound as query arguments.
					String planPosSelected = "";
					// Slot 0 is for the info_type_cd placeholder, which comes first in the SQL
					// because the JOIN precedes the WHERE. Each selected id follows. For example,
					// ids "7" and "9" give "?,?" and arguments [info type, "7", "9"].
					String[] queryArgs = new String[selected.size() + 1];
					queryArgs[0] = "IL AKORD";
					for (int i = 0; i < selected.size(); i++) {
						planPosSelected += "?";
						queryArgs[i + 1] = selected.get(i);
						if (i < selected.size() - 1) {
							planPosSelected += ",";
						}
					}
					// Reads columns by position, so rawResults must follow the SELECT order
					// exactly. ParseHelper turns the numeric text into Long or Float values.
					RawRowMapper<FcPlanActivity> mapper = new RawRowMapper<FcPlanActivity>() {
						@Override
						public FcPlanActivity mapRow(String[] columnNames, String[] rawResults) throws SQLException {
							FcPlanActivity act = new FcPlanActivity();
							act.setPlanPos(ParseHelper.parseLong(rawResults[0]));
							act.setIntNum(ParseHelper.parseLong(rawResults[1]));
							act.setActivityCd(rawResults[2]);
							act.setUnitCd(rawResults[3]);
							act.setRelevantActFl(rawResults[4]);
							act.setTagActFl(rawResults[5]);
							act.setActAmnt(ParseHelper.parseFloat(rawResults[6]));
							act.setCostAmnt(ParseHelper.parseFloat(rawResults[7]));
							act.setDiffCd(rawResults[8]);
							act.setExpFactorPerc(ParseHelper.parseFloat(rawResults[9]));
							// Null when the LEFT JOIN found no matching info row.
							act.setPlanInfo(rawResults[10]);
							return act;
						}
					};
					// The left join keeps activities that have no info row. The ORDER BY puts each
					// plan project's rows together.
					String query = "SELECT "
							+ "fc_plan_activity.plan_pos,"
							+ "fc_plan_activity.int_num,"
							+ "fc_plan_activity.activity_cd,"
							+ "fc_plan_activity.unit_cd,"
							+ "fc_plan_activity.relevant_act_fl,"
							+ "fc_plan_activity.tag_act_fl,"
							+ "fc_plan_activity.act_amnt,"
							+ "fc_plan_activity.cost_amnt,"
							+ "fc_plan_activity.diff_cd,"
							+ "fc_plan_activity.exp_factor_perc,"
							+ "fc_plan_info.info "
							+ "FROM fc_plan_activity LEFT JOIN fc_plan_info ON fc_plan_activity.plan_pos=fc_plan_info.plan_pos AND fc_plan_activity.int_num=fc_plan_info.subsys_int_num AND fc_plan_info.info_type_cd=? "
							+ "WHERE fc_plan_activity.plan_pos IN(" + planPosSelected + ") "
							+ "ORDER BY fc_plan_activity.plan_pos,fc_plan_activity.activity_cd,fc_plan_activity.unit_cd,fc_plan_activity.relevant_act_fl,fc_plan_activity.tag_act_fl";
					return mForestInfo.getDb().getDao(FcPlanActivity.class).queryRaw(query, mapper, queryArgs) //
							.getResults();
				} catch (SQLException e) {
					// Rethrown unchecked, so the task fails in the background and onPostExecute is
					// never reached.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<FcPlanActivity> activities) {
				// Show activities (and complete other tasks)
				if (generation != mSearchGeneration)
					return;
				// The grid is replaced, not appended to.
				mActivitiesAdapter.clear();
				for (int i = 0; i < activities.size(); i++)
					mActivitiesAdapter.add(activities.get(i));

				// Only the latest load gets here, so an older load can't hide the spinner while a
				// newer one is still running.
				mSearchRunning = false;
				if (getUserVisibleHint())
					mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		};
		// From API 11 the task runs on the parallel pool instead of waiting behind other
		// AsyncTasks. Older versions only offer execute. The NewApi suppression covers this
		// branch.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

}
