/*
 * Shows a titled dialog listing filter names given as string resource ids. The tapped row's
 * position is passed to the registered callback.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;

public class FilterFragment {
	/**
	 * The callback may be null, in which case picks are ignored.
	 */
	private DefaultFilters feedback;
	public interface DefaultFilters {

		boolean filtersAvailable();

		void showFilters();
	
		void filterPicked(Integer position);
	}
	
	public void setFeedback(DefaultFilters feedback) {
		this.feedback = feedback;
	}
	
	public void buildFiltersList(final Context context, final Integer[] filterIds, Integer[] filterNames){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(R.string.subarea_filter_pick_title).setItems(
				buildFilterNamesList(context, filterNames),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the zero-based row index, in the same order as filterNames.
						if(feedback != null) feedback.filterPicked(which);
					}
				}).setNeutralButton(R.string.cancel, null).show();
	}
	
	/**
	 * Each entry must be a valid string resource id, or getString throws.
	 */
	private String[] buildFilterNamesList(Context context,
			Integer[] filterNames) {
		List<String> results = new ArrayList<String>();
		for (Integer i : filterNames) {
				results.add(context.getString(i));
		}
		return (String[])(results
				.toArray(new String[results.size()]));
	}
	
}
