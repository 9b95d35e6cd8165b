/*
 * Shows a table of rows for the entries selected in the parent SzacFragment, loaded from the
 * database off the UI thread. Selection changes arrive through onSzacSelectionChanged and post
 * mSearchRunnable to mHandler, either at once or after ForestInfoActivity.SELECTION_DELAY. That
 * runnable starts an AsyncTask which builds a raw SQL query, maps each row to AcSwsp or AcUdzPrj,
 * and turns those into ParcelData string rows. On completion the adapter is cleared, its columns
 * are rebuilt from the parent's selected type, and the rows are filled in. mSearchGeneration
 * discards results of superseded queries, and mSearchRunning together with the user-visible hint
 * drives the activity's indeterminate progress indicator.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSwsp;
import pl.com.norveno.android.libs.forestinfo.data.models.AcUdzPrj;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ParcelFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

	private ForestInfoActivity mForestInfo = null;
	private SzacFragment mSzac = null;
	private TableGridView mParcelGrid;
	private TableGridView.TableGridAdapter<ParcelData> mParcelAdapter = null;
	/**
	 * Set at the start of requestParcelData and cleared only when a current (not superseded)
	 * result has been applied; setUserVisibleHint reads it to decide whether progress should be
	 * shown.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Incremented on each request, and each task keeps its own copy; with overlapping requests 1
	 * and 2, only task 2 updates the grid, even if task 1 finishes last.
	 */
	private int mSearchGeneration = 0;

	/**
	 * Bound to the looper of the thread that constructs the fragment, so requestParcelData runs on
	 * that thread when posted.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A single shared instance, so removeCallbacks can drop a pending run before a new one is
	 * posted, leaving at most one queued.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestParcelData();
		}
	};

	/**
	 * One grid row held as display strings: lok is the row id returned by getItemId, and the other
	 * fields become cells through prepareData. For rows built from AcUdzPrj only gat, s2ka and
	 * s2kb are set; the rest stay null.
	 */
	private class ParcelData {
		public String lok;
		public String gat;
		public String s2ka;
		public String s2kb;
		public String wd;
		public String s2;
		public String s2b;
		public String s3a;
		public String s4;
		public String m;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		if (root == null) {
			// Currently in a layout without a container, so no reason to create our view.
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();
		// The parent must be a SzacFragment; it supplies the selection, colors and method type
		// used throughout this class.
		mSzac = (SzacFragment) getParentFragment();
		View view = inflater.inflate(R.layout.forestinfo_lower_tab_table, root, false);
		mParcelGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_tab_table);
		mParcelGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_header));
		mParcelGrid.setRowColorMode(2);
		// The adapter is an inner class of TableGridView, hence the mParcelGrid.new form;
		// prepareData returns nine cells in the same order as the "S" column set declared in
		// updateColumns.
		mParcelAdapter = mParcelGrid. new TableGridAdapter<ParcelData>(this.mForestInfo){
			@Override
			protected String[] prepareData(ParcelData item) {
				String[] data = { item.gat,
						item.s2ka,
						item.s2kb,
						item.wd,
						item.s2,
						item.s2b,
						item.s3a,
						item.s4,
						item.m };
				return data;
			}

			protected String getItemId(ParcelData item) {
				return item.lok;
			}
		};
		// Needs mSzac assigned above, since getSzacMethodType reads the parent's selected type.
		updateColumns(mForestInfo);

		return view;
	}

	private String getSzacMethodType(){
		return mSzac.getSelectedSzacType();
	}

	/**
	 * Clears the rows, then picks one of three column sets by the parent's selected type: "S"
	 * gives nine columns, "M" the first three of those, and any other value three columns with the
	 * obl_prj headings and wider widths. When the activity is null or finishing, the rows are
	 * cleared but the columns are left as they were, and no getString call is made.
	 */
	private void updateColumns(Activity activity){
		mParcelAdapter.clear();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		//TODO:dynamic column size calculation
		if(getSzacMethodType().equals("S")){
			mParcelAdapter.replaceRolumns(new TableGridView.TableGridColumn[] { 
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_gat), 60),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2a_kr), 90),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b_kr), 90),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_wd), 40),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2), 40),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b), 40),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s3a), 40),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s4), 40),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_m), 40)
			});
		} else if(getSzacMethodType().equals("M")){ 
			mParcelAdapter.replaceRolumns(new TableGridView.TableGridColumn[] { 
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_gat), 60),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2a_kr), 90),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b_kr), 90)
			});
		}else{
			mParcelAdapter.replaceRolumns(new TableGridView.TableGridColumn[] { 
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_gat_obl_prj), 100),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2a_kr_obl_prj), 110),
					new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_parcel_s2b_kr_obl_prj), 110)
			});
		}
	}

	@Override
	public void onSzacSelectionChanged(List<String> data, HashMap<String, Integer> colors, boolean update_selection) {
		// Colors are applied at once, even when the data refresh is deferred.
		mParcelGrid.setSelectedColors(colors);
		if (update_selection) {
			// Removing first means only the latest selection change triggers a query.
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			// Debounce frequent selection changes before querying.
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
		}
	}

	@Override
	public void onResume() {
		// Registering here and unregistering in onPause limits callbacks to the resumed state.
		mSzac.addSzacSelectionChangedListener(this);
		List<String> szac = mSzac.getSelectedSzac();
		mParcelGrid.setSelectedColors(mSzac.getSelectedColors());
		// With no selection nothing is queried, and the grid is emptied.
		if (szac.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			mParcelAdapter.clear();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mSzac.removeSzacSelectionChangedListener(this);
		// Drops any pending run so no new query starts while paused; a task already running still
		// completes and applies its result.
		mHandler.removeCallbacks(mSearchRunnable);
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mForestInfo == null) {
			return;
		}
		if (isVisibleToUser && mSearchRunning) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		} else {
			mForestInfo.setProgressBarIndeterminateVisibility(false);
		}
	}

	@SuppressLint("NewApi")
	private void requestParcelData() {
		mSearchRunning = true;
		final int generation = ++mSearchGeneration;
		if (getUserVisibleHint()) {
			// Run progress only when visible.
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}

		AsyncTask<Void, Void, List<ParcelData>> task = new AsyncTask<Void, Void, List<ParcelData>>() {
			@Override
			protected List<ParcelData> doInBackground(Void... arg0) {
				List<Object> result_raw= new ArrayList<Object>();
				try{

					// Read on the background thread straight from the parent fragment.
					List<AcLok> selectedSzac = mSzac.getSelectedSzacData();
					String selectedLokKeys = "";
					// Builds a quoted, comma-separated list for IN(...); for example, lok values
					// 101 and 102 give "101","102".
					for(int i=0; i<selectedSzac.size(); i++){
						selectedLokKeys += "\""+selectedSzac.get(i).getLok().toString()+"\"";
						if(i<selectedSzac.size()-1){
							selectedLokKeys+=",";
						}
					}

					// The query shape is taken from the first selected entry only; an empty
					// selection leaves "" and falls through to the ac_udz_prj query.
					String szacMethodType="";
					if((selectedSzac != null) && (selectedSzac.size()>0)){
						szacMethodType = selectedSzac.get(0).getTypSzac();
					}
					String query="";
					// "S" and "M" share one ac_swsp query; they differ only in how many columns
					// mapRow reads.
					if(szacMethodType.equals("S") || szacMethodType.equals("M")){
						query= "SELECT ac_lok.typ_szac," +
								"ac_swsp.gat_kod,ac_lok.lok,ac_swsp.s2a_kr,ac_swsp.s2b_kr,ac_swsp.wd,ac_swsp.s2,ac_swsp.s2b,ac_swsp.s3a,ac_swsp.s4,ac_swsp.m " +
								"FROM ac_lok INNER JOIN ac_swsp " +
								"ON ac_swsp.lok=ac_lok.lok " +
								"AND ac_lok.lok IN("+selectedLokKeys+") " +
								"ORDER BY ac_lok.lok";
					}else{
						// Column positions here are 0 typ_szac, 1 gat_kod_o, 2 gat_kod_p, 3 to 6
						// the s2a/s2b obl and prj values, 7 lok and 8 gat_kod; the "Z" branch of
						// mapRow reads them by these indexes.
						query= "SELECT ac_lok.typ_szac," +
								"ac_udz_prj.gat_kod_o,ac_udz_prj.gat_kod_p,ac_udz_prj.s2a_kr_obl,ac_udz_prj.s2a_kr_prj,ac_udz_prj.s2b_kr_obl,ac_udz_prj.s2b_kr_prj," +
								"ac_lok.lok,ac_udz_prj.gat_kod " +
								"FROM ac_lok INNER JOIN ac_udz_prj " +
								"ON ac_udz_prj.lok=ac_lok.lok " +
								"AND ac_lok.lok IN("+selectedLokKeys+") " +
								"ORDER BY ac_lok.lok";
					}

					// The AcUdzPrj DAO serves only to run raw SQL. The mapper chooses the object
					// type per row from column 0 (typ_szac), so the SELECT column order must match
					// the indexes below.
					result_raw = mForestInfo.getDb().getDao(AcUdzPrj.class).queryRaw(query, new RawRowMapper<Object>() {     
						@Override
						public Object mapRow(String[] columnNames, String[] resultColumns) {
							if(resultColumns[0]!=null){
								if(resultColumns[0].equals("S")){
									AcSwsp ret = new AcSwsp();
									ret.setLok(ParseHelper.parseLong(resultColumns[2]));
									ret.setGatKod(resultColumns[1]);
									ret.setS2aKr(ParseHelper.parseInt(resultColumns[3]));
									ret.setS2bKr(ParseHelper.parseInt(resultColumns[4]));
									ret.setWd(ParseHelper.parseInt(resultColumns[5]));
									ret.setS2(ParseHelper.parseInt(resultColumns[6]));
									ret.setS2b(ParseHelper.parseInt(resultColumns[7]));
									ret.setS3a(ParseHelper.parseInt(resultColumns[8]));
									ret.setS4(ParseHelper.parseInt(resultColumns[9]));
									ret.setM(ParseHelper.parseInt(resultColumns[10]));
									return ret;
								}else if(resultColumns[0].equals("M")){
									AcSwsp ret = new AcSwsp();
									ret.setLok(ParseHelper.parseLong(resultColumns[2]));
									ret.setGatKod(resultColumns[1]);
									ret.setS2aKr(ParseHelper.parseInt(resultColumns[3]));
									ret.setS2bKr(ParseHelper.parseInt(resultColumns[4]));
									return ret;
								}else if(resultColumns[0].equals("Z")){
									AcUdzPrj ret = new AcUdzPrj();
									ret.setGatKodO(resultColumns[1]);
									ret.setGatKodP(resultColumns[2]);
									ret.setS2aKrObl(ParseHelper.parseInt(resultColumns[3]));
									ret.setS2aKrPrj(ParseHelper.parseInt(resultColumns[4]));
									ret.setS2bKrObl(ParseHelper.parseInt(resultColumns[5]));
									ret.setS2bKrPrj(ParseHelper.parseInt(resultColumns[6]));
									ret.setLok(ParseHelper.parseLong(resultColumns[7]));
									ret.setGatKod(resultColumns[8]);
									return ret;
								}
							}
							// Rows whose typ_szac is null or not "S", "M" or "Z" map to null; the
							// instanceof checks below then skip them.
							return null;
						}
					}).getResults();
				} catch (SQLException e) {
					// Wrapped unchecked, so a database error leaves doInBackground by exception
					// instead of returning a list.
					throw new RuntimeException("Database query error", e);
				}

				// Converts the mapped objects into display rows in query order, which is ordered
				// by lok.
				List<ParcelData> result = new ArrayList<ParcelData>();
				for(int i=0; i<result_raw.size(); i++){
					if (result_raw.get(i) instanceof AcUdzPrj) {
						AcUdzPrj acUdzPrj = (AcUdzPrj) result_raw.get(i);
						ParcelData item = new ParcelData();
						item.lok = acUdzPrj.getLok().toString();
						// gat shows "O/P" only when both codes exist and differ. For example, "A"
						// and "B" give "A/B", while "A" and "A" give "A". Otherwise it is the O
						// code, which is null when only P exists.
						item.gat = ((acUdzPrj.getGatKodO()!=null) && (acUdzPrj.getGatKodP()!=null) && !acUdzPrj.getGatKodO().equals(acUdzPrj.getGatKodP()))?acUdzPrj.getGatKodO()+"/"+acUdzPrj.getGatKodP():acUdzPrj.getGatKodO();
						// Both present gives "12/15". Otherwise whichever value exists is shown,
						// and the cell stays null when both are missing.
						item.s2ka = ((acUdzPrj.getS2aKrObl()!=null) && (acUdzPrj.getS2aKrPrj()!=null))?acUdzPrj.getS2aKrObl()+"/"+acUdzPrj.getS2aKrPrj():(acUdzPrj.getS2aKrPrj()!=null?String.valueOf(acUdzPrj.getS2aKrPrj()):(acUdzPrj.getS2aKrObl()!=null?String.valueOf(acUdzPrj.getS2aKrObl()):null));
						// Same rule as s2ka, applied to the S2bKrObl and S2bKrPrj pair; for
						// example, a Prj of 7 with no Obl gives "7".
						item.s2kb = ((acUdzPrj.getS2bKrObl()!=null) && (acUdzPrj.getS2bKrPrj()!=null))?acUdzPrj.getS2bKrObl()+"/"+acUdzPrj.getS2bKrPrj():(acUdzPrj.getS2bKrPrj()!=null?String.valueOf(acUdzPrj.getS2bKrPrj()):(acUdzPrj.getS2bKrObl()!=null?String.valueOf(acUdzPrj.getS2bKrObl()):null));
						result.add(item);
						continue;
					} 
					if (result_raw.get(i) instanceof AcSwsp) {
						AcSwsp acSwsp = (AcSwsp) result_raw.get(i);
						ParcelData item = new ParcelData();
						item.lok=acSwsp.getLok().toString();
						item.gat=acSwsp.getGatKod();
						// Missing values become null cells, not the string "null".
						item.s2ka=acSwsp.getS2aKr()!=null?acSwsp.getS2aKr().toString():null;
						item.s2kb=acSwsp.getS2bKr()!=null?acSwsp.getS2bKr().toString():null;
						item.wd=acSwsp.getWd()!=null?acSwsp.getWd().toString():null;
						item.s2=acSwsp.getS2()!=null?acSwsp.getS2().toString():null;
						item.s2b=acSwsp.getS2b()!=null?acSwsp.getS2b().toString():null;
						item.s3a=acSwsp.getS3a()!=null?acSwsp.getS3a().toString():null;
						item.s4=acSwsp.getS4()!=null?acSwsp.getS4().toString():null;
						item.m=acSwsp.getM()!=null?acSwsp.getM().toString():null;
						result.add(item);
						continue;
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<ParcelData> result) {
				// A newer query has started since this one, so its result is outdated.
				if (generation != mSearchGeneration) {
					return;
				}
				mParcelAdapter.clear();
				// Columns follow the parent's selected type at completion time, which may differ
				// from when the query started.
				updateColumns(mForestInfo);
				for (int i = 0; i < result.size(); i++) {
					mParcelAdapter.add(result.get(i));
				}
				// Cleared only by the current generation, so progress stays on while a newer query
				// is pending.
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};

		// From Honeycomb on, plain execute() runs AsyncTasks one at a time; the thread pool lets
		// this query run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		}else{
			task.execute();
		}
	}
}
