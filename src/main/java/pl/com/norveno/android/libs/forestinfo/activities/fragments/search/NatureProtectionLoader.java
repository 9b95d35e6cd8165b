/*
 * Loads, on a background thread, the distinct set_name values of f_set rows whose set_type_fl is
 * 'K', sorted by name, as a plain list of strings for a support-library loader.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.support.v4.content.AsyncTaskLoader;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FSet;

public class NatureProtectionLoader extends AsyncTaskLoader<List<String>> {
	
	private final DatabaseOpenHelper helper;
	
	public NatureProtectionLoader(NatureProtectionFragment mNpFragment, DatabaseOpenHelper helper) {
		super(mNpFragment.getActivity());
		this.helper = helper;
	}
	
	@Override
	public List<String> loadInBackground() {
		List<String> mNpData = new ArrayList<String>();
		try {
			GenericRawResults<String[]> result = helper.getDao(FSet.class).queryRaw("SELECT DISTINCT set_name FROM f_set WHERE set_type_fl= 'K' ORDER BY set_name");
			for (String[] strings : result.getResults()) {
				mNpData.add(strings[0]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mNpData;
	}
	
	@Override
	protected void onStartLoading() {
		// forceLoad on every start means each start of the loader reruns the query rather than
		// reusing an earlier result.
		forceLoad();
		super.onStartLoading();
	}
}
