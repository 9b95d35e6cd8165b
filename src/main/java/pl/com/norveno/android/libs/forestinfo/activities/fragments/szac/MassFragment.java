/*
 * Loads the mass rows for the lok entries selected in the parent SzacFragment and shows them in a
 * six-column table, with sum, grub and intensity summary fields above it. onResume registers this
 * fragment as a selection listener, and each selection change posts mSearchRunnable through
 * mHandler, either at once or after ForestInfoActivity.SELECTION_DELAY. The runnable calls
 * requestMassData. That method starts an AsyncTask whose doInBackground queries the database,
 * folds adjacent rows into MassData items and works out the summary strings; onPostExecute then
 * fills the adapter and the text views on the main thread. onPause cancels the task and
 * unregisters the listener. mSearchRunning and the user-visible hint together decide whether the
 * activity's progress spinner is shown.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment.SzacSelectionChangedListener;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcMasy2;
import pl.com.norveno.android.libs.forestinfo.data.models.AcMasyPrj;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

/**
 * Receives selection changes from the parent SzacFragment once onResume has registered it, and
 * stops receiving them in onPause.
 */
public class MassFragment extends Fragment implements SzacSelectionChangedListener {

	private ForestInfoActivity mForestInfo = null;
	private SzacFragment mSzac = null;
	private TableGridAdapter<MassData> mMassAdapter = null;
	/**
	 * Set when requestMassData starts and cleared by onPostExecute or onPause, so
	 * setUserVisibleHint can show the spinner again if the user returns to this page mid-load.
	 */
	private boolean mSearchRunning = false;

	private TableGridView mMassGrid;
	private TextView sumTextViewLabel;
	private TextView grubTextViewLabel;
	private TextView intensTextViewLabel;
	private TextView sumTextView;
	private TextView grubTextView;
	private TextView intensTextView;
	/**
	 * The load currently in flight. Each new request cancels it before replacing it, and onPause
	 * nulls it.
	 */
	private AsyncTask<Void, Void, List<MassData>> asyncTask; 

