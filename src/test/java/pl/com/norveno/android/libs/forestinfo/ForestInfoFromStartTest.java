/*
 * Robolectric tests that drive the main map screen into the forest-information features end to
 * end. Each test first builds the main activity over forest fixture data with
 * mainScreenWithForestData, then inserts square polygons with subarea, so the layer and its
 * id_adres column exist before any row is written. The tests then start forest toolbar tools and
 * follow the activity or service intents those tools record, building each component by hand. They
 * finish by checking the browser's sections, or the selection layer's count and extent and the map
 * centre. setUp runs AppStart.freshStart before every test.
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.SearchResult;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/** The forest-info browser reached from the main screen: the forest tool on a subarea of the map. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ForestInfoFromStartTest {

	@Before
	public void setUp() throws Exception {
		AppStart.freshStart();
	}

	/** The main screen on a project whose forest data are the subarea layer and the SILP tables. */
	private static ActivityController<MLasProMainActivity> mainScreenWithForestData() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume; the database is touched
		// only after the idleUntil condition below holds, since that condition allows
		// AMLDatabase.getInstance() to be null until then.
		ActivityController<MLasProMainActivity> controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		SurveyToolFixture.idleUntil(() -> MapComponent.getInstance().isInitialized() && AMLDatabase.getInstance() != null
				&& AMLDatabase.getInstance().isOpened());
		// The layer has to exist before the ALTER TABLE on the next line, and the added id_adres
		// column is the one subarea writes into.
		SurveyToolFixture.createLayer(context, "wydz_pol", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", false);
		AMLDatabase.getInstance().exec("ALTER TABLE wydz_pol ADD COLUMN id_adres INTEGER", null);
		ForestDbFixture.fill(AppProperties.getInstance().getVectorDbPath());
		return controller;
	}

	/** Subarea idAdres: a square of 2 km around c. */
	private static void subarea(MapPoint c, int idAdres) throws Exception {
		// Locale.ENGLISH keeps '.' as the decimal separator, so the WKT still parses under locales
		// that print a comma. For c = (500000, 400000) the ring runs 499000 399000, 501000 399000,
		// 501000 401000, 499000 401000 and back to 499000 399000, closing on its first corner.
		String ring = String.format(Locale.ENGLISH, "%f %f, %f %f, %f %f, %f %f, %f %f", c.x - 1000, c.y - 1000,
				c.x + 1000, c.y - 1000, c.x + 1000, c.y + 1000, c.x - 1000, c.y + 1000, c.x - 1000, c.y - 1000);
		// guid is 'w-' plus idAdres, e.g. 'w-1'; GeomFromText tags the polygon with SRID 2180.
		Stmt stmt = AMLDatabase.getInstance().prepare("INSERT INTO wydz_pol (guid, id_adres, Geometry) VALUES ('w-" + idAdres
				+ "', " + idAdres + ", GeomFromText('MULTIPOLYGON(((" + ring + ")))', 2180))");
		try {
			stmt.step();
		} finally {
			stmt.close();
		}
	}

	@Test
	public void subareaIdentifiedOnTheMainMapOpensItsInformationWithTheSectionsOfTheEdition() throws Exception {
		ActivityController<MLasProMainActivity> controller = mainScreenWithForestData();
		MLasProMainActivity main = controller.get();
		// the map settles on the project's extent: its centre stays put for a second
		final double[] last = {Double.NaN};
		final long[] since = {System.currentTimeMillis()};
		SurveyToolFixture.idleUntil(() -> {
			double x = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(150, 200).x;
			if (x != last[0]) {
				last[0] = x;
				since[0] = System.currentTimeMillis();
			}
			// True only once the map x under screen point (150, 200) has stayed the same for over
			// 1000 ms; any change resets since.
			return System.currentTimeMillis() - since[0] > 1000;
		});
		android.graphics.PointF tap = new android.graphics.PointF(150, 200);
		// The subarea is centred on the map point under the tap, so identifyAt on the same screen
		// point below lands inside its 2 km square.
		subarea(MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(tap.x, tap.y), 1);

		// the first forest tool of the main screen's toolbar
		MapViewBase mapView = (MapViewBase) main.findViewById(pl.com.norveno.android.libs.mlas.R.id.geo_main_mapView);
		((MapToolStarter) ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)
				.get(0)).startMapTool(MapComponent.getInstance());
		((ObjectIdentificationTool) mapView.getMapToolExecutor().getExecutingCustomTool()).identifyAt(tap.x, tap.y);
		SurveyToolFixture.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ForestInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The recorded intent is not launched by Robolectric, so the browser is built from it,
		// keeping its extras.
		ActivityController<ForestInfoActivity> browser = Robolectric.buildActivity(ForestInfoActivity.class, intent).setup();
		ForestInfoActivity info = browser.get();
		final TextView areaType = (TextView) info.findViewById(R.id.forestinfo_inventory_subarea_area_type);
		SurveyToolFixture.idleUntil(() -> areaType.getText().length() > 0);

		assertEquals("Opis taksacyjny (05-123-a)", info.getActionBar().getTitle().toString());
		assertEquals("D-STAN", areaType.getText().toString());
		// the full edition's sections; the drawer's third one is the plan
		ListView sections = (ListView) info.findViewById(R.id.left_drawer);
		assertTrue(sections.getCount() >= 8);
		// Clicking position 2 with id 2 picks the drawer's third section; the fragment in
		// forest_info_content and the checked position then confirm the switch.
		sections.performItemClick(sections.getAdapter().getView(2, null, sections), 2, 2);
		SurveyToolFixture.idleUntil(() -> info.findViewById(R.id.forestinfo_plansystem_table) != null);
		assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.forest_info_content) instanceof PlanSystemFragment);
		assertEquals(2, sections.getCheckedItemPosition());
		browser.pause().stop().destroy();
		controller.pause().stop().destroy();
	}

	@Test
	public void searchHitsStoredInTheProjectDatabaseAreTheSelectionTheMapShows() throws Exception {
		ActivityController<MLasProMainActivity> controller = mainScreenWithForestData();
		// Subareas 1 and 2 lie 10 km apart on one row; subarea 3 is far off, so an extent that
		// took it in would break the bounds below.
		subarea(new MapPoint(500000, 400000), 1);
		subarea(new MapPoint(510000, 400000), 2);
		subarea(new MapPoint(600000, 300000), 3);
		String db = AppProperties.getInstance().getVectorDbPath();

		// the stands: subareas 1 and 2
		ForestInfoSearchTest.search(RuntimeEnvironment.getApplication(), db, SearchResult.NEW, "areaType", "=\"D-STAN\"", null);
		SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
		// The search stores its hits as a selection record in the project database; handing that
		// record's id to the selection layer is what puts them on the map.
		selection.setRecordSelection(ForestInfoSearchTest.lastSelectionId(db));

		assertEquals(Integer.valueOf(2), selection.getSelectionInfo().itemsCount);
		assertEquals("wydz_pol", selection.getSelectionInfo().referencedTable);
		MapExtent extent = selection.getSelectionExtent();
		// Bounds come from the two squares: minX 500000 - 1000 = 499000, maxX 510000 + 1000 =
		// 511000, maxY 400000 + 1000 = 401000, each within 1.
		assertEquals(499000, extent.getMinX(), 1);
		assertEquals(511000, extent.getMaxX(), 1);
		assertEquals(401000, extent.getMaxY(), 1);
		controller.pause().stop().destroy();
	}

	@Test
	public void forestAddressSearchRemovesTheShownSelectionBeforeItsResultComes() throws Exception {
		ActivityController<MLasProMainActivity> controller = mainScreenWithForestData();
		MLasProMainActivity main = controller.get();
		subarea(new MapPoint(500000, 400000), 1);
		String db = AppProperties.getInstance().getVectorDbPath();
		// IF NOT EXISTS lets this run whether or not the fixture already holds les_pol.
		AMLDatabase.getInstance().exec("CREATE TABLE IF NOT EXISTS les_pol (adr_les TEXT, nzw_les TEXT, id_adres INTEGER)", null);
		// the forest range as the data import leaves it
		AMLDatabase.getInstance().exec("ALTER TABLE f_forest_range ADD COLUMN f_range_adress TEXT", null);
		// One forest range row gives the address dialog a single choice; the test expects its
		// search button to be enabled with it.
		AMLDatabase.getInstance().exec("INSERT INTO f_forest_range (f_range_adress, forest_range_name) VALUES ('12-34-1-05', 'Leśnictwo')", null);
		// the first search's hits shown on the map
		ForestInfoSearchTest.search(RuntimeEnvironment.getApplication(), db, SearchResult.NEW, "areaType", "=\"D-STAN\"", null);
		SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
		selection.setRecordSelection(ForestInfoSearchTest.lastSelectionId(db));
		assertFalse(selection.isSelectionEmpty());

		// a second search, by address, that does not come back
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks now queue on the paused executor and run only when runAll is called, so the
		// task started by the search click later is never run and its result never arrives.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		for (ToolbarItem item : ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)) {
			if (item.titleResId == R.string.adress_forest_search_title) {
				((MapToolStarter) item).startMapTool(MapComponent.getInstance());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		AdressForestSearchDialog search = (AdressForestSearchDialog) main.getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG);
		// the forest ranges are loaded; the only one is chosen
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		Button searchButton = ((AlertDialog) search.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(searchButton.isEnabled());
		searchButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// With the search's own task still queued, an empty selection here shows the click cleared
		// it before any result was delivered.
		assertTrue(selection.isSelectionEmpty());
		controller.pause().stop().destroy();
	}

	@Test
	public void subareaSearchOfTheForestToolsShowsItsHitsOnTheMap() throws Exception {
		ActivityController<MLasProMainActivity> controller = mainScreenWithForestData();
		MLasProMainActivity main = controller.get();
		subarea(new MapPoint(500000, 400000), 1);
		subarea(new MapPoint(510000, 400000), 2);
		subarea(new MapPoint(600000, 300000), 3);
		for (ToolbarItem item : ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)) {
			if (item.titleResId == R.string.toolbar_forest_info_search) {
				((MapToolStarter) item).startMapTool(MapComponent.getInstance());
			}
		}
		// the stands' search, the first form offered
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Picking the first item of the latest alert dialog starts the search activity for a
		// result; the recorded intent is reused below both to build that activity and to return
		// its result.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ForestInfoSearchActivity.class.getName(), started.intent.getComponent().getClassName());

		// the stands: subareas 1 and 2
		final ForestInfoSearchActivity search = Robolectric.buildActivity(ForestInfoSearchActivity.class, started.intent).setup().get();
		SurveyToolFixture.idleUntil(() -> search.findViewById(R.id.forestinfo_search_subarea_area_type) != null);
		((EditText) search.findViewById(R.id.forestinfo_search_subarea_area_type)).setText("D-STAN");
		shadowOf(search).clickMenuItem(R.id.forestinfo_search_btn);
		Intent service;
		// Other services may be started too, so started services are drained until
		// ForestInfoSearchService turns up; assertNotNull fails the test if the queue runs out
		// first.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull(service);
		} while (!new ComponentName(main, ForestInfoSearchService.class).equals(service.getComponent()));
		// Started services are not run by Robolectric, so the intent service is built from the
		// drained intent and handleIntent runs the search.
		Robolectric.buildIntentService(ForestInfoSearchService.class, service).create().handleIntent();
		SurveyToolFixture.idleUntil(search::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// receiveResult hands the search activity's result code and intent back to the main
		// screen, as the system would on return.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
		assertEquals(Integer.valueOf(2), selection.getSelectionInfo().itemsCount);
		MapPoint center = MapComponent.getInstance().getMapViewSettings().getMapCenter();
		// The map is centred on the two hits: (499000 + 511000) / 2 = 505000 and (399000 + 401000)
		// / 2 = 400000.
		assertEquals(505000, center.x, 1);
		assertEquals(400000, center.y, 1);
		// the search screen asked for the hits' table
		SurveyToolFixture.idleUntil(() -> main.getFragmentManager().findFragmentByTag("forestSearchResultTable") instanceof ResultTableFragment);
		assertTrue(main.getFragmentManager().findFragmentByTag("forestSearchResultTable") instanceof ResultTableFragment);
		controller.pause().stop().destroy();
	}
}
