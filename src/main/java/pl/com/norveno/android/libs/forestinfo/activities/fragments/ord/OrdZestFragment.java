/*
 * Shows two linked grids for the record returned by the hosting ForestInfoActivity's getArod().
 * The upper grid holds rn_zest_odb rows, and the lower grid holds the rn_zest_poz_odb rows of
 * whichever upper rows are selected. requestZestData loads the upper grid on a background task,
 * filtered by the two date pickers, and then rebuilds the selection from the search filters and
 * from the ids remembered in selected. It calls requestZestPozData only when at least one row ends
 * up selected. Row clicks and the select-all and select-none context actions change the upper
 * selection and reload the lower grid, and the newest positions task is kept so that a later
 * request can cancel it. The two add-note actions go through prepareZestData, which looks up the
 * nr_zlc of the chosen position's rn_zest_odb row and then either writes a note directly or opens
 * CompilationNoteActivity.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.ord;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.activities.CompilationNoteActivity;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestPozOdb;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Every view field below is assigned in onCreateView, and the other callbacks use those fields on
 * the assumption that the view was built.
 */
public class OrdZestFragment extends Fragment {
    private ForestInfoActivity mForestInfo = null;
    private TableGridView mZestGrid;
    private TableGridView.TableGridAdapter<RnZestOdb> mZestAdapter = null;
    private TableGridView mZestPozGrid;
    private TableGridView.TableGridAdapter<RnZestPozOdb> mZestPozAdapter = null;
    /**
     * Holds the latest positions task so that requestZestPozData and the select-none action can
     * cancel it before results for an older selection reach the lower grid.
     */
    private AsyncTask<Void, Void, List<RnZestPozOdb>> mZestPozTask = null;
    private DatePicker mDateFrom;
    private DatePicker mDateTo;

    /**
     * Kept as fields so that onDetach removes exactly the listener instances added in
     * onCreateView.
     */
    TextWatcher dateFrom;
    TextWatcher dateTo;

