/*
 * Shows the work (cost entry) rows of the arod returned by the host activity in a six-column
 * table, and lets the user record execution notes for a row. onCreateView builds the grid and its
 * adapter, then calls requestWorkData, which queries the activity's database on a background
 * thread and appends the rows to the adapter on the UI thread. The long-press menu offers note
 * actions only while the notes-exchange feature is ENABLED. One action opens ExecutionNoteActivity
 * with the row's fields as extras, and the other writes a note straight into NotesDatabase.
 * onResume puts the work icon and the arod's short address on the action bar.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.activities.ExecutionNoteActivity;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.ACostEntry;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class WorkFragment extends Fragment {
  /**
   * Host activity, set in onCreateView and null before it. It supplies the database, the current
   * arod, the menu inflater and the action bar.
   */
  private ForestInfoActivity mForestInfo = null;

  private TableGridView mWorkGrid;
  private TableGridView.TableGridAdapter<ACostEntry> mWorkAdapter = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // With no container the fragment is not placed in a view hierarchy, so nothing is built and
    // mWorkAdapter stays null.
    if(container == null) {
      return null;
    }

    mForestInfo = (ForestInfoActivity)getActivity();
    View view = inflater.inflate(R.layout.forestinfo_work, container, false);
    mWorkGrid = (TableGridView)view.findViewById(R.id.forestinfo_work_table);
    mWorkGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_work_table_header));

    // The adapter is an inner class of this grid instance, so it is created through the grid with
    // the qualified new.
    mWorkAdapter = Objects.requireNonNull(mWorkGrid).new TableGridAdapter<ACostEntry>(getActivity()) {
      @Override
      protected String[] prepareData(ACostEntry data) {
        // The cells follow the column order set just below. A missing booking date or quantity
        // gives a null cell, and dates are shown as year-month-day.
        String[] rowData = { data.getPlanPosToDisplay(), data.getMeasureCd(), (data.getBookingDat() instanceof Date) ? DateFormat.format("yyyy-MM-dd", data.getBookingDat()).toString() : null, data.getActivityCd(), (data.getQty1() != null) ? data.getQty1().toString() : null, data.getUnitCd() };
        return rowData;
      }
    };
    // The widths pair with the cells from prepareData by index, so adding a cell there needs a
    // column here.
    mWorkAdapter.setColumns(new TableGridView.TableGridColumn[] { new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_plan), 100), new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_measure), 90), new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_booking), 90), new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_activity), 90), new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_qty), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_work_unit), 50) });


    // Must run after the adapter exists, because onPostExecute adds rows to it.
    requestWorkData();
    registerForContextMenu(mWorkGrid);
    return view;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Both note items come from this menu resource, so when the feature is not ENABLED the menu
    // stays empty.
    if (isNotesExchangeAviable()) {
      MenuInflater inflater = mForestInfo.getMenuInflater();

      inflater.inflate(R.menu.forestinfo_menu_add_notes, menu);
    }
  }

  /**
   * Reads the feature singleton on every menu opening, so a change of state applies the next time
   * a menu opens.
   */
  private static boolean isNotesExchangeAviable() {
    return AppFeatures.getInstance().stateOfNotesExchange()
            .equals(AppFeatureState.ENABLED);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // Context item selections reach every fragment of the activity. Only the page the user sees
    // acts on them, and the others return false so the selection passes on.
    if(getUserVisibleHint()) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      int position = info.position;

      if(item.getItemId() == R.id.forestinfo_menu_add_note) {
        Intent intent = new Intent(getActivity(), ExecutionNoteActivity.class);
        // The extra keys are what ExecutionNoteActivity gets. The booking date is sent as
        // Date.toString text, not in year-month-day form, or as null when the row has none.
        intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
        intent.putExtra("planPos", mWorkAdapter.getItem(position).getPlanPos());
        intent.putExtra("measureCD", mWorkAdapter.getItem(position).getMeasureCd());
        intent.putExtra("activityCD", mWorkAdapter.getItem(position).getActivityCd());
        intent.putExtra("bookingDat", (mWorkAdapter.getItem(position).getBookingDat() != null) ? mWorkAdapter.getItem(position)
            .getBookingDat().toString() : null);
        intent.putExtra("dbPath", mForestInfo.getDb().getPath());
        this.startActivity(intent);

      }else if(item.getItemId() == R.id.forestinfo_menu_add_note_without_comment){
            // A separate helper on the same database file, closed in the finally block even when a
            // query fails.
            DatabaseOpenHelper mDbHelper = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);
            try
            {
              Dao<FObjectMeasures,String> fObjectMeasuresDao = mDbHelper.getDao(FObjectMeasures.class);
              // Looks up the plan type of the row's plan position. Only the first matching row is
              // used.
              GenericRawResults<String[]> querySubCompartment = fObjectMeasuresDao.queryRaw("SELECT f_object_measures.plan_type_cd FROM f_object_measures WHERE f_object_measures.plan_pos='"+mWorkAdapter.getItem(position).getPlanPos()+"';");

              String[] firstResult = querySubCompartment.getFirstResult();
              // Null when no measure row has this plan position.
              String typePlan = (firstResult != null) ? firstResult[0] : null;

              Long planPos = mWorkAdapter.getItem(position).getPlanPos();
              String planPosStr = String.valueOf(planPos);
              int length = planPosStr.length();

              NotesDatabase notesDb = new NotesDatabase(getActivity());

              // The note date is today's date in yyyy-MM-dd form.
              Date date = new Date();
              SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
              // The notes database is opened just for this insert and closed right after it.
              notesDb.open();
              // The note refers to the last nine digits of the plan position
              notesDb.addNoteToExecution(mForestInfo.getArod().getAddressForest(),notesDb.getNoteWithoutRemarks(),dateFormat.format(date),"",planPosStr.substring(length-9),typePlan, mWorkAdapter.getItem(position).getMeasureCd(), mWorkAdapter.getItem(position).getActivityCd(), (mWorkAdapter.getItem(position).getBookingDat() != null) ? mWorkAdapter.getItem(position).getBookingDat().toString() : null, true, null);
              notesDb.close();
              // The toast puts the two message strings around the activity code and the same
              // shortened plan position that was stored.
              Toast.makeText(getActivity(),getString(R.string.note_for_execution_added)+" "+mWorkAdapter.getItem(position).getActivityCd()+" "+getString(R.string.note_for_execution_added_second)+" "+planPosStr.substring(length-9),Toast.LENGTH_LONG).show();
            }
            catch(java.sql.SQLException e)
            {
              // A database error is only printed. No note is saved and no toast is shown.
              e.printStackTrace();
            }
            finally
            {
              mDbHelper.close();
            }
      }

      // Any item counts as handled while the page is visible, including ids not matched above.
      return true;
    }
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the icon and title follow whichever page is current.
    ActionBar actionBar = mForestInfo.getActionBar();
    actionBar.setIcon(R.drawable.forestinfo_icon_work);
    actionBar.setTitle(getString(R.string.forestinfo_work_title)+" ("+mForestInfo.getArod().getShortAddressForest()+")");
  }

  @SuppressLint("NewApi")
  private void requestWorkData() {
    // The spinner is turned off only in onPostExecute.
    mForestInfo.setProgressBarIndeterminateVisibility(true);

    AsyncTask<Void, Void, List<ACostEntry> > task = new AsyncTask<Void, Void, List<ACostEntry> >() {
      @Override
      protected List<ACostEntry> doInBackground(Void... p) {
        try {
          Dao<ACostEntry,Long> workDao = mForestInfo.getDb().getDao(ACostEntry.class);
          // The LEFT JOIN keeps cost entries that have no measure row, and those get a null
          // measure code. Rows are ordered by booking date, and the arod id is bound as text.
          // mapRow reads columns by position, so the SELECT order and the indices must change
          // together.
          return workDao.queryRaw("SELECT a_cost_entry.plan_pos,f_object_measures.measure_cd,a_cost_entry.booking_dat,a_cost_entry.activity_cd,a_cost_entry.qty_1,a_cost_entry.unit_cd FROM a_cost_entry LEFT JOIN f_object_measures ON a_cost_entry.plan_pos=f_object_measures.plan_pos WHERE a_cost_entry.arodes_int_num=? ORDER BY a_cost_entry.booking_dat", new RawRowMapper<ACostEntry>() {
            @Override
            public ACostEntry mapRow(String[] columnNames, String[] resultColumns) {
              ACostEntry work = new ACostEntry();
              work.setPlanPos(ParseHelper.parseLong(resultColumns[0]));
              work.setMeasureCd(resultColumns[1]);
              work.setBookingDat(ParseHelper.parseDate(resultColumns[2]));
              work.setActivityCd(resultColumns[3]);
              work.setQty1(ParseHelper.parseFloat(resultColumns[4]));
              work.setUnitCd(resultColumns[5]);
              return work;
            }
          }, mForestInfo.getArod().getId().toString()).getResults();
        }
        catch(SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<ACostEntry> results) {
        // Appends the rows in query order to whatever the adapter already holds.
        for(int i = 0; i < results.size(); i++) {
          mWorkAdapter.add(results.get(i));
        }
        mForestInfo.setProgressBarIndeterminateVisibility(false);
      }
    };

    // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool lets
    // this load run alongside other pages' loads. Below that, execute() already uses a pool.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    else {
      task.execute();
    }
  }
}
