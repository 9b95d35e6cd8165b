/*
 * Shows one table of FLmpObject rows linked to the activity's current arod. onCreateView builds
 * the grid, its columns and a row adapter, then starts an AsyncTask whose raw SQL join reads the
 * objects on a worker thread and fills the adapter on the UI thread. mSearchRunning and the
 * visibility hint decide, during the load and on later visibility changes, whether the activity's
 * shared progress spinner shows.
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

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FLmpObject;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

/**
 * The class-wide suppression covers the executeOnExecutor call, which needs API 11 and is guarded
 * by a version check.
 */
@SuppressLint("NewApi")
public class LmpFragment extends Fragment {
	
	/**
	 * Set in onCreateView; until then setUserVisibleHint leaves the spinner alone.
	 */
	private ForestInfoActivity mForestInfo = null;
	
	private boolean mSearchRunning = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Without a container no view is built and no query is started.
		if (container == null) { return null; }
		
		mForestInfo = (ForestInfoActivity) getActivity();
		
		View root = inflater.inflate(R.layout.forestinfo_1x_table, container, false);
		
		TextView title = (TextView) root.findViewById(R.id.forestinfo_table_title);
		title.setText(R.string.forestinfo_inventory_lmp_title);
		
		TableGridView tableView = (TableGridView) root.findViewById(R.id.forestinfo_table);
		ViewGroup tableHeader = (ViewGroup) root.findViewById(R.id.forestinfo_table_header);
		tableView.setHeaderContainer(tableHeader);		
		
		// A local despite its name; the task below captures it and adds rows once the query
		// returns.
		TableGridAdapter<FLmpObject> mLmpAdapter = tableView.new TableGridAdapter<FLmpObject>(mForestInfo) {

			@Override
			protected String[] prepareData(FLmpObject item) {
				// Seven strings matching lmpColumns. The description joins opis1 and opis2,
				// treating a missing part as empty, so "ab" with a null second part gives "ab",
				// and two nulls give "" instead of null.
				return new String[] {
					item.getNrRlmpLp(),
					item.getTypLmp(),
					item.getSpeciesCd(),
					item.getNrIbl() != null ? item.getNrIbl().toString() : null,
					item.getNrBnl(),
					(item.getOpis1() != null ? item.getOpis1() : "")+(item.getOpis2() != null ? item.getOpis2() : ""),
					item.getRokSkresl() != null ? item.getRokSkresl().toString() : null
				};
			}
			
		};
		
		TableGridColumn[] lmpColumns = new TableGridColumn[] {
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_nr), 60),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_typ), 100),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_species), 50),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_ibl), 120),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_bnl), 120),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_desc), 320),
			new TableGridColumn(getString(R.string.forestinfo_inventory_lmp_year), 60),
		};
		
		mLmpAdapter.setColumns(lmpColumns);
		
		// The spinner is shared by all pages, so only the visible page turns it on.
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		
		mSearchRunning = true;
		
		AsyncTask<Void, Void, List<FLmpObject>> job = new AsyncTask<Void, Void, List<FLmpObject>>() {

			@Override
			protected List<FLmpObject> doInBackground(Void... params) {
				try {
				Dao<FLmpObject, String> lmpDao = mForestInfo.getDb().getDao(FLmpObject.class);
				// Joins objects to their location rows on nr_rlmp_lp and keeps those located in
				// the current arod, bound to ?; an object with several matching location rows
				// yields one result per row.
				GenericRawResults<FLmpObject> raw = lmpDao.queryRaw(
						"SELECT "+
						"f_lmp_object.nr_rlmp_lp,"+
						"f_lmp_object.typ_lmp,"+
						"f_lmp_object.species_cd,"+
						"f_lmp_object.nr_ibl,"+
						"f_lmp_object.nr_bnl,"+
						"f_lmp_object.opis1,"+
						"f_lmp_object.opis2,"+
						"f_lmp_object.rok_skresl "+
						"FROM f_lmp_object,f_lmp_loc_object WHERE "+
						"f_lmp_object.nr_rlmp_lp=f_lmp_loc_object.nr_rlmp_lp AND "+
						"f_lmp_loc_object.arodes_int_num=?",
				
						new RawRowMapper<FLmpObject>() {
							
							@Override
							public FLmpObject mapRow(String[] columnNames, String[] resultColumns) {
								// Indexes follow the SELECT list; nr_ibl and rok_skresl are parsed
								// to integers, the rest stay text.
								FLmpObject result = new FLmpObject();
								result.setNrRlmpLp(resultColumns[0]);
								result.setTypLmp(resultColumns[1]);
								result.setSpeciesCd(resultColumns[2]);
								result.setNrIbl(ParseHelper.parseInt(resultColumns[3]));
								result.setNrBnl(resultColumns[4]);
								result.setOpis1(resultColumns[5]);
								result.setOpis2(resultColumns[6]);
								result.setRokSkresl(ParseHelper.parseInt(resultColumns[7]));
								return result;
							}
							
						}, 
						mForestInfo.getArod().getId().toString());
				return raw.getResults();
				} catch(SQLException e) {
					// doInBackground cannot throw checked exceptions, so the SQL failure is
					// rethrown unchecked.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override 
			protected void onPostExecute(List<FLmpObject> result) {
				// Runs on the UI thread, where the adapter may be changed, and only then clears
				// the flag.
				for (int i = 0; i < result.size(); i++) {
					mLmpAdapter.add(result.get(i));
				}
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
			
		};
		
		// executeOnExecutor exists only from API 11; the thread pool lets this load run alongside
		// other pages' tasks.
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
		// The pager may call this before onCreateView; a visible page with a load running shows
		// the spinner, every other case hides it.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
}