    /**
     * Upper-grid row ids (nr_zst strings) that requestZestData's onPostExecute selects again after
     * a reload; the date watchers empty it so a new date range starts with no remembered ids.
     */
    ArrayList<String> selected = new ArrayList<String>();
    @Override
    public void onResume() {
        super.onResume();
        // Takes the upper grid's current selected-row list when the fragment resumes, so a later
        // reload of the upper grid can restore those rows.
        selected = mZestGrid.getSelectedRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no layout is inflated and every view field stays null, so the
        // fragment shows nothing.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity) getActivity();

        View content = (View) inflater.inflate(R.layout.forestinfo_ord_zest_zlec, container, false);

        TextView title = (TextView) content.findViewById(R.id.forestinfo_upper_table_title);
        title.setText(R.string.forestinfo_ord_zest_title);

        mDateFrom = (DatePicker) content.findViewById(R.id.forestinfo_filter_ord_date_from);
        mDateTo = (DatePicker) content.findViewById(R.id.forestinfo_filter_ord_date_to);

        mZestGrid = (TableGridView) content.findViewById(R.id.forestinfo_upper_table);
        mZestGrid.setHeaderContainer((ViewGroup) content.findViewById(R.id.forestinfo_upper_table_header));
        mZestGrid.setRowColorMode(1);
        mZestGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is nr_zst as a string, the same form that getItemId and the
                // select-all action use, so selection lookups match across all three.
                String selectedRowId = ((RnZestOdb) mZestGrid.getItemAtPosition(position)).getNrZst().toString();
                mZestGrid.toggleRowSelection(selectedRowId);
                // Passes the upper grid's colour map to the lower grid and then reloads positions
                // for the whole current selection, not only for the clicked row.
                mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
                requestZestPozData();
            }
        });

        mZestAdapter = mZestGrid.new TableGridAdapter<RnZestOdb>(mForestInfo) {

            @Override
            protected String[] prepareData(RnZestOdb zest) {
                // Index order here must match the TableGridColumn array set below; a null date
                // fails the instanceof test and leaves its cell null, while a set date is
                // formatted as yyyy-MM-dd.
                String[] data = new String[] {
                        /* 0 */ zest.getNrZst() != null ? zest.getNrZst().toString() : null,
                        /* 1 */ zest.getNrZlc() != null ? zest.getNrZlc().toString() : null,
                        /* 2 */ zest.getInsDat() instanceof java.util.Date ? DateFormat.format("yyyy-MM-dd", zest.getInsDat()).toString() : null,
                        /* 3 */ zest.getUpdDat() instanceof java.util.Date ? DateFormat.format("yyyy-MM-dd", zest.getUpdDat()).toString() : null,
                        /* 4 */ zest.getNazwa1() != null ? zest.getNazwa1() : (" " + zest.getNazwa2()) != null ? zest.getNazwa2() : "",
                        /* 5 */ zest.getExpFl()
                };
                return data;
            }

            @Override
            protected String getItemId(RnZestOdb zest) {
                // Returns the same nr_zst string that onItemClick and select-all use as the row
                // id.
                return zest.getNrZst().toString();
            }

        };
        // Six columns with fixed widths, in the same index order as the array built in
        // prepareData.
        mZestAdapter.setColumns(new TableGridView.TableGridColumn[] {
                /* 0 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_nr_zst), 120),
                /* 1 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_nr_zlc), 110),
                /* 2 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_ins_dat), 110),
                /* 3 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_upd_dat), 110),
                /* 4 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_nazwa), 110),
                /* 5 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_exp_fl), 60)
        });

        title = (TextView) content.findViewById(R.id.forestinfo_lower_table_title);
        title.setText(R.string.forestinfo_ord_zest_poz_title);

        mZestPozGrid = (TableGridView) content.findViewById(R.id.forestinfo_lower_table);
        mZestPozGrid.setHeaderContainer((ViewGroup) content.findViewById(R.id.forestinfo_lower_table_header));
        mZestPozGrid.setRowColorMode(2);

        mZestPozAdapter = mZestPozGrid.new TableGridAdapter<RnZestPozOdb>(mForestInfo) {

            @Override
            protected String[] prepareData(RnZestPozOdb zestPoz) {
                // Nine values in the order of the column array below; numeric fields become
                // strings and a null field stays null.
                String[] data = new String[] {
                        /* 0 */ zestPoz.getPlanPos() != null ? zestPoz.getPlanPos().toString() : null,
                        /* 1 */ zestPoz.getActivityCd(),
                        /* 2 */ zestPoz.getIloscPlace() != null ? zestPoz.getIloscPlace().toString() : null,
                        /* 3 */ zestPoz.getPlaceUnitCd(),
                        /* 4 */ zestPoz.getIloscPlan() != null ? zestPoz.getIloscPlan().toString() : null,
                        /* 5 */ zestPoz.getPlanUnitCd(),
                        /* 6 */ zestPoz.getStTrudnosci() != null ? zestPoz.getStTrudnosci().toString() : null,
                        /* 7 */ zestPoz.getExpFactorPerc() != null ? zestPoz.getExpFactorPerc().toString() : null,
                        /* 8 */ zestPoz.getUwaga()
                };
                return data;
            }

            @Override
            protected String getItemId(RnZestPozOdb zestPoz) {
                return zestPoz.getNrZst().toString();
            }

        };
        mZestPozAdapter.setColumns(new TableGridView.TableGridColumn[] {
                /* 0 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_plan_pos), 110),
                /* 1 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_activity), 110),
                /* 2 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_ilosc_place), 80),
                /* 3 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_unit_place), 50),
                /* 4 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_ilosc_plan), 80),
                /* 5 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_unit_plan), 50),
                /* 6 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_st_trudnosci), 70),
                /* 7 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_exp_factor), 70),
                /* 8 */ new TableGridView.TableGridColumn(getString(R.string.forestinfo_ord_zest_poz_uwaga), 100)
        });
        // The context menu is registered only on the lower grid, so its menuInfo position is an
        // index into mZestPozAdapter, which is what prepareZestData expects.
        registerForContextMenu(mZestPozGrid);

        // Fills the pickers before the watchers are attached at the end of this method, so setting
        // this text does not trigger extra reloads.
        loadFilters();

        dateFrom = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the remembered ids, both grids' selected rows and their list choices, so
                // rows chosen under the old date range are not selected again after the reload.
                selected.clear();
                mZestGrid.getSelectedRows().clear();
                mZestGrid.clearChoices();
                mZestPozGrid.getSelectedRows().clear();
                mZestPozGrid.clearChoices();
                requestZestData();

            }
        };
        dateTo = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs the same reset as the from-date watcher, for changes to the end date.
                selected.clear();
                mZestGrid.getSelectedRows().clear();
                mZestGrid.clearChoices();
                mZestPozGrid.getSelectedRows().clear();
                mZestPozGrid.clearChoices();
                requestZestData();

            }
        };
        // The first load runs here, with the pickers already holding any saved filter dates.
        requestZestData();

        // The watchers are added only after the initial request, so the text set by loadFilters
        // does not cause further loads.
        mDateFrom.addTextChangedListener(dateFrom);
        mDateTo.addTextChangedListener(dateTo);

        return content;
    }

    @Override
    public void onDetach() {
        // Removes the listener instances added in onCreateView, so picker text changes no longer
        // start reloads once the fragment leaves its activity.
        mDateFrom.removeTextChangedListener(dateFrom);
        mDateTo.removeTextChangedListener(dateTo);
        super.onDetach();
    }

    /**
     * Uses only the first value stored under ins_datTo and ins_datFrom; when a key is absent, that
     * picker keeps its current text.
     */
    private void loadFilters() {
        if (mForestInfo.getSearchFilters().get("ins_datTo")!=null) {
            mDateTo.setText(mForestInfo.getSearchFilters().get("ins_datTo").get(0));
        }
        if (mForestInfo.getSearchFilters().get("ins_datFrom")!=null) {
            mDateFrom.setText(mForestInfo.getSearchFilters().get("ins_datFrom").get(0));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflates every table menu item, then hides the two note items when notes exchange is not
        // enabled.
        mForestInfo.getMenuInflater().inflate(R.menu.forestinfo_menu_table, menu);
        if (!isNotesExchangeAviable()) {
            menu.findItem(R.id.forestinfo_menu_add_note).setVisible(false);
            menu.findItem(R.id.forestinfo_menu_add_note_without_comment).setVisible(false);
        }
    }

    private static boolean isNotesExchangeAviable() {
        // Any feature state other than ENABLED counts as not available.
        return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context item callback can reach every attached fragment, so only the visible one
        // handles it and returns true; the others return false and the event moves on.
        if (this.getUserVisibleHint()) {
            if (item.getItemId() == R.id.forestinfo_menu_select_all) {
                // Rebuilds the selection from scratch: rows and colours are cleared, then each
                // adapter row is added in display order with ROW_COLORS[i % length], so colours
                // repeat in a cycle; with four colours, for example, row 4 gets the same colour as
                // row 0.
                ArrayList<String> selectedRows = mZestGrid.getSelectedRows();
                HashMap<String, Integer> selectedColors = mZestGrid.getSelectedColors();
                selectedRows.clear();
                selectedColors.clear();
                // Counts the rows currently held by the upper adapter, which are the rows loaded
                // by the last requestZestData.
                int count = mZestAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    String rowId = mZestAdapter.getItem(i).getNrZst().toString();
                    selectedRows.add(rowId);
                    selectedColors.put(rowId, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
                }
                // Redraws the upper rows with the new selection before positions are requested for
                // all of them.
                mZestGrid.invalidateViews();
                mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
                requestZestPozData();
            } else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
                // cancel(false) lets a running query finish, but AsyncTask then skips
                // onPostExecute, so stale positions are not added back to the emptied lower grid.
                if (mZestPozTask != null) {
                    mZestPozTask.cancel(false);
                }
                // The progress indicator is hidden here because a cancelled positions task never
                // reaches the onPostExecute that would hide it.
                mForestInfo.setProgressBarIndeterminateVisibility(false);
                mZestGrid.getSelectedRows().clear();
                mZestGrid.invalidateViews();
                mZestPozGrid.getSelectedRows().clear();
                mZestPozAdapter.clear();
            } else if (item.getItemId() == R.id.forestinfo_menu_add_note) {
                // Both note actions use the long-pressed lower-grid row; the flag is true to write
                // a note without remarks and false to open the note editor.
                prepareZestData(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position, false);
            } else if (item.getItemId() == R.id.forestinfo_menu_add_note_without_comment) {
                prepareZestData(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position, true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A background lookup, run under a progress dialog, finds the nr_zlc for the chosen position's
     * nr_zst; then, on the UI thread, either a note is stored directly or CompilationNoteActivity
     * is started with the position's data. index is a position in mZestPozAdapter.
     */
    private void prepareZestData(final int index, final boolean isNoteWithoutRemmarks) {

        AsyncTask<Integer, Void, Long> asyncTask = new AsyncTask<Integer, Void, Long>() {

            private ProgressDialog mSearchProgress = null;

            @Override
            protected void onPreExecute() {
                // Shown on the UI thread before the background work starts, and dismissed at the
                // top of onPostExecute.
                mSearchProgress = ProgressDialog.show(getActivity(), null, getText(R.string.forestinfo_ord_zlec_notes_prepare_data));

                super.onPreExecute();
            }

            @Override
            protected Long doInBackground(Integer... integers) {
                // The single argument is the adapter index passed to execute below.
                int i = integers[0];
                Long nr_zst_pos = null;
                try {
                    Dao<RnZestOdb, ?> zestDao = mForestInfo.getDb().getDao(RnZestOdb.class);
                    QueryBuilder<RnZestOdb, ?> query = zestDao.queryBuilder();
                    // Finds the rn_zest_odb row by the position's nr_zst; its nr_zlc becomes the
                    // task result, and an SQLException leaves the result null.
                    query.where().eq("nr_zst", mZestPozAdapter.getItem(i).getNrZst());
                    RnZestOdb rnZestPozOdb = query.queryForFirst();
                    nr_zst_pos = rnZestPozOdb.getNrZlc();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return nr_zst_pos;
            }

            @Override
            protected void onPostExecute(Long nrZst) {
                // The dialog is dismissed before the null check below, so it does not stay on
                // screen when that check returns early.
                if (mSearchProgress != null) {
                    mSearchProgress.dismiss();
                    mSearchProgress = null;

                }

                // A null here means the nr_zlc lookup failed, and no note is prepared.
                if (nrZst == null) {
                    return;
                }
                if (isNoteWithoutRemmarks){
                    // A separate helper is opened on the same database path for this path and is
                    // closed in the finally block, whether or not the query and the note succeed.
                    DatabaseOpenHelper database = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);
                    try {
                        Dao<FObjectMeasures, ?> fObjectMeasuresDao = database.getDao(FObjectMeasures.class);
                        // Matches a position to f_object_measures by comparing plan_pos with the
                        // last nine characters of f_object_measures.plan_pos (SUBSTR from LENGTH-8
                        // for 9 characters; a 12-character value, for example, gives characters 4
                        // to 12). It then filters by nr_zst, nr_zlc, the current arod id, plan_pos
                        // and activity code.
                        String sql = "SELECT rn_zest_odb.nr_zlc,f_object_measures.measure_cd,rn_zest_poz_odb.nr_zst,rn_zest_poz_odb.plan_pos,rn_zest_poz_odb.activity_cd,f_object_measures.object_ref,f_object_measures.plan_type_cd" +
                                " FROM rn_zest_poz_odb " +
                                "LEFT JOIN rn_zest_odb ON rn_zest_poz_odb.nr_zst = rn_zest_odb.nr_zst " +
                                "LEFT JOIN f_object_measures ON rn_zest_poz_odb.plan_pos= SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9) " +
                                "WHERE rn_zest_poz_odb.nr_zst=?" +
                                " AND rn_zest_odb.nr_zlc=? AND f_object_measures.object_ref=? AND rn_zest_poz_odb.plan_pos=? " +
                                "AND rn_zest_poz_odb.activity_cd LIKE ?";
                        // The five arguments bind the placeholders in order: nr_zst, the looked-up
                        // nr_zlc, the arod id, plan_pos and activity_cd. activity_cd is matched
                        // with LIKE, so any % or _ in it act as wildcards.
                        GenericRawResults<String[]> rawResults = fObjectMeasuresDao.queryRaw(sql,
                                String.valueOf(mZestPozAdapter.getItem(index).getNrZst()),
                                String.valueOf(nrZst),
                                String.valueOf(mForestInfo.getArod().getId()),
                                String.valueOf(mZestPozAdapter.getItem(index).getPlanPos()),
                                String.valueOf(mZestPozAdapter.getItem(index).getActivityCd()));
                        // Only the first matching row is used; following the SELECT list, its
                        // index 1 is measure_cd and index 6 is plan_type_cd.
                        String[] resultsNoteWithoutRemark = rawResults.getFirstResult();
                        Date curDate = new Date();
                        // Today's date in yyyy-MM-dd, the same pattern the grids use for their
                        // date columns.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String DateToStr = sdf.format(curDate);
                        // The notes database is opened and closed around the single
                        // addNoteToCompilation call.
                        NotesDatabase nb = new NotesDatabase(getActivity());
                        nb.open();
                        nb.addNoteToCompilation(mForestInfo.getArod().getAddressForest(), nb.getNoteWithoutRemarks(),
                                DateToStr,
                                "",
                                String.valueOf(mZestPozAdapter.getItem(index).getPlanPos()), resultsNoteWithoutRemark[6], mZestPozAdapter.getItem(index).getActivityCd(), resultsNoteWithoutRemark[1], nrZst,
                                mZestPozAdapter.getItem(index).getNrZst(), true, null);
                        nb.close();
                        // Confirms the note with the activity code and the position's nr_zst
                        // placed between the two note_for_compilation strings.
                        Toast.makeText(getActivity(),
                                getString(R.string.note_for_compilation) + " " + mZestPozAdapter.getItem(index).getActivityCd() + getString(R.string.note_for_compilation_second) + " " + mZestPozAdapter.getItem(index).getNrZst(),
                                Toast.LENGTH_LONG).show();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // A query failure is shown as a long toast with the exception's localized
                        // message.
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    } finally {
                        database.close();
                    }
                }
                else {
                    // Gives the note editor what it needs to build the note: the arod address and
                    // id, the database path, the position's plan_pos, activity code and nr_zst,
                    // and the looked-up nr_zlc under the nrZlec key.
                    Intent compilationInit = new Intent(getActivity(), CompilationNoteActivity.class);
                    compilationInit.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
                    compilationInit.putExtra("arodes_int_num", mForestInfo.getArod().getId());
                    compilationInit.putExtra("dbPath", mForestInfo.getDb().getPath());
                    compilationInit.putExtra("planPos", mZestPozAdapter.getItem(index).getPlanPos());
                    compilationInit.putExtra("activityCd", mZestPozAdapter.getItem(index).getActivityCd());
                    compilationInit.putExtra("nrZlec", nrZst);
                    compilationInit.putExtra("nrZest", mZestPozAdapter.getItem(index).getNrZst());
                    startActivity(compilationInit);
                }
                super.onPostExecute(nrZst);
            }
        };
        // execute passes index as the Integer that doInBackground reads.
        asyncTask.execute(index);
    }

    @SuppressLint("NewApi")
    private void requestZestData() {
        // Shown before the query and hidden again in onPostExecute.
        mForestInfo.setProgressBarIndeterminateVisibility(true);

        AsyncTask<Void, Void, List<RnZestOdb>> asyncTask = new AsyncTask<Void, Void, List<RnZestOdb>>() {

            @Override
            protected List<RnZestOdb> doInBackground(Void... arg0) {
                try {
                    Dao<RnZestOdb, ?> dao = mForestInfo.getDb().getDao(RnZestOdb.class);

                    // args starts with the arod id for the first placeholder; getDateCondition
                    // runs while the SQL string is built and appends the date values after it, so
                    // the values stay in placeholder order.
                    List<String> args = new ArrayList<String>();
                    args.add(mForestInfo.getArod().getId().toString());
                    // Each rn_zest_odb row is joined to its positions and, through rn_zlc_odb, to
                    // rn_zlc_poz_odb to test the arod. Because one row can match many positions,
                    // GROUP BY over every selected column folds them back to one row each; a row
                    // with three matching positions, for example, shows once. Rows are ordered by
                    // ins_dat.
                    String sql = "SELECT rn_zest_odb.nr_zlc,rn_zest_odb.nr_zst,rn_zest_odb.ins_dat,rn_zest_odb.upd_dat,rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2,rn_zest_odb.exp_fl" +
                            " FROM rn_zest_odb" +
                            " INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst" +
                            " INNER JOIN rn_zlc_odb ON rn_zest_odb.nr_zlc=rn_zlc_odb.nr_zlc" +
                            " INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc" +
                            " WHERE rn_zlc_poz_odb.arodes_int_num=?"
                            + getDateCondition(args) +
                            " GROUP BY" +
                            " rn_zest_odb.nr_zlc," +
                            "rn_zest_odb.nr_zst," +
                            "rn_zest_odb.ins_dat," +
                            "rn_zest_odb.upd_dat," +
                            "rn_zest_odb.nazwa_1," +
                            "rn_zest_odb.nazwa_2," +
                            "rn_zest_odb.exp_fl" +
                            " ORDER BY rn_zest_odb.ins_dat";
                    // mapRow reads columns by their position in the SELECT list (0 nr_zlc, 1
                    // nr_zst, through 6 exp_fl), so the list and these indices must change
                    // together.
                    GenericRawResults<RnZestOdb> rawResults = dao.queryRaw(sql, new RawRowMapper<RnZestOdb>() {

                        @Override
                        public RnZestOdb mapRow(String[] columnNames, String[] resultColumns) {
                            RnZestOdb model = new RnZestOdb();
                            model.setNrZlc(ParseHelper.parseLong(resultColumns[0]));
                            model.setNrZst(ParseHelper.parseLong(resultColumns[1]));
                            model.setInsDat(ParseHelper.parseDate(resultColumns[2]));
                            model.setUpdDat(ParseHelper.parseDate(resultColumns[3]));
                            model.setNazwa1(resultColumns[4]);
                            model.setNazwa2(resultColumns[5]);
                            model.setExpFl(resultColumns[6]);
                            return model;
                        }
                    }, args.toArray(new String[args.size()]));

                    return rawResults.getResults();
                } catch (SQLException e) {
                    // The SQLException is rethrown unchecked from the background thread, so
                    // onPostExecute does not run for this load.
                    throw new RuntimeException("Database query error", e);
                }
            }

            // Appends the date filters as placeholders and collects their values into args
            private String getDateCondition(List<String> args) {
                StringBuilder dateCondition = new StringBuilder();

                // Picker text is bound as-is and compared with the stored ins_dat; an empty picker
                // adds nothing. With both pickers filled, for example, the result is " AND
                // rn_zest_odb.ins_dat>=? AND rn_zest_odb.ins_dat<=?" and args becomes [arod id,
                // from, to].
                if (StringUtils.isNullOrEmpty(mDateFrom.getText().toString()) == false) {
                    dateCondition.append(" AND ");
                    dateCondition.append("rn_zest_odb");
                    dateCondition.append('.');
                    dateCondition.append("ins_dat");
                    dateCondition.append(">=?");
                    args.add(mDateFrom.getText().toString());
                }
                if (StringUtils.isNullOrEmpty(mDateTo.getText().toString()) == false) {
                    dateCondition.append(" AND ");
                    dateCondition.append("rn_zest_odb");
                    dateCondition.append('.');
                    dateCondition.append("ins_dat");
                    dateCondition.append("<=?");
                    args.add(mDateTo.getText().toString());
                }

                return dateCondition.toString();
            }

            @Override
            protected void onPostExecute(List<RnZestOdb> result) {
                // Replaces the existing rows and resets the grid selection; the loops below
                // rebuild the selection.
                mZestAdapter.clear();
                mZestGrid.setSelectedRows(new ArrayList<String>());
                for (int i = 0; i < result.size(); i++) {
                    mZestAdapter.add(result.get(i));
                }
                for(RnZestOdb rnZest : result){
                    // A loaded row is selected when a zestNumber filter matches its nr_zst, when a
                    // zlecNumber filter matches its nr_zlc, or when its id is in selected.
                    if (mForestInfo.getSearchFilters().containsKey("zestNumber")) {
                        for (String filter: mForestInfo.getSearchFilters().get("zestNumber")){
                            if(compare(rnZest.getNrZst(), filter)) {
                                mZestGrid.toggleRowSelectionSelected(String.valueOf(rnZest.getNrZst()));
                            }
                        }
                    }
                    if (mForestInfo.getSearchFilters().containsKey("zlecNumber")) {
                        for (String filter: mForestInfo.getSearchFilters().get("zlecNumber")){
                            if(compare(rnZest.getNrZlc(), filter)) {

                                mZestGrid.toggleRowSelectionSelected(String.valueOf(rnZest.getNrZst()));
                            }

                        }
                    }
                    for(String w:selected){
                        if(w.equals(rnZest.getNrZst().toString())){
                            mZestGrid.toggleRowSelectionSelected(String.valueOf(rnZest.getNrZst()));
                        }
                    }
                    // Copies the upper grid's colour map to the lower grid after each row is
                    // processed.
                    mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
                }

                // When exactly one row is loaded and none of the rules above selected anything,
                // that single row is selected automatically.
                if (result.size() == 1) {
                    if (mZestGrid.getSelectedRows().size() == 0) {
                        String selectedRowId = result.get(0).getNrZst().toString();
                        if (mZestGrid.getSelectedRows().contains(selectedRowId) == false) {
                            mZestGrid.toggleRowSelection(selectedRowId);
                            mZestPozGrid.setSelectedColors(mZestGrid.getSelectedColors());
                        }
                    }
                }

                mForestInfo.setProgressBarIndeterminateVisibility(false);
                // Positions are requested only when something is selected; otherwise the lower
                // grid is left as it was.
                if(mZestGrid.getSelectedRows().size()>0){
                requestZestPozData();}

            }
            // After double quotes are removed, the filter starts with a two-letter operator (EQ,
            // GE, LE, LT or GT, in any case) followed by the number; originValue is compared with
            // that number, and any other operator returns false.
            private boolean compare(Long originValue,String filter){
                long value = Long.parseLong(filter.replace("\"","").substring(2,filter.length()-2));
                String function = filter.replace("\"","").substring(0,2);
                if(function.equalsIgnoreCase("EQ")){
                    if(originValue==value){
                        return true;
                    }
                }
                else if(function.equalsIgnoreCase("GE")){
                    if(originValue>=value){
                        return true;
                    }
                }
                else if(function.equalsIgnoreCase("LE")){
                    if(originValue<=value){
                        return true;
                    }
                }
                else if(function.equalsIgnoreCase("LT")){
                    if(originValue<value){
                        return true;
                    }
                }
                else if(function.equalsIgnoreCase("GT")){
                    if(originValue>value){
                        return true;
                    }
                }
                return false;
            }
        };

        // From HONEYCOMB on, plain execute runs tasks one after another, so the thread pool
        // executor is chosen to let this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestZestPozData() {
        // Any earlier positions task is cancelled first, so only the newest request fills the
        // lower grid.
        mForestInfo.setProgressBarIndeterminateVisibility(true);
        if (mZestPozTask != null) {
            mZestPozTask.cancel(false);
        }
        // The selection is copied on the UI thread, so the background query works on a fixed list
        // even if rows are toggled while it runs.
        final List<String> selectedSnapshot = mZestGrid.getSelectedRows() == null ? null
                : new ArrayList<String>(mZestGrid.getSelectedRows());

        AsyncTask<Void, Void, List<RnZestPozOdb>> asyncTask = new AsyncTask<Void, Void, List<RnZestPozOdb>>() {

            @Override
            protected List<RnZestPozOdb> doInBackground(Void... arg0) {
                try {
                    List<String> selectedRows = selectedSnapshot;
                    // With no selection the result is an empty list, which onPostExecute turns
                    // into an empty lower grid.
                    if (selectedRows == null || selectedRows.size() == 0) {
                        return new ArrayList<RnZestPozOdb>();
                    }

                    // Builds a quoted, comma-separated list; ids 5 and 7, for example, give
                    // "'5','7',", and the SQL below drops the trailing comma to form IN ('5','7').
                    StringBuilder sb = new StringBuilder();
                    for (String item : selectedRows) {
                        sb.append('\'');
                        sb.append(item);
                        sb.append("',");
                    }
                    String itemSelected = sb.toString();

                    Dao<RnZestPozOdb, ?> dao = mForestInfo.getDb().getDao(RnZestPozOdb.class);

                    // SUBSTR from LENGTH-8 with no length takes the last nine characters of
                    // f_object_measures.plan_pos. The object_ref test keeps only positions linked
                    // to the current arod, whose id is the single bound argument.
                    String sql = "SELECT rn_zest_poz_odb.nr_zst,rn_zest_poz_odb.plan_pos,rn_zest_poz_odb.activity_cd,rn_zest_poz_odb.ilosc_place,rn_zest_poz_odb.ilosc_plan,rn_zest_poz_odb.place_unit_cd,rn_zest_poz_odb.plan_unit_cd,rn_zest_poz_odb.st_trudnosci,rn_zest_poz_odb.uwaga,rn_zest_poz_odb.exp_factor_perc" +
                            " FROM rn_zest_poz_odb" +
                            " LEFT JOIN f_object_measures ON  SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8)=rn_zest_poz_odb.plan_pos" +
                            " WHERE f_object_measures.object_ref=?" +
                            " AND rn_zest_poz_odb.nr_zst IN (" + itemSelected.substring(0, itemSelected.length() - 1) + ");";
                    GenericRawResults<RnZestPozOdb> rawResults = dao.queryRaw(sql, new RawRowMapper<RnZestPozOdb>() {

                        @Override
                        public RnZestPozOdb mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                            RnZestPozOdb model = new RnZestPozOdb();

                            model.setNrZst(ParseHelper.parseLong(resultColumns[0]));
                            model.setPlanPos(ParseHelper.parseInt(resultColumns[1]));
                            model.setActivityCd(resultColumns[2]);
                            model.setIloscPlace(ParseHelper.parseFloat(resultColumns[3]));
                            model.setIloscPlan(ParseHelper.parseFloat(resultColumns[4]));
                            model.setPlaceUnitCd(resultColumns[5]);
                            model.setPlanUnitCd(resultColumns[6]);
                            model.setStTrudnosci(ParseHelper.parseInt(resultColumns[7]));
                            model.setUwaga(resultColumns[8]);
                            model.setExpFactorPerc(ParseHelper.parseFloat(resultColumns[9]));

                            return model;
                        }
                    }, mForestInfo.getArod().getId().toString());

                    return rawResults.getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<RnZestPozOdb> result) {
                // Replaces the lower grid's contents with the new result and hides the progress
                // indicator shown at the start of the request.
                mZestPozAdapter.clear();
                for (int i = 0; i < result.size(); i++) {
                    mZestPozAdapter.add(result.get(i));
                }
                mForestInfo.setProgressBarIndeterminateVisibility(false);
            }
        };

        // Stored before execution, so a request started later can cancel this one.
        mZestPozTask = asyncTask;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
}
