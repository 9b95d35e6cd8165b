/*
 * Shows a table of planned and done activities, with totals, for the plans picked in the parent
 * plan-system fragment. Selection changes arrive through the listener callback and are debounced
 * on the main-thread handler. They then run one raw SQL query on a background AsyncTask. When it
 * returns, onPostExecute folds each planned row and the done row after it into one table row, sums
 * six amount columns and fills the summary views. A sequence counter drops results overtaken by a
 * newer query, and mSearchRunning drives the activity's progress spinner only while this tab is
 * visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanActivity;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Must be a child fragment of PlanSystemFragment inside a ForestInfoActivity, because onCreateView
 * casts both parents to these types.
 */
public class ActivityFragment extends Fragment
        implements PlanSystemFragment.PlanSelectionChangedListener {

    private ForestInfoActivity mForestInfo = null;
    private PlanSystemFragment mPlanSystem = null;

    private TableGridView mActivitiesGrid;
    /**
     * These six footer totals are recomputed from the displayed rows after each query, each shown
     * with two decimals.
     */
    private TextView mActAmntSummary;
    private TextView mActAmntDoneSummary;
    private TextView mCostAmntSummary;
    private TextView mCostAmntDoneSummary;
    private TextView mPlanInfoSummary;
    private TextView mPlanInfoDoneSummary;

    /**
     * Created in onCreateView; it holds the rows the grid shows and is cleared and refilled by
     * each current query result.
     */
    private TableGridView.TableGridAdapter<FPlanActivity> mActivitiesAdapter = null;

    /**
     * Latest selection from the parent; it is replaced, never edited here, and copied before each
     * query runs.
     */
    private List<String> mSelectedPlans = null;
    /**
     * True from the start of a query until the newest one has been shown; setUserVisibleHint reads
     * it to restore the spinner when the tab becomes visible again.
     */
    private boolean mSearchRunning = false;
    /**
     * Incremented once per query; each task keeps its own value and shows its result only if it
     * still matches, so a slower older query cannot overwrite newer rows.
     */
    private int mSearchSeq = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment; the search runnable posted
     * to it runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * A single shared instance, so removeCallbacks can cancel a pending search before a new one is
     * posted.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestActivitiesData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With no parent container there is nowhere to show a view, so none is built and the other
        // fields stay null.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity)getActivity();
        mPlanSystem = (PlanSystemFragment)getParentFragment();

        View fragView = inflater.inflate(
                R.layout.forestinfo_plansystem_activity, container, false);

        mActivitiesGrid = (TableGridView)fragView.findViewById(
                R.id.forestinfo_lower_tab_table);
        mActivitiesGrid.setHeaderContainer(
                (ViewGroup)fragView.findViewById(
                        R.id.forestinfo_lower_tab_table_header));
        mActivitiesGrid.setFooterContainer(
                (ViewGroup)fragView.findViewById(
                        R.id.forestinfo_lower_tab_table_footer));
        mActivitiesGrid.setRowColorMode(2);

        // An anonymous subclass of the grid's inner adapter that turns one FPlanActivity into the
        // cell texts of a row.
        mActivitiesAdapter = mActivitiesGrid.new TableGridAdapter<FPlanActivity>(
                mForestInfo) {

            @Override
            protected String[] prepareData(FPlanActivity item) {
                // One string per column, in the same order as setColumns below; numbers get two
                // decimals, and missing numbers stay null rather than becoming 0.00.
                return new String[] {
                        item.getActivityCd(),
                        item.getUnitCd(),
                        item.getRelevantActFl(),
                        item.getActAmnt() != null ? String.format("%.2f", item.getActAmnt()) : null,
                        item.getActAmntDone() != null ? String.format("%.2f", item.getActAmntDone()) : null,
                        item.getCostAmnt() != null ? String.format("%.2f", item.getCostAmnt()) : null,
                        item.getCostAmntDone() != null ? String.format("%.2f", item.getCostAmntDone()) : null,
                        item.getDiffCd(),
                        item.getDiffCdDone(),
                        item.getExpFactorPerc() != null ? String.format("%.2f", item.getExpFactorPerc()) : null,
                        item.getExpFactorPercDone() != null ? String.format("%.2f", item.getExpFactorPercDone()) : null,
                        item.getPlanInfo() != null ? String.format("%.2f", item.getPlanInfo()) : null,
                        item.getPlanInfoDone() != null ? String.format("%.2f", item.getPlanInfoDone()) : null
                };
            }

            @Override
            protected String getItemId(FPlanActivity item) {
                // The row id is the plan position as text, so all rows of one plan share an id.
                return item.getPlanPos().toString();
            }
        };

        // Thirteen columns, matching the thirteen strings from prepareData, with the numeric ones
        // right-aligned; reordering here needs the same change in prepareData.
        mActivitiesAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_cd),
                        100.0f),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_unit),
                        50.0f),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_relevant),
                        50.0f),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_amnt_plan),
                        90.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_amnt_done),
                        90.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_cost_plan),
                        90.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_cost_done),
                        90.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_diff_plan),
                        80.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_diff_done),
                        80.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_fact_plan),
                        90.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_fact_done),
                        90.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_info_plan),
                        90.0f, false, Gravity.RIGHT),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_activity_info_done),
                        90.0f, false, Gravity.RIGHT) });

        mActAmntSummary = (TextView)fragView.findViewById(
                R.id.forestinfo_plansystem_activity_amnt_plan_summary);
        mActAmntDoneSummary = (TextView)fragView.findViewById(
                R.id.forestinfo_plansystem_activity_amnt_done_summary);
        mCostAmntSummary = (TextView)fragView.findViewById(
                R.id.forestinfo_plansystem_activity_cost_plan_summary);
        mCostAmntDoneSummary = (TextView)fragView.findViewById(
                R.id.forestinfo_plansystem_activity_cost_done_summary);
        mPlanInfoSummary = (TextView)fragView.findViewById(
                R.id.forestinfo_plansystem_activity_info_plan_summary);
        mPlanInfoDoneSummary = (TextView)fragView.findViewById(
                R.id.forestinfo_plansystem_activity_info_done_summary);

        return fragView;
    }

    @Override
    public void onPlanSelectionChanged(List<String> selectedPlans,
            HashMap<String, Integer> colorMapping, boolean immediate) {

        // Stores the parent's list as is; the query copies it only when it actually runs.
        mSelectedPlans = selectedPlans;
        mActivitiesGrid.setSelectedColors(colorMapping);

        // Immediate changes query on the next loop pass, and other changes wait SELECTION_DELAY.
        // Removing the pending runnable first restarts that wait, so a burst of changes yields one
        // query using the last selection.
        if (immediate) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        } else {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
        }
    }

    @Override
    public void onResume() {

        // The fragment listens only between onResume and onPause, so a selection made while paused
        // is picked up by reading the parent's current state here.
        mPlanSystem.addPlanSelectionChangedListener(this);

        mSelectedPlans = mPlanSystem.getSelectedPlans();
        mActivitiesGrid.setSelectedColors(mPlanSystem.getSelectedColors());

        // An empty selection starts no query, so the grid keeps whatever it showed before.
        if (mSelectedPlans.size() > 0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        mPlanSystem.removePlanSelectionChangedListener(this);
        // Drops a query still waiting for its delay, so none starts while paused; a task already
        // running is not affected.
        mHandler.removeCallbacks(mSearchRunnable);

        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // mForestInfo is set only in onCreateView and the hint can arrive before that, so the
        // spinner is left alone until then.
        if (mForestInfo != null) {
            // The spinner is shown only when this tab is visible with a query in flight, so hiding
            // the tab also hides it.
            if (isVisibleToUser && mSearchRunning) {
                mForestInfo.setProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestActivitiesData() {

        // Set before the task starts and cleared only by the result that is still current.
        mSearchRunning = true;
        if (getUserVisibleHint()) {
            mForestInfo.setProgressBarIndeterminateVisibility(true);
        }

        // A snapshot, so the background query keeps the plans it started with even if
        // mSelectedPlans is replaced meanwhile.
        final List<String> selectedPlans = new ArrayList<String>(mSelectedPlans);
        // Pre-increment gives this query a number above all earlier ones.
        final int searchSeq = ++mSearchSeq;

        AsyncTask<Void, Void, List<FPlanActivity>> task = new AsyncTask<Void, Void, List<FPlanActivity>>() {

            @Override
            protected List<FPlanActivity> doInBackground(Void... params) {

                try {

                    // Builds one placeholder per plan, joined by commas, together with the
                    // matching bind values. Example: plans A, B, C give planpos "?,?,?" and args
                    // {info type, A, B, C}; args[0] binds the ? in the JOIN, which comes before
                    // the IN list in the SQL text.
                    String planpos = "";
                    // first argument is the info type of the joined plan info
                    String[] args = new String[selectedPlans.size() + 1];
                    args[0] = "IL AKORD";

                    for (int i = 0; i < selectedPlans.size(); i++) {
                        planpos += "?";
                        args[i + 1] = selectedPlans.get(i);
                        if (i < (selectedPlans.size() - 1)) {
                            planpos += ",";
                        }
                    }

                    // Maps result columns by position, not by name, so the indices follow the
                    // SELECT list and must change if selected columns are added or reordered. Done
                    // fields are left unset here and are filled in onPostExecute.
                    RawRowMapper<FPlanActivity> mapper = new RawRowMapper<FPlanActivity>() {

                        @Override
                        public FPlanActivity mapRow(String[] columnNames,
                                String[] resultColumns) {

                            FPlanActivity item = new FPlanActivity();

                            item.setPlanPos(ParseHelper.parseLong(resultColumns[0]));
                            item.setIntNum(ParseHelper.parseLong(resultColumns[1]));
                            item.setActivityCd(resultColumns[2]);
                            item.setUnitCd(resultColumns[3]);
                            item.setRelevantActFl(resultColumns[4]);
                            item.setTagActFl(resultColumns[5]);
                            item.setActAmnt(ParseHelper.parseFloat(resultColumns[6]));
                            item.setCostAmnt(ParseHelper.parseFloat(resultColumns[7]));
                            item.setDiffCd(resultColumns[8]);
                            item.setExpFactorPerc(ParseHelper.parseFloat(resultColumns[9]));
                            // Column 10 is the joined info, which the LEFT JOIN returns as SQL
                            // NULL when the activity has no info of that type.
                            item.setPlanInfo(ParseHelper.parseFloat(resultColumns[10]));

                            return item;
                        }
                    };

                    // Runs on the background thread and returns the whole list. Within the same
                    // plan, activity and unit, ordering by tag_act_fl DESC puts an "R" row before
                    // an "M" row, which the merge in onPostExecute relies on.
                    return mForestInfo.getDb().getDao(FPlanActivity.class).queryRaw(
                        "SELECT "
                            + "f_plan_activity.plan_pos,"
                            + "f_plan_activity.int_num,"
                            + "f_plan_activity.activity_cd,"
                            + "f_plan_activity.unit_cd,"
                            + "f_plan_activity.relevant_act_fl,"
                            + "f_plan_activity.tag_act_fl,"
                            + "f_plan_activity.act_amnt,"
                            + "f_plan_activity.cost_amnt,"
                            + "f_plan_activity.diff_cd,"
                            + "f_plan_activity.exp_factor_perc,"
                            + "f_plan_info.info"

                            + " FROM f_plan_activity"

                            + " LEFT JOIN f_plan_info"
                                + " ON f_plan_activity.plan_pos=f_plan_info.plan_pos"
                                + " AND f_plan_activity.int_num=f_plan_info.subsys_int_num"
                                + " AND f_plan_info.info_type_cd=?"

                            + " WHERE f_plan_activity.plan_pos IN(" + planpos + ")"

                            + " ORDER BY"
                                + " f_plan_activity.plan_pos,"
                                + " f_plan_activity.activity_cd,"
                                + " f_plan_activity.unit_cd,"
                                + " f_plan_activity.tag_act_fl"
                                    + " DESC,"
                                + " f_plan_activity.relevant_act_fl",

                        mapper,
                        args)
                            .getResults();

                } catch (SQLException e) {
                    // doInBackground cannot declare SQLException, so it is rethrown unchecked.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<FPlanActivity> activities) {

                // Results of a query superseded by a newer one are ignored.
                if (searchSeq != mSearchSeq) {
                    return;
                }

                // The grid is rebuilt from scratch for each accepted result.
                mActivitiesAdapter.clear();

                // Totals are summed from row values as they stand after merging, so a merged row
                // counts its planned and its done values once each.
                double actAmntSummary = 0.0d;
                double actAmntDoneSummary = 0.0d;
                double costAmntSummary = 0.0d;
                double costAmntDoneSummary = 0.0d;
                double planInfoSummary = 0.0d;
                double planInfoDoneSummary = 0.0d;

                for (int i = 0; i < activities.size(); i++) {

                    FPlanActivity activity = activities.get(i);

                    // An "M" row reached here had no matching "R" row just before it. Its values
                    // move to the done columns and the planned columns are blanked.
                    if (activity.getTagActFl().equals("M")) {
                        activity.setActAmntDone(activity.getActAmnt());
                        activity.setCostAmntDone(activity.getCostAmnt());
                        activity.setDiffCdDone(activity.getDiffCd());
                        activity.setExpFactorPercDone(activity.getExpFactorPerc());
                        activity.setPlanInfoDone(activity.getPlanInfo());
                        activity.setActAmnt(null);
                        activity.setCostAmnt(null);
                        activity.setDiffCd("");
                        activity.setExpFactorPerc(null);
                        activity.setPlanInfo(null);
                    } else if (activities.size() > i + 1) {
                        FPlanActivity nextActivity = activities.get(i + 1);

                        // merge a planned row with the following done row of the same activity and unit
                        if (activity.getTagActFl().equals("R")
                                && nextActivity.getTagActFl().equals("M")
                                && nextActivity.getPlanPos().equals(activity.getPlanPos())
                                && nextActivity.getActivityCd().equals(activity.getActivityCd())
                                && nextActivity.getUnitCd().equals(activity.getUnitCd())) {

                            // Example: an R row with amount 10 followed by an M row with amount 7
                            // for the same plan, activity and unit becomes one row showing 10
                            // planned and 7 done.
                            activity.setActAmntDone(nextActivity.getActAmnt());
                            activity.setCostAmntDone(nextActivity.getCostAmnt());
                            activity.setDiffCdDone(nextActivity.getDiffCd());
                            activity.setExpFactorPercDone(nextActivity.getExpFactorPerc());
                            activity.setPlanInfoDone(nextActivity.getPlanInfo());

                            // Skips the merged M row so it is neither shown nor summed again; with
                            // the loop's own increment the index moves two rows.
                            i++;
                        }
                    }

                    mActivitiesAdapter.add(activity);

                    // Null values count as 0. Example: planned amounts 2.5 and null with done 1.0
                    // give totals 2.50 and 1.00.
                    actAmntSummary += activity.getActAmnt() != null ? activity.getActAmnt() : 0.0f;
                    actAmntDoneSummary += activity.getActAmntDone() != null ? activity.getActAmntDone() : 0.0f;
                    costAmntSummary += activity.getCostAmnt() != null ? activity.getCostAmnt() : 0.0f;
                    costAmntDoneSummary += activity.getCostAmntDone() != null ? activity.getCostAmntDone() : 0.0f;
                    planInfoSummary += activity.getPlanInfo() != null ? activity.getPlanInfo() : 0.0f;
                    planInfoDoneSummary += activity.getPlanInfoDone() != null ? activity.getPlanInfoDone() : 0.0f;
                }

                mActAmntSummary.setText(
                        String.format("%.2f", actAmntSummary));
                mActAmntDoneSummary.setText(
                        String.format("%.2f", actAmntDoneSummary));
                mCostAmntSummary.setText(
                        String.format("%.2f", costAmntSummary));
                mCostAmntDoneSummary.setText(
                        String.format("%.2f", costAmntDoneSummary));
                mPlanInfoSummary.setText(
                        String.format("%.2f", planInfoSummary));
                mPlanInfoDoneSummary.setText(
                        String.format("%.2f", planInfoDoneSummary));

                // Only the current query gets here, so the spinner stops once the newest results
                // are shown; a superseded result returns earlier and leaves it running.
                mSearchRunning = false;
                if (getUserVisibleHint()) {
                    mForestInfo.setProgressBarIndeterminateVisibility(false);
                }
            }
        };

        // From API 11 the plain execute() runs tasks one at a time, so the thread pool lets this
        // query run alongside others; results can then finish out of order, which the sequence
        // check handles.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
