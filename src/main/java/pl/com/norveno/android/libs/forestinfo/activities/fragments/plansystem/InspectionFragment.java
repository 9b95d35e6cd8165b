/*
 * Shows the inspection records of the plan positions selected in the parent plan-system fragment
 * as a six-column table. While resumed, it listens to the parent for selection changes. Each
 * change stores the new plans and colours and schedules one query through a Handler, replacing any
 * query still waiting there. The query runs in an AsyncTask off the UI thread, and its rows
 * replace the table contents only if no newer query has started since. A running flag keeps the
 * activity's indeterminate progress indicator in step with both the query and whether this page is
 * visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FInout;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanInspection;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class InspectionFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener {

    private ForestInfoActivity mForestInfo = null;
    private PlanSystemFragment mPlanSystem = null;

    private TableGridView mInspectionGrid;

    private TableGridView.TableGridAdapter<FPlanInspection> mInspectionAdapter = null;

    /**
     * Plan position keys used in the query's IN clause; replaced as a whole on every selection
     * change and on resume.
     */
    private List<String> mSelectedPlans = null;
    /**
     * Set when a query starts and cleared only when the newest query's rows are applied, so
     * setUserVisibleHint can restore the progress indicator if the page becomes visible mid-query.
     */
    private boolean mSearchRunning = false;
    /** The most recently started query; results of any other one are ignored. */
    private AsyncTask<Void, Void, List<FPlanInspection>> mSearchTask = null;

    /**
     * Pending queries are posted here so that a burst of selection changes collapses into a single
     * query.
     */
    private Handler mHandler = new Handler();
    /**
     * One shared runnable instance, because removeCallbacks only cancels a pending post of the
     * same object.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestInspectionData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment builds no UI, and none of the fields below are set.
        if (container == null) {
            return null;
        }

        // The casts require the host to be a ForestInfoActivity and the parent a
        // PlanSystemFragment. mPlanSystem is assigned only here, so onResume and onPause depend on
        // this having run.
        mForestInfo = (ForestInfoActivity)getActivity();
        mPlanSystem = (PlanSystemFragment) getParentFragment();

        View view = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);

        mInspectionGrid = (TableGridView)view.findViewById(R.id.forestinfo_lower_tab_table);
        mInspectionGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_header));
        mInspectionGrid.setRowColorMode(2);

        // Turns one inspection into six cell strings, in the same order as the columns set below.
        // The instanceof tests also act as null checks, leaving a cell null when the linked FInout
        // or a date is absent.
        mInspectionAdapter = mInspectionGrid.new TableGridAdapter<FPlanInspection>(mForestInfo) {
            @Override
            protected String[] prepareData(FPlanInspection inspection) {
                // Name cells join the first and second parts with a space and use empty strings
                // for missing parts, so a person with only a first name "Jan" gives "Jan ". Dates
                // are shown as yyyy-MM-dd.
                return new String[] {
                        inspection.getInout() instanceof FInout ? inspection.getInout().getProtDesc() : null,
                        inspection.getInspDate() instanceof Date ? DateFormat.format("yyyy-MM-dd", inspection.getInspDate()).toString() : null,
                        inspection.getInspDesc(),
                        inspection.getInout() instanceof FInout ? (inspection.getInout().getProtName1() != null ? inspection.getInout().getProtName1() : "") + " " + (inspection.getInout().getProtName2() != null ? inspection.getInout().getProtName2() : "") : null,
                        inspection.getInout() instanceof FInout ? (inspection.getInout().getCheckName1() != null ? inspection.getInout().getCheckName1() : "") + " " + (inspection.getInout().getCheckName2() != null ? inspection.getInout().getCheckName2() : "") : null,
                        inspection.getInout() instanceof FInout && inspection.getInout().getProtDate() instanceof Date ? DateFormat.format("yyyy-MM-dd", inspection.getInout().getProtDate()).toString() : null,
                };
            }

            @Override
            protected String getItemId(FPlanInspection inspection) {
                // Rows are keyed by plan position, so several inspections of one position share
                // the same id.
                return inspection.getPlanPos().toString();
            }
        };

        // Header captions and widths; their order must match the array built in prepareData.
        mInspectionAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_prot), 80),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_date), 110),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_desc), 320),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_created), 110),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_checked), 110),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_inspection_prot_date), 110)
        });

        return view;
    }

    /**
     * With update set, the query runs on the next pass of the message loop. Otherwise it waits
     * SELECTION_DELAY, and each further change restarts the wait, so only the last selection of a
     * quick series is queried.
     */
    @Override
    public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> colors, boolean update) {

        // Zawenuj listę zaznaczonych pozycji planów:
        mSelectedPlans = selectedPlans;
        // Zauwnuj listę "kolorów" zaznaczonych pozycji planów:
        mInspectionGrid.setSelectedColors(colors);
        // A teraz wczytaj rekordy dla tych początków roboczych:
        if (update) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        } else {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
        }
    }

    /**
     * Registers with the parent, then reads its current selection and colours. It queries only
     * when at least one position is selected; an empty selection leaves the previous rows in the
     * table.
     */
    @Override
    public void onResume() {
        // Zarejestruj odbiorcę komunikatu o zmianach zaznaczenia rekordów w "drzewie":
        mPlanSystem.addPlanSelectionChangedListener(this);

        // Pobierz aktualną (w momencie este wizualizacji fragmentu na ekranie) listę zaznaczonych pozycji planów:
        mSelectedPlans = mPlanSystem.getSelectedPlans();
        // Pobierz aktualna mapę kolorów zaznaczonych pozycji planów:
        mInspectionGrid.setSelectedColors(mPlanSystem.getSelectedColors());
        // A teraz wczytaj rekordy dla tych początków roboczych:
        if (mSelectedPlans.size() > 0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Wyrejestruj odbiorcę komunikatu o zmianach zaznaczenia rekordów w "drzewie":
        mPlanSystem.removePlanSelectionChangedListener(this);
        // Drops a query still waiting in the handler. A task that has already started is not
        // cancelled and will still apply its result.
        mHandler.removeCallbacks(mSearchRunnable);

        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mForestInfo is null until onCreateView runs. The indicator is shown only while this page
        // is visible and a query is running, and hidden in every other case.
        if (mForestInfo != null) {
            if (isVisibleToUser && mSearchRunning) {
                mForestInfo.setProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestInspectionData() {
        // mSearchTask is set before the task starts, so any earlier task that finishes afterwards
        // sees that it is stale.
        mSearchRunning = true;
        if (getUserVisibleHint()) {
            mForestInfo.setProgressBarIndeterminateVisibility(true);
        }
        AsyncTask<Void, Void, List<FPlanInspection>> searchTask = new AsyncTask<Void, Void, List<FPlanInspection>>() {
            @Override
            protected List<FPlanInspection> doInBackground(Void... params) {
                try {
                    // Left-joins FInout, orders by insp_date ascending and keeps rows whose
                    // plan_pos is in the selection. A SQL error is rethrown unchecked on the
                    // background thread.
                    List< FPlanInspection> inspections = mForestInfo.getDb()
                            .getDao(FPlanInspection.class).queryBuilder()
                            .leftJoin(mForestInfo.getDb().getDao(FInout.class).queryBuilder())
                            .orderBy("insp_date", true)
                            .where()
                            .in("plan_pos", mSelectedPlans)
                            .query();
                    return inspections;
                } catch (java.sql.SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(final List<FPlanInspection> inspections) {
                // A task superseded by a later request returns without touching the table or the
                // running flag; the newest task clears that flag.
                if (this != mSearchTask) {
                    return;
                }
                // The table is cleared before the new rows are added, so it shows exactly the
                // latest result.
                mInspectionAdapter.clear();

                for (int inspectionIndex = 0; inspectionIndex < inspections.size(); inspectionIndex++) {

                    FPlanInspection inspection = inspections.get(inspectionIndex);

                    mInspectionAdapter.add(inspection);
                }

                mSearchRunning = false;
                if (getUserVisibleHint()) {
                    mForestInfo.setProgressBarIndeterminateVisibility(false);
                }
            }
        };

        mSearchTask = searchTask;
        // From API 11 onward, execute() queues tasks on a serial executor, so the thread pool is
        // used to avoid waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            searchTask.execute();
        }
    }

}
