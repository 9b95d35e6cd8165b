/*
 * Drives the layer manager from the main activity's menu under Robolectric and checks the results
 * in the database through the main activity's MetaDatabaseHelper. Each test starts the main
 * activity in startApp. It builds MapLayerConfigActivity from the intent the menu click started
 * for a result, then works the online row's option dialogs, which it finds with
 * ShadowDialog.getLatestDialog. After each click the main looper is idled so that posted work and
 * newly shown dialogs are in place. One test renames and then deletes a WMS layer it created and
 * checks that leaving the screen sets the map-reload flag; the other adds the first existing layer
 * offered on the online tab and deletes it.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The layer manager as the main screen's "Warstwy" item opens it: an online layer of the shown
 * map is renamed and then deleted with its data through its options, and leaving asks the map
 * to reload.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LayerManagerFromStartTest {

	/**
	 * Set in startApp before every test and destroyed last in tearDown.
	 */
	private ActivityController<MLasProMainActivity> main;
	/**
	 * Null until a test builds the layer screen, which is why tearDown checks it before destroying
	 * it ahead of main.
	 */
	private ActivityController<MapLayerConfigActivity> layers;

	@Before
	public void startApp() throws Exception {
		AppStart.freshStart();
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		// Nothing in a test runs until the map view reports itself initialized, so later steps
		// never meet a half-built main screen.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ((MapViewBase) main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized();
			}
		});
	}

	@After
	public void tearDown() {
		if (layers != null)
			layers.destroy();
		main.destroy();
	}

	/**
	 * The wait holds only when the online list has an adapter with exactly one row, so both tests
	 * need exactly one online layer present when they open the options. The list is looked up
	 * again after the wait.
	 */
	private ListView onlineList() throws Exception {
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				ListView online = (ListView) layers.get().findViewById(R.id.onlineList);
				return online != null && online.getAdapter() != null && online.getAdapter().getCount() == 1;
			}
		});
		return (ListView) layers.get().findViewById(R.id.onlineList);
	}

	private void openOptions() throws Exception {
		ListView online = onlineList();
		// getView with a null convertView inflates a fresh view for row 0, and its options button
		// is clicked without the row being laid out; the idle lets the options dialog show.
		online.getAdapter().getView(0, null, online).findViewById(R.id.layers_row_options_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opcje → Usuń → confirm, on the online list's first row. */
	private void deleteThroughOptions() throws Exception {
		openOptions();
		// getLatestDialog returns the newest dialog, so the idle after the delete click is needed
		// before the confirm dialog can be found.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_layer_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No idle follows the confirm; callers wait for the outcome of the deletion themselves.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete).performClick();
	}

	@Test
	public void onlineLayerIsRenamedThenDeletedWithItsData() throws Exception {
		// The rows are written before the layer screen opens, so the screen finds them when it
		// first loads.
		final MetaDatabaseHelper helper = main.get().getHelper();
		WmsServer server = new WmsServer();
		server.setName("Serwer");
		server.setUrl("http://127.0.0.1:9/wms?");
		helper.getDaoFor(WmsServer.class).create(server);
		final LayerWms orthophoto = new LayerWms();
		orthophoto.setWmsServer(server);
		orthophoto.setCrs(2180);
		helper.getDaoFor(LayerWms.class).create(orthophoto);
		final MapLayer mapLayer = new MapLayer();
		// The Layer returned for the WMS row is what the MapLayer points to, so deleting "with its
		// data" must reach the LayerWms row through it.
		mapLayer.setLayer(orthophoto.createCorespondingLayer(helper, "orto"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("orto");
		mapLayer.setVisible(true);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		// The flag is cleared after all setup writes, so the final assertTrue passes only if the
		// layer screen sets it again.
		AppProperties.getInstance().setMapNeedsReload(false);

		shadowOf(main.get()).clickMenuItem(R.id.map_menu_layers);
		// Under Robolectric the menu click only records the started intent; the layer screen is
		// then built from that same intent.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(MapLayerConfigActivity.class.getName(), started.intent.getComponent().getClassName());
		layers = Robolectric.buildActivity(MapLayerConfigActivity.class, started.intent).setup();

		openOptions();
		// the options' rename button, named by its word
		ArrayList<View> rename = new ArrayList<>();
		// Exactly one view in the options dialog may carry this text; findViewsWithText matches
		// text case-insensitively and also matches text that contains the search string.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(rename, "Zmiana nazwy warstwy", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, rename.size());
		rename.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.layer_name)).setText("Ortofotomapa");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The name is read back from the database by id, so the rename must have been saved, not
		// only shown.
		assertEquals("Ortofotomapa", helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId()).getName());

		deleteThroughOptions();
		// Deletion finishes later, so the test waits until both the MapLayer row and its LayerWms
		// row are gone.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() throws Exception {
				return helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId()) == null
						&& helper.getDaoFor(LayerWms.class).queryForId(orthophoto.getId()) == null;
			}
		});
		assertNull(helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId()));
		assertNull(helper.getDaoFor(LayerWms.class).queryForId(orthophoto.getId()));

		// Back from the layer screen must give RESULT_OK and, after the deletion, set the reload
		// flag again.
		layers.get().onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(layers.get()).getResultCode());
		assertTrue(AppProperties.getInstance().getMapNeedsReload());
	}

	@Test
	public void shippedTmsBaseMapAddedOnTheOnlineTabIsDeletedWithItsData() throws Exception {
		final MetaDatabaseHelper helper = main.get().getHelper();
		shadowOf(main.get()).clickMenuItem(R.id.map_menu_layers);
		layers = Robolectric.buildActivity(MapLayerConfigActivity.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
		// "Dodaj istniejącą": the seed's TMS "Mapa podkładowa", first of the list
		layers.get().findViewById(R.id.onlineAddExisting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the list dialog is checked, and the positive button adds it to the online tab,
		// where onlineList then waits for it as the single row.
		AlertDialog existing = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(existing.getListView()).performItemClick(0);
		existing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		deleteThroughOptions();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				// The row count is waited on instead of being read right after the confirm,
				// because the list empties later.
				return ((ListView) layers.get().findViewById(R.id.onlineList)).getAdapter().getCount() == 0;
			}
		});
		assertEquals(0, ((ListView) layers.get().findViewById(R.id.onlineList)).getAdapter().getCount());
		// The LayerTms row with id 1 must be gone, not only its place on the map.
		assertNull(helper.getDaoFor(LayerTms.class).queryForId(1));
	}
}
