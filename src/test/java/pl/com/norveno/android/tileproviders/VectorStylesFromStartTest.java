package pl.com.norveno.android.tileproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;

/** Survey layers in their styles (symbolizers, rule filters, scale ranges, labels) and go-to objects drawn on the map of the main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorStylesFromStartTest {

	private Application app;
	private ActivityController<MLasProMainActivity> controller;

	@Before
	public void startApp() throws Exception {
		app = AppStart.freshStart();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void surveyPointsAndLinesAreDrawnWithTheirLayersSymbolizers() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "punkty", LayerVectorAttributeType.POINT, "POINT", true);
		SurveyToolFixture.createLayer(app, "linie", LayerVectorAttributeType.MULTILINESTRING, "MULTILINESTRING", true);
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		MapPoint point = mapAt(w / 4, h / 2), from = mapAt(w / 2, h * 3 / 4), to = mapAt(w, h * 3 / 4);
		AMLDatabase.getInstance().exec("INSERT INTO punkty (nazwa, Geometry) VALUES ('Ambona', MakePoint("
				+ point.x + ", " + point.y + ", 2180))", null);
		AMLDatabase.getInstance().exec("INSERT INTO linie (nazwa, Geometry) VALUES ('Droga', CastToMultiLineString(MakeLine(MakePoint("
				+ from.x + ", " + from.y + ", 2180), MakePoint(" + to.x + ", " + to.y + ", 2180))))", null);
		final int pointBefore = buffer.getPixel(w / 4, h / 2), lineBefore = buffer.getPixel(w * 3 / 4, h * 3 / 4);
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return mapBuffer().getPixel(w / 4, h / 2) != pointBefore && mapBuffer().getPixel(w * 3 / 4, h * 3 / 4) != lineBefore;
			}
		});
		assertTrue(mapBuffer().getPixel(w / 4, h / 2) != pointBefore);
		assertTrue(mapBuffer().getPixel(w * 3 / 4, h * 3 / 4) != lineBefore);
	}

	/** The style editor's rules with filters: each object is drawn in the colour of the rule it matches. */
	@Test
	public void rulesWithFiltersDrawEachObjectInTheColourOfItsRule() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(filled("Sosna", Color.RED));
		rules.add(filled("Dąb", Color.GREEN));
		saveStyle("obszary", SldHelper.createSldXml("obszary", rules));
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		insertRectangle("obszary", "Sosna", mapAt(0, 0), mapAt(w / 3, h));
		insertRectangle("obszary", "Dąb", mapAt(w / 3, 0), mapAt(w * 2 / 3, h));
		insertRectangle("obszary", "Brzoza", mapAt(w * 2 / 3, 0), mapAt(w, h));
		final int birchBefore = buffer.getPixel(w * 5 / 6, h / 2);
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return mapBuffer().getPixel(w / 6, h / 2) == Color.RED && mapBuffer().getPixel(w / 2, h / 2) == Color.GREEN;
			}
		});
		assertEquals(Integer.toHexString(Color.RED), Integer.toHexString(mapBuffer().getPixel(w / 6, h / 2)));
		assertEquals(Integer.toHexString(Color.GREEN), Integer.toHexString(mapBuffer().getPixel(w / 2, h / 2)));
		assertEquals(birchBefore, mapBuffer().getPixel(w * 5 / 6, h / 2));
	}

	/**
	 * Rules with scale ranges, as the style editor saves them: at the scale of the whole map only
	 * the rule for small scales is drawn.
	 */
	@Test
	public void rulesAreDrawnOnlyWithinTheirScaleRanges() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		Rule overview = filled("Sosna", Color.RED);
		overview.setMinScale(1000);
		Rule detail = filled("Dąb", Color.GREEN);
		detail.setMaxScale(1000);
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(overview);
		rules.add(detail);
		saveStyle("obszary", SldHelper.createSldXml("obszary", rules));
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		insertRectangle("obszary", "Sosna", mapAt(0, 0), mapAt(w / 2, h));
		insertRectangle("obszary", "Dąb", mapAt(w / 2, 0), mapAt(w, h));
		final int detailBefore = buffer.getPixel(w * 3 / 4, h / 2);
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return mapBuffer().getPixel(w / 4, h / 2) == Color.RED;
			}
		});
		assertEquals(Integer.toHexString(Color.RED), Integer.toHexString(mapBuffer().getPixel(w / 4, h / 2)));
		assertEquals(Integer.toHexString(detailBefore), Integer.toHexString(mapBuffer().getPixel(w * 3 / 4, h / 2)));
	}

	@Test
	public void labelTakenFromAnAttributeIsDrawnAtTheObject() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "opisy", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		Rule rule = new Rule();
		TextSymbolizer text = new TextSymbolizer(null, 0, Float.MAX_VALUE);
		LabelContent content = new LabelContent();
		content.addLabelColumn("nazwa");
		text.setLabelContent(content);
		text.setLabelFillColor(Color.BLUE);
		text.setLabelFontSize(40);
		rule.addTextSymbolizer(text);
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(rule);
		saveStyle("opisy", SldHelper.createSldXml("opisy", rules));
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		insertRectangle("opisy", "WWWWWW", mapAt(w / 4, h / 4), mapAt(w * 3 / 4, h * 3 / 4));
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return pixelsAround(w / 2, h / 2, 200, 100, Color.BLUE) > 20;
			}
		});
		assertTrue(pixelsAround(w / 2, h / 2, 200, 100, Color.BLUE) > 20);
	}

	/**
	 * A go-to point from a shared maps link is drawn in the go-to colour on the map (the project has
	 * no survey layer: the map's top vector layer comes with the point).
	 */
	@Test
	public void gotoPointIsDrawnOnTheMap() throws Exception {
		controller = Robolectric.buildActivity(MLasProMainActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/?q=Ambona@52.0,21.0"))).setup();
		final GotoObjectMapComponent gotos = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return MapComponent.getInstance().isInitialized() && gotos.getGotoObjectsCount() == 1
						&& Math.abs(MapComponent.getInstance().getMapCenter().getX() - 637253.16) < 1;
			}
		});
		final PointF at = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(637253.16, 461197.24);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return pixelsAround((int) at.x, (int) at.y, 20, 20, Color.rgb(216, 27, 96)) > 20;
			}
		});
		assertTrue(pixelsAround((int) at.x, (int) at.y, 20, 20, Color.rgb(216, 27, 96)) > 20);
	}

	private static int pixelsAround(int x, int y, int dx, int dy, int color) throws Exception {
		Bitmap buffer = mapBuffer();
		int count = 0;
		for (int px = Math.max(0, x - dx); px < Math.min(buffer.getWidth(), x + dx); px++)
			for (int py = Math.max(0, y - dy); py < Math.min(buffer.getHeight(), y + dy); py++)
				if (buffer.getPixel(px, py) == color)
					count++;
		return count;
	}

	private static Rule filled(String name, int color) {
		Rule rule = new Rule();
		rule.setName(name);
		FilterExpression filter = new FilterExpression();
		PropertyIsEqualTo equal = new PropertyIsEqualTo();
		equal.setPropertyName("nazwa");
		equal.setPropertyValue(name);
		filter.addBinaryComparisonOperator(equal);
		rule.setFilter(filter);
		PolygonSymbolizer polygon = new PolygonSymbolizer(name, 0, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(String.format("#%06X", color & 0xFFFFFF));
		fill.setFillOpacity(255);
		polygon.setFill(fill);
		rule.addPolygonSymbolizer(polygon);
		return rule;
	}

	/** stores the SLD as the layer style editor does */
	private void saveStyle(String layer, String sld) throws Exception {
		MetaDatabaseHelper meta = new MetaDatabaseHelper(app);
		try {
			for (MapLayer mapLayer : meta.<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", layer)) {
				Style style = mapLayer.getStyle();
				meta.<Style, Integer>getDaoFor(Style.class).refresh(style);
				style.setSldXml(sld);
				meta.<Style, Integer>getDaoFor(Style.class).update(style);
			}
		} finally {
			meta.close();
		}
	}

	private static void insertRectangle(String table, String name, MapPoint corner, MapPoint opposite) throws Exception {
		AMLDatabase.getInstance().exec("INSERT INTO " + table + " (nazwa, Geometry) VALUES ('" + name
				+ "', CastToMultiPolygon(BuildMbr(" + corner.x + ", " + corner.y + ", " + opposite.x + ", "
				+ opposite.y + ", 2180)))", null);
	}

	private static MapPoint mapAt(float x, float y) {
		return MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
	}

	private MapViewBase startMainScreen() throws Exception {
		controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		final MapViewBase mapView = (MapViewBase) controller.get().findViewById(R.id.geo_main_mapView);
		final Field loader = MapViewBase.class.getDeclaredField("loaderTask");
		loader.setAccessible(true);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return MapComponent.getInstance().isInitialized() && MapComponent.getInstance().isMainTileProviderInitialized()
						&& loader.get(mapView) == null && AMLDatabase.getInstance() != null;
			}
		});
		return mapView;
	}

	private static Bitmap mapBuffer() throws Exception {
		Field buffer = MapComponent.class.getDeclaredField("mapBufferBmp");
		buffer.setAccessible(true);
		return (Bitmap) buffer.get(MapComponent.getInstance());
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/** lets time pass, drawing the screen as the host would, until the condition holds */
	private void idleUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (controller != null) {
				View decor = controller.get().getWindow().getDecorView();
				decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
