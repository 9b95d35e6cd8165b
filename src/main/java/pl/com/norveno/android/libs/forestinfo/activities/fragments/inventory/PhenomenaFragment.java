/*
 * Lists the phenomena recorded for the activity's current arod in a single table. onCreateView
 * builds the grid and its adapter, sets mSearchRunning, shows the activity's spinner if this page
 * is visible, and starts a background query sorted by rank order ascending. onPostExecute appends
 * the rows, clears the flag and hides the spinner. setUserVisibleHint reads the flag so the shared
 * spinner follows this page's visibility while the query runs.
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
import pl.com.norveno.android.libs.forestinfo.data.models.FArodPhenomena;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class PhenomenaFragment extends Fragment {

	/**
	 * Set in onCreateView; null before it, which setUserVisibleHint checks.
	 */
	private ForestInfoActivity mForestInfo = null;

	/**
	 * True from query start until onPostExecute; decides whether the spinner reappears when this
	 * page becomes visible.
	 */
	private boolean mSearchRunning = false;

	public PhenomenaFragment() {
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nowhere to attach the layout, so no view is built and no
		// query starts.
		if (container == null) {
			return null;
		}
		
		mForestInfo = (ForestInfoActivity) getActivity();

		View fragment = inflater.inflate(R.layout.forestinfo_1x_table, container, false);
		
		((TextView) fragment.findViewById(R.id.forestinfo_table_title)).setText(R.string.forestinfo_inventory_phenomena_title);

		TableGridView phenomenaGrid = (TableGridView) fragment.findViewById(R.id.forestinfo_table);
		phenomenaGrid.setHeaderContainer((ViewGroup) fragment.findViewById(R.id.forestinfo_table_header));

		TableGridAdapter<FArodPhenomena> phenomenaAdapter = phenomenaGrid.new TableGridAdapter<FArodPhenomena>(mForestInfo) {
			@Override
			protected String[] prepareData(FArodPhenomena item) {
				// The species column shows the species code, falling back to the plant code when
				// it is null; other nullable numbers stay null rather than "null".
				return new String[] {
					item.getPhenRankOrder() != null ? item.getPhenRankOrder().toString() : null,
					item.getPhenomenaCd(),
					item.getSpeciesCd() != null ? item.getSpeciesCd() : item.getPlantCd(),
					item.getNatureMonFl(),
					item.getLocationCd(),
					item.getPhenArea() != null ? item.getPhenArea().toString() : null,
					item.getPhenNum() != null ? item.getPhenNum().toString() : null
				};
			}
		};

		phenomenaAdapter.setColumns(new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_nr), 40f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_phenomena), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_species), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_nature_mon), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_location), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_area), 90f),
			new TableGridColumn(getString(R.string.forestinfo_inventory_phenomena_num), 90f),
		});
		
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		mSearchRunning = true;
		
		AsyncTask<Void, Void, List<FArodPhenomena>> phenomenaTask = new AsyncTask<Void, Void, List<FArodPhenomena>>() {
			@Override
			protected List<FArodPhenomena> doInBackground(Void... params) {
				try {
					// Needs a current arod on the activity; rows come back sorted ascending by
					// phen_rank_order.
					return mForestInfo.getDb().getDao(FArodPhenomena.class).queryBuilder().orderBy("phen_rank_order", true).where().eq("arodes_int_num", mForestInfo.getArod().getId()).query();
				}
				catch (SQLException e) {
					// Rethrown unchecked on the background thread, so onPostExecute does not run
					// and the flag stays set.
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<FArodPhenomena> phenomenas) {
				// Rows are appended to the adapter created in onCreateView.
				for (int i = 0, size = phenomenas.size(); i < size; i++) {
					phenomenaAdapter.add(phenomenas.get(i));
				}
				mSearchRunning = false;
				// The spinner is shared with other pages, so it is only touched while this page is
				// visible.
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};
		// From API 11 the thread-pool executor lets this run alongside other pages' tasks instead
		// of queuing on the serial default.
		if (Build.VERSION.SDK_INT >= 11) {
			phenomenaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			phenomenaTask.execute();
		}
		
		return fragment;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Can be called before onCreateView, while mForestInfo is still null.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			}
			else {
				// Hiding the page hides the spinner; returning while the query still runs shows it
				// again.
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
