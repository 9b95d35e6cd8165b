/*
 * Shows one table of FArodCue rows belonging to the activity's current arod, loaded off the UI
 * thread. onCreateView builds the grid, its columns and a row adapter, then starts an AsyncTask
 * whose query fills the adapter when it returns. The mSearchRunning flag and the fragment's
 * visibility hint decide together whether the activity's shared progress spinner shows, both
 * during the load and when setUserVisibleHint fires later.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCue;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class CueFragment extends Fragment {
	
	/**
	 * Set in onCreateView; until then setUserVisibleHint leaves the spinner alone.
	 */
	private ForestInfoActivity mForestInfo = null;
	
	/**
	 * True from the start of the query until onPostExecute has filled the table.
	 */
	private boolean mSearchRunning = false;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Without a container there is no hierarchy to attach to, so no view is built and no query
		// is started.
		if (container == null) { return null; }
		
		mForestInfo = (ForestInfoActivity) getActivity();
		
		View root = inflater.inflate(R.layout.forestinfo_1x_table, container, false);
		
		TextView title = (TextView) root.findViewById(R.id.forestinfo_table_title);
		title.setText(R.string.forestinfo_inventory_cue_title);
		
		TableGridView tableView = (TableGridView) root.findViewById(R.id.forestinfo_table);
		ViewGroup tableHeader = (ViewGroup) root.findViewById(R.id.forestinfo_table_header);
		tableView.setHeaderContainer(tableHeader);		
		
		TableGridAdapter<FArodCue> cuesAdapter = tableView.new TableGridAdapter<FArodCue>(mForestInfo) {

			@Override
			protected String[] prepareData(FArodCue item) {
				// One string per column, in the same order as cuesColumns; null numeric fields
				// stay null rather than becoming the text "null".
				return new String[] {
					item.getSiteNr() != null ? item.getSiteNr().toString() : null,
					item.getMeasureCd(),
					item.getUrgency(),
					item.getCuttingNr() != null ? item.getCuttingNr().toString() : null,
					item.getCuttingArea() != null ? item.getCuttingArea().toString() : null,
					item.getLargeTimberPerc() != null ? item.getLargeTimberPerc().toString() : null
				};
			}
			
		};
		
		// Six columns, one for each entry prepareData returns and in the same order, each with its
		// header text and a width value.
		TableGridColumn[] cuesColumns = new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_nr), 35),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_group), 90),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_urgency), 40),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_cutting_nr), 40),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_cutting_area), 50),
			new TableGridColumn(getString(R.string.forestinfo_inventory_cue_large_timber_perc), 50),
		};
		
		cuesAdapter.setColumns(cuesColumns);
		
		// The spinner belongs to the activity and is shared by all pages, so only the page the
		// user sees turns it on.
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		mSearchRunning = true;
		
		AsyncTask<Void, Void, List<FArodCue>> job = new AsyncTask<Void, Void, List<FArodCue>>() {

			@Override
			protected List<FArodCue> doInBackground(Void... params) {
				try {
				// Reads the rows whose arodes_int_num matches the current arod, sorted ascending
				// by cue_rank_order, on a worker thread so the UI stays responsive.
				return mForestInfo.getDb().getDao(FArodCue.class)
					.queryBuilder()
					.orderBy("cue_rank_order", true)		
					.where()
					.eq("arodes_int_num", mForestInfo.getArod().getId())
					.query();
				} catch(SQLException e) {
					// doInBackground cannot throw checked exceptions, so the SQL failure is
					// rethrown unchecked.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override 
			protected void onPostExecute(List<FArodCue> result) {
				// Runs on the UI thread, where the adapter may be changed, and only then clears
				// the flag.
				for (int i = 0; i < result.size(); i++) {
					cuesAdapter.add(result.get(i));
				}
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
			
		};
		
		// executeOnExecutor exists only from API 11, hence the version check and @SuppressLint;
		// the thread pool lets this load run alongside other tasks instead of waiting on the
		// serial default executor.
		if (Build.VERSION.SDK_INT >= 11) {
			job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			job.execute();
		}
		
		return root;

	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager may call this before onCreateView has set mForestInfo. A visible page with a
		// load still running shows the spinner; every other case hides it, so a page that turns
		// invisible gives up the spinner.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
}
