/*
 * Tests the subarea search form, the search service and the ways a new result is combined with the
 * last stored selection. Every test builds a fresh fixture database with ForestDbFixture.create
 * and then drives ForestInfoSearchService. Some tests go through the form: it starts the service,
 * the test runs that service by hand, and the form then finishes with the new selection's id.
 * Other tests call the static search helper directly and chain NEW, INTERSECT, SUBSTRACT and
 * APPEND through lastSelectionId. They check results by reading mlas_selection and
 * mlas_selection_integer_item straight from the database, with the same helpers
 * ResultTableExportTest reuses.
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.SearchResult;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.properties.AppProperties;

/** The subarea search form, the search service and its selection operations. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForestInfoSearchTest {

	/** The items of the selections in the database, in id order. */
	static List<Long> selectedIds(String dbPath) {
		// Opens the database read-only and closes both cursor and database before returning, so
		// the service can open it again for the next search. The query takes no selection id, so
		// the list holds the items of every selection stored at that moment. The expected lists in
		// the tests therefore rely on only the latest selection's items being left after each
		// search.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT referenced_id FROM mlas_selection_integer_item ORDER BY referenced_id", null);
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		db.close();
		return ids;
	}

	/** Runs the service on a subarea search, as the search form starts it. */
	static void search(Context context, String dbPath, SearchResult mode, String extraKey, String condition, Long lastSelection) {
		// The intent flags choose the service's operation. The condition goes under extraKey, for
		// example "areaType" with =\"D-STAN\". lastSelection is null for a NEW search and
		// otherwise the id of the selection to combine with. handleIntent runs the service's work
		// on the test thread, so the database already holds the result when this returns.
		Intent intent = new Intent(context, ForestInfoSearchService.class);
		intent.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO);
		intent.putExtra("dbPath", dbPath);
		intent.putExtra(extraKey, condition);
		intent.putExtra("forest_info_search_result", mode);
		intent.putExtra("key_last_selection_id", lastSelection);
		Robolectric.buildIntentService(ForestInfoSearchService.class, intent).create().handleIntent();
	}

	/**
	 * Returns the highest selection_id in mlas_selection. The tests take it as the selection the
	 * last search stored, check it against the form's result and pass it on as lastSelection.
	 */
	static long lastSelectionId(String dbPath) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT MAX(selection_id) FROM mlas_selection", null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		db.close();
		return id;
	}

	/** The intent that opens the subarea search form for a new selection. */
	private static Intent subareaSearchForm(Context context, String dbPath) {
		// The notes database the search screen touches lies beside the project's meta database.
		AppProperties.initInstance(context, "forestinfo-test");
		// External storage points at the app's cache dir, and project "las" with CRS 2180 becomes
		// current. The first test later expects that same 2180 in referenced_crs.
		AppProperties.getInstance().setExternalStoragePath(context.getCacheDir().getPath());
		AppProperties.getInstance().changeProject(context, "las", 2180);
		// The extras ask for a subarea search whose result is a NEW selection in the FULL app
		// type.
		Intent intent = new Intent(context, ForestInfoSearchActivity.class);
		intent.putExtra(ForestInfoSearchActivity.KEY_DB_PATH, dbPath);
		intent.putExtra(ForestInfoSearchActivity.KEY_SEARCH_TYPE, "SEARCH_SUBAREA");
		intent.putExtra(ForestInfoSearchActivity.KEY_SEARCH_RESULT, "NEW");
		intent.putExtra(ForestInfoSearchActivity.KEY_APP_TYPE, "FULL");
		return intent;
	}

	@Test
	public void subareaSearchFormFindsSubareasAndStoresTheSelection() throws Exception {
		// Follows a person's path through the form: fill the area type, press search, let the
		// search run, then check both the result the form returns and the selection row it stored.
		Context context = RuntimeEnvironment.getApplication();
		String dbPath = ForestDbFixture.create(context);
		Intent intent = subareaSearchForm(context, dbPath);
		final ForestInfoSearchActivity activity = Robolectric.buildActivity(ForestInfoSearchActivity.class, intent).setup().get();
		// The form's fields exist only once the activity has built them, so the test polls until
		// the area type field can be found.
		ForestInfoActivityTest.waitFor(new ForestInfoActivityTest.Condition() {
			public boolean holds() {
				return activity.findViewById(R.id.forestinfo_search_subarea_area_type) != null;
			}
		});

		((EditText) activity.findViewById(R.id.forestinfo_search_subarea_area_type)).setText("D-STAN");
		// Pressing search starts the service. Robolectric only records that intent, so the test
		// takes it and runs the service itself.
		shadowOf(activity).clickMenuItem(R.id.forestinfo_search_btn);
		Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(serviceIntent);
		Robolectric.buildIntentService(ForestInfoSearchService.class, serviceIntent).create().handleIntent();
		// The form finishes only after it hears that the search has ended, which can take several
		// rounds of the main looper.
		ForestInfoActivityTest.waitFor(new ForestInfoActivityTest.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The returned id must equal the newest selection's id, and the tab key must match the
		// search_type column checked below.
		assertEquals(lastSelectionId(dbPath), result.getLongExtra(ForestInfoSearchActivity.SELECTION_ID_KEY, -1));
		assertEquals("tab_forest_info_inventory", result.getStringExtra("key_forest_info"));
		// D-STAN matches subareas 1 and 2 of the fixture.
		assertEquals(java.util.Arrays.asList(1L, 2L), selectedIds(dbPath));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		// Exactly one selection row must exist, referencing column id_adres of table wydz_pol in
		// CRS 2180.
		Cursor c = db.rawQuery("SELECT referenced_table, referenced_column, referenced_crs, search_type FROM mlas_selection", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("wydz_pol", c.getString(0));
		assertEquals("id_adres", c.getString(1));
		assertEquals(2180, c.getInt(2));
		assertEquals("tab_forest_info_inventory", c.getString(3));
		c.close();
		db.close();
	}

	@Test
	public void searchStartedAfterThePausedScreenResumedStillEndsWithItsResult() throws Exception {
		// Runs the same flow as the first test, except that the form goes through onPause and
		// onResume before the search starts. It must still finish with the new selection's id.
		Context context = RuntimeEnvironment.getApplication();
		String dbPath = ForestDbFixture.create(context);
		Intent intent = subareaSearchForm(context, dbPath);
		// Paused and resumed without being stopped, as under a dialog or the notification shade.
		final ForestInfoSearchActivity activity = Robolectric.buildActivity(ForestInfoSearchActivity.class, intent).setup().pause().resume().get();
		ForestInfoActivityTest.waitFor(new ForestInfoActivityTest.Condition() {
			public boolean holds() {
				return activity.findViewById(R.id.forestinfo_search_subarea_area_type) != null;
			}
		});

		((EditText) activity.findViewById(R.id.forestinfo_search_subarea_area_type)).setText("D-STAN");
		shadowOf(activity).clickMenuItem(R.id.forestinfo_search_btn);
		// The started intent is taken and run in a single step. getNextStartedService would return
		// null here if the button had started nothing.
		Robolectric.buildIntentService(ForestInfoSearchService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
		ForestInfoActivityTest.waitFor(new ForestInfoActivityTest.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});

		assertTrue(activity.isFinishing());
		assertEquals(lastSelectionId(dbPath), shadowOf(activity).getResultIntent().getLongExtra(ForestInfoSearchActivity.SELECTION_ID_KEY, -1));
	}

	@Test
	public void intersectAndSubtractKeepTheRightSubareas() throws Exception {
		// Each step runs the service without the form and checks the item list that is left
		// behind.
		Context context = RuntimeEnvironment.getApplication();
		String dbPath = ForestDbFixture.create(context);

		// Stands (1, 2) intersected with fresh-mixed-forest sites (1, 3) leave subarea 1.
		search(context, dbPath, SearchResult.NEW, "areaType", "=\"D-STAN\"", null);
		assertEquals(java.util.Arrays.asList(1L, 2L), selectedIds(dbPath));
		// lastSelectionId is read before the call, so the INTERSECT combines with the D-STAN
		// selection just stored.
		search(context, dbPath, SearchResult.INTERSECT, "type", "=\"LMSW\"", lastSelectionId(dbPath));
		assertEquals(java.util.Arrays.asList(1L), selectedIds(dbPath));

		// Stands (1, 2) less fresh-mixed-forest sites (1, 3) leave subarea 2.
		search(context, dbPath, SearchResult.NEW, "areaType", "=\"D-STAN\"", null);
		// The NEW search on the line above replaces the intersection first, so this SUBSTRACT
		// works on {1, 2} again.
		search(context, dbPath, SearchResult.SUBSTRACT, "type", "=\"LMSW\"", lastSelectionId(dbPath));
		assertEquals(java.util.Arrays.asList(2L), selectedIds(dbPath));

		// A new search replaces the selection.
		search(context, dbPath, SearchResult.NEW, "type", "=\"BMW\"", null);
		// BMW matches only subarea 2. The list holds nothing more, so the earlier selection's
		// items are gone.
		assertEquals(java.util.Arrays.asList(2L), selectedIds(dbPath));

		// Fresh-mixed-forest sites (1, 3) appended to it: all three, described as appended.
		search(context, dbPath, SearchResult.APPEND, "type", "=\"LMSW\"", lastSelectionId(dbPath));
		assertEquals(java.util.Arrays.asList(1L, 2L, 3L), selectedIds(dbPath));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		// Sorting by selection_id in descending order puts the APPEND selection first. Its
		// description is also the assert message, so a failure shows the text.
		Cursor c = db.rawQuery("SELECT description FROM mlas_selection ORDER BY selection_id DESC", null);
		c.moveToFirst();
		assertTrue(c.getString(0), c.getString(0).startsWith("Dodano do selekcji:"));
		c.close();
		db.close();
	}

	@Test
	public void predefinedFiltersPickTheirSubareas() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String dbPath = ForestDbFixture.create(context);
		// Gives subarea 2 a guideline, plans a TW measure for subarea 3 in 2024 and one for
		// subarea 1 in 2023. Each filter below then has exactly one subarea to drop or pick.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO f_arod_cue (arodes_int_num, cue_rank_order, measure_cd) VALUES (2, 1, 'TW')");
		db.execSQL("INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, measure_cd) VALUES (3, 120500000000007, 2024, 'TW')");
		db.execSQL("INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, measure_cd) VALUES (1, 120500000000008, 2023, 'TW')");
		db.close();

		// Subareas without guidelines: all but subarea 2.
		Intent intent = new Intent(context, ForestInfoSearchService.class);
		// The guidance-filter flag reads the filter from the raw resource in filterResource and
		// describes the result with the string in filterDescRes.
		intent.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO_FILTER_GUIDANCE);
		intent.putExtra("dbPath", dbPath);
		intent.putExtra("filterResource", R.raw.subarea_filter_wydzielenia_bez_wskazowek);
		intent.putExtra("filterDescRes", R.string.subarea_filter_wydzielenia_bez_wskazowek_title_result_desc);
		intent.putExtra("forest_info_search_result", SearchResult.NEW);
		Robolectric.buildIntentService(ForestInfoSearchService.class, intent).create().handleIntent();
		// Only subarea 2 got a guideline row, so 1 and 3 remain.
		assertEquals(java.util.Arrays.asList(1L, 3L), selectedIds(dbPath));

		// Thinnings planned for 2024 (the year takes the place of "$"): subarea 3 only.
		intent = new Intent(context, ForestInfoSearchService.class);
		intent.setFlags(ForestInfoSearchService.SEARCH_PLAN_FILTER);
		intent.putExtra("dbPath", dbPath);
		// filterResource is a plain 2 here, not an R.raw id. Year 2024 leaves out subarea 1, whose
		// TW measure is planned for 2023.
		intent.putExtra("filterResource", 2);
		intent.putExtra("year", 2024);
		intent.putExtra("forest_info_search_result", SearchResult.NEW);
		Robolectric.buildIntentService(ForestInfoSearchService.class, intent).create().handleIntent();
		assertEquals(java.util.Arrays.asList(3L), selectedIds(dbPath));
	}
}
