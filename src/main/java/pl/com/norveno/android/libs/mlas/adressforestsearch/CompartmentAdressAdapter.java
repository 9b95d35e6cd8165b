/*
 * Fills a dropdown with the compartment codes of one forest range. The codes are read from the
 * database on a background AsyncTask and handed back to the adapter on the main thread.
 * fillDataWithForestRange cancels any pending load before starting a new one, so only the latest
 * request replaces the list. requestForData runs first, and requestForDataFromSubarea is used only
 * when it finds no rows. A list of more than one entry starts with an empty string, which
 * getDropDownView draws one pixel high.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

class CompartmentAdressAdapter extends ArrayAdapter<String> {
	private static final String TAG = CompartmentAdressAdapter.class.getSimpleName();

	private static final Integer textViewResourceId = R.layout.adress_forest_string_row;
	private int itemHeight = -1;
	/**
	 * Most recent load, kept so the next call can cancel it. Once cancelled, AsyncTask skips its
	 * onPostExecute, so that result never reaches the list.
	 */
	private AsyncTask<String, Void, ArrayList<String>> currentTask;

	public CompartmentAdressAdapter(Context context) {
		super(context, textViewResourceId, new ArrayList<String>());
	}

	@TargetApi(11)
	public void fillDataWithForestRange(String forestRange) {
		if (currentTask != null) {
			currentTask.cancel(false);
			currentTask = null;
		}
		// A null or empty range clears the list at once without touching the database.
		if (StringUtils.isNullOrEmpty(forestRange)) {
			handleDataResponse(new ArrayList<String>());
			return;
		}

		AsyncTask<String, Void, ArrayList<String>> task = new AsyncTask<String, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(String... params) {
				ArrayList<String> arrayList = requestForData(params[0]);
				// Zero rows from the compartment query triggers the fallback; one or more rows are
				// returned as they are, placeholder included.
				if (arrayList.size() > 0)
					return arrayList;
				else
					return requestForDataFromSubarea(params[0]);
			}

			@Override
			protected void onPostExecute(final ArrayList<String> result) {
				handleDataResponse(result);
			}
		};
		currentTask = task;
		// From API 11 on, the thread pool is used so the query does not wait behind other tasks on
		// the default serial executor.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { forestRange });
		else
			task.execute(forestRange);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(textViewResourceId, parent, false);

		TextView textView = (TextView) convertView;

		// -1 means not measured yet; the first dropdown view's measured height is reused for all
		// later rows.
		if (itemHeight == -1) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			textView.measure(spec, spec);
			itemHeight = textView.getMeasuredHeight();
		}

		textView.setText(getItem(position));

		ViewGroup.LayoutParams params = textView.getLayoutParams();
		if (position == 0) // first position as 'transparent'
			params.height = 1;
		else
			params.height = itemHeight;
		textView.setLayoutParams(params);

		return convertView;
	}

	private ArrayList<String> requestForData(String forestRange) {
		// Merges compartments from two tables. It keeps rows whose address starts with the
		// ten-character range and cuts each to the six characters at positions 12 to 17. DISTINCT
		// drops duplicates produced by the union, and order_key sets the order.
		final String SQL = "SELECT DISTINCT adress FROM ("
				+ " SELECT SUBSTR(adr_les, 12, 6) AS adress, fa.order_key FROM oddz_pol"
				+ " LEFT JOIN f_arodes fa ON fa.arodes_int_num = id_adres"
				+ " WHERE SUBSTR(adr_les, 1, 10) = ?"
				+ " UNION SELECT SUBSTR(adress_forest, 12, 6) AS adress, order_key"
				+ " FROM f_arodes WHERE SUBSTR(adress_forest, 1, 10) = ? AND arodes_typ_cd = 'ODDZ'"
				+ ") ORDER BY order_key, adress ;";
		try {
			Stmt stmt = AMLDatabase.getInstance().prepare(SQL);
			ArrayList<String> list;
			try {
				stmt.bind(1, forestRange);
				stmt.bind(2, forestRange);
				list = new ArrayList<String>();
				while (stmt.step()) {
					list.add(stmt.column_string(0));
				}
				// The empty first entry is added only when there are at least two rows, so a
				// single result stays at position 0.
				if (list.size() > 1)
					list.add(0, "");
			} finally {
				stmt.close();
			}
			return list;
		} catch (dorvoza.Exception e) {
			Log.d(TAG, "SQL=" + SQL);
			throw new IllegalStateException("dorvoza.Exception" + e.getMessage(), e);
		}
	}

	private ArrayList<String> requestForDataFromSubarea(String forestRange) {
		// Fallback that takes the same six characters from 'WYDZIEL' rows of f_arodes, ordered by
		// the first twelve characters of order_key.
		final String SQL = "SELECT DISTINCT SUBSTR(adress_forest, 12, 6) AS adress FROM f_arodes"
				+ " WHERE SUBSTR(adress_forest, 1, 10) = ? AND arodes_typ_cd = 'WYDZIEL'"
				+ " ORDER BY SUBSTR(order_key, 1, 12) ;";
		try {
			Stmt stmt = AMLDatabase.getInstance().prepare(SQL);
			ArrayList<String> list;
			try {
				stmt.bind(1, forestRange);
				list = new ArrayList<String>();
				while (stmt.step()) {
					list.add(stmt.column_string(0));
				}
				if (list.size() > 1)
					list.add(0, "");
			} finally {
				stmt.close();
			}
			return list;
		} catch (dorvoza.Exception e) {
			Log.d(TAG, "SQL=" + SQL);
			throw new IllegalStateException("dorvoza.Exception" + e.getMessage(), e);
		}
	}

	/**
	 * Runs on the main thread; clear and each add update the ArrayAdapter's own list, and a null
	 * result just leaves it empty.
	 */
	private void handleDataResponse(final ArrayList<String> result) {
		this.clear();
		if (result == null)
			return;
		for (String item : result) {
			this.add(item);
		}
	}

}
