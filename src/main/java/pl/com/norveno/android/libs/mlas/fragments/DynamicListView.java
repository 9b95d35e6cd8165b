/*
 * A ListView that reorders a MapLayer list it shares with its caller. setMapLayerList must be
 * called before dragging works, and swaps change that same list in place. A long click records the
 * dragged position. onTouchEvent then walks that position toward the row under the finger one
 * neighbour swap at a time, and each swap writes both rows through the hosting activity's meta
 * database helper. ACTION_UP or ACTION_CANCEL ends the drag.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * List of map layers whose order the user changes by dragging: a long press picks a row up, and
 * moving the finger over a neighbour swaps the two layers (in the list and their order keys in
 * the meta database). When the row is let go, a host implementing OnRefreshMapListener is told to
 * refresh the map.
 */
public class DynamicListView extends ListView {

	private static final String TAG = DynamicListView.class.getSimpleName();

	private ArrayList<MapLayer> mapLayerList;
	private boolean movingEnabled = false;
	/**
	 * Holds INVALID_POSITION while no drag is in progress. Only in that state does onTouchEvent
	 * pass events to ListView.
	 */
	private int draggedPosition = INVALID_POSITION;
	/**
	 * Set by any successful swap and reset both on long click and when the drag ends. As a result
	 * the map is refreshed at most once per drag, and only if the order changed.
	 */
	private boolean orderChanged = false;

	public DynamicListView(Context context) {
		super(context);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!movingEnabled) {
					return false;
				}
				draggedPosition = position;
				orderChanged = false;
				setItemChecked(position, true);
				return true;
			}
		});
	}

	public void setMapLayerList(ArrayList<MapLayer> mapLayerList) {
		this.mapLayerList = mapLayerList;
		updateMovingState();
	}

	/**
	 * Reordering is possible only when there are at least two layers.
	 */
	public void updateMovingState() {
		movingEnabled = mapLayerList != null && mapLayerList.size() > 1;
		if (!movingEnabled) {
			draggedPosition = INVALID_POSITION;
		}
	}

	public boolean isMovingEnabled() {
		return movingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (draggedPosition == INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) event.getX(), (int) event.getY());
				if (position != INVALID_POSITION && position != draggedPosition) {
					// A fast move can jump several rows, so the loop swaps one neighbour at a time
					// and carries the dragged layer along. For example, a move from 1 to 4 swaps
					// 1↔2, 2↔3, then 3↔4. A failed swap stops the layer where it is.
					int step = position > draggedPosition ? 1 : -1;
					while (draggedPosition != position) {
						if (!swap(draggedPosition, draggedPosition + step)) {
							break;
						}
						draggedPosition += step;
					}
					setItemChecked(draggedPosition, true);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				finishMoving();
				return true;
			default:
				return true;
		}
	}

	/**
	 * Swaps two neighbouring layers and their order keys; false when it could not be stored.
	 */
	public boolean swap(int from, int to) {
		// A missing list or an out-of-range index returns false, which stops the drag loop.
		if (mapLayerList == null || from < 0 || to < 0 || from >= mapLayerList.size() || to >= mapLayerList.size()) {
			return false;
		}
		MapLayer a = mapLayerList.get(from);
		MapLayer b = mapLayerList.get(to);
		int keyA = a.getOrderKey();
		a.setOrderKey(b.getOrderKey());
		b.setOrderKey(keyA);
		// The keys are exchanged before storing because storeOrder writes them. On failure both
		// are put back, for example keys 3 and 5 return to a=3, b=5, so memory matches the
		// database again.
		if (!storeOrder(a, b)) {
			b.setOrderKey(a.getOrderKey());
			a.setOrderKey(keyA);
			return false;
		}
		// The list entries are exchanged only after storing succeeds. The adapter is notified only
		// when it is an ArrayAdapter.
		mapLayerList.set(from, b);
		mapLayerList.set(to, a);
		orderChanged = true;
		if (getAdapter() instanceof ArrayAdapter) {
			((ArrayAdapter<?>) getAdapter()).notifyDataSetChanged();
		}
		return true;
	}

	private boolean storeOrder(MapLayer a, MapLayer b) {
		MetaDatabaseHelper helper = findHelper();
		if (helper == null) {
			// With no suitable helper the swap is kept only in memory and still counts as a
			// success.
			return true;
		}
		try {
			Dao<MapLayer, Integer> dao = helper.getDaoFor(MapLayer.class);
			dao.update(a);
			dao.update(b);
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "Cannot store layer order: " + e.getMessage());
			return false;
		}
	}

	private MetaDatabaseHelper findHelper() {
		if (getContext() instanceof TaxusOrmLiteActivity
				&& ((TaxusOrmLiteActivity<?>) getContext()).getHelper() instanceof MetaDatabaseHelper) {
			return (MetaDatabaseHelper) ((TaxusOrmLiteActivity<?>) getContext()).getHelper();
		}
		return null;
	}

	private void finishMoving() {
		if (draggedPosition != INVALID_POSITION) {
			setItemChecked(draggedPosition, false);
		}
		draggedPosition = INVALID_POSITION;
		// The refresh goes to the context only when at least one swap succeeded during this drag.
		if (orderChanged && getContext() instanceof OnRefreshMapListener) {
			((OnRefreshMapListener) getContext()).refreshMap(true);
		}
		orderChanged = false;
	}
}
