package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reorderable list of the survey (measurement) layers.
 */
public class DynamicListViewMeasurements extends DynamicListView {

	public DynamicListViewMeasurements(Context context) {
		super(context);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
