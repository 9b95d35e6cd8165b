/*
 * Checks in the background which kinds of data the local database holds for one nadlesnictwo
 * prefix and shows the result as read-only rows in the requesting ProjectPropertiesFragment.
 * doInBackground opens its own DatabaseOpenHelper and runs four COUNT queries, each filtered by
 * adress_forest LIKE the prefix. From them it builds five DataScopeItem entries, each with a
 * present flag, and three of them also get a date range. onPostExecute inflates one row per item
 * into the fragment's data_scope layout and hides the progress view, but only while the fragment
 * still has a view.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;

public class ProjectPropertiesDataScopeAsyncTask extends AsyncTask<Void, Void, ArrayList<DataScopeItem>> {
	
	/**
	 * Taken from the fragment at construction, so the fragment must already be attached; used for
	 * string resources and the layout inflater.
	 */
	protected Context 		mContext;
	/**
	 * Prefix matched against adress_forest; a "%" is appended, so e.g. "0101" matches every value
	 * starting with "0101".
	 */
	protected String nadlesnictwo;
	/** Fragment, który żądał wykonania tasku. Tylko w przypadku, gdy
	 fragment istnieje, następuje aktualizacja widoku */
	private ProjectPropertiesFragment fragment;
	
	public ProjectPropertiesDataScopeAsyncTask( ProjectPropertiesFragment fragment ,  String nadlesnictwo) {
		mContext = fragment.getActivity();
		this.fragment = fragment;
		this.nadlesnictwo = nadlesnictwo;
	}
	
	/**
	 * Pobiera dane do tabelki na temat dostępnych info w bazie. Każdy wiersz w
	 * tabeli zawiera dane do listy w postaci DataScopeItem (za pomocą Value
	 * ustalamy czy wiersz w tabeli powinien byc zaznaczony, za pomocą DateRange
	 * ustalamy kolumnę zakres dat ) Lista zwracana przez dataScopeItemiterator
	 * korzysta z tabel: f_arodes, f_object_measures, f_arod_land_use,
	 * f_parcel_land_use, f_parcel, c_wood_head. Wszystkie zapytania
	 * są filtrowane po f_arodes.adress_forest
	 */
	@Override
	protected ArrayList<DataScopeItem> doInBackground(Void... params) {
	
		ArrayList<DataScopeItem> dataScopeItemiterator = new ArrayList<>();
		DatabaseOpenHelper databaseOpenHelper = null;
		try {
			// A separate helper is opened on the default database path, and the finally block
			// closes it even when a query fails.
			databaseOpenHelper = new DatabaseOpenHelper(
					AMLDatabase.getDbPathDefault(), 17);
			// pattern bound as a query argument for every LIKE filter below
			String forestPattern = nadlesnictwo + "%";

			// zapytanie zwraca liczbę występowań rekordu
			String queryCheckValue_DATA_TAKSA = "SELECT COUNT(*) FROM f_arodes"
					+ " WHERE adress_forest LIKE ?" ;
			// Raw rows come back as string arrays whatever the DAO type, and a COUNT without GROUP
			// BY always yields exactly one row.
			Dao<Layer, Integer> dao = databaseOpenHelper.getDao(Layer.class);
			String[] taksaResult = dao
					.queryRaw(queryCheckValue_DATA_TAKSA, forestPattern).getFirstResult();

			// The count arrives as text and is parsed; any count above zero marks the item as
			// present.
			dataScopeItemiterator.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_taksacyjny), Integer
							.valueOf(taksaResult[0]) > 0));

			// Counts f_arodes rows joined through f_arod_land_use and f_parcel_land_use, matched
			// on parcel and shape number, to f_parcel.
			String queryCheckValue_DATA_ZESTAWIENIE_EWIDENCJA = "SELECT Count(*)"
					+ " FROM f_arodes, f_arod_land_use, f_parcel_land_use, f_parcel"
					+ " WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num"
					+ " AND  f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num AND  f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr"
					+ " AND  f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num"
					+ " AND f_arodes.adress_forest"
					+ " LIKE ?";

			String[] ewidencjaResult = databaseOpenHelper.getDao(
					Layer.class).queryRaw(queryCheckValue_DATA_ZESTAWIENIE_EWIDENCJA, forestPattern).getFirstResult();

			dataScopeItemiterator.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_ewidencja), Integer
							.valueOf(ewidencjaResult[0]) > 0));

			// min and max of plan_year are null when no row matches, which leads to "-" below.
			String queryCheckValue_DATA_PLANY_DATES = "SELECT COUNT(*)"
					+ ",min(plan_year)"
					+ ",max(plan_year)"
					+ " FROM f_object_measures "
					+ "JOIN f_arodes "
					+ "ON f_object_measures.object_ref=f_arodes.arodes_int_num "
					+ "WHERE f_arodes.adress_forest LIKE ?";

			String[] planyResult = databaseOpenHelper.getDao(
					Layer.class).queryRaw(queryCheckValue_DATA_PLANY_DATES, forestPattern).getFirstResult();

			String dateRangePlanyStr = "";

			if (planyResult[1] != null
					&& planyResult[2] != null) {

				// Equal ends show one value, e.g. 2015 and 2015 give "2015", while 2014 and 2016
				// give "2014 - 2016".
				if (planyResult[1].equals(planyResult[2])) {
					dateRangePlanyStr = planyResult[1];
				} else {
					dateRangePlanyStr = planyResult[1] + " - "
							+ planyResult[2];
				}

			} else
				dateRangePlanyStr = "-";

			dataScopeItemiterator.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_plany), 
					Integer.valueOf(planyResult[0]) > 0, 
					dateRangePlanyStr));

			// One query serves two items: columns 1 and 2 give the document date range, columns 3
			// and 4 the wood date range, and the count in column 0 flags both.
			String queryCheckValue_DATA_CWH = "SELECT COUNT(*),min(orig_document_dat),max(orig_document_dat),min(wood_dat),max(wood_dat)"
					+ " FROM c_wood_head"
					+ " JOIN f_object_measures"
					+ " ON f_object_measures.plan_pos=c_wood_head.plan_pos"
					+ " JOIN f_arodes"
					+ " ON f_object_measures.object_ref=f_arodes.arodes_int_num"
					+ " WHERE f_arodes.adress_forest LIKE ?";

			String[] cwhResult = databaseOpenHelper.getDao(
					Layer.class).queryRaw(queryCheckValue_DATA_CWH, forestPattern).getFirstResult();

			String dateRangeCwhStr = "";
			if (cwhResult[1] != null
					&& cwhResult[2] != null) {

				if (cwhResult[1].equals(cwhResult[2])) {
					dateRangeCwhStr = cwhResult[1];
				} else {
					dateRangeCwhStr = cwhResult[1] + " - "
							+ cwhResult[2];
				}

			} else
				dateRangeCwhStr = "-";

			dataScopeItemiterator.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_pozyskanie), Integer
							.valueOf(cwhResult[0]) > 0,
					dateRangeCwhStr));

			String dateRangeWoodStr = "";

			if (cwhResult[3] != null
					&& cwhResult[4] != null) {

				if (cwhResult[3].equals(cwhResult[4])) {
					dateRangeWoodStr = cwhResult[3];
				} else {
					dateRangeWoodStr = cwhResult[3] + " - "
							+ cwhResult[4];
				}
			} else
				dateRangeWoodStr = "-";

			// Uses the same count as the previous item, so the two are always flagged together.
			dataScopeItemiterator.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_magazyn), Integer
							.valueOf(cwhResult[0]) > 0,
					dateRangeWoodStr));
			return dataScopeItemiterator;
		} catch (SQLException sqle) {
			// SQL errors are rethrown unchecked, so the task fails instead of returning a partial
			// list.
			throw new RuntimeException("Database query error", sqle);
		} finally {
			if (databaseOpenHelper != null) {
				databaseOpenHelper.close();
			}
		}

	}
	@Override
	protected void onPostExecute(ArrayList<DataScopeItem> result) {
		
		// Once the fragment's view is gone this is null and nothing is drawn.
		View rootView = this.fragment.getView();
		if (rootView != null) {
				LinearLayout linearLayout = (LinearLayout) rootView
						.findViewById(R.id.data_scope);

				if (linearLayout != null) {
					for (DataScopeItem input : result) {

						LayoutInflater inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						View vRow = inflater
								.inflate(
										R.layout.project_properties_data_scope_table_row,
										null);

						CheckBox checkBox = (CheckBox) vRow
								.findViewById(R.id.checkbox);
						// The checkboxes only display presence, so they are disabled and not
						// clickable.
						checkBox.setChecked(input.getValue());
						checkBox.setEnabled(false);
						checkBox.setClickable(false);

						TextView dataTitleTextView = (TextView) vRow
								.findViewById(R.id.data);
						dataTitleTextView.setText(input.getTitle());

						TextView datesRangeTextView = (TextView) vRow
								.findViewById(R.id.datesRange);
						datesRangeTextView.setText(input.getDateRange());
						// Rows are appended after whatever the layout already holds.
						linearLayout.addView(vRow);

					}
					View progressBar = rootView
							.findViewById(R.id.progress);
					// The progress view is hidden only when the data_scope layout was found.
					progressBar.setVisibility(View.GONE);
					linearLayout.invalidate();

				}
		}
			
		
	}

}
