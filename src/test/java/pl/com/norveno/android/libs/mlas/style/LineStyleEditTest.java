/*
 * Covers the unique-values style screen of a line layer. The test builds a project with a line
 * layer, a generated style with one rule per value, and a map layer that uses that style. It then
 * drives LayerStyleActivity and the single-line editor it launches. The editor's result is passed
 * back by hand with receiveResult, because the test runs the editor activity itself. Each test
 * finishes by re-reading the style row from the database and parsing its SLD, so the assertions
 * check what was stored, not the in-memory state of the screen.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSingleLineLayout;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unique-values style of a line layer, edited in the layer's style screen: one value's line
 * made dashed in the rule editor, another value's rule deleted, the style saved to the layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineStyleEditTest {

	/**
	 * Project database helper opened by each test; tearDown closes it.
	 */
	private MetaDatabaseHelper helper;

	/**
	 * Kept so tearDown can destroy the activity even when an assertion fails midway.
	 */
	private ActivityController<LayerStyleActivity> controller;

	@After
	public void tearDown() {
		// the activity's database helper is shared through OpenHelperManager: released here
		if (controller != null)
			controller.destroy();
		if (helper != null)
			helper.close();
	}

	/**
	 * Three values give four rows: the "others" rule at position 0, then SO, BRZ and DB at
	 * positions 1 to 3.
	 */
	@Test
	public void editedAndDeletedRulesAreSavedToTheLayersStyle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerVector roads = new LayerVector();
		roads.setDataTableName("drogi");
		roads.setCrs(2180);
		roads.setType("LINESTRING");
		helper.getDaoFor(LayerVector.class).create(roads);
		// Registers the vector table as a layer so a MapLayer can point at it.
		Layer layer = roads.createCorespondingLayer(helper, "drogi");
		List<Rule> generated = StyleRandomizer.generateRandomUniqueValuesStyle(app, "gat", Arrays.asList("SO", "BRZ", "DB"),
				LayerVector.LayerVectorType.LINE, false);
		Style style = new Style("drogi", SldHelper.createSldXml("drogi", generated));
		helper.getDaoFor(Style.class).create(style);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		// The map layer is placed on the project's current map.
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("drogi");
		mapLayer.setStyle(style);
		mapLayer.setVisible(true);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		// STYLER_STATE is set to ENABLED for the screen under test.
		Intent open = new Intent(app, LayerStyleActivity.class).putExtra(LayerStyleActivity.MAP_LAYER_ID, mapLayer.getId())
				.putExtra(LayerStyleActivity.STYLER_STATE, AppFeatureState.ENABLED);
		controller = Robolectric.buildActivity(LayerStyleActivity.class, open).setup();
		LayerStyleActivity activity = controller.get();
		// The title names the style type, here unique values.
		assertEquals(app.getString(R.string.style_unique_values), activity.getTitle().toString());
		ListView rules = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(4, rules.getAdapter().getCount());

		// "SO": its line made dashed in the rule editor
		rules.getAdapter().getView(1, null, rules).findViewById(R.id.style_unique_line_preview).performClick();
		// Clicking the line preview starts the editor for a result. The started intent is captured
		// here rather than the editor being launched.
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LayerStyleSingleLineLayout.class.getName(), edit.intent.getComponent().getClassName());
		// The editor is built from the captured intent, so it receives the rule the style screen
		// sent.
		LayerStyleSingleLineLayout editor = Robolectric.buildActivity(LayerStyleSingleLineLayout.class, edit.intent).setup().get();
		((EditText) editor.findViewById(R.id.style_line_style)).setText(editor.getString(R.string.style_line_dashed));
		editor.findViewById(R.id.bSave).performClick();
		assertTrue(editor.isFinishing());
		// Delivers the editor's result intent to the style screen, as would happen when the editor
		// returns.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		// "BRZ": deleted, so its features fall back to "others"
		rules.getAdapter().getView(2, null, rules).findViewById(R.id.style_unique_line_options_button).performClick();
		// The options dialog is shown from a posted action, so the looper must run before the
		// dialog can be found.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(R.id.style_options_delete).performClick();
		// Lets the deletion reach the adapter before the count drops from 4 to 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rules.getAdapter().getCount());

		// Saving writes the style and closes the screen with RESULT_OK.
		shadowOf(activity).clickMenuItem(R.id.layer_style_save);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// refresh reloads the stored SLD over the in-memory Style object.
		helper.getDaoFor(Style.class).refresh(style);
		List<Rule> saved = SldHelper.getRulesForStyle(app, style, app.getResources().getDisplayMetrics());
		assertEquals(3, saved.size());
		// With BRZ gone, "others" now excludes only SO and DB, so BRZ features fall under it.
		assertEquals("(\"gat\" <> 'SO' AND \"gat\" <> 'DB')", saved.get(0).getRuleFilterExpression());
		assertEquals("\"gat\" = 'SO'", saved.get(1).getRuleFilterExpression());
		// The last line symbolizer of the SO rule is read for the edited dash.
		assertFalse(saved.get(1).getLineSymbolizers().get(saved.get(1).getLineSymbolizers().size() - 1).getStroke().isSolidLine());
		assertEquals("\"gat\" = 'DB'", saved.get(2).getRuleFilterExpression());
		// The DB rule was not touched and keeps its solid line.
		assertTrue(saved.get(2).getLineSymbolizers().get(0).getStroke().isSolidLine());
	}

	/**
	 * Covers a generated style that has no labels: clearing the label field must not add an empty
	 * label to any rule.
	 */
	@Test
	public void emptiedLabelFieldOfAnUnlabelledStyleSavesWithoutLabels() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerVector roads = new LayerVector();
		roads.setDataTableName("drogi");
		roads.setCrs(2180);
		roads.setType("LINESTRING");
		helper.getDaoFor(LayerVector.class).create(roads);
		Layer layer = roads.createCorespondingLayer(helper, "drogi");
		// Two values give three rules: "others", SO and BRZ.
		List<Rule> generated = StyleRandomizer.generateRandomUniqueValuesStyle(app, "gat", Arrays.asList("SO", "BRZ"),
				LayerVector.LayerVectorType.LINE, false);
		Style style = new Style("drogi", SldHelper.createSldXml("drogi", generated));
		helper.getDaoFor(Style.class).create(style);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("drogi");
		mapLayer.setStyle(style);
		mapLayer.setVisible(true);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		Intent open = new Intent(app, LayerStyleActivity.class).putExtra(LayerStyleActivity.MAP_LAYER_ID, mapLayer.getId())
				.putExtra(LayerStyleActivity.STYLER_STATE, AppFeatureState.ENABLED);
		controller = Robolectric.buildActivity(LayerStyleActivity.class, open).setup();
		LayerStyleActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.layer_label_field)).setText("");
		shadowOf(activity).clickMenuItem(R.id.layer_style_save);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		helper.getDaoFor(Style.class).refresh(style);
		List<Rule> saved = SldHelper.getRulesForStyle(app, style, app.getResources().getDisplayMetrics());
		// The save keeps all three rules; it only must not add text symbolizers.
		assertEquals(3, saved.size());
		for (Rule rule : saved)
			assertTrue(rule.getTextSymbolizers().isEmpty());
	}
}
