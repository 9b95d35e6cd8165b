/*
 * Covers the outline of polygon styles in two places. One is the single-polygon rule editor,
 * opened directly with one symbolizer in its intent; it is checked that saving returns that one
 * symbolizer, still dashed. The other is the layer's style screen, which turns a solid outline
 * dashed and saves it, and which saves a cleared label field as no label. The screen tests re-read
 * the stored SLD after saving.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSinglePolygonLayout;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.Stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The simple style of a polygon layer: its solid outline made dashed in the style screen is
 * saved to the layer's style.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PolygonStrokeStyleTest {

	/**
	 * Project database helper. The editor-only test never opens it, so it may stay null.
	 */
	private MetaDatabaseHelper helper;
	/**
	 * Null in the editor-only test; tearDown checks for that.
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
	 * Runs the editor on its own: the rule arrives in the intent, and the result intent is read
	 * back, with no database involved.
	 */
	@Test
	public void dashedOutlineOfARuleIsKeptWithoutASecondColour() {
		Application app = RuntimeEnvironment.getApplication();
		// one value's rule of a unique-values style: green fill, black dashed outline, no underlay
		PolygonSymbolizer polygon = new PolygonSymbolizer("wydzielenia", 0f, 0f);
		Fill fill = new Fill();
		fill.setFillColor(Color.GREEN);
		polygon.setFill(fill);
		Stroke stroke = new Stroke();
		stroke.setStrokeColor(Color.BLACK);
		stroke.setStrokeWidth(2);
		// Dash array {30, 30} makes the stroke non-solid, which the editor shows as "dashed".
		stroke.setStrokeDashArray(new float[] { 30f, 30f });
		polygon.setStroke(stroke);
		Intent open = new Intent(app, LayerStyleSinglePolygonLayout.class)
				.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, new ArrayList<>(Collections.singletonList(polygon)))
				.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, 1);
		LayerStyleSinglePolygonLayout editor = Robolectric.buildActivity(LayerStyleSinglePolygonLayout.class, open).setup().get();
		assertEquals(app.getString(R.string.style_line_dashed),
				((EditText) editor.findViewById(R.id.style_line_style)).getText().toString());

		editor.findViewById(R.id.bSave).performClick();
		assertTrue(editor.isFinishing());
		// A result list of size 1 means saving added no second symbolizer next to the edited one.
		List<PolygonSymbolizer> saved = shadowOf(editor).getResultIntent().getParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE);
		assertEquals(1, saved.size());
		assertFalse(saved.get(0).getStroke().isSolidLine());
	}

	@Test
	public void dashedOutlineIsSaved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerVector stands = new LayerVector();
		stands.setDataTableName("wydzielenia");
		stands.setCrs(2180);
		stands.setType("POLYGON");
		helper.getDaoFor(LayerVector.class).create(stands);
		// The simple polygon style starts with a solid outline, checked just below.
		Style style = SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.POLYGON, helper);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(stands.createCorespondingLayer(helper, "wydzielenia"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("wydzielenia");
		mapLayer.setStyle(style);
		mapLayer.setVisible(true);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		// The last polygon symbolizer of rule 0 is read both before and after saving, so both
		// checks look at the same position.
		List<PolygonSymbolizer> before = SldHelper.getRulesForStyle(app, style, app.getResources().getDisplayMetrics()).get(0)
				.getPolygonSymbolizers();
		assertTrue(before.get(before.size() - 1).hasSolidStroke());

		Intent open = new Intent(app, LayerStyleActivity.class).putExtra(LayerStyleActivity.MAP_LAYER_ID, mapLayer.getId())
				.putExtra(LayerStyleActivity.STYLER_STATE, AppFeatureState.ENABLED);
		controller = Robolectric.buildActivity(LayerStyleActivity.class, open).setup();
		LayerStyleActivity activity = controller.get();
		// The screen shows the stored outline as "solid" before the edit.
		assertEquals(app.getString(R.string.style_line_solid),
				((EditText) activity.findViewById(R.id.style_line_style)).getText().toString());
		((EditText) activity.findViewById(R.id.style_line_style)).setText(app.getString(R.string.style_line_dashed));
		shadowOf(activity).clickMenuItem(R.id.layer_style_save);
		assertTrue(activity.isFinishing());

		helper.getDaoFor(Style.class).refresh(style);
		Rule saved = SldHelper.getRulesForStyle(app, style, app.getResources().getDisplayMetrics()).get(0);
		PolygonSymbolizer polygon = saved.getPolygonSymbolizers().get(saved.getPolygonSymbolizers().size() - 1);
		// The stroke must still be there, and dashed, after saving.
		assertFalse(polygon.hasNoStroke());
		assertFalse(polygon.getStroke().isSolidLine());
	}

	/**
	 * The simple polygon style carries no label. An empty label field must leave it that way.
	 */
	@Test
	public void emptiedLabelFieldOfAnUnlabelledLayerSavesWithoutLabel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerVector stands = new LayerVector();
		stands.setDataTableName("wydzielenia");
		stands.setCrs(2180);
		stands.setType("POLYGON");
		helper.getDaoFor(LayerVector.class).create(stands);
		Style style = SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.POLYGON, helper);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(stands.createCorespondingLayer(helper, "wydzielenia"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("wydzielenia");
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

		helper.getDaoFor(Style.class).refresh(style);
		Rule saved = SldHelper.getRulesForStyle(app, style, app.getResources().getDisplayMetrics()).get(0);
		assertTrue(saved.getTextSymbolizers().isEmpty());
		// The fill and outline symbolizers survive the save.
		assertFalse(saved.getPolygonSymbolizers().isEmpty());
	}
}
