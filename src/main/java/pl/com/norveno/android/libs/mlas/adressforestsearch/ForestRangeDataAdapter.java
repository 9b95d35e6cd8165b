/*
 * Loads every forest range, as address and name pairs, from two tables on a background AsyncTask
 * and shows them in a dropdown adapter. fillWithData starts the load, and onPostExecute replaces
 * the whole record list on the main thread and notifies observers. The adapter stays empty until
 * the first load completes. A null record at index 0 serves as a blank first entry:
 * prepareForestRangeString renders it as a tab, and getDropDownView draws it one pixel high.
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
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

class ForestRangeDataAdapter extends BaseAdapter {
	private static final String TAG = ForestRangeDataAdapter.class.getSimpleName();

	private static final Integer textViewResourceId = R.layout.adress_forest_string_row;
	/**
	 * Height of a dropdown row, measured once from the first dropdown view and reused; -1 means
	 * not yet measured.
	 */
	private int itemHeight = -1;
	/**
	 * Each completed load replaces this list rather than appending to it; getCount, getItem and
	 * getRecord all read from it.
	 */
	private ArrayList<ForestRangeRecord> forestRanges = new ArrayList<ForestRangeRecord>();

	public ForestRangeDataAdapter() {
	}

	/**
	 * Each call starts a new, independent load with no cancellation, so the load that finishes
	 * last wins.
	 */
	@TargetApi(11)
	public void fillWithData() {
		AsyncTask<Void, Void, ArrayList<ForestRangeRecord>> task
		= new AsyncTask<Void, Void, ArrayList<ForestRangeRecord>>() {
			@Override
			protected ArrayList<ForestRangeRecord> doInBackground(Void... params) {
				return requestForData();
			}

			@Override
			protected void onPostExecute(final ArrayList<ForestRangeRecord> forestRanges) {
				handleResponse(forestRanges);
			}
		};
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(textViewResourceId, parent, false);

		TextView textView = (TextView) convertView;

		if (itemHeight == -1) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			textView.measure(spec, spec);
			itemHeight = textView.getMeasuredHeight();
		}

		textView.setText(prepareForestRangeString(getRecord(position)));

		ViewGroup.LayoutParams params = textView.getLayoutParams();
		if (position == 0) // first position as 'transparent'
			params.height = 1;
		else
			params.height = itemHeight;
		textView.setLayoutParams(params);

		return convertView;
	}

	private ArrayList<ForestRangeRecord> requestForData() {
		// Union of ranges from les_pol, whose address is the first ten characters of adr_les, and
		// from f_forest_range. DISTINCT removes pairs present in both, RTRIM strips trailing
		// spaces from names, and rows are sorted by address.
		final String SQL = "SELECT DISTINCT adress, RTRIM(name) AS name FROM"
				+ " ( SELECT SUBSTR(lp.adr_les, 1, 10) AS adress, lp.nzw_les AS name FROM les_pol lp"
				+ " UNION SELECT fr.f_range_adress AS adress, fr.forest_range_name AS name"
				+ " FROM f_forest_range fr ) ORDER BY adress;";
		try {
			Stmt stmt = AMLDatabase.getInstance().prepare(SQL);
			ArrayList<ForestRangeRecord> list = new ArrayList<ForestRangeRecord>();
			try {
				while (stmt.step()) {
					list.add(new ForestRangeRecord(stmt.column_string(0), stmt.column_string(1)));
				}
				// A null placeholder goes first only when at least two ranges were read.
				if (list.size() > 1)
					list.add(0, null);

				Log.d(TAG, "requestForData() - result: " + list.size());
			} finally {
				stmt.close();
			}
			return list;
		} catch (dorvoza.Exception e) {
			Log.d(TAG, "SQL=" + SQL);
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}

	private void handleResponse(final ArrayList<ForestRangeRecord> result) {
		Log.d(TAG, "handleResponse() - result: " + result.size());
		forestRanges = result;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return forestRanges.size();
	}

	@Override
	public Object getItem(int position) {
		return getRecord(position);
	}

	public ForestRangeRecord getRecord(int position) {
		return forestRanges.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adress_forest_string_row, parent, false);
		}

		ForestRangeRecord item = getRecord(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(prepareForestRangeString(item));
		return convertView;
	}

	private String prepareForestRangeString(ForestRangeRecord item) {
		StringBuilder sb = new StringBuilder();
		// A null record or null field becomes empty text, so the placeholder yields just "\t", and
		// a record with a null name yields its address followed by a tab.
		sb.append(((item != null && item.adress != null) ? item.adress : ""));
		sb.append("\t");
		sb.append(((item != null && item.name != null) ? item.name : ""));
		return sb.toString();
	}

}