	/**
	 * The no-argument Handler uses the looper of the thread that builds the fragment, so the
	 * runnable, and with it the start of each load, runs on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Kept as a single instance so removeCallbacks can find and drop a pending copy before another
	 * one is posted.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			requestMassData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is built, and every view field stays null.
		if (container == null) {
			return null;
		}

		// These casts assume the host activity is a ForestInfoActivity and the parent fragment is
		// a SzacFragment; any other host throws ClassCastException here.
		mForestInfo = (ForestInfoActivity) getActivity();
		mSzac = (SzacFragment) getParentFragment();
		View v = inflater.inflate(R.layout.forestinfo_mass_lower_tab_table, container, false);
		sumTextViewLabel = (TextView) v.findViewById(R.id.forestinfo_szac_mass_summary_sum_label);
		grubTextViewLabel = (TextView) v.findViewById(R.id.forestinfo_szac_mass_summary_grub_label);
		intensTextViewLabel = (TextView) v.findViewById(R.id.forestinfo_szac_mass_summary_intens_label);
		sumTextView = (TextView) v.findViewById(R.id.forestinfo_szac_mass_summary_sum_value);
		grubTextView = (TextView) v.findViewById(R.id.forestinfo_szac_mass_summary_grub_value);
		intensTextView = (TextView) v.findViewById(R.id.forestinfo_szac_mass_summary_intens_value);
		mMassGrid = (TableGridView) v.findViewById(R.id.forestinfo_lower_tab_table);
		mMassGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_lower_tab_table_header));
		mMassGrid.setRowColorMode(2);
		// TableGridAdapter is an inner class of TableGridView, hence the qualified new.
		// prepareData returns the six cells in the same order as the columns defined in
		// updateColumns, and each row's item id is its lok string.
		mMassAdapter = mMassGrid.new TableGridAdapter<MassData>(mForestInfo) {
			@Override
			protected String[] prepareData(MassData value) {
				return new String[] {
						value.gatKod,
						value.sort,
						value.gr24,
						value.gr25_34,
						value.gr35,
						value.klDlug,
				};
			}
			@Override
			protected String getItemId(MassData item) {
				return item.lok;
			}			
		};
		// Both calls read the parent's selected type, so the zero placeholders and the column
		// headers match the current type from the start.
		clearFields();
		updateColumns(mForestInfo);
		return v;
	}

	/**
	 * Clears the rows first, because a column set for one type must not keep rows shaped for
	 * another. If the activity is missing or finishing it returns with the table empty and the
	 * headers unchanged. Type "Z" gets the OP labels and the por_kl_grub headers, and every other
	 * type gets the plain ones; the widths are 60 and 90 for both.
	 */
	private void updateColumns(Activity activity) {
		mMassAdapter.clear();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (getSzacMethodType().equals("Z")) {
            sumTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_sumOP);
            grubTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_grubOP);
            intensTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_intensOP);
            mMassAdapter.replaceRolumns(new TableGridColumn[] {
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_gat), 60.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_sort), 60.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_por_kl_grub_1), 90.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_por_kl_grub_2), 90.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_por_kl_grub_3), 90.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_dlug), 60.0f),
            });
        } else {
            sumTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_sum);
            grubTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_grub);
            intensTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_intens);
            mMassAdapter.replaceRolumns(new TableGridColumn[] {
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_gat), 60.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_sort), 60.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_grub_1), 90.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_grub_2), 90.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_grub_3), 90.0f),
                    new TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_dlug), 60.0f),
            });
        }
	}

	/**
	 * Read afresh on every call rather than cached, so code running inside the background task
	 * sees the type that is current at that moment.
	 */
	private String getSzacMethodType() {
		return mSzac.getSelectedSzacType();		
	}

	@Override
	public void onSzacSelectionChanged(List<String> selectedSzac, HashMap<String, Integer> szacColors, boolean fire) {
		// Resets the summaries to zero and applies the new colors straight away, while the rows
		// are refreshed later by the posted load.
		clearFields();
		mMassGrid.setSelectedColors(szacColors);
		// Removing any pending copy first leaves at most one load queued. For example, three
		// changes arriving within SELECTION_DELAY with fire false lead to a single load, timed
		// from the last change.
		if (fire) {
			// bez opóźnienia
			mHandler.removeCallbacks(mSearchRunnable);
	      	mHandler.post(mSearchRunnable);
		} else {
			// z opóźnieniem
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
		}
	}
	
	/**
	 * A null or empty type, "M" or "S" shows one zero intensity and one zero percentage. Any other
	 * type shows the paired "0/0" form, matching the O/P pairs that onPostExecute writes for that
	 * type.
	 */
	public void clearFields() {
		String method = mSzac.getSelectedSzacType();
		if (StringUtils.isNullOrEmpty(method) || method.equals("M") || method.equals("S")){
			intensTextView.setText("0" + getString(R.string.forestinfo_common_units_m3) + "/" + getString(R.string.forestinfo_common_units_ha) + " 0" + getString(R.string.forestinfo_common_units_percent));
		} else {
			intensTextView.setText("0/0" + getString(R.string.forestinfo_common_units_m3) + "/" + getString(R.string.forestinfo_common_units_ha) + " 0/0" + getString(R.string.forestinfo_common_units_percent));
		}
    	sumTextView.setText("0");
    	grubTextView.setText("0");
    }

	@Override
	public void onResume() {
		// Registers before deciding what to show, so a change that arrives after this point still
		// reaches the fragment. A non-empty selection is loaded at once, with no delay, and an
		// empty one just resets the fields and rows.
		mSzac.addSzacSelectionChangedListener(this);
		List<String> selectedSzac = mSzac.getSelectedSzac();
		mMassGrid.setSelectedColors(mSzac.getSelectedColors());
		if (selectedSzac.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
	      	mHandler.post(mSearchRunnable);
		} else {
			clearFields();
			mMassAdapter.clear();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// A cancelled AsyncTask never reaches onPostExecute, so the running flag is cleared here
		// instead. The spinner is hidden only when the page is visible, which is the same
		// condition under which it was shown.
		if (asyncTask != null){
			asyncTask.cancel(true);
			asyncTask = null;
			mSearchRunning = false;
			if (getUserVisibleHint()) {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
		// Unregistering and dropping the pending runnable together keep any load from starting
		// while the fragment is paused.
		mSzac.removeSzacSelectionChangedListener(this);
		mHandler.removeCallbacks(mSearchRunnable);
		super.onPause();
	}

	/**
	 * Before onCreateView has run, mForestInfo is still null and the spinner is left alone. After
	 * that the spinner is shown only if this page is visible and a load is running, and it is
	 * hidden in every other case.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Cancels the previous task before starting a new one, so results from an older selection
	 * cannot reach onPostExecute and overwrite newer ones.
	 */
	@SuppressLint("NewApi")
	private void requestMassData() {
		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
		asyncTask = new AsyncTask<Void, Void, List<MassData>>() {

			// Per-task summary strings: doInBackground sets them and onPostExecute reads them. A
			// value that was never set is displayed as "0".
			private String sumaOP;
			private String sumaGrubOP;
			private String intensO;
			private String intensP;
			private String intensOPerc;
			private String intensPPerc;

			@Override
			protected List<MassData> doInBackground(Void... params) {
				// raw starts empty and sums starts as an empty array, so the size and length
				// checks further down still work when a query is skipped.
				List<Object> raw = new ArrayList<Object>();
				String[] sums = {};
				try {
					List<AcLok> szac = mSzac.getSelectedSzacData();
					String whereCond = "";
					// Builds a comma-separated list of quoted lok values; for example, loks 5 and
					// 7 give "5","7" for the IN() clauses below.
					for (int i = 0; i < szac.size(); ++i) {
						whereCond += "\"" + szac.get(i).getLok().toString() + "\"";
						if (i < szac.size()-1) {
							whereCond += ",";
						}
					}
					AcMasy2 masy2 = new AcMasy2();
					// Both UNION ALL branches fill nine columns in the same positions. The
					// ac_masy2 branch puts masa in column 8 and NULL in 5 and 6, while the
					// ac_masy_prj branch puts masa_prop and masa_obl in 5 and 6 and NULL in 8.
					// mapRow relies on these positions, and the merge loop relies on the ORDER BY
					// keeping matching rows adjacent.
					String query = "SELECT ac_lok.typ_szac,ac_masy2.gat_kod,ac_masy2.kl_grub,ac_masy2.kl_dlug,ac_masy2.sortyment,NULL,NULL,ac_lok.lok,ac_masy2.masa" +
							" FROM ac_lok INNER JOIN ac_masy2 ON ac_masy2.lok=ac_lok.lok AND ac_masy2.lok IN(" + whereCond + ")" + 
							" UNION ALL " +
							" SELECT ac_lok.typ_szac,ac_masy_prj.gat_kod,ac_masy_prj.kl_grub,ac_masy_prj.kl_dlug,ac_masy_prj.sortyment,ac_masy_prj.masa_prop,ac_masy_prj.masa_obl,ac_lok.lok,NULL" +
							" FROM ac_lok INNER JOIN ac_masy_prj ON ac_masy_prj.lok=ac_lok.lok AND ac_masy_prj.lok IN(" + whereCond + ")" + 
							" ORDER BY ac_lok.typ_szac,ac_lok.lok,ac_masy2.gat_kod,ac_masy2.sortyment,ac_masy2.kl_dlug";
					raw = mForestInfo.getDb().getDao(AcMasy2.class).queryRaw(query, new RawRowMapper<Object>() {
		                @Override
		                public Object mapRow(String[] columnNames, String[] resultColumns) {
		                	// Column 0 picks the model: "S" or "M" gives an AcMasy2 and "Z" gives
		                	// an AcMasyPrj. Any other value, or null, adds a null element, which
		                	// fails both instanceof tests in the loop and so produces no table
		                	// row.
		                	if (resultColumns[0] != null) {
		                		if (resultColumns[0].equals("S") || resultColumns[0].equals("M")){
		                			AcMasy2 masy = new AcMasy2();
		                			masy.setGatKod(resultColumns[1]);
		                			masy.setKlGrub(resultColumns[2]);
		                			masy.setKlDlug(resultColumns[3]);
		                			masy.setSortyment(resultColumns[4]);
		                			masy.setMasa(ParseHelper.parseFloat(resultColumns[8]));
		                			masy.setLok(ParseHelper.parseLong(resultColumns[7]));
		                			return masy;
		                		} else if (resultColumns[0].equals("Z")) {
		                			AcMasyPrj masy = new AcMasyPrj();
		                			masy.setGatKod(resultColumns[1]);
		                			masy.setKlGrub(resultColumns[2]);
		                			masy.setKlDlug(resultColumns[3]);
		                			masy.setSortyment(resultColumns[4]);
		                			masy.setMasaProp(ParseHelper.parseFloat(resultColumns[5]));
		                			masy.setMasaObl(ParseHelper.parseFloat(resultColumns[6]));
		                			masy.setLok(ParseHelper.parseLong(resultColumns[7]));
		                			return masy;
		                		}
		                	}
		                	return null;
		                }
		            }).getResults();
					// The summary queries run only when at least one mass row was found; otherwise
					// every summary field stays null.
					if (raw.size() > 0) {
						String arod_address_forest = mForestInfo.getArod().getAddressForest();
						String arod_id_str = String.valueOf(mForestInfo.getArod().getId());
						// For types "M" and "S", sums[0] is the total f_storey_species volume for
						// the arod id. For other types it is that volume multiplied by sub_area,
						// taken over the arod's forest address and leaving out the listed storey
						// codes.
						if (getSzacMethodType().equals("M") || getSzacMethodType().equals("S")) {
							sums = mForestInfo.getDb().getDao(FStoreySpecies.class)
							  		.queryRaw("SELECT SUM(volume) FROM f_storey_species WHERE arodes_int_num='" + arod_id_str + "'")
							  		.getFirstResult(); 
						} else {
							sums = mForestInfo.getDb().getDao(FArodes.class)
									.queryRaw("select sum(f_storey_species.volume)*f_subarea.sub_area as suma_wydz" +
											" from f_arodes " +
											" inner join f_subarea on f_arodes.arodes_int_num = f_subarea.arodes_int_num" +
											" inner join f_arod_storey on f_subarea.arodes_int_num = f_arod_storey.arodes_int_num" +
											" inner join f_storey_species on f_arod_storey.arodes_int_num = f_storey_species.arodes_int_num and f_arod_storey.storey_cd = f_storey_species.storey_cd" +
											" where f_arod_storey.storey_cd not in ('ZAKRZEW', 'ZADRZEW', 'NAL', 'SAMOS', 'PRZEST') AND f_arodes.adress_forest=?", arod_address_forest).getFirstResult();
							
							// Returns two one-column rows: the masa_obl total first and the
							// masa_prop total second, both leaving out sortyment values that start
							// with "M".
							List<String[]> sumaOP = mForestInfo.getDb().getDao(AcMasyPrj.class)
									.queryRaw("SELECT sum(masa_obl) FROM ac_masy_prj WHERE sortyment NOT LIKE 'M%' AND ac_masy_prj.lok IN (" + whereCond + ") UNION ALL " +
									"SELECT sum(masa_prop) FROM ac_masy_prj WHERE sortyment NOT LIKE 'M%' AND ac_masy_prj.lok IN (" + whereCond + ")").getResults();
							// A null total becomes "0"; for example, totals 12.5 and null give
							// "12.5/0".
							this.sumaGrubOP = (((String[])sumaOP.get(0))[0] == null ? "0" : ((String[])sumaOP.get(0))[0]) + "/" + (((String[])sumaOP.get(1))[0] == null ? "0" : ((String[])sumaOP.get(1))[0]);
							// Totals masa_obl and masa_prop over the "Z" rows that belong to this
							// arod, and reads pow_zred as a float.
							String[] areaInfoPrj = mForestInfo.getDb().getDao(AcMasyPrj.class)
																.queryRaw("select sum(ac_masy_prj.masa_obl) as masa_obl, sum(ac_masy_prj.masa_prop) as masa_prop, (CAST (ac_opispow.pow_zred AS FLOAT)) as pow_zred" +
																			" from ac_lok inner join ac_masy_prj on ac_lok.lok = ac_masy_prj.lok" +
																			" inner join ac_opispow on ac_lok.lok = ac_opispow.lok" +
																			" where typ_szac = 'Z' and ac_lok.object_ref='" + arod_id_str + "'")
																.getFirstResult();
							// Any missing value leaves the O/P summary fields null, and they then
							// show as "0".
							if(areaInfoPrj != null && areaInfoPrj[0] != null && areaInfoPrj[1] != null && areaInfoPrj[2] != null && sums[0] != null){
								// Each value is rounded up separately; for example, masa_obl 12
								// and masa_prop 7.5 give "12/8". With pow_zred 50 the divisor is
								// 0.5, so the obl intensity is 24. With sums[0] at 48 the obl
								// percentage is 12/48*100 = 25.
								this.sumaOP = String.valueOf((int)Math.ceil(Float.valueOf(areaInfoPrj[0]))) + "/" + String.valueOf((int)Math.ceil(Float.valueOf(areaInfoPrj[1])));
								this.intensO = String.valueOf((int)Math.ceil(Float.valueOf(areaInfoPrj[0]) / (Float.valueOf(areaInfoPrj[2]) / 100)));
								this.intensP = String.valueOf((int)Math.ceil(Float.valueOf(areaInfoPrj[1]) / (Float.valueOf(areaInfoPrj[2]) / 100)));
								this.intensOPerc = String.valueOf((int)Math.ceil((Float.valueOf(areaInfoPrj[0]) / Float.valueOf(sums[0])) * 100));
								this.intensPPerc = String.valueOf((int)Math.ceil((Float.valueOf(areaInfoPrj[1]) / Float.valueOf(sums[0])) * 100));
							}
						}
					}
				} catch (SQLException e) {
					// Wraps the checked SQLException, so the failure leaves doInBackground as an
					// exception rather than as a partial list.
					throw new RuntimeException("Database query error", e);
				}
				
				List<MassData> tempList = new ArrayList<MassData>();

				if (raw.size() > 0) {
					// These sums carry across rows until a group is emitted. sum totals every
					// emitted AcMasy2 group, and sumaOP totals only the groups whose sortyment
					// starts with "S" or "W".
					Float gr24Sum = 0.0f;
					Float gr25_34Sum = 0.0f;
					Float gr35Sum = 0.0f;
					Float gr24SumP = 0.0f;
					Float gr25_34SumP = 0.0f;
					Float gr35SumP = 0.0f;
					Float gr24SumO = 0.0f;
					Float gr25_34SumO = 0.0f;
					Float gr35SumO = 0.0f;
					float sum = 0.0f;
					float sumaOP = 0.0f;
					int size = raw.size();
					for(int i = 0; i < size; i++){
						if (raw.get(i) instanceof AcMasy2){
							// Rows are merged only while they stay adjacent in the query order,
							// which sorts by typ_szac, lok, gat_kod, sortyment and kl_dlug. Consecutive rows with equal
							// lok, gatKod, sortyment and klDlug pile their masses into the three
							// kl_grub buckets. A table row is emitted when the next row differs,
							// has the other type, or is the last one. For example, (lok 5, kl_grub
							// 1, masa 2.0) then (lok 5, kl_grub 3, masa 1.5) with the same other
							// keys give one row with "2.0", "0.0", "1.5".
							AcMasy2 masy = (AcMasy2) raw.get(i);
							// A row missing lok, kl_grub or gat_kod is skipped and leaves the
							// running bucket sums as they were.
							if (masy.getLok() != null && masy.getKlGrub() != null && masy.getGatKod() != null) {
								if (i < size-1 && raw.get(i+1) instanceof AcMasy2){
									AcMasy2 nextMasy = (AcMasy2) raw.get(i+1);
									if (masy.getLok().equals(nextMasy.getLok()) && masy.getGatKod().equals(nextMasy.getGatKod()) && masy.getSortyment().equals(nextMasy.getSortyment()) && masy.getKlDlug().equals(nextMasy.getKlDlug())){
										// A kl_grub value other than "1", "2" or "3" adds nothing
										// to any bucket.
										if (masy.getKlGrub().equals("1")) gr24Sum += masy.getMasa();
										if (masy.getKlGrub().equals("2")) gr25_34Sum += masy.getMasa();
										if (masy.getKlGrub().equals("3")) gr35Sum += masy.getMasa();
									}
									else {
										if (masy.getKlGrub().equals("1")) gr24Sum += masy.getMasa();
										if (masy.getKlGrub().equals("2")) gr25_34Sum += masy.getMasa();
										if (masy.getKlGrub().equals("3")) gr35Sum += masy.getMasa();
										MassData elem = new MassData();
										elem.lok = masy.getLok().toString();
										elem.gatKod = masy.getGatKod();
										elem.sort = masy.getSortyment();
										elem.gr24 = gr24Sum.toString();
										elem.gr25_34 = gr25_34Sum.toString();
										elem.gr35 = gr35Sum.toString();
										elem.klDlug = masy.getKlDlug();
										tempList.add(elem);
										// Each emitted group is added to the grand total once, and
										// added to the S/W subtotal only when its sortyment starts
										// with "S" or "W".
										sum = sum + gr24Sum + gr25_34Sum + gr35Sum;
										if (masy.getSortyment().startsWith("S") || masy.getSortyment().startsWith("W"))
											sumaOP = sumaOP + gr24Sum + gr25_34Sum + gr35Sum;
										// Resetting after each emit starts the next group from
										// zero.
										gr24Sum = 0.0f;
										gr25_34Sum = 0.0f;
										gr35Sum = 0.0f;
									}
								}
								else {
									// This row is the last one, or the next row is an AcMasyPrj,
									// so the group ends here whatever keys follow.
									if (masy.getKlGrub().equals("1")) gr24Sum += masy.getMasa();
									if (masy.getKlGrub().equals("2")) gr25_34Sum += masy.getMasa();
									if (masy.getKlGrub().equals("3")) gr35Sum += masy.getMasa();
									MassData elem = new MassData();
									elem.lok = masy.getLok().toString();
									elem.gatKod = masy.getGatKod();
									elem.sort = masy.getSortyment();
									elem.gr24 = gr24Sum.toString();
									elem.gr25_34 = gr25_34Sum.toString();
									elem.gr35 = gr35Sum.toString();
									elem.klDlug = masy.getKlDlug();
									tempList.add(elem);
									sum = sum + gr24Sum + gr25_34Sum + gr35Sum;
									if (masy.getSortyment().startsWith("S") || masy.getSortyment().startsWith("W"))
										sumaOP = sumaOP + gr24Sum + gr25_34Sum + gr35Sum;
									gr24Sum = 0.0f;
									gr25_34Sum = 0.0f;
									gr35Sum = 0.0f;
								}

							}
						} else if(raw.get(i) instanceof AcMasyPrj) {
							// Groups AcMasyPrj rows with the same adjacency rule, but keeps
							// separate obl and prop sums for each bucket and shows them as
							// "obl/prop"; for example, obl 3.0 and prop 2.5 in bucket "1" give
							// "3.0/2.5". These rows add nothing to sum or sumaOP, and they also
							// need masaObl, masaProp and klDlug to be non-null.
							AcMasyPrj masy = (AcMasyPrj) raw.get(i);
							if (masy.getLok() != null && masy.getKlGrub() != null && masy.getGatKod() != null && masy.getMasaObl() != null && masy.getMasaProp() != null && masy.getKlDlug() != null) {
								if (i < size-1 && raw.get(i+1) instanceof AcMasyPrj){
									AcMasyPrj nextMasy = (AcMasyPrj) raw.get(i+1);
									if (masy.getLok().equals(nextMasy.getLok()) && masy.getGatKod().equals(nextMasy.getGatKod()) && masy.getSortyment().equals(nextMasy.getSortyment()) && masy.getKlDlug().equals(nextMasy.getKlDlug())){
										if (masy.getKlGrub().equals("1") && masy.getMasaObl() != null && masy.getMasaProp() != null) {
											gr24SumO = gr24SumO + masy.getMasaObl();
											gr24SumP = gr24SumP + masy.getMasaProp();
										}
										if (masy.getKlGrub().equals("2") && masy.getMasaObl() != null && masy.getMasaProp() != null) {
											gr25_34SumO = gr25_34SumO + masy.getMasaObl();
											gr25_34SumP = gr25_34SumP + masy.getMasaProp();
										}
										if (masy.getKlGrub().equals("3") && masy.getMasaObl() != null && masy.getMasaProp() != null) {
											gr35SumO = gr35SumO + masy.getMasaObl();
											gr35SumP = gr35SumP + masy.getMasaProp();
										}
									}
									else {
										if (masy.getKlGrub().equals("1")) {
											gr24SumO = gr24SumO + masy.getMasaObl();
											gr24SumP = gr24SumP + masy.getMasaProp();
										}
										if (masy.getKlGrub().equals("2")) {
											gr25_34SumO = gr25_34SumO + masy.getMasaObl();
											gr25_34SumP = gr25_34SumP + masy.getMasaProp();
										}
										if (masy.getKlGrub().equals("3")) {
											gr35SumO = gr35SumO + masy.getMasaObl();
											gr35SumP = gr35SumP + masy.getMasaProp();
										}
										MassData elem = new MassData();
										elem.lok = masy.getLok().toString();
										elem.gatKod = masy.getGatKod();
										elem.sort = masy.getSortyment();
										elem.gr24 = gr24SumO.toString() + "/" + gr24SumP.toString();
										elem.gr25_34 = gr25_34SumO.toString() + "/" + gr25_34SumP.toString();
										elem.gr35 = gr35SumO.toString() + "/" + gr35SumP.toString();
										elem.klDlug = masy.getKlDlug();
										tempList.add(elem);
										gr24SumO = 0.0f;
										gr24SumP = 0.0f;
										gr25_34SumO = 0.0f;
										gr25_34SumP = 0.0f;
										gr35SumO = 0.0f;
										gr35SumP = 0.0f;
									}
								}
								else {
									if (masy.getKlGrub().equals("1")) {
										gr24SumO = gr24SumO + masy.getMasaObl();
										gr24SumP = gr24SumP + masy.getMasaProp();
									}
									if (masy.getKlGrub().equals("2")) {
										gr25_34SumO = gr25_34SumO + masy.getMasaObl();
										gr25_34SumP = gr25_34SumP + masy.getMasaProp();
									}
									if (masy.getKlGrub().equals("3")) {
										gr35SumO = gr35SumO + masy.getMasaObl();
										gr35SumP = gr35SumP + masy.getMasaProp();
									}
									MassData elem = new MassData();
									elem.lok = masy.getLok().toString();
									elem.gatKod = masy.getGatKod();
									elem.sort = masy.getSortyment();
									elem.gr24 = gr24SumO.toString() + "/" + gr24SumP.toString();
									elem.gr25_34 = gr25_34SumO.toString() + "/" + gr25_34SumP.toString();
									elem.gr35 = gr35SumO.toString() + "/" + gr35SumP.toString();
									elem.klDlug = masy.getKlDlug();
									tempList.add(elem);
									gr24SumO = 0.0f;
									gr24SumP = 0.0f;
									gr25_34SumO = 0.0f;
									gr25_34SumP = 0.0f;
									gr35SumO = 0.0f;
									gr35SumP = 0.0f;
								}
							}
							
						}
					}
					// For "M" and "S" the summaries come from the loop totals rather than from the
					// earlier queries. The intensity divides sum by the first selected entry's
					// pow_zred over 100; for example, sum 30 with pow_zred 50 gives 60, and with
					// sums[0] at 240 the percentage is 25. A zero sum or a missing or non-positive
					// area sets both values to "-1".
					if (getSzacMethodType().equals("M") || getSzacMethodType().equals("S")) {
						this.sumaOP = String.valueOf(sum);
						this.sumaGrubOP = String.valueOf(sumaOP);
						if (sum != 0.0f && mSzac.getSelectedSzacData() != null && mSzac.getSelectedSzacData().size() > 0 && mSzac.getSelectedSzacData().get(0).getOpispow() != null && mSzac.getSelectedSzacData().get(0).getOpispow().getPowZred() != null && mSzac.getSelectedSzacData().get(0).getOpispow().getPowZred() > 0) {
							float intensF = sum / (mSzac.getSelectedSzacData().get(0).getOpispow().getPowZred() / 100.0f);
							this.intensO = String.valueOf((int)Math.ceil(intensF));
							if (intensF >= 0 && sums.length > 0 && sums[0] != null) {
								this.intensOPerc = String.valueOf((int)Math.ceil((intensF / Float.valueOf(sums[0])) * 100));
							}
						}
						else {
							this.intensO = "-1";
							this.intensOPerc = "-1";
						}
					}
				}
				// An empty raw list returns an empty list, and all the summary fields stay null.
				return tempList;
			}

			@Override
			protected void onPostExecute(List<MassData> result) {
				// A fragment that is being removed or is detached cannot use its views or
				// resources, so the results are dropped.
				if (isRemoving() || isDetached() || !isAdded()) {
					Log.e("sd", "DEAD");
					return;
				}
				mMassAdapter.clear();
				// updateColumns clears the rows again and rebuilds the headers for the current
				// type; the results are then added in query order.
				updateColumns(mForestInfo);
				for (int i = 0; i < result.size(); ++i) {
					mMassAdapter.add(result.get(i));
				}
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
				// A missing value is shown as a bare "0" with no unit, and a present one gets the
				// m3 unit appended.
				sumTextView.setText(sumaOP == null ? "0" : sumaOP + getString(R.string.forestinfo_common_units_m3));
				grubTextView.setText(sumaGrubOP == null ? "0" : sumaGrubOP + getString(R.string.forestinfo_common_units_m3));

				// Empty or null intensity values fall back to "0", so only an explicit "-1" pair
				// can hide the intensity row.
				this.intensO = StringUtils.isNullOrEmpty(this.intensO) ? "0" : this.intensO;
				this.intensP = StringUtils.isNullOrEmpty(this.intensP) ? "0" : this.intensP;
				this.intensOPerc = StringUtils.isNullOrEmpty(this.intensOPerc) ? "0" : this.intensOPerc;
				this.intensPPerc = StringUtils.isNullOrEmpty(this.intensPPerc) ? "0" : this.intensPPerc;
				
				// Only the "M"/"S" branch writes "-1", when the intensity cannot be computed.
				// Visibility is set back to VISIBLE in the other case, because an earlier load may
				// have hidden the row.
				if (intensO.equals("-1") && intensOPerc.equals("-1")) {
					intensTextViewLabel.setVisibility(View.GONE);
					intensTextView.setVisibility(View.GONE);
				} else {
					intensTextViewLabel.setVisibility(View.VISIBLE);
					intensTextView.setVisibility(View.VISIBLE);
					// "M" and "S" show one intensity and one percentage. Other types show O/P
					// pairs; for example, O 24 and P 15 are shown as "24/15" before the units.
					if (getSzacMethodType().equals("M") || getSzacMethodType().equals("S")) {
						intensTextView.setText(this.intensO + getString(R.string.forestinfo_common_units_m3) + "/" + getString(R.string.forestinfo_common_units_ha) + " " + this.intensOPerc + getString(R.string.forestinfo_common_units_percent));
					} else {
						intensTextView.setText(this.intensO + "/" + this.intensP + getString(R.string.forestinfo_common_units_m3) + "/" + getString(R.string.forestinfo_common_units_ha) + " " + this.intensOPerc + "/" + this.intensPPerc + getString(R.string.forestinfo_common_units_percent));
					}
				}
			}

		};

		// From API 11 the task runs on the thread pool, so it does not wait in line behind other
		// tasks on the serial default executor; older platforms use execute().
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
	

	/**
	 * One table row per emitted group. The gr fields are already formatted: single sums for
	 * AcMasy2 groups and "obl/prop" pairs for AcMasyPrj groups. lok also serves as the adapter
	 * item id.
	 */
	private class MassData {
		public String lok;
		public String gatKod;
		public String sort;
		public String gr24;
		public String gr25_34;
		public String gr35;
		public String klDlug;
	}

}
