/*
 * Shows the material entries of the plan positions selected in the parent plan-system fragment as
 * a ten-column table, with a footer of plan and done totals. Selection changes are received while
 * resumed and debounced through a Handler, and a background AsyncTask runs a raw SQL query. That
 * query attaches three kinds of plan info to each material row, and each result row is mapped by
 * hand into an FPlanMaterial. When the newest query returns, rows tagged "M" become done values,
 * either merged into a directly preceding matching "R" row or shown alone. The rows are then added
 * to the table and summed into six totals. A running flag drives the activity's progress indicator
 * while the page is visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem;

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

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanMaterial;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class MaterialFragment extends Fragment implements PlanSystemFragment.PlanSelectionChangedListener {

    private ForestInfoActivity mForestInfo = null;
    private PlanSystemFragment mPlanSystem = null;

    private TableGridView mMaterialsGrid;

    /**
     * Footer views for the plan and done totals of amount, cost and area, filled at the end of
     * onPostExecute.
     */
    private TextView mMatAmntSummary;
    private TextView mMatAmntDoneSummary;
    private TextView mCostAmntSummary;
    private TextView mCostAmntDoneSummary;
    private TextView mPowSummary;
    private TextView mPowDoneSummary;

    private TableGridView.TableGridAdapter<FPlanMaterial> mMaterialsAdapter = null;

    /**
     * Replaced on each selection change. requestMaterialsData copies it before the background
     * thread reads it.
     */
    private List<String> mSelectedPlans = null;
    /**
     * True from the start of a query until the newest query's rows are applied. setUserVisibleHint
     * reads it when the page's visibility changes.
     */
    private boolean mSearchRunning = false;
    /**
     * The most recently started query. Only its results are shown.
     */
    private AsyncTask<Void, Void, List<FPlanMaterial>> mSearchTask = null;

    private Handler mHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel the query still waiting in the handler.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            requestMaterialsData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is no UI and none of the fields below are set.
        if (container == null) {
            return null;
        }

        // The casts require a ForestInfoActivity host and a PlanSystemFragment parent. onResume
        // and onPause use mPlanSystem, so they rely on this having run.
        mForestInfo = (ForestInfoActivity)getActivity();
        mPlanSystem = (PlanSystemFragment) getParentFragment();

        View view = inflater.inflate(R.layout.forestinfo_plansystem_material, container, false);

        mMaterialsGrid = (TableGridView)view.findViewById(R.id.forestinfo_lower_tab_table);
        mMaterialsGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_header));
        // This layout also has a footer row, which the table view takes alongside its header.
        mMaterialsGrid.setFooterContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_footer));
        mMaterialsGrid.setRowColorMode(2);

        // Ten cells per material, in column order. Amounts and costs use two decimals and stay
        // null when unset; on a row with no partner row, the plan cells therefore remain empty.
        mMaterialsAdapter = mMaterialsGrid.new TableGridAdapter<FPlanMaterial>(mForestInfo) {
            @Override
            protected String[] prepareData(FPlanMaterial material) {
                return new String[] {
                        material.getCsPlanGrpCd(),
                        material.getUnitCd(),
                        material.getMatAmnt() != null ? String.format("%.2f", material.getMatAmnt()) : null,
                        material.getMatAmntDone() != null ? String.format("%.2f", material.getMatAmntDone()) : null,
                        material.getCostAmnt() != null ? String.format("%.2f", material.getCostAmnt()) : null,
                        material.getCostAmntDone() != null ? String.format("%.2f", material.getCostAmntDone()) : null,
                        material.getSwiadInfo() != null ? material.getSwiadInfo().toString() : null,
                        material.getWiezbaInfo(),
                        material.getPow(),
                        material.getPowDone(),
                };
            }

            @Override
            protected String getItemId(FPlanMaterial material) {
                // Rows are keyed by plan position, so several materials of one position share the
                // same id.
                return material.getPlanPos().toString();
            }
        };

        // Header captions and widths; the order must match the array built in prepareData.
        mMaterialsAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_plan_grp), 120),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_unit), 50),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_amnt_plan), 90, false,  5),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_amnt_done), 90, false,  5),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_cost_plan), 90, false,  5),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_cost_done), 90, false,  5),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_piswiad), 110, false,  5),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_piwiezba), 110, false,  5),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_area_plan), 140, false,  5),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_material_area_done), 140, false,  5)
        });

        // The totals views come from the same inflated layout and are written only by
        // onPostExecute.
        mMatAmntSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_material_amnt_plan_summary);
        mMatAmntDoneSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_material_amnt_done_summary);
        mCostAmntSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_material_cost_plan_summary);
        mCostAmntDoneSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_material_cost_done_summary);
        mPowSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_material_area_plan_summary);
        mPowDoneSummary = (TextView)view.findViewById(R.id.forestinfo_plansystem_material_area_done_summary);

        return view;
    }

    /**
     * With update set, the query runs on the next message-loop pass. Otherwise it waits
     * SELECTION_DELAY, restarted by each further change, so a quick series of selections triggers
     * only one query.
     */
    @Override
    public void onPlanSelectionChanged(List<String> selectedPlans, HashMap<String, Integer> colors, boolean update) {

        // Zawenuj listę zaznaczonych pozycji planów:
        mSelectedPlans = selectedPlans;
        // Zauwnuj listę "kolorów" zaznaczonych pozycji planów:
        mMaterialsGrid.setSelectedColors(colors);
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
     * Registers with the parent and takes its current selection and colours. It queries only if
     * something is selected; otherwise the previous rows stay.
     */
    @Override
    public void onResume() {
        // Zarejestruj odbiorcę komunikatu o zmianach zaznaczenia rekordów w "drzewie":
        mPlanSystem.addPlanSelectionChangedListener(this);

        // Pobierz aktualną (w momencie este wizualizacji fragmentu na ekranie) listę zaznaczonych pozycji planów:
        mSelectedPlans = mPlanSystem.getSelectedPlans();
        // Pobierz aktualna mapę kolorów zaznaczonych pozycji planów:
        mMaterialsGrid.setSelectedColors(mPlanSystem.getSelectedColors());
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
        // Cancels only a query still waiting in the handler; a running task still delivers its
        // rows.
        mHandler.removeCallbacks(mSearchRunnable);

        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mForestInfo is null before onCreateView. The indicator is shown only while visible and a
        // query is running, and hidden otherwise.
        if (mForestInfo != null) {
            if (isVisibleToUser && mSearchRunning) {
                mForestInfo.setProgressBarIndeterminateVisibility(true);
            } else {
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void requestMaterialsData() {
        // Marks the query as running before the task is built. onPostExecute of the newest task
        // clears the flag.
        mSearchRunning = true;
        if (getUserVisibleHint()) {
            mForestInfo.setProgressBarIndeterminateVisibility(true);
        }
        // Gives the background thread a copy of the selection that later selection changes cannot
        // alter.
        final List<String> selectedPlans = new ArrayList<String>(mSelectedPlans);
        AsyncTask<Void, Void, List<FPlanMaterial>> searchTask = new AsyncTask<Void, Void, List<FPlanMaterial>>() {
            @Override
            protected List<FPlanMaterial> doInBackground(Void... params) {
                try {
                    // Builds the IN list as quoted values separated by commas; for example, plans
                    // 101 and 102 give "101","102".
                    String planList = "";
                    for (int i = 0; i < selectedPlans.size(); i++) {
                        // Embedded double quotes are doubled so a value cannot close its quoted literal
                        planList += "\"" + String.valueOf(selectedPlans.get(i)).replace("\"", "\"\"") + "\"";
                        if (i < selectedPlans.size() - 1) {
                            planList += ",";
                        }
                    }
                    // Each of the three f_plan_info joins matches on plan position and on
                    // subsys_int_num equal to int_num, narrowed by info_type_cd. The three
                    // trailing arguments bind to the three ? placeholders in order, and the middle
                    // one is used as a LIKE pattern. The ORDER BY groups rows by position, group
                    // code and unit, with tag descending, so an "R" row comes right before the "M"
                    // row of the same key; the pairing in onPostExecute relies on this.
                    GenericRawResults<FPlanMaterial> rawResults = mForestInfo.getDb()
                            .getDao(FPlanMaterial.class).queryRaw(
                                "SELECT " +
                                        "f_plan_material.plan_pos," +
                                        "f_plan_material.int_num," +
                                        "f_plan_material.cs_plan_grp_cd," +
                                        "f_plan_material.unit_cd," +
                                        "f_plan_material.tag_act_fl," +
                                        "f_plan_material.mat_amnt," +
                                        "f_plan_material.cost_amnt," +
                                        "pipow.info," +
                                        "piswiad.info," +
                                        "piwiezba.info " +
                                        "FROM f_plan_material " +
                                        "LEFT JOIN f_plan_info pipow " +
                                        "ON f_plan_material.plan_pos=pipow.plan_pos AND f_plan_material.int_num=pipow.subsys_int_num AND pipow.info_type_cd=? " +
                                        "LEFT JOIN f_plan_info piswiad " +
                                        "ON f_plan_material.plan_pos=piswiad.plan_pos AND f_plan_material.int_num=piswiad.subsys_int_num AND piswiad.info_type_cd LIKE ? " +
                                        "LEFT JOIN f_plan_info piwiezba " +
                                        "ON f_plan_material.plan_pos=piwiezba.plan_pos AND f_plan_material.int_num=piwiezba.subsys_int_num AND piwiezba.info_type_cd=? " +
                                        "WHERE f_plan_material.plan_pos IN(" + planList + ") " +
                                        "ORDER BY f_plan_material.plan_pos,f_plan_material.cs_plan_grp_cd,f_plan_material.unit_cd,f_plan_material.tag_act_fl DESC", new RawRowMapper<FPlanMaterial>() {
                            @Override
                            public FPlanMaterial mapRow(String[] columnNames, String[] data) {
                                // Columns are read by position in SELECT order: index 7 becomes
                                // the area, 8 is parsed as an int and 9 is kept as text. The done
                                // fields are not set here; onPostExecute fills them.
                                FPlanMaterial result = new FPlanMaterial();

                                result.setPlanPos(ParseHelper.parseLong(data[0]));
                                result.setIntNum(ParseHelper.parseLong(data[1]));
                                result.setCsPlanGrpCd(data[2]);
                                result.setUnitCd(data[3]);
                                result.setTagActFl(data[4]);
                                result.setMatAmnt(ParseHelper.parseFloat(data[5]));
                                result.setCostAmnt(ParseHelper.parseFloat(data[6]));
                                result.setPowInfo(ParseHelper.parseFloat(data[7]));
                                result.setSwiadInfo(ParseHelper.parseInt(data[8]));
                                result.setWiezbaInfo(data[9]);

                                return result;
                            }
                        }, "POW M", "%%WIAD", "UWAGI M");

                    // Interesuje nas tylko surowa lista wyników:
                    return rawResults.getResults();
                } catch (java.sql.SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(final List<FPlanMaterial> materials) {
                // A result from a superseded task is dropped, and the running flag is left for the
                // newest task to clear.
                if (mSearchTask != this) {
                    return;
                }
                mMaterialsAdapter.clear();

                // Amount and cost totals are kept as doubles and area totals as floats, all
                // starting from zero for each result.
                double planMatAmnt = 0;
                double doneMatAmnt = 0;
                double planCostAmnt = 0;
                double doneCostAmnt = 0;
                float planPowerAmnt = 0;
                float donePowerAmnt = 0;

                for (int materialIndex = 0; materialIndex < materials.size(); materialIndex++) {

                    FPlanMaterial plan = materials.get(materialIndex);

                    // An "M" row reached here had no matching "R" row before it. Its values move
                    // to the done fields and its plan fields are nulled, so it adds only to the
                    // done totals.
                    if (plan.getTagActFl().equals("M")) {
                        plan.setMatAmntDone(plan.getMatAmnt());
                        plan.setCostAmntDone(plan.getCostAmnt());
                        plan.setPowInfoDone(plan.getPowInfo());
                        plan.setMatAmnt(null);
                        plan.setCostAmnt(null);
                        plan.setPowInfo(null);
                    } else if (materialIndex + 1 < materials.size()) {
                        FPlanMaterial doneCandidate = materials.get(materialIndex + 1);
                        if (plan.getTagActFl().equals("R") && doneCandidate.getTagActFl().equals("M") &&
                                doneCandidate.getPlanPos().equals(plan.getPlanPos()) &&
                                doneCandidate.getCsPlanGrpCd().equals(plan.getCsPlanGrpCd()) &&
                                doneCandidate.getUnitCd().equals(plan.getUnitCd())) {
                            // Next tag is 'means done'
                            materialIndex++;
                            plan.setMatAmntDone(doneCandidate.getMatAmnt());
                            plan.setCostAmntDone(doneCandidate.getCostAmnt());
                            plan.setPowInfoDone(doneCandidate.getPowInfo());
                        }
                    }

                    // The row is added after pairing, so the table shows the merged plan and done
                    // values.
                    mMaterialsAdapter.add(plan);

                    // Null values add zero, so a row missing any amount still counts toward the
                    // other totals.
                    planMatAmnt += plan.getMatAmnt() != null ? plan.getMatAmnt() : 0;
                    doneMatAmnt += plan.getMatAmntDone() != null ? plan.getMatAmntDone() : 0;
                    planCostAmnt += plan.getCostAmnt() != null ? plan.getCostAmnt() : 0;
                    doneCostAmnt += plan.getCostAmntDone() != null ? plan.getCostAmntDone() : 0;
                    planPowerAmnt += plan.getPowInfo() != null ? plan.getPowInfo() : 0;
                    donePowerAmnt += plan.getPowInfoDone() != null ? plan.getPowInfoDone() : 0;
                }

                // Totals are shown with two decimals, using the default locale's format.
                mMatAmntSummary.setText(String.format("%.2f", planMatAmnt));
                mMatAmntDoneSummary.setText(String.format("%.2f", doneMatAmnt));
                mCostAmntSummary.setText(String.format("%.2f", planCostAmnt));
                mCostAmntDoneSummary.setText(String.format("%.2f", doneCostAmnt));
                // Shows the total area followed by the amount per area unit: area 2.5 and amount
                // 10 give "2.5 (4.00)". On a zero total only the area is shown, which avoids
                // dividing by zero.
                if (planPowerAmnt > 0 && planMatAmnt > 0) {
                    mPowSummary.setText(String.format("%s (%.2f)", planPowerAmnt, planMatAmnt/planPowerAmnt));
                } else {
                    mPowSummary.setText(String.valueOf(planPowerAmnt));
                }
                if (donePowerAmnt > 0 && doneMatAmnt > 0) {
                    mPowDoneSummary.setText(String.format("%s (%.2f)", donePowerAmnt, doneMatAmnt/donePowerAmnt));
                } else {
                    mPowDoneSummary.setText(String.valueOf(donePowerAmnt));
                }
                // Reached only by the newest task, which ends the running state and hides the
                // indicator if the page is visible.
                mSearchRunning = false;
                if (getUserVisibleHint()) {
                    mForestInfo.setProgressBarIndeterminateVisibility(false);
                }
            }
        };

        mSearchTask = searchTask;
        // From API 11 onward, execute() runs tasks one after another, so the thread pool is used
        // to keep this query from waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            searchTask.execute();
        }
    }

}
