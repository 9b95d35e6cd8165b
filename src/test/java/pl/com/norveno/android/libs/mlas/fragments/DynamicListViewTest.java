/*
 * Checks drag reordering in DynamicListView. A host activity records each refreshMap call the list
 * makes. The first test lays the list out so its rows have real heights, long-clicks the first
 * row, moves the touch to the third row and lifts. It then checks the reordered layers, their
 * order keys and the refresh calls. The second test gives the list a single layer and expects
 * moving to be off.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Reordering layers in the layer manager by dragging a row over its neighbours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynamicListViewTest {

	/**
	 * Public and static so Robolectric can instantiate it; refreshes keeps the arguments of each
	 * refreshMap call in order.
	 */
	public static class HostActivity extends Activity implements OnRefreshMapListener {
		final List<Boolean> refreshes = new ArrayList<Boolean>();

		@Override
		public void refreshMap(boolean shouldRefresh) {
			refreshes.add(shouldRefresh);
		}
	}

	private static MapLayer layer(String name, int orderKey) {
		MapLayer l = new MapLayer();
		l.setName(name);
		l.setOrderKey(orderKey);
		return l;
	}

	/**
	 * Down time and event time are the same instant, and x is fixed at 10; only y matters to the
	 * drag.
	 */
	private static MotionEvent event(int action, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 10, y, 0);
	}

	@Test
	public void draggingARowDownSwapsOrderKeysAndAsksForAMapRefresh() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		ArrayList<MapLayer> layers = new ArrayList<MapLayer>(Arrays.asList(layer("a", 3), layer("b", 2), layer("c", 1)));
		DynamicListView list = new DynamicListView(activity);
		list.setAdapter(new ArrayAdapter<MapLayer>(activity, android.R.layout.simple_list_item_1, layers));
		// The adapter and the list share one ArrayList, so the asserts read the reordered layers
		// directly from layers.
		list.setMapLayerList(layers);
		activity.setContentView(list);
		// Measure and layout create the child rows, so getChildAt(0) exists and has a height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(list.isMovingEnabled());

		View first = list.getChildAt(0);
		int rowHeight = first.getHeight();
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0));
		// y is 2.5 row heights. With 48 px rows, for example, that is 120, the middle of the third
		// row (96–144).
		list.onTouchEvent(event(MotionEvent.ACTION_MOVE, rowHeight * 2 + rowHeight / 2f));
		list.onTouchEvent(event(MotionEvent.ACTION_UP, rowHeight * 2 + rowHeight / 2f));

		assertEquals("b", layers.get(0).getName());
		assertEquals("c", layers.get(1).getName());
		assertEquals("a", layers.get(2).getName());
		// The names moved but the order keys still read 3, 2, 1 by position: the keys follow the
		// slot, not the layer.
		assertEquals(3, layers.get(0).getOrderKey());
		assertEquals(2, layers.get(1).getOrderKey());
		assertEquals(1, layers.get(2).getOrderKey());
		assertEquals(Arrays.asList(true), activity.refreshes);
	}

	@Test
	public void aSingleLayerCannotBeMoved() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		ArrayList<MapLayer> layers = new ArrayList<MapLayer>(Arrays.asList(layer("a", 1)));
		DynamicListView list = new DynamicListView(activity);
		list.setMapLayerList(layers);
		assertFalse(list.isMovingEnabled());
		// No layout is done, so a null view is passed; the long click must still return false and
		// ask for no refresh.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		assertTrue(activity.refreshes.isEmpty());
	}
}
