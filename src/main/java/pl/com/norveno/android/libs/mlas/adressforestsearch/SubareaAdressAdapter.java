/*
 * Fills a dropdown with the subarea parts of addresses that belong to one compartment of one
 * forest range, loaded on a background AsyncTask. fillDataForCompartment cancels any pending load
 * and passes both keys to requestForData. onPostExecute then copies the result into the
 * ArrayAdapter's list on the main thread. A list longer than one entry begins with an empty
 * string, which getDropDownView draws one pixel high.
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

class SubareaAdressAdapter extends ArrayAdapter<String> {
	private static final boolean DEBUG = false;
	private static final String TAG = SubareaAdressAdapter.class.getSimpleName();

	private static final Integer textViewResourceId = R.layout.adress_forest_string_row;
	private int itemHeight = -1;
	/**
	 * Latest pending load. Cancelling it stops its result from being delivered, so a stale query
	 * cannot overwrite a newer one.
	 */
	private AsyncTask<String, Void, ArrayList<String>> currentTask;

	public SubareaAdressAdapter(Context context) {
		super(context, textViewResourceId, new ArrayList<String>());
	}

	@TargetApi(11)
	public void fillDataForCompartment(String forestRange, String compartment) {
		if (currentTask != null) {
			currentTask.cancel(false);
			currentTask = null;
		}
		AsyncTask<String, Void, ArrayList<String>> task = new AsyncTask<String, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(String... params) {
				return requestForData(params[0], params[1]);
			}

			@Override
			protected void onPostExecute(final ArrayList<String> result) {
				handleDataResponse(result);
			}
		};
		currentTask = task;
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { forestRange, compartment });
		else
			task.execute(new String[] { forestRange, compartment });
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(textViewResourceId, parent, false);

		TextView textView = (TextView) convertView;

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

	private ArrayList<String> requestForData(String forestRange, String compartment) {
		ArrayList<String> list = new ArrayList<String>();
		// If either key is missing, the query is skipped and an empty list is returned, which
		// clears the adapter.
		if (StringUtils.isNullOrEmpty(forestRange) || StringUtils.isNullOrEmpty(compartment))
			return list;

		// Takes the rest of each address from position 19 on, for rows whose first ten characters
		// equal the range and whose six characters from position 12 equal the compartment.
		// DISTINCT applies to address and order_key pairs in the inner query, and the outer select
		// sorts them by order_key.
		final String SQL = "SELECT adress FROM"
				+ " ( SELECT distinct SUBSTR(adr_les, 19) AS adress, fa.order_key FROM wydz_pol"
				+ " LEFT JOIN f_arodes fa ON  fa.arodes_int_num=wydz_pol.id_adres"
				+ " WHERE SUBSTR(adr_les, 1, 10) = ? AND SUBSTR(adr_les, 12, 6) = ?"
				+ " ) ORDER BY order_key, adress ;";
		try {
			Stmt stmt = AMLDatabase.getInstance().prepare(SQL);
			try {
				stmt.bind(1, forestRange);
				stmt.bind(2, compartment);
				while (stmt.step()) {
					list.add(stmt.column_string(0));
				}
				// The placeholder is added only for two or more rows, so a single subarea stays at
				// position 0.
				if (list.size() > 1)
					list.add(0, StringUtils.EMPTY);
				Log.d(TAG, "records count=" + list.size());
			} finally {
				stmt.close();
			}
			return list;
		} catch (dorvoza.Exception e) {
			Log.i(TAG, "SQL=" + SQL);
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs on the main thread; the list is always cleared first, and a null result leaves it
	 * empty.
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
