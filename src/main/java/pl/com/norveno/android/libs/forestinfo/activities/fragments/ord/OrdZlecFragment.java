/*
 * Shows, for the activity's current arod, the orders that have positions there (upper grid),
 * filtered by an insertion-date range, and the positions of whichever orders the user selects
 * (lower grid). Creating the view prefills the date pickers from the activity's search filters,
 * starts the order query, and only then attaches watchers, so later date edits clear both
 * selections and query again. Each finished order query restores a selection from zlecNumber
 * filter expressions, from keys saved in onResume, or from a single result, and then either starts
 * a position query or empties the lower grid. Both queries run as AsyncTasks, and a shared request
 * counter drops position results that a newer request has overtaken. A context menu on the lower
 * grid either opens a note editor for a position or stores a note without remarks directly.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.ord;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.activities.OrderNoteActivity;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcPozOdb;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

/**
 * Both grids and both adapters are created in onCreateView, so the other methods here, onResume
 * included, expect onCreateView to have run with a non-null container.
 */
public class OrdZlecFragment extends Fragment {
    private  DatePicker mDateFrom;
    private  DatePicker mDateTo;
    private TableGridView mZlecGrid;
    private TableGridView mZlecPozGrid;
    private ForestInfoActivity mForestInfo = null;
    private TableGridAdapter<RnZlcOdb> mZlecAdapter = null;
    private TableGridAdapter<RnZlcPozOdb> mZlecPozAdapter = null;
    /**
     * Kept as fields so onDetach can remove exactly the listeners that onCreateView added.
     */
    TextWatcher dateFrom;
    TextWatcher dateTo;
    /**
     * Order keys to select again when the order list is reloaded; filled from the upper grid in
     * onResume and emptied whenever a date changes.
     */
    ArrayList<String> selected=new ArrayList<>();
    /**
     * Generation number for position queries: each position request and each clearing of the lower
     * grid raises it, and a position task applies its result only if the number is unchanged since
     * the task started.
     */
    private int mZlecPozRequest = 0;


