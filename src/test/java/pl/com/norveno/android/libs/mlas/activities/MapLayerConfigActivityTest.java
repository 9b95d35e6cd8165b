/*
 * Robolectric tests of MapLayerConfigActivity built directly, without the main screen, over a
 * project database from LayerUiFixture.openProject. Each test stores a map layer and builds the
 * activity. It waits until the matching list shows one row, then acts on the row, the options
 * dialog and the back key. It checks the stored MapLayer, the started intent, the result code and
 * the reload flag in AppProperties. helper and controller are fields, so tearDown can release them
 * after every test, failed ones included.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The layer configuration hub as the main screen's "layers" item opens it: the map's vector
 * layer is listed, hidden with its check box, its options lead to the style editor, and leaving
 * asks the map to reload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapLayerConfigActivityTest {

	/**
	 * Set by each test when it opens the project; null when a test fails before that point, which
	 * tearDown checks.
	 */
	private MetaDatabaseHelper helper;
	private ActivityController<MapLayerConfigActivity> controller;

	@After
	public void tearDown() {
		// the activity's database helper is shared through OpenHelperManager: released here
		if (controller != null)
			controller.destroy();
		if (helper != null)
			helper.close();
	}

	@Test
	public void vectorLayerIsListedHiddenStyledAndTheMapReloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerVector roads = new LayerVector();
		roads.setDataTableName("drogi");
		roads.setCrs(2180);
		roads.setType("LINESTRING");
		// The vector data record is stored first, then createCorespondingLayer builds the Layer
		// for it. That Layer, a simple line style and the current map are tied together in a
		// visible MapLayer with order key 1.
		helper.getDaoFor(LayerVector.class).create(roads);
		Layer layer = roads.createCorespondingLayer(helper, "drogi");
		Style style = SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.LINE, helper);
		final MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("drogi");
		mapLayer.setStyle(style);
		mapLayer.setVisible(true);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		// The reload flag is cleared here, so the final assert shows it was set while the activity
		// ran, not before.
		AppProperties.getInstance().setMapNeedsReload(false);

		controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
		final MapLayerConfigActivity activity = controller.get();
		// The vector list is filled after setup returns, so the test polls until its adapter holds
		// the one layer.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				ListView vectors = (ListView) activity.findViewById(R.id.vectorsList);
				return vectors.getAdapter() != null && vectors.getAdapter().getCount() == 1;
			}
		});
		ListView vectors = (ListView) activity.findViewById(R.id.vectorsList);
		assertEquals(1, vectors.getAdapter().getCount());
		View row = vectors.getAdapter().getView(0, null, vectors);

		row.findViewById(R.id.layers_row_isSelected).performClick();
		// Clicking the check box must clear the visible flag in the database; the test polls the
		// stored row until that holds.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() throws Exception {
				return !helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId()).isVisible();
			}
		});
		assertFalse(helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId()).isVisible());

		row.findViewById(R.id.layers_row_options_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog options = ShadowDialog.getLatestDialog();
		// a vector layer has no WMS server or layers to edit
		assertEquals(View.GONE, options.findViewById(R.id.edit_wms_server_btn).getVisibility());
		assertEquals(View.GONE, options.findViewById(R.id.edit_wms_layers_btn).getVisibility());
		// For a vector layer, the style button starts LayerStyleActivity with the map layer's id
		// in MAP_LAYER_ID; the default of -1 makes a missing extra fail.
		options.findViewById(R.id.edit_style_btn).performClick();
		Intent styler = shadowOf(activity).getNextStartedActivity();
		assertEquals(LayerStyleActivity.class.getName(), styler.getComponent().getClassName());
		assertEquals((int) mapLayer.getId(), styler.getIntExtra(LayerStyleActivity.MAP_LAYER_ID, -1));

		// Back must finish the activity with RESULT_OK and leave the map reload flag set.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(AppProperties.getInstance().getMapNeedsReload());
	}

	@Test
	public void onlineLayersOptionsChangeItsOpacity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		WmsServer server = new WmsServer();
		server.setName("Serwer");
		server.setUrl("http://127.0.0.1:9/wms?");
		helper.getDaoFor(WmsServer.class).create(server);
		LayerWms forests = new LayerWms();
		forests.setWmsServer(server);
		forests.setCrs(2180);
		// This WMS layer's MapLayer gets no style, unlike the vector case, and the style button
		// below opens a dialog instead of starting a screen.
		helper.getDaoFor(LayerWms.class).create(forests);
		final MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(forests.createCorespondingLayer(helper, "lasy"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("lasy");
		mapLayer.setVisible(true);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
		final MapLayerConfigActivity activity = controller.get();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				ListView online = (ListView) activity.findViewById(R.id.onlineList);
				return online.getAdapter() != null && online.getAdapter().getCount() == 1;
			}
		});
		ListView online = (ListView) activity.findViewById(R.id.onlineList);
		online.getAdapter().getView(0, null, online).findViewById(R.id.layers_row_options_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.edit_wms_server_btn).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_style_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog opacity = ShadowDialog.getLatestDialog();
		((SeekBar) opacity.findViewById(R.id.layer_opacity)).setProgress(30);
		assertEquals("30%", ((TextView) opacity.findViewById(R.id.layer_opacity_label)).getText().toString());
		opacity.findViewById(R.id.ok).performClick();
		assertEquals(70, helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId()).getOpacity());

		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void progressShownAndHiddenFromAWorkerThreadIsGone() throws Exception {
		helper = LayerUiFixture.openProject(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
		final MapLayerConfigActivity activity = controller.get();
		// showProgress and hideProgress are called off the main thread. join waits until both have
		// returned, then idling the main looper runs whatever they posted, and the last dialog
		// shown must end up hidden.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.showProgress("Dodawanie warstw");
				activity.hideProgress();
			}
		});
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
