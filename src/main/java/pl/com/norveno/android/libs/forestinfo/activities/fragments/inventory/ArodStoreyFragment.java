/*
 * Shows the storeys of the current arod in an upper table and the tree species of the selected
 * storeys in a lower table. Storeys load once when the view is created. Tapping a row or choosing
 * select-all changes the upper grid's selection, copies its colour map to the lower grid and
 * schedules requestSpeciesData through mHandler. That query uses a snapshot of the selected storey
 * codes, and its results replace the lower table. mSearchRunning and the visible-page hint
 * together decide the shared activity spinner, and select-none cancels pending and running species
 * loads and empties the lower table.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStorey;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ArodStoreyFragment extends Fragment {
  private ForestInfoActivity mForestInfo = null;

  private TableGridView mStoreysGrid;
  private TableGridView.TableGridAdapter<FArodStorey> mStoreysAdapter = null;
  private TableGridView mSpeciesGrid;
  private TableGridView.TableGridAdapter<FStoreySpecies> mSpeciesAdapter = null;

  /**
   * True while a storey or species load runs. setUserVisibleHint uses it to bring the spinner back
   * when this page becomes visible mid-load.
   */
  private boolean mSearchRunning = false;
  /**
   * The most recently started species load, kept so it can be cancelled.
   */
  private AsyncTask<Void, Void, List<FStoreySpecies> > mSpeciesTask = null;
  /**
   * Created with the fragment on the main thread, so the posted runnable runs on the UI thread.
   */
  private Handler mHandler = new Handler();
  /**
   * Each selection change removes any earlier post before posting this one. Quick taps therefore
   * lead to a single species query.
   */
  private Runnable mSearchRunnable = new Runnable() {
    @Override
    public void run() {
      requestSpeciesData();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if(container == null) {
      return null;
    }

    mForestInfo = (ForestInfoActivity)getActivity();
    View view = inflater.inflate(R.layout.forestinfo_2x_table, container, false);

    ((TextView)view.findViewById(R.id.forestinfo_upper_table_title)).setText(R.string.forestinfo_inventory_arodstorey_storeys_title);
    mStoreysGrid = (TableGridView)view.findViewById(R.id.forestinfo_upper_table);
    mStoreysGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_upper_table_header));
    mStoreysGrid.setRowColorMode(1);
    mStoreysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // Rows are selected by storey code, which matches getItemId in the storey adapter.
        FArodStorey item = (FArodStorey)mStoreysGrid.getItemAtPosition(position);
        String itemId = item.getStoreyCd();
        mStoreysGrid.toggleRowSelection(itemId);
        // The lower grid gets the same colour map, keyed by storey code. This lines up with the
        // species adapter's ids, which are storey codes too.
        mSpeciesGrid.setSelectedColors(mStoreysGrid.getSelectedColors());
        mHandler.removeCallbacks(mSearchRunnable);
        // A new tap restarts the delay, so the query runs SELECTION_DELAY after the last tap.
        mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
      }
    });
    mStoreysAdapter = Objects.requireNonNull(mStoreysGrid).new TableGridAdapter<FArodStorey>(mForestInfo) {
      @Override
      protected String[] prepareData(FArodStorey data) {
        // Five cells in the order of the columns set below. A missing quality or density index
        // gives a null cell.
        String[] rowData = { data.getStoreyCd(), data.getMixtureCd(), data.getDensityCd(), (data.getSilvQualityCd() != null) ? data.getSilvQualityCd().toString() : null, (data.getStanddensityIndex() != null) ? data.getStanddensityIndex().toString() : null };
        return rowData;
      }

      @Override
      protected String getItemId(FArodStorey data) {
        return data.getStoreyCd();
      }
    };
    mStoreysAdapter.setColumns(new TableGridView.TableGridColumn[] { new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_storey), 105), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_mixture), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_density), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_silv_quality), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_storeys_standdensity), 50) });

    ((TextView)view.findViewById(R.id.forestinfo_lower_table_title)).setText(R.string.forestinfo_inventory_arodstorey_species_title);
    mSpeciesGrid = (TableGridView)view.findViewById(R.id.forestinfo_lower_table);
    mSpeciesGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_table_header));
    mSpeciesGrid.setRowColorMode(2);
    // Species rows use their storey code as id, so they key into the colour map copied from the
    // upper grid.
    mSpeciesAdapter = Objects.requireNonNull(mSpeciesGrid).new TableGridAdapter<FStoreySpecies>(mForestInfo) {
      @Override
      protected String[] prepareData(FStoreySpecies data) {
        // Volume is rounded to a whole number, for example 12.5 becomes "13" and 12.4 becomes
        // "12".
        String[] rowData = { data.getSpeciesCd(), data.getPart(), (data.getSpeciesAge() != null) ? data.getSpeciesAge().toString() : null, (data.getBhd() != null) ? data.getBhd().toString() : null, (data.getHeight() != null) ? data.getHeight().toString() : null, data.getSiteClassCd(), data.getTechnQualityCd(), (data.getVolume() != null) ? String.valueOf(Math.round(data.getVolume())) : null };
        return rowData;
      }

      @Override
      protected String getItemId(FStoreySpecies data) {
        return data.getStoreyCd();
      }

    };
    mSpeciesAdapter.setColumns(new TableGridView.TableGridColumn[] { new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_species), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_part), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_age), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_bhd), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_height), 40), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_class), 50), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_techn_quality), 40), new TableGridView.TableGridColumn(getString(R.string.forestinfo_inventory_arodstorey_species_volume), 80) });


    // Only the upper grid has a context menu. Selection is driven from the storeys alone.
    registerForContextMenu(mStoreysGrid);
    requestStoreysData();
    return view;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The select-all and select-none items are always offered, with no feature check.
    MenuInflater inflater = mForestInfo.getMenuInflater();
    inflater.inflate(R.menu.forestinfo_menu_inventory, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context selections reach every fragment, so only the visible page reacts.
    if(getUserVisibleHint()) {
      if(item.getItemId() == R.id.forestinfo_menu_select_all) {
        ArrayList<String> selectedRows = mStoreysGrid.getSelectedRows();
        HashMap<String,Integer> selectedColors = mStoreysGrid.getSelectedColors();
        // Clears and refills the lists returned by the grid, and invalidateViews then redraws the
        // rows with the new selection.
        selectedRows.clear();
        selectedColors.clear();
        for(int i = 0, count = mStoreysAdapter.getCount(); i < count; i++) {
          String itemId = mStoreysAdapter.getItem(i).getStoreyCd();
          selectedRows.add(itemId);
          // Colours cycle by row index. If the palette held four colours, the fifth storey (index
          // 4) would get colour 0 again.
          selectedColors.put(itemId, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
        }
        mStoreysGrid.invalidateViews();
        mSpeciesGrid.setSelectedColors(mStoreysGrid.getSelectedColors());
        mHandler.removeCallbacks(mSearchRunnable);
        // Posted without delay, after any pending delayed post has been dropped.
        mHandler.post(mSearchRunnable);
      }
      else if(item.getItemId() == R.id.forestinfo_menu_select_none) {
        // Drops a pending query, then cancels the latest task without interrupting it. A running
        // query still finishes, but onCancelled runs instead of onPostExecute, so its rows never
        // reach the table.
        mHandler.removeCallbacks(mSearchRunnable);
        if(mSpeciesTask != null) {
          mSpeciesTask.cancel(false);
        }
        mStoreysGrid.getSelectedRows().clear();
        mStoreysGrid.invalidateViews();
        mSpeciesGrid.getSelectedRows().clear();
        mSpeciesAdapter.clear();
      }
      // Any item counts as handled while the page is visible.
      return true;
    }
    return false;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if(mForestInfo != null) {
      if(isVisibleToUser && mSearchRunning) {
        mForestInfo.setProgressBarIndeterminateVisibility(true);
      }
      else {
        mForestInfo.setProgressBarIndeterminateVisibility(false);
      }
    }
  }

  @SuppressLint("NewApi")
  private void requestStoreysData() {
    // Set before the task starts, so a page switch during the load still restores the spinner.
    mSearchRunning = true;
    if(getUserVisibleHint()) {
      mForestInfo.setProgressBarIndeterminateVisibility(true);
    }

    AsyncTask<Void, Void, List<FArodStorey> > task = new AsyncTask<Void, Void, List<FArodStorey> >() {
      @Override
      protected List<FArodStorey> doInBackground(Void... p) {
        try {
          Dao<FArodStorey,Long> storeyDao = mForestInfo.getDb().getDao(FArodStorey.class);
          // Storeys of this arod in ascending storey_rank_order.
          return storeyDao.queryBuilder().orderBy("storey_rank_order", true).where().eq("arodes_int_num", mForestInfo.getArod().getId()).query();
        }
        catch(SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<FArodStorey> results) {
        for(int i = 0; i < results.size(); i++) {
          FArodStorey item = results.get(i);
          mStoreysAdapter.add(item);
          // The "DRZEW" storey is selected automatically. The indexOf check keeps a second toggle
          // from turning that selection off.
          if(item.getStoreyCd().equals("DRZEW") && mStoreysGrid.getSelectedRows().indexOf("DRZEW") == -1) {
            mStoreysGrid.toggleRowSelection("DRZEW");
            mStoreysGrid.invalidateViews();
          }
        }
        // A sole storey is selected so that its species show without a tap. The contains check
        // avoids undoing a selection already made, for example when the only storey is "DRZEW".
        if(results.size() == 1) {
          String id = results.get(0).getStoreyCd();
          if(!mStoreysGrid.getSelectedRows().contains(id)) {
            mStoreysGrid.toggleRowSelection(id);
          }
        }
        // Copied after the automatic selections so that the lower grid sees their colours.
        mSpeciesGrid.setSelectedColors(mStoreysGrid.getSelectedColors());

        mSearchRunning = false;
        if(getUserVisibleHint()) {
          mForestInfo.setProgressBarIndeterminateVisibility(false);
        }
        // With nothing selected no species query runs, and the lower table stays empty.
        if(mStoreysGrid.getSelectedRows().size() > 0) {
          requestSpeciesData();
        }
      }
    };

    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    else {
      task.execute();
    }
  }

  @SuppressLint("NewApi")
  private void requestSpeciesData() {
    mSearchRunning = true;
    if(getUserVisibleHint()) {
      mForestInfo.setProgressBarIndeterminateVisibility(true);
    }

    // Copied on the UI thread, so later taps during the query cannot change the list the
    // background thread reads.
    final ArrayList<String> selectedRows = new ArrayList<String>(mStoreysGrid.getSelectedRows());
    AsyncTask<Void, Void, List<FStoreySpecies> > task = new AsyncTask<Void, Void, List<FStoreySpecies> >() {
      @Override
      protected List<FStoreySpecies> doInBackground(Void... p) {
        try {
          // First argument is the arod id, followed by the selected storey codes
          String[] queryArgs = new String[selectedRows.size() + 1];
          // For two selected storeys, queryArgs has three entries and storeySql becomes "?,?".
          queryArgs[0] = mForestInfo.getArod().getId().toString();
          String storeySql = "";
          for(int i = 0; i < selectedRows.size(); i++) {
            storeySql += "?";
            queryArgs[i + 1] = selectedRows.get(i);
            if(i < selectedRows.size() - 1) {
              storeySql += ",";
            }
          }
          Dao<FStoreySpecies,Long> speciesDao = mForestInfo.getDb().getDao(FStoreySpecies.class);
          // Joins storeys to species on arod and storey code, limited to the selected codes and
          // ordered by storey rank, then by species rank. mapRow reads the nine columns by
          // position, so the SELECT order and the indices must change together.
          return speciesDao.queryRaw("SELECT species_cd,part_cd,species_age,bhd,height,site_class_cd,techn_quality_cd,volume,f_arod_storey.storey_cd " + "FROM f_arod_storey,f_storey_species " + "WHERE f_arod_storey.arodes_int_num=f_storey_species.arodes_int_num AND f_arod_storey.storey_cd=f_storey_species.storey_cd " + "AND f_arod_storey.arodes_int_num=? AND f_arod_storey.storey_cd IN(" + storeySql + ") " + "ORDER BY f_arod_storey.storey_rank_order,f_storey_species.species_rank_order", new RawRowMapper<FStoreySpecies>() {
            @Override
            public FStoreySpecies mapRow(String[] columnNames, String[] resultColumns) {
              FStoreySpecies species = new FStoreySpecies();
              species.setSpeciesCd(resultColumns[0]);
              species.setPart(resultColumns[1]);
              species.setSpeciesAge(ParseHelper.parseInt(resultColumns[2]));
              species.setBhd(ParseHelper.parseInt(resultColumns[3]));
              species.setHeight(ParseHelper.parseFloat(resultColumns[4]));
              species.setSiteClassCd(resultColumns[5]);
              species.setTechnQualityCd(resultColumns[6]);
              species.setVolume(ParseHelper.parseFloat(resultColumns[7]));
              species.setStoreyCd(resultColumns[8]);
              return species;
            }
          }, queryArgs).getResults();
        }
        catch(SQLException e) {
          throw new RuntimeException("Database query error", e);
        }
      }

      @Override
      protected void onPostExecute(List<FStoreySpecies> results) {
        // Cleared first, so each finished query replaces the previous species list.
        mSpeciesAdapter.clear();
        for(int i = 0; i < results.size(); i++) {
          mSpeciesAdapter.add(results.get(i));
        }
        mSearchRunning = false;
        if(getUserVisibleHint()) {
          mForestInfo.setProgressBarIndeterminateVisibility(false);
        }
      }

      @Override
      protected void onCancelled() {
        mSearchRunning = false;
        if(getUserVisibleHint()) {
          mForestInfo.setProgressBarIndeterminateVisibility(false);
        }
      }
    };
    // Kept so that select-none can cancel the most recent load.
    mSpeciesTask = task;

    // The thread pool lets this query run alongside loads on other pages from Honeycomb on.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    else {
      task.execute();
    }
  }
}
