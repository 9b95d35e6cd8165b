/*
 * Covers the label anchor on a point layer's simple style. One test stores a label with anchor Y
 * "0" in the style's SLD before the screen opens. It checks that this anchor shows as the under
 * button being selected, then presses the top button and expects anchor Y 1 in the saved SLD. The
 * other test saves an unlabelled style with an empty label field and expects the point symbol to
 * remain and no label to appear. Each test re-reads the stored style to check the result.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.TextSymbolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The label of a point layer's simple style: the stored anchor below the point is shown
 * selected, and moving the label above the point is saved to the layer's style.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PointLabelStyleTest {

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
	 * The label is written into the style's SLD before the screen opens, so the screen has to read
	 * it from storage.
	 */
	@Test
	public void labelMovedAboveThePointIsSaved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerVector trees = new LayerVector();
		trees.setDataTableName("drzewa");
		trees.setCrs(2180);
		trees.setType("POINT");
		helper.getDaoFor(LayerVector.class).create(trees);
		// The simple style already holds one rule; the label is added to rule 0.
		Style style = SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.POINT, helper);
		List<Rule> rules = SldHelper.getRulesForStyle(app, style, app.getResources().getDisplayMetrics());
		TextSymbolizer label = new TextSymbolizer(null, 0, Float.MAX_VALUE);
		LabelContent content = new LabelContent();
		content.addLabelColumn("gatunek");
		label.setLabelContent(content);
		// In this screen, anchor Y "0" shows as the "under" button being selected.
		label.setLabelAnchorPointY("0");
		rules.get(0).addTextSymbolizer(label);
		// The rules are serialised back to XML and the row is updated. Without this step the
		// stored style would have no label.
		style.setSldXml(SldHelper.createSldXml(style.getName(), rules));
		helper.getDaoFor(Style.class).update(style);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(trees.createCorespondingLayer(helper, "drzewa"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("drzewa");
		mapLayer.setStyle(style);
		mapLayer.setVisible(true);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		Intent open = new Intent(app, LayerStyleActivity.class).putExtra(LayerStyleActivity.MAP_LAYER_ID, mapLayer.getId())
				.putExtra(LayerStyleActivity.STYLER_STATE, AppFeatureState.ENABLED);
		controller = Robolectric.buildActivity(LayerStyleActivity.class, open).setup();
		LayerStyleActivity activity = controller.get();
		// A selected button is recognised by the flat_button_selected_background colour on its
		// ColorDrawable background.
		int selected = app.getResources().getColor(R.color.flat_button_selected_background);
		assertEquals(selected, ((ColorDrawable) activity.findViewById(R.id.buttonUnder).getBackground()).getColor());

		// Pressing "top" changes the anchor; saving must store Y 1 instead of 0.
		activity.findViewById(R.id.buttonTop).performClick();
		shadowOf(activity).clickMenuItem(R.id.layer_style_save);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		helper.getDaoFor(Style.class).refresh(style);
		List<Rule> saved = SldHelper.getRulesForStyle(app, style, app.getResources().getDisplayMetrics());
		TextSymbolizer savedLabel = saved.get(0).getTextSymbolizers().get(0);
		assertEquals(1f, savedLabel.getLabelAnchorPointY(), 0f);
		// The label column survives the anchor change.
		assertEquals("gatunek", savedLabel.getLabelContent().getLabelColumns().get(0));
	}

	/**
	 * The simple style here carries no label. An empty label field must leave it that way.
	 */
	@Test
	public void emptiedLabelFieldOfAnUnlabelledLayerSavesWithoutLabel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerVector trees = new LayerVector();
		trees.setDataTableName("drzewa");
		trees.setCrs(2180);
		trees.setType("POINT");
		helper.getDaoFor(LayerVector.class).create(trees);
		Style style = SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.POINT, helper);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(trees.createCorespondingLayer(helper, "drzewa"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("drzewa");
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
		assertTrue(saved.get(0).getTextSymbolizers().isEmpty());
		// The single point symbolizer of the simple style is kept.
		assertEquals(1, saved.get(0).getPointSymbolizers().size());
	}
}
