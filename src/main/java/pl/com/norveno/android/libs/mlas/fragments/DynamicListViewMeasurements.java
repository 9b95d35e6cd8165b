package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * The list of the survey (measurement) layers, grouped: an expandable list whose top rows are the
 * ungrouped layers and the groups. The layers are moved up and down from each row's menu; the
 * list only tells whether moving makes sense (at least two layers).
 */
public class DynamicListViewMeasurements extends ExpandableListView {

	private ArrayList<MapLayer> mapLayerList;
	private boolean movingEnabled = false;

	public DynamicListViewMeasurements(Context context) {
		super(context);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListViewMeasurements(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMapLayerList(ArrayList<MapLayer> mapLayerList) {
		this.mapLayerList = mapLayerList;
		updateMovingState();
	}

	/**
	 * Moving is possible only when there are at least two layers.
	 */
	public void updateMovingState() {
		movingEnabled = mapLayerList != null && mapLayerList.size() > 1;
	}

	public boolean isMovingEnabled() {
		return movingEnabled;
	}
}
