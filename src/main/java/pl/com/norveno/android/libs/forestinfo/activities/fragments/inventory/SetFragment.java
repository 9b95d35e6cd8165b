/*
 * Shows in one table the set records whose forest address matches the current arod's address at
 * several levels of detail. onCreateView builds the grid and starts one AsyncTask that runs seven
 * equality queries, from the broadest address level to the full address, and appends all results
 * to the adapter in that order. mSearchRunning, set before the task starts and cleared when it
 * finishes, lets setUserVisibleHint show or hide the activity's progress bar when the page becomes
 * visible or hidden.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FSet;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class SetFragment extends Fragment {
	
	private ForestInfoActivity mForestInfo = null;
	private boolean mSearchRunning = false;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// no container, nothing to show
		if (container == null)
			return null;
		
		// context
		mForestInfo = (ForestInfoActivity) getActivity();
		
		// load layout and find view controls
		View rootView = inflater.inflate(R.layout.forestinfo_1x_table, container, false);
		
		// ************************
		// * TABLE
		// ************
		// title
		((TextView) rootView.findViewById(R.id.forestinfo_table_title)).setText(
				R.string.forestinfo_inventory_set_title);
		// grid view
		TableGridView sparaGrid = (TableGridView) rootView.findViewById(R.id.forestinfo_table);
		// header
		sparaGrid.setHeaderContainer(
				(ViewGroup) rootView.findViewById(R.id.forestinfo_table_header));
		// adapter
		final TableGridAdapter<FSet> sparaAdapter = sparaGrid.new TableGridAdapter<FSet>(mForestInfo) {
			@Override
			protected String[] prepareData(FSet item) {
				return new String[] {
						item.getSetTypeDesc(),
						item.getSetName(),
						item.getAdressForest()
					};
			}
		};
		sparaAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridColumn(getString(R.string.forestinfo_inventory_set_type), 210.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_set_name), 320.f),
				new TableGridColumn(getString(R.string.forestinfo_inventory_set_address), 180.f)
			});
		
		// show the progress bar
		if(getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		// Set before the task starts so a visibility change during loading can restore the
		// progress bar.
		mSearchRunning = true;
		AsyncTask<Void,Void,List<FSet>> task = new AsyncTask<Void,Void,List<FSet>>() {
			
			@Override
			protected List<FSet> doInBackground(Void... params) {
				try {
					
					// Collects the results of all seven queries, broadest level first.
					List<FSet> result = new ArrayList<FSet>();
					
					// address prefixes of growing length, padded with this mask
					String filterMask = "  -  - -  -      -    -";
					
					// Each pass keeps a longer prefix of the address and fills the rest from the
					// mask, whose dashes sit at the same positions; the cuts at 3, 6, 8, 11, 18
					// and 23 each fall just after a dash of the mask. Pass 6 matches no case and
					// queries the full address unchanged.
					for (int i = 0; i <= 6; i++) {
						String adressForest = mForestInfo.getArod().getAddressForest();
						switch (i) {
							case 0:
								// Example: the cut at 3 keeps the address's first three
								// characters, through its first dash, then the mask from index 3
								// on, so every later field is blank apart from its dashes.
								adressForest = adressForest.substring(0, 3) + filterMask.substring(3);
								break;
							case 1:
								adressForest = adressForest.substring(0, 6) + filterMask.substring(6);
								break;
							case 2:
								adressForest = adressForest.substring(0, 8) + filterMask.substring(8);
								break;
							case 3:
								adressForest = adressForest.substring(0, 11) + filterMask.substring(11);
								break;
							case 4:
								adressForest = adressForest.substring(0, 18) + filterMask.substring(18);
								break;
							case 5:
								// The mask is 23 characters long, so nothing is appended here;
								// every cut needs an address of at least 23 characters, or
								// substring throws.
								adressForest = adressForest.substring(0, 23) + filterMask.substring(23);
								break;
						}
						// A fresh query builder per pass, since each pass needs its own where
						// clause.
						QueryBuilder<FSet,?> queryBuilder = mForestInfo.getDb()
								.getDao(FSet.class).queryBuilder();
						queryBuilder.where().eq("adress_forest", adressForest);
						result.addAll(queryBuilder.query());
					}
					return result;
				} catch (SQLException e) {
					// A database error is rethrown unchecked on the worker thread, so
					// onPostExecute does not run and the flag stays set.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<FSet> result) {
				// make results
				for (int i = 0; i < result.size(); i++) {
					// Appended in query order, so broader matches are listed before narrower ones.
					sparaAdapter.add(result.get(i));
				}
				// set search running to false
				mSearchRunning = false;
				// hide the progress bar
				if(getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};
		
		// executeOnExecutor needs API level 11
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		
		// return
		return rootView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before onCreateView has set the activity; there is nothing to update
		// then.
		if (mForestInfo == null)
			return;
		// Shows the bar only while this page is visible and loading; any other case hides it.
		if (isVisibleToUser && mSearchRunning)
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		else
			mForestInfo.setProgressBarIndeterminateVisibility(false);
	}
	
}
