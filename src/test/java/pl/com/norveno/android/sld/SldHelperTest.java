/*
 * Rules are written with SldHelper.createSldXml, wrapped in a Style and parsed back with
 * getRulesForStyle. The tests check that the filter, the scale range, the fill, the stroke, the
 * pattern and the label settings survive the round trip. Input that is not an SLD document gives
 * an empty rule list.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Layer styles are stored as SLD; what the style editor writes the renderer reads back (job 35).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SldHelperTest {

	@Test
	public void styleWrittenAsSldIsReadBackWithFiltersScalesAndSymbolizers() throws Exception {
		Rule rule = new Rule();
		rule.setTitle("Sosna");
		// The scale range of 0 to 50000 lets the check below accept 10000 and reject 60000.
		rule.setMinScale(0);
		rule.setMaxScale(50000);
		FilterExpression filter = new FilterExpression();
		PropertyIsEqualTo eq = new PropertyIsEqualTo();
		eq.setPropertyName("gat");
		eq.setPropertyValue("SO");
		filter.addBinaryComparisonOperator(eq);
		rule.setFilter(filter);
		PolygonSymbolizer polygon = new PolygonSymbolizer(null, 0, 50000);
		Fill fill = new Fill();
		fill.setFillColor(Color.rgb(0, 128, 0));
		// An opacity of 128 comes back as a paint alpha of 128.
		fill.setFillOpacity(128);
		polygon.setFill(fill);
		Stroke stroke = new Stroke();
		stroke.setStrokeColor(Color.BLACK);
		stroke.setStrokeWidth(2);
		// A dash array makes the stroke non-solid, which the check of hasSolidStroke below relies
		// on.
		stroke.setStrokeDashArray(new float[] { 6, 3 });
		polygon.setStroke(stroke);
		rule.addPolygonSymbolizer(polygon);
		TextSymbolizer text = new TextSymbolizer(null, 0, 50000);
		LabelContent content = new LabelContent();
		content.addLabelColumn("nr");
		text.setLabelContent(content);
		text.setLabelHaloRadius(2);
		rule.addTextSymbolizer(text);
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(rule);

		String xml = SldHelper.createSldXml("las", rules);
		List<Rule> read = SldHelper.getRulesForStyle(null, new Style("las", xml), null);

		assertEquals(1, read.size());
		Rule r = read.get(0);
		assertEquals("Sosna", r.getTitle());
		assertEquals("\"gat\" = 'SO'", r.getRuleFilterExpression());
		assertTrue(r.checkIfScaleFits(10000));
		assertTrue(!r.checkIfScaleFits(60000));
		PolygonSymbolizer p = r.getPolygonSymbolizers().get(0);
		Paint fillPaint = p.getPolygonFillPaint();
		// Setting the top byte to 0xFF cancels the alpha taken from the opacity, so only the RGB
		// part is compared with rgb(0,128,0).
		assertEquals(Color.rgb(0, 128, 0), fillPaint.getColor() | 0xFF000000);
		assertEquals(128, fillPaint.getAlpha());
		assertEquals(2f, p.getPolygonStrokePaint().getStrokeWidth(), 0);
		assertTrue(!p.hasSolidStroke());
		assertEquals("nr", r.getTextSymbolizers().get(0).getLabelContent().getLabelColumns().get(0));
		assertEquals(2f, r.getTextSymbolizers().get(0).getLabelHaloRadius(), 0);
	}

	@Test
	public void patternFillAndUnfilteredRuleAreKept() throws Exception {
		Rule rule = new Rule();
		// This rule has no filter and no stroke, and its fill is the SLASH pattern mark in red.
		PolygonSymbolizer polygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillMark(ShapeSymbols.SLASH.name());
		fill.setFillMarkStrokeColor(Color.RED);
		polygon.setFill(fill);
		rule.addPolygonSymbolizer(polygon);
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(rule);

		Rule r = SldHelper.getRulesForStyle(null, new Style("w", SldHelper.createSldXml("w", rules)), null).get(0);
		// A rule written without a filter reads back with a null expression, not an empty string.
		assertNull(r.getRuleFilterExpression());
		assertTrue(r.getPolygonSymbolizers().get(0).hasPatternFill());
		assertEquals("SLASH", r.getPolygonSymbolizers().get(0).getFillPatternType());
		// A pattern fill is drawn through a shader on the fill paint, not with a plain color.
		assertNotNull(r.getPolygonSymbolizers().get(0).getPolygonFillPaint().getShader());
		assertTrue(r.getPolygonSymbolizers().get(0).hasNoStroke());
	}

	@Test
	public void invalidStyleGivesNoRules() throws Exception {
		// Both an XML root that is not SLD and text that is not XML give an empty list rather than
		// an exception.
		assertTrue(SldHelper.getRulesForStyle(null, new Style("x", "<html/>"), null).isEmpty());
		assertTrue(SldHelper.getRulesForStyle(null, new Style("x", "not xml"), null).isEmpty());
	}
}
