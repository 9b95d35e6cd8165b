/*
 * Shows two linked tables for the location id passed in the intent extras: the upper grid lists
 * ac_swsp rows for that id, and the lower grid lists ac_skl rows for the gat_int_num values
 * selected in the upper grid. onCreate opens the database and starts GatData, which fills the
 * upper grid and then calls requestLowerData. Each click on an upper row toggles its selection,
 * copies the upper grid's selection colours to the lower grid and requests the lower rows again.
 * Both queries run in background AsyncTasks, and their results are applied on the main thread. The
 * database helper is shared by both tasks through getDb() and is closed in onDestroy.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSkl;
import pl.com.norveno.android.libs.forestinfo.data.models.AcSwsp;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class EstimationPieces extends Activity {

	/**
	 * Opened in onCreate from the extras' database path and closed in onDestroy; both background
	 * tasks reach it through getDb().
	 */
	DatabaseOpenHelper mDataDb;
	private TableGridView mUpperGrid;
	private TableGridView mLowerGrid;
	private TableGridView.TableGridAdapter<AcSwsp> upperGridAdapter = null;
	private TableGridView.TableGridAdapter<AcSkl> lowerGridAdapter = null;
	/**
	 * Location id taken from the extras; Bundle.getLong yields 0 when the "lok" key is absent.
	 */
	Long lok = null;
	
	GatData gatAsyncTask;
	/**
	 * Latest lower-grid request; LowerData.onPostExecute compares itself with this field to drop
	 * results from superseded tasks.
	 */
	LowerData lowAsyncTask;

	/**
	 * @return the data database
	 */
	public DatabaseOpenHelper getDb() {
		return this.mDataDb;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forestinfo_szac_pieces);
		
		Bundle bundle = getIntent().getExtras();
		lok= bundle.getLong("lok");
		String path = bundle.getString("dbPath");
		mDataDb = new DatabaseOpenHelper(path, 17);
		// The task is started before the adapters below exist; this works because onPostExecute is
		// posted to the main thread and cannot run until onCreate has returned.
		requestGatData(lok);
		
		if(bundle.containsKey("nrRapt"))
			setTitle(getString(R.string.title_forest_info_szac_rapt_preview)+" "+bundle.getInt("nrRapt"));
		
		TextView v = (TextView) findViewById(R.id.forestinfo_upper_table_title);
		if (bundle.containsKey("forestAddress")) {
			v.setText(bundle.getString("forestAddress"));
		}

		mUpperGrid = (TableGridView) findViewById(R.id.forestinfo_szac_pieces_upper_table);
		mUpperGrid.setHeaderContainer((ViewGroup) findViewById(R.id.forestinfo_szac_pieces_upper_table_header));
		mUpperGrid.setRowColorMode(1);
		mUpperGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Both adapters use gatIntNum as the row id, so the id toggled here is the same
				// key that LowerData filters on and that lower rows report.
				AcSwsp item = (AcSwsp) mUpperGrid.getItemAtPosition(position);
				String itemId = item.getGatIntNum().toString();
				
				mUpperGrid.toggleRowSelection(itemId);
				// Colours are copied before the new request, so the rows loaded next are drawn
				// with the current selection's colours.
				mLowerGrid.setSelectedColors(mUpperGrid.getSelectedColors());
				requestLowerData();
			}
		});
		
		mLowerGrid = (TableGridView) findViewById(R.id.forestinfo_szac_pieces_lower_table);
		mLowerGrid.setHeaderContainer((ViewGroup) findViewById(R.id.forestinfo_szac_pieces_lower_table_header));
		mLowerGrid.setRowColorMode(2);
		
		upperGridAdapter = mUpperGrid.new TableGridAdapter<AcSwsp>(this) {

			@Override
			protected String[] prepareData(AcSwsp data) {

				// Cell order must match the two columns set on upper grid adapter: species code
				// first, then layer.
				String[] returnData = new String[2];
				
				returnData[0] = data.getGatKod();
				returnData[1] = data.getWarstwa();
				return returnData;
			}
			
			@Override
			protected String getItemId(AcSwsp item) {
				return item.getGatIntNum().toString();
			}
		};
		
		upperGridAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_gat), 90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_warstwa), 90)
		});
		
		lowerGridAdapter = mLowerGrid.new TableGridAdapter<AcSkl>(this) {

			@Override
			protected String[] prepareData(AcSkl data) {
				
				// The float is rounded to one decimal, half up, for display; 7.25f is exact in
				// binary and becomes 7.3. new BigDecimal(float) takes the exact binary value, so a
				// float just below a half rounds down.
				BigDecimal Hbd = null;
				if (data.getH() != null) {
					Hbd = new BigDecimal(data.getH().floatValue());
					Hbd = Hbd.setScale(1, BigDecimal.ROUND_HALF_UP);
				}
				
				// Thirteen cells, one per column declared on lower grid adapter and in the same
				// order. A null field becomes a null cell rather than the text "null".
				String[] returnData = new String[13];
				
				returnData[0] = data.getPiers() != null ? data.getPiers().toString() : null;
				returnData[1] = data.getKl1() != null ? data.getKl1().toString() : null;
				returnData[2] = data.getKl2() != null ? data.getKl2().toString() : null;
				returnData[3] = data.getKl3() != null ? data.getKl3().toString() : null;
				returnData[4] = data.getKla() != null ? data.getKla().toString() : null;
				returnData[5] = data.getKlb() != null ? data.getKlb().toString() : null;
				returnData[6] = data.getKlc() != null ? data.getKlc().toString() : null;
				returnData[7] = data.getH1() != null ? data.getH1().toString() : null;
				returnData[8] = data.getH2() != null ? data.getH2().toString() : null;
				returnData[9] = data.getH3() != null ? data.getH3().toString() : null;
				returnData[10] = data.getH4() != null ? data.getH4().toString() : null;
				returnData[11] = data.getH5() != null ? data.getH5().toString() : null;
				// Hbd is non-null exactly when getH() is non-null, so this test matches the one
				// that built it.
				returnData[12] = data.getH() != null ? Hbd.toString() : null;

				return returnData;
			}
			
			@Override
			protected String getItemId(AcSkl item) {
				return item.getGatIntNum().toString();
			}
		};
		
		lowerGridAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_piers),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_kl1),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_kl2),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_kl3),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_kla),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_klb),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_klc),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_h1),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_h2),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_h3),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_h4),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_h5),90),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pieces_h),90)
		});
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDataDb != null) {
			mDataDb.close();
		}
	}
	
	/**
	 * From API 11 AsyncTask.execute() runs tasks one at a time on a serial executor, so the thread
	 * pool is requested explicitly there; older versions use execute().
	 */
	@SuppressLint("NewApi")
	private void requestGatData(Long lok) {
		gatAsyncTask = new GatData(lok);
		
		if (Build.VERSION.SDK_INT >= 11) {
			gatAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			gatAsyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestLowerData() {
		// An AsyncTask can run only once, so each request needs a new instance. Earlier lower
		// tasks keep running, but only the latest one's onPostExecute replaces the grid contents.
		List<String> selected = mUpperGrid.getSelectedRows();
		// The selection is copied, so later clicks cannot change the list this task is already
		// reading.
		lowAsyncTask = new LowerData(selected == null ? null : new ArrayList<String>(selected));
		
		if (Build.VERSION.SDK_INT >= 11) {
			lowAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			lowAsyncTask.execute();
		}
	}

	class LowerData extends AsyncTask<Void, Void, List<AcSkl>>{
		List<String> idLoki;
		
		public LowerData(List<String> idLoki){
			this.idLoki = idLoki;
		}

		@Override
		protected List<AcSkl> doInBackground(Void... arg0) {
			
			// With nothing selected the task returns an empty list, and onPostExecute then clears
			// the lower grid.
			List<String> idLoki = this.idLoki;
			if(idLoki == null || idLoki.size() == 0) {
				return new ArrayList<AcSkl>();
			}
				
			// Builds a quoted, comma-separated list for the IN clause; ids "5" and "7" give
			// "'5','7',", and the trailing comma is cut below to leave "'5','7'".
			StringBuilder sb = new StringBuilder();
			for (String idLokiIndex : idLoki) {
				sb.append('\'');
				sb.append(idLokiIndex);
				sb.append('\'');
				sb.append(',');
			}
			
			String loki = sb.toString();
			loki = loki.substring(0, loki.length() - 1);
			
			
			try {
				// Column order here fixes the indexes read in mapRow: gat_int_num is 0 and h is
				// 13.
				String query = "SELECT gat_int_num, piers, kl1, kl2, kl3, kla, klb, klc, h1, h2, h3, h4, h5, h FROM "
						+ "ac_skl" + " WHERE gat_int_num IN ("+loki+");";
				
				// getResults() reads all matched rows into one list through the mapper below.
				return getDb().getDao(AcSkl.class).queryRaw(query, new RawRowMapper<AcSkl>() {

					@Override
					public AcSkl mapRow(String[] columnNames, String[] resultColumns) {
						AcSkl acSkl = new AcSkl();

						acSkl.setGatIntNum(ParseHelper.parseLong(resultColumns[0]));
						acSkl.setPiers(ParseHelper.parseInt(resultColumns[1]));
						acSkl.setKl1(ParseHelper.parseInt(resultColumns[2]));
						acSkl.setKl2(ParseHelper.parseInt(resultColumns[3]));
						acSkl.setKl3(ParseHelper.parseInt(resultColumns[4]));
						acSkl.setKla(ParseHelper.parseInt(resultColumns[5]));
						acSkl.setKlb(ParseHelper.parseInt(resultColumns[6]));
						acSkl.setKlc(ParseHelper.parseInt(resultColumns[7]));
						acSkl.setH1(ParseHelper.parseInt(resultColumns[8]));
						acSkl.setH2(ParseHelper.parseInt(resultColumns[9]));
						acSkl.setH3(ParseHelper.parseInt(resultColumns[10]));
						acSkl.setH4(ParseHelper.parseInt(resultColumns[11]));
						acSkl.setH5(ParseHelper.parseInt(resultColumns[12]));
						acSkl.setH(ParseHelper.parseFloat(resultColumns[13]));

						return acSkl;
					}
				}).getResults();
			}
			catch (SQLException e) {
				// doInBackground cannot declare checked exceptions, so the SQLException is
				// rethrown wrapped in an unchecked one.
				throw new RuntimeException("Database query error", e);
			}		
		}
		
		@Override
		protected void onPostExecute(List<AcSkl> result) {
			// lowAsyncTask is only reassigned on the main thread and this runs on it too, so the
			// identity check is not racing the next request.
			if (this != lowAsyncTask) {
				return;
			}
			lowerGridAdapter.clear();

			for (int i = 0; i < result.size(); i++) {
				lowerGridAdapter.add(result.get(i));
			}
		}
		
	}
	
	class GatData extends AsyncTask<Void, Void, List<AcSwsp>>{
		Long lok;
		
		public GatData(Long lok){
			this.lok = lok;
		}
		
		@Override
		protected List<AcSwsp> doInBackground(Void... arg0) {
			try {
				// Loads the species code, layer and gat_int_num for the given location; the mapper
				// reads them by those three indexes.
				String query = "SELECT gat_kod, warstwa, gat_int_num FROM "
						+ "ac_swsp" + " WHERE lok = '"+lok+"'";
				
				return getDb().getDao(AcSwsp.class).queryRaw(query, new RawRowMapper<AcSwsp>() {

					@Override
					public AcSwsp mapRow(String[] columnNames, String[] resultColumns) {
						AcSwsp acSwsp = new AcSwsp();

						acSwsp.setGatKod(resultColumns[0]);
						acSwsp.setWarstwa(resultColumns[1]);
						acSwsp.setGatIntNum(ParseHelper.parseLong(resultColumns[2]));
						return acSwsp;
					}
				}).getResults();
			}
			catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}		
		}
		
		@Override
		protected void onPostExecute(List<AcSwsp> result) {
			upperGridAdapter.clear();

			for (int i = 0; i < result.size(); i++) {
				upperGridAdapter.add(result.get(i));
			}
			
			// After the upper grid is refilled, the lower grid takes the upper grid's current
			// selection colours and is reloaded from whatever rows it now reports as selected.
			mLowerGrid.setSelectedColors(mUpperGrid.getSelectedColors());
			requestLowerData();
		}
		
	}
}