    @Override
    public void onResume() {
        super.onResume();
        // Remembers the upper grid's selected keys, so the next order reload, whose onPostExecute
        // first resets the grid's selection, can select them again.
        selected=mZlecGrid.getSelectedRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container there is nothing to inflate into, so no view is made and none
        // of the grids, adapters or queries below are set up.
        if (container == null) {
            return null;
        }
        // The cast requires the host activity to be a ForestInfoActivity; any other host throws
        // ClassCastException here.
        mForestInfo = (ForestInfoActivity)getActivity();

        View ret = inflater.inflate(R.layout.forestinfo_ord_zest_zlec, container, false);
        TextView tableTitle = (TextView)ret.findViewById(R.id.forestinfo_upper_table_title);
        tableTitle.setText(R.string.forestinfo_ord_zlec_title);

        mDateFrom = (DatePicker)ret.findViewById(R.id.forestinfo_filter_ord_date_from);
        mDateTo = (DatePicker)ret.findViewById(R.id.forestinfo_filter_ord_date_to);
        //-------------------------------------------------------------------
        mZlecGrid = (TableGridView)ret.findViewById(R.id.forestinfo_upper_table);
        mZlecGrid.setHeaderContainer((ViewGroup)ret.findViewById(R.id.forestinfo_upper_table_header));
        mZlecGrid.setRowColorMode(1);
        mZlecGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order number as a string is the upper grid's selection key, the same key
                // getItemId returns. After the toggle, the lower grid takes the new selection
                // colours and positions are reloaded for the whole selected set, not only the
                // clicked order.
                RnZlcOdb listItem = (RnZlcOdb) mZlecGrid.getItemAtPosition(position);
                String key = listItem.getNrZlc().toString();
                mZlecGrid.toggleRowSelection(key);
                mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
                requestZlecPozData();


            }
        });




        mZlecAdapter = mZlecGrid.new TableGridAdapter<RnZlcOdb>(mForestInfo) {



            @Override
            protected String[] prepareData(RnZlcOdb data) {

                // One string per column, in the same order as the headers given to setColumns
                // below. instanceof is false for null, so a missing date yields null instead of a
                // formatted value. The name column falls back to nazwa2 only when nazwa1 is null.
                return new String[]{
                        (data.getNrZlc() != null) ? data.getNrZlc().toString() : null,
                        (data.getInsDat() instanceof Date) ? DateFormat.format("yyyy-MM-dd", data.getInsDat()).toString() : null,
                        (data.getUpdDat() instanceof Date) ? DateFormat.format("yyyy-MM-dd", data.getUpdDat()).toString() : null,
                        data.getNazwa1()!=null?data.getNazwa1():data.getNazwa2(),
                        (data.getExpFl()),
                };
            }


            @Override
            protected String getItemId(RnZlcOdb item) {
                // Gives the same key the click handler and onPostExecute use, so selection state
                // is matched to rows by order number.
                return item.getNrZlc().toString();
            }
        };
        // Header labels and widths, one per value from prepareData; adding or removing a value
        // there requires the matching change here.
        mZlecAdapter.setColumns(new TableGridColumn[] {
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_nr_zlc), 120),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_ins_dat), 110),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_upd_dat), 110),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_nazwa), 110),

                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_exp_fl), 60),
        });



        //-----------------------------------------------------------------------
        TextView tableTitle2 = (TextView)ret.findViewById(R.id.forestinfo_lower_table_title);

        tableTitle2.setText(R.string.forestinfo_ord_zlec_poz_title);
        mZlecPozGrid = (TableGridView)ret.findViewById(R.id.forestinfo_lower_table);
        mZlecPozGrid.setHeaderContainer((ViewGroup)ret.findViewById(R.id.forestinfo_lower_table_header));
        mZlecPozGrid.setRowColorMode(2);

       mZlecPozAdapter=mZlecPozGrid.new TableGridAdapter<RnZlcPozOdb>(mForestInfo) {
        @Override
        protected String[] prepareData(RnZlcPozOdb data) {
            // Six values: plan position, measure, activity, quantity, unit and remark; plan
            // position and quantity are converted to text only when present.
            return new String[]{
                    (data.getPlanPos()!= null) ? data.getPlanPos().toString() : null,
                    (data.getMeasureCd()),
                    (data.getActivityCd()),
                    (data.getIlosc()!=null)?data.getIlosc().toString():null,
                    (data.getUnitCd()),
                    (data.getUwaga()),

            };
        }

        @Override
        protected String getItemId(RnZlcPozOdb item) {
            // Position rows use their order number as id, the same key space as the upper grid.
            return item.getNrZlc().toString();
        }
    };


        // Six headers for the six values above, in the same order.
        mZlecPozAdapter.setColumns(new TableGridColumn[] {
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_plan_pos), 110),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_measure), 110),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_activity), 110),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_ilosc), 50),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_unit), 50),
                new TableGridColumn(getString(R.string.forestinfo_ord_zlec_poz_uwaga), 100),
        });




        // Only the lower grid registers a context menu, so the position in onContextItemSelected
        // is used as an index into mZlecPozAdapter.
        registerForContextMenu(mZlecPozGrid);




        // The pickers are filled before the watchers are attached at the end of this method, so
        // setting their text here starts no extra order queries; the one initial query is the
        // explicit call below, and it reads whatever this puts into the pickers.
        loadFilters();

        dateFrom=new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // reset the selection and reload the orders
                selected.clear();
                mZlecGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                mZlecPozGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                requestZlecData();
            }

            @Override
            public void beforeTextChanged(CharSequence namePref, int prevPos, int delChrs, int insChrs) {

            }

            @Override
            public void onTextChanged(CharSequence namePref, int prevPos, int delChrs, int insChrs) {

            }
        };
        dateTo=new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // reset the selection and reload the orders
                selected.clear();
                mZlecGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                mZlecPozGrid.getSelectedRows().clear();
                mZlecPozGrid.clearChoices();
                requestZlecData();
            }

            @Override
            public void beforeTextChanged(CharSequence namePref, int prevPos, int delChrs, int insChrs) {

            }

            @Override
            public void onTextChanged(CharSequence namePref, int prevPos, int delChrs, int insChrs) {

            }
        };
        requestZlecData();
        mDateFrom.addTextChangedListener(dateFrom);
        mDateTo.addTextChangedListener(dateTo);

        return ret;
    }

    private void loadFilters() {
        // Each date filter entry is a list, and only its first element is used; an absent key
        // leaves the picker as it is.
        if(mForestInfo.getSearchFilters().get("ins_datTo")!=null){
        mDateTo.setText(mForestInfo.getSearchFilters().get("ins_datTo").get(0));
        }
        if(mForestInfo.getSearchFilters().get("ins_datFrom")!=null) {
            mDateFrom.setText(mForestInfo.getSearchFilters().get("ins_datFrom").get(0));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = mForestInfo.getMenuInflater();
        inflater.inflate(R.menu.forestinfo_menu_table, menu);
        // Both note items are hidden unless the notes-exchange feature reports ENABLED; the other
        // items of the shared table menu stay visible.
        if(!isNotesExchangeAviable()){
            menu.findItem(R.id.forestinfo_menu_add_note).setVisible(false);
            menu.findItem(R.id.forestinfo_menu_add_note_without_comment).setVisible(false);
        }
    }

    private static boolean isNotesExchangeAviable(){
        // True only for the ENABLED state; every other state hides the note items.
        return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to every attached fragment, so only the fragment
        // visible to the user acts; returning false lets the item go on to the others.
        if(getUserVisibleHint()) {
            AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item.getMenuInfo();
            int listPosition = acmi.position;
            if(item.getItemId()== R.id.forestinfo_menu_add_note) {

                // The note editor receives the location (forest address and arod id), the database
                // path, and the fields that identify the chosen position.
                Intent intent = new Intent(getActivity(), OrderNoteActivity.class);

                intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
                intent.putExtra("arodes_int_num", mForestInfo.getArod().getId());
                intent.putExtra("dbPath", mForestInfo.getDb().getPath());
                intent.putExtra("nrZlec", mZlecPozAdapter.getItem(listPosition).getNrZlc());
                intent.putExtra("measureCD", mZlecPozAdapter.getItem(listPosition).getMeasureCd());
                intent.putExtra("planPos", mZlecPozAdapter.getItem(listPosition).getPlanPos());
                intent.putExtra("activityCd", mZlecPozAdapter.getItem(listPosition).getActivityCd());
                startActivity(intent);
            }else if(item.getItemId()== R.id.forestinfo_menu_add_note_without_comment){
                // Opens a separate ORMLite helper on the activity's database file, distinct from
                // the one getDb() returns, and closes it in the finally block.
                DatabaseOpenHelper ormDb = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);

                Dao<FObjectMeasures, Long> dao;
                try {
                    dao = ormDb.getDao(FObjectMeasures.class);
                    // Finds the position's measure code and the plan type of its matching measure.
                    // A measure matches on the last nine characters of its plan_pos: SQLite SUBSTR
                    // is 1-based, so for a 12-character plan_pos LENGTH-8 is 4 and SUBSTR(x,4,9)
                    // covers characters 4 to 12. The LEFT JOINs keep the position row even with no
                    // matching measure, and then plan_type_cd comes back null.
                    final GenericRawResults<String[]> queryRaw = dao.queryRaw("SELECT rn_zlc_poz_odb.measure_cd,f_object_measures.plan_type_cd " +
                            "FROM rn_zlc_poz_odb " +
                            "LEFT JOIN rn_zlc_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                            "LEFT JOIN f_object_measures ON rn_zlc_poz_odb.plan_pos= " +
                            "SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9) " +
                            "WHERE rn_zlc_poz_odb.nr_zlc LIKE ? " +
                            "AND rn_zlc_poz_odb.arodes_int_num=?" +
                            " AND rn_zlc_poz_odb.activity_cd LIKE ?" +
                            " AND rn_zlc_poz_odb.plan_pos=?",
                            String.valueOf(mZlecPozAdapter.getItem(listPosition).getNrZlc()),
                            String.valueOf(mForestInfo.getArod().getId()),
                            String.valueOf(mZlecPozAdapter.getItem(listPosition).getActivityCd()),
                            String.valueOf(mZlecPozAdapter.getItem(listPosition).getPlanPos()));
                    // Column 0 is measure_cd and column 1 plan_type_cd, in SELECT order;
                    // addNoteToOrder below takes them as [1] then [0].
                    final String[] firstResult = queryRaw.getFirstResult();


                    NotesDatabase nd = new NotesDatabase(getActivity());
                    Date now = new Date();
                    // The note is dated today as yyyy-MM-dd and uses the fixed text NotesDatabase
                    // gives for notes without remarks.
                    SimpleDateFormat yearFormater = new SimpleDateFormat("yyyy-MM-dd");
                    nd.open();
                    String noteWithoutComment = nd.getNoteWithoutRemarks();
                    nd.addNoteToOrder(mForestInfo.getArod().getAddressForest(), noteWithoutComment,yearFormater.format(now),"", String.valueOf(mZlecPozAdapter.getItem(listPosition).getPlanPos()), firstResult[1], firstResult[0], mZlecPozAdapter.getItem(listPosition).getActivityCd(), mZlecPozAdapter.getItem(listPosition).getNrZlc(),true,null );
                    nd.close();
                    // The confirmation names the position's activity code and order number.
                    String toast=getString(R.string.note_for_order)+" "+mZlecPozAdapter.getItem(listPosition).getActivityCd()+getString(R.string.note_for_order_second)+" "+mZlecPozAdapter.getItem(listPosition).getNrZlc();
                    Toast.makeText(getActivity(),toast , Toast.LENGTH_LONG).show();
                } catch (SQLException e) {
                    // A SQLException from the lookup only prints the stack trace: no note is
                    // stored and no toast is shown, but the finally block still closes the helper.
                    e.printStackTrace();
                } finally {
                    ormDb.close();
                }


            }
            // While the fragment is visible, any item that reaches here counts as handled, even an
            // id that neither branch matches.
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void requestZlecData() {
        // Hidden again in onPostExecute, which runs only after a successful query.
        mForestInfo.setProgressBarIndeterminateVisibility(true);

        AsyncTask<Void, Void, List<RnZlcOdb>> task =
                new AsyncTask<Void, Void, List<RnZlcOdb>>() {
                    @Override
                    protected List<RnZlcOdb> doInBackground(Void... v) {
                        try {
                            Dao<RnZlcOdb, Long> dao = mForestInfo.getDb().getDao(RnZlcOdb.class);
                            List<String> args = new ArrayList<>();
                            // The arod id goes first because its placeholder comes first in the
                            // query; getDateCondition then appends the date values in the same
                            // order as the placeholders it writes.
                            args.add(mForestInfo.getArod().getId().toString());

                            // The inner join gives one row per position of the arod, and grouping
                            // by every selected column folds these into one row per order; rows
                            // are sorted by insertion date.
                            return dao.queryRaw("SELECT rn_zlc_odb.nr_zlc," +
                                    "rn_zlc_odb.ins_dat," +
                                    "rn_zlc_odb.upd_dat," +
                                    "rn_zlc_odb.nazwa_1," +
                                    "rn_zlc_odb.nazwa_2," +
                                    "rn_zlc_odb.exp_fl " +
                                    "FROM rn_zlc_odb " +
                                    "INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                                    "WHERE rn_zlc_poz_odb.arodes_int_num=?" +
                                    getDateCondition(args)+

                                    " GROUP BY rn_zlc_odb.nr_zlc," +
                                    "rn_zlc_odb.ins_dat," +
                                    "rn_zlc_odb.upd_dat," +
                                    "rn_zlc_odb.nazwa_1," +
                                    "rn_zlc_odb.nazwa_2," +
                                    "rn_zlc_odb.exp_fl" +
                                    " ORDER BY rn_zlc_odb.ins_dat",
                                    new RawRowMapper<RnZlcOdb>() {
                                        @Override
                                        public RnZlcOdb mapRow(String[] columnNames, String[] resultColumns) {
                                            RnZlcOdb realization = new RnZlcOdb();
                                            // Indexes follow the SELECT column order, so any
                                            // column change in the query must be mirrored here.
                                            realization.setNrZlc(ParseHelper.parseLong(resultColumns[0]));
                                            realization.setInsDat(ParseHelper.parseDate(resultColumns[1]));
                                            realization.setUpdDat(ParseHelper.parseDate(resultColumns[2]));
                                            realization.setNazwa1(resultColumns[3]);
                                            realization.setNazwa2(resultColumns[4]);
                                            realization.setExpFl(resultColumns[5]);
                                            return realization;
                                        }
                                    },

                                    args.toArray(new String[args.size()])
                            ).getResults();
                        } catch (SQLException e) {
                            // The failure is rethrown unchecked, so onPostExecute is never reached
                            // for a failed query.
                            throw new RuntimeException("Database query error", e);
                        }
                    }

                    // appends the date range filter and adds its values to the query arguments
                    private String getDateCondition(List<String> args) {
                        // With only the end picker filled, the result is " AND
                        // rn_zlc_odb.ins_dat<=?" and args becomes [arod id, end text]. With both
                        // pickers empty it returns an empty string and only the arod filter
                        // applies. Picker text is passed as entered.
                        StringBuilder wherePart = new StringBuilder();

                        if (!StringUtils.isNullOrEmpty(mDateFrom.getText().toString()))
                        {
                            wherePart.append(" AND ");
                            wherePart.append("rn_zlc_odb");
                            wherePart.append('.');
                            wherePart.append("ins_dat");
                            wherePart.append(">=?");
                            args.add(mDateFrom.getText().toString());
                        }
                        if (!StringUtils.isNullOrEmpty(mDateTo.getText().toString())){
                            wherePart.append(" AND ");
                            wherePart.append("rn_zlc_odb");
                            wherePart.append('.');
                            wherePart.append("ins_dat");
                            wherePart.append("<=?");
                            args.add(mDateTo.getText().toString());

                        }

                        return wherePart.toString();

                    }

                    @Override
                    protected void onPostExecute(List<RnZlcOdb> result) {
                        mZlecAdapter.clear();
                        // The selection is replaced by an empty list before rows are added; the
                        // loop below rebuilds it from the filter and the saved keys.
                        mZlecGrid.setSelectedRows(new ArrayList<String>());
                        for(int i = 0; i < result.size(); i++) {
                            mZlecAdapter.add(result.get(i));
                        }
                        for(RnZlcOdb z:result){
                            // Each zlecNumber entry is a comparison expression checked by compare,
                            // and the key of every order that matches an entry is passed to
                            // toggleRowSelectionSelected.
                            if(mForestInfo.getSearchFilters().containsKey("zlecNumber")){
                                ArrayList<String> mZlecFilters=mForestInfo.getSearchFilters().get("zlecNumber");
                                for(String zf:mZlecFilters){
                                    if(compare(z.getNrZlc(),zf)){
                                        String key = String.valueOf(z.getNrZlc());
                                        mZlecGrid.toggleRowSelectionSelected(key);
                                    }
                                }
                                mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());

                            }
                            // Keys saved in onResume are applied next, matched against the order
                            // number as text.
                            for(String zList:selected){
                                if(zList.equals(z.getNrZlc().toString())){
                                    String key = String.valueOf(z.getNrZlc());
                                    mZlecGrid.toggleRowSelectionSelected(key);
                                }
                            }

                            mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
                        }
                        // A lone order is selected automatically so its positions appear without a
                        // tap; the contains check keeps a row that the filter or saved keys
                        // already selected from being toggled again.
                        if(result.size()==1) {
                            String key = result.get(0).getNrZlc().toString();
                            if(!mZlecGrid.getSelectedRows().contains(key)) {
                                mZlecGrid.toggleRowSelection(key);
                                mZlecPozGrid.setSelectedColors(mZlecGrid.getSelectedColors());
                            }
                        }
                        mForestInfo.setProgressBarIndeterminateVisibility(false);
                        // Positions are loaded only when at least one order is selected; otherwise
                        // the lower grid is emptied.
                        if(mZlecGrid.getSelectedRows().size()>0) {
                            requestZlecPozData();
                        } else {
                            // Raising the counter makes any position task still running drop its
                            // result, so it cannot refill the grid emptied here.
                            mZlecPozRequest++;
                            mZlecPozAdapter.clear();
                        }
                    }
                };
        // On Honeycomb and later the task runs on the shared thread pool instead of the serial
        // default executor, so order and position queries may overlap and finish in any order; the
        // request counter deals with that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public void onDetach() {
        // Removing the watchers stops date edits made after detaching from clearing selections and
        // starting queries.
        mDateFrom.removeTextChangedListener(dateFrom);
        mDateTo.removeTextChangedListener(dateTo);
        super.onDetach();
    }



    /**
     * Checks a filter expression against an order number. After double quotes are removed, the
     * first two characters are the operator (EQ, GE, LE, LT or GT, any case) and the number runs
     * up to the end index. That index uses comp's length before the quotes are removed, so comp is
     * expected to hold exactly two quote characters: for the seven characters "GE100" with its
     * quotes, the stripped text is GE100, substring(2,5) gives 100, and orders 100 and above
     * match. An unknown operator gives false; non-numeric digits throw NumberFormatException.
     */
    private boolean compare(Long nrZlc, String comp) {
        long zlecNum=Long.parseLong(comp.replace("\"","").substring(2,comp.length()-2));
        String operator=comp.replace("\"","").substring(0,2);
        if((operator.equalsIgnoreCase("EQ")&&nrZlc==zlecNum)){return true;}
        else if((operator.equalsIgnoreCase("GE")&&nrZlc>=zlecNum)){return true;}
        else if((operator.equalsIgnoreCase("LE")&&nrZlc<=zlecNum)){return true;}
        else if((operator.equalsIgnoreCase("LT")&&nrZlc<zlecNum)){return true;}
        else if((operator.equalsIgnoreCase("GT")&&nrZlc>zlecNum)){return true;}
        return false;
    }
    @SuppressLint("NewApi")
    private void requestZlecPozData() {
        mForestInfo.setProgressBarIndeterminateVisibility(true);
        // The selected keys are copied when the request starts, so the background query uses the
        // selection as it was at that moment.
        final List<String> selectedRows = new ArrayList<>(mZlecGrid.getSelectedRows());
        // This task's generation, checked against mZlecPozRequest when the result arrives.
        final int request = ++mZlecPozRequest;

        AsyncTask<Void, Void, List<RnZlcPozOdb>> task2 =
                new AsyncTask<Void, Void, List<RnZlcPozOdb>>() {
                    @Override
                    protected List<RnZlcPozOdb> doInBackground(Void... v) {
                        try {
                            Dao<RnZlcPozOdb, Long> dao = mForestInfo.getDb().getDao(RnZlcPozOdb.class);
                            // Positions must belong to one of the selected orders and to the
                            // current arod.
                            return dao.queryBuilder().where().in("nr_zlc", selectedRows).
                                    and().

                                    eq("arodes_int_num", mForestInfo.getArod().getId()).
                                    query();
                        } catch (SQLException e) {
                            throw new RuntimeException("Database query error", e);
                        }
                    }

                    @Override
                    protected void onPostExecute(List<RnZlcPozOdb> result) {
                        // A newer request or a clear has raised the counter, so this result is
                        // dropped without touching the grid or the progress indicator; the newer
                        // work owns both.
                        if (request != mZlecPozRequest) {
                            return;
                        }
                        mZlecPozAdapter.clear();
                        for(int i = 0; i < result.size(); i++) {
                            mZlecPozAdapter.add(result.get(i));
                        }
                        mForestInfo.setProgressBarIndeterminateVisibility(false);
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task2.execute();
        }
    }
}
