/*
 * Runs the add-existing-layer dialog against a real meta database under Robolectric and checks
 * both what it offers and what it writes. The test seeds one map and three layers, one of them
 * already on the map. It then shows the dialog for the vector type, picks the only offered row and
 * confirms. HostActivity is the handler the dialog's task reports to: it hands over the static
 * helper the test created and records each layer type whose list was updated, which is how the
 * test learns that the task finished.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a layer that is already in the project to the current map, from the layer manager's
 * "add existing" button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddExistingLayerToMapDialogTest {

	/**
	 * Robolectric builds HostActivity from its class, so the helper reaches it through this static
	 * field rather than a constructor; it is assigned at the start of the test and closed at its
	 * end.
	 */
	static MetaDatabaseHelper helper;

	public static class HostActivity extends Activity implements AddExistingMapLayersTask.AddExistingMapLayersHandler {
		/**
		 * Collects the type strings passed to onLayerListUpdated; the test polls it until it is
		 * non-empty to know the add task has finished.
		 */
		final List<String> updated = new ArrayList<String>();

		@Override
		public MetaDatabaseHelper getHelper() {
			return helper;
		}

		@Override
		public Activity getContext() {
			return this;
		}

		/**
		 * No progress display is needed in the test, so both progress callbacks do nothing.
		 */
		@Override
		public void showProgress(String message) {
		}

		@Override
		public void hideProgress() {
		}

		@Override
		public void onLayerListUpdated(String layerType) {
			updated.add(layerType);
		}
	}

	@Test
	public void offersOnlyLayersMissingFromTheMapAndAddsThePickedOneLast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppProperties.initInstance(app, "add_existing_test");
		AppProperties.getInstance().changeProject(app, "projekt", 2180);
		helper = new MetaDatabaseHelper(app);
		// The three tables are created on the fresh database before any row is written;
		// createTableIfNotExists leaves an existing table alone.
		TableUtils.createTableIfNotExists(helper.getConnectionSource(), Map.class);
		TableUtils.createTableIfNotExists(helper.getConnectionSource(), Layer.class);
		TableUtils.createTableIfNotExists(helper.getConnectionSource(), MapLayer.class);
		Map map = new Map();
		map.setName("Mapa");
		map.setCrs(2180);
		map.setOrderKey(1);
		helper.getDaoFor(Map.class).create(map);
		// The new map layer is expected on this map, so the id that create assigned to the map is
		// stored as the selected one.
		AppProperties.getInstance().setSelectedMapId(map.getId());
		// There are two vector layers and one raster layer, and only rivers is placed on the map
		// below, so for the vector type only roads is left to offer.
		Layer roads = new Layer("drogi", Layer.LayerType.VECTOR, 1);
		Layer rivers = new Layer("rzeki", Layer.LayerType.VECTOR, 2);
		Layer ortho = new Layer("orto", Layer.LayerType.RASTER, 1);
		for (Layer l : new Layer[] { roads, rivers, ortho }) {
			helper.getDaoFor(Layer.class).create(l);
		}
		MapLayer onMap = new MapLayer();
		onMap.setLayer(rivers);
		onMap.setMap(map);
		onMap.setName("rzeki");
		onMap.setVisible(true);
		// The existing map layer holds order key 1, and the added layer is expected to get 2,
		// after it.
		onMap.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(onMap);

		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		AddExistingLayerToMapDialog dialog = new AddExistingLayerToMapDialog();
		Bundle args = new Bundle();
		// The dialog reads the layer type to list from its arguments under this key.
		args.putString("layerType", Layer.LayerType.VECTOR.toString());
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), "add");
		// executePendingTransactions commits the show at once and idle runs the posted main-thread
		// work, so the AlertDialog exists before it is read.
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog alert = (AlertDialog) dialog.getDialog();
		ListView list = alert.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("drogi", list.getAdapter().getItem(0).toString());
		// Checks the single row; the positive button then starts the add task, which reports back
		// through onLayerListUpdated.
		shadowOf(list).performItemClick(0);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The main looper is drained in 10 ms steps for up to 10 seconds until the callback
		// arrives; on a timeout the loop ends and the size assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (activity.updated.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, activity.updated.size());
		assertEquals("VECTOR", activity.updated.get(0));
		// The new map layer is found by name, which matches the picked layer's name.
		List<MapLayer> added = helper.getDaoFor(MapLayer.class).queryForEq("name", "drogi");
		assertEquals(1, added.size());
		assertEquals(map.getId(), added.get(0).getMap().getId());
		assertTrue(added.get(0).isVisible());
		assertEquals(2, added.get(0).getOrderKey());
		helper.close();
	}
}
