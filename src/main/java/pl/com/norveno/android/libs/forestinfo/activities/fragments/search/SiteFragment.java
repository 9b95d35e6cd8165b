/*
 * Builds a search panel of seven autocomplete fields, each backed by its own background query and
 * each reporting its condition to the enclosing search fragment. onCreateView calls bindField once
 * per field, which attaches an empty adapter and a text watcher and then starts requestCodes. The
 * codes are fetched in an AsyncTask and added to the adapter on the UI thread. The host activity
 * supplies the database and the progress indicator, and the parent fragment collects the
 * conditions the fields produce.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodProtSite;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Search panel for site criteria (site type, moisture, degradation, vegetation cover, soil kind
 * and subtype, Natura 2000 site): each field's dropdown is filled from the distinct codes stored
 * in f_subarea or f_arod_prot_site, and every change is forwarded to the parent ForestInfoFragment.
 */
public class SiteFragment extends Fragment {

	/**
	 * Set in onCreateView; the host activity must be a ForestInfoSearchActivity, or the cast
	 * throws.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	/**
	 * This fragment must be nested inside a ForestInfoFragment, or the cast in onCreateView
	 * throws.
	 */
	private ForestInfoFragment mForestInfoFragment;

	/** Passes a field's condition to the parent fragment. */
	private interface ConditionSetter {
		void set(String condition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is built and no queries are
		// started.
		if (container == null) {
			return null;
		}

		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		mForestInfoFragment = (ForestInfoFragment) getParentFragment();

		View layout = inflater.inflate(R.layout.forestinfo_search_site, container, false);

		// Each field names the model class and column its codes come from, and a setter that
		// routes its condition to the parent fragment.
		bindField(layout, R.id.forestinfo_search_site_type, FSubarea.class, "site_type_cd", new ConditionSetter() {
			public void set(String condition) { mForestInfoFragment.setType(condition); }
		});
		bindField(layout, R.id.forestinfo_search_site_moisture, FSubarea.class, "moisture_cd", new ConditionSetter() {
			public void set(String condition) { mForestInfoFragment.setMoisure(condition); }
		});
		bindField(layout, R.id.forestinfo_search_site_degradation, FSubarea.class, "degradation_cd", new ConditionSetter() {
			public void set(String condition) { mForestInfoFragment.setDegradation(condition); }
		});
		bindField(layout, R.id.forestinfo_search_site_veg_cover, FSubarea.class, "veg_cover_cd", new ConditionSetter() {
			public void set(String condition) { mForestInfoFragment.setVegCover(condition); }
		});
		bindField(layout, R.id.forestinfo_search_site_soil_kind, FSubarea.class, "soil_kind_cd", new ConditionSetter() {
			public void set(String condition) { mForestInfoFragment.setSoilKind(condition); }
		});
		bindField(layout, R.id.forestinfo_search_site_soil_subtype, FSubarea.class, "soil_subtype_cd", new ConditionSetter() {
			public void set(String condition) { mForestInfoFragment.setSoilSubtype(condition); }
		});
		bindField(layout, R.id.forestinfo_search_site_nature2000, FArodProtSite.class, "prot_site_cd", new ConditionSetter() {
			public void set(String condition) { mForestInfoFragment.setNautre2000(condition); }
		});

		return layout;
	}

	/**
	 * The adapter starts empty, so the dropdown shows nothing until requestCodes adds the codes.
	 * The watcher is attached before the query starts, so any later text change, including the
	 * clearing done when no codes are found, is passed on.
	 */
	private void bindField(View layout, int viewId, Class<?> model, String column, final ConditionSetter setter) {
		final ClearableInstantAutoComplete field = (ClearableInstantAutoComplete) layout.findViewById(viewId);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		field.setAdapter(adapter);
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, so the parent always holds the condition matching the
				// field's current text.
				setter.set(SearchHelper.prepareCondition(field));
			}
		});
		requestCodes(field, adapter, model, column);
	}

	/** Loads the distinct non-empty codes of the column into the field's dropdown. */
	@SuppressLint("NewApi")
	private void requestCodes(final ClearableInstantAutoComplete field, final ArrayAdapter<String> adapter, final Class<?> model, final String column) {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected void onPreExecute() {
				// Each task shows the progress indicator here and releases it once in
				// onPostExecute.
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}

			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<?, ?> dao = mForestInfoSearch.getDataDb().getDao(model);
					// Selecting and grouping by the one column gives each code once, sorted
					// ascending, with null and empty values filtered out. Rows come back raw, one
					// String array per row, holding that single column at index 0.
					return dao.queryBuilder()
							.selectColumns(column)
							.orderBy(column, true)
							.groupBy(column)
							.where()
							.isNotNull(column)
							.and()
							.ne(column, "")
							.queryRaw()
							.getResults();
				} catch (SQLException e) {
					// A SQLException is rethrown unchecked, since doInBackground declares no
					// checked exceptions.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				mForestInfoSearch.releaseProgressCircle(false);
				// A column with no codes leaves nothing to pick: the field is cleared and
				// disabled. For example, rows {"A"} and {"B"} instead enable the field and add "A"
				// then "B".
				if (result.isEmpty()) {
					field.setText("");
					field.setEnabled(false);
				} else {
					field.setEnabled(true);
					for (String[] item : result) {
						if (item[0] != null) {
							adapter.add(item[0]);
						}
					}
				}
				// A field focused while its codes were loading gets its dropdown opened with the
				// new codes, after focus moves to its parent.
				if (field.hasFocus()) {
					field.clearFocus();
					((View) field.getParent()).requestFocus();
					field.showDropDown();
				}
			}
		};
		// From API 11 on, plain execute runs tasks one at a time; the thread pool lets the seven
		// queries run side by side.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}
}
