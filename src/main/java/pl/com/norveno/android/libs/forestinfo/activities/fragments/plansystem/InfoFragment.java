/*
 * Lists info records (type, unit, text) that have no subsys_int_num for the plans picked in the
 * parent plan-system fragment. It follows the same flow as the activity table. Selection changes
 * come through the listener and are debounced on a handler, then an AsyncTask queries f_plan_info
 * through ORMLite's query builder and refills the grid on the main thread. A generation counter
 * discards results of superseded queries, and mSearchRunning keeps the progress spinner in step
 * with this tab's visibility.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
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
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanInfo;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class InfoFragment extends Fragment
        implements PlanSystemFragment.PlanSelectionChangedListener {

    private ForestInfoActivity mForestInfo = null;
    private PlanSystemFragment mPlanSystem = null;

    private TableGridView mInfoGrid;

    private TableGridView.TableGridAdapter<FPlanInfo> mInfoAdapter = null;

    private List<String> mSelectedPlans = null;
    private boolean mSearchRunning = false;
    /**
     * Raised once per query; only the task holding the latest value may refill the grid.
     */
    private int mSearchGeneration = 0;

    private Handler mHandler = new Handler();
    /**
     * One shared runnable instance, so a pending query can be cancelled before a new one is
     * posted.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestInfoData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With no container no view is built, and the other fields stay null.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity)getActivity();
        mPlanSystem = (PlanSystemFragment)getParentFragment();

        View fragView = inflater.inflate(
                R.layout.forestinfo_lower_tab_table, container, false);

        mInfoGrid = (TableGridView)fragView.findViewById(
                R.id.forestinfo_lower_tab_table);
        mInfoGrid.setHeaderContainer((ViewGroup)fragView.findViewById(
                R.id.forestinfo_lower_tab_table_header));
        mInfoGrid.setRowColorMode(2);

        // Gives three cells per record in the order of setColumns below; the info text is shown
        // unformatted.
        mInfoAdapter = mInfoGrid.new TableGridAdapter<FPlanInfo>(mForestInfo) {

            @Override
            protected String[] prepareData(FPlanInfo item) {
                return new String[] {
                        item.getInfoTypeCd(),
                        item.getUnitCd(),
                        item.getInfo() };
            }

            @Override
            protected String getItemId(FPlanInfo item) {
                // The row id is the plan position text, so all rows of one plan share an id.
                return item.getPlanPos().toString();
            }
        };

        mInfoAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_info_type),
                        130.0f),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_info_unit),
                        50.0f),
                new TableGridView.TableGridColumn(
                        getString(R.string.forestinfo_plansystem_info_text),
                        180.0f) });

        return fragView;
    }

    @Override
    public void onPlanSelectionChanged(List<String> selectedPlans,
            HashMap<String, Integer> colorMapping, boolean immediate) {

        mSelectedPlans = selectedPlans;
        mInfoGrid.setSelectedColors(colorMapping);

        // Immediate changes query on the next loop pass; others restart the SELECTION_DELAY wait,
        // so quick successive changes lead to a single query.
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

        mPlanSystem.addPlanSelectionChangedListener(this);

        // The listener was not registered while paused, so the current selection is read here.
        mSelectedPlans = mPlanSystem.getSelectedPlans();
        mInfoGrid.setSelectedColors(mPlanSystem.getSelectedColors());

        // An empty selection starts no query and leaves the previous rows in place.
        if (mSelectedPlans.size() > 0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        mPlanSystem.removePlanSelectionChangedListener(this);
        // Cancels a query still waiting on its delay.
        mHandler.removeCallbacks(mSearchRunnable);

        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // mForestInfo exists only after onCreateView, and the hint may arrive first.
        if (mForestInfo != null) {
            if (isVisibleToUser && mSearchRunning) {
                mForestInfo.setProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestInfoData() {

        mSearchRunning = true;
        // Numbered before the task starts; onPostExecute compares this value with the current
        // counter.
        final int generation = ++mSearchGeneration;
        if (getUserVisibleHint()) {
            mForestInfo.setProgressBarIndeterminateVisibility(true);
        }

        AsyncTask<Void, Void, List<FPlanInfo>> task = new AsyncTask<Void, Void, List<FPlanInfo>>() {

            @Override
            protected List<FPlanInfo> doInBackground(Void... params) {
                try {
                    // Picks info rows of the chosen plans with a null subsys_int_num, ordered by
                    // plan, type and unit. The activity table's join instead matches
                    // subsys_int_num against an activity's int_num.
                    return mForestInfo.getDb().getDao(FPlanInfo.class)
                            .queryBuilder()
                            .orderBy("plan_pos", true)
                            .orderBy("info_type_cd", true)
                            .orderBy("unit_cd", true)
                            .where()
                            .in("plan_pos", mSelectedPlans)
                            .and()
                            .isNull("subsys_int_num")
                            .query();
                } catch (SQLException e) {
                    // Rethrown unchecked because doInBackground cannot declare SQLException.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<FPlanInfo> info) {

                // A newer query started after this one, so this result is dropped and the spinner
                // keeps running until the newer one finishes.
                if (generation != mSearchGeneration) {
                    return;
                }

                // The grid is cleared and refilled in query order.
                mInfoAdapter.clear();

                for (int i = 0; i < info.size(); i++) {
                    mInfoAdapter.add(info.get(i));
                }

                mSearchRunning = false;
                if (getUserVisibleHint()) {
                    mForestInfo.setProgressBarIndeterminateVisibility(false);
                }
            }
        };

        // From API 11 on, the thread pool lets this query run in parallel where execute() would
        // run tasks one by one; out-of-order finishes are handled by the generation check.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
