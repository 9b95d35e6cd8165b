/*
 * Opens the forest-info browser activity on a fixture database and checks what its sections show
 * once their background loads have delivered. Each test builds a database from ForestDbFixture
 * plus its own rows, then starts the activity on subarea 1 with an app type and an optional
 * starting section. It pumps the main looper through waitFor until a view condition holds, and
 * only then asserts. Most tables are found by id. Lower tables of tabbed pages share one id, so
 * they are found by the class of their first row instead. Tests that open a FULL browser
 * initialize AppFeatures first.
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;

import pl.com.jalrovia.activities.ExecutionNoteActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.FPlanActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/** The forest-info browser on a made forest database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForestInfoActivityTest {

	/**
	 * A check re-evaluated between looper rounds; the anonymous implementations capture final
	 * views and lists from the test.
	 */
	interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the background loads have delivered. */
	static void waitFor(Condition condition) throws InterruptedException {
		// At most 250 rounds of idling plus a 20 ms sleep, about five seconds in all. The loop
		// ends silently on timeout and leaves the later assertions to report what is missing.
		for (int i = 0; i < 250 && !condition.holds(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle runs tasks posted during the round that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browserShowsTheInventoryOfTheSubarea() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String dbPath = ForestDbFixture.create(context);
		// The SLPD app type with no section opens the subarea inventory, as the title checked
		// below shows.
		final ForestInfoActivity activity = open(context, dbPath, "SLPD", null);

		final TextView areaType = (TextView) activity.findViewById(R.id.forestinfo_inventory_subarea_area_type);
		final TableGridView species = (TableGridView) activity.findViewById(R.id.forestinfo_lower_table);
		waitFor(new Condition() {
			public boolean holds() {
				// The species rows arrive apart from the inventory text, so both are awaited.
				return areaType.getText().length() > 0 && species != null && species.getCount() > 0;
			}
		});

		// The title carries the short form of ADDRESS_1.
		assertEquals("Opis taksacyjny (05-123-a)", activity.getActionBar().getTitle().toString());
		assertEquals("D-STAN", areaType.getText().toString());
		assertEquals("LMSW", ((TextView) activity.findViewById(R.id.forestinfo_inventory_subarea_site_type)).getText().toString());
		assertEquals("W", ((TextView) activity.findViewById(R.id.forestinfo_inventory_subarea_prot_category)).getText().toString());
		assertEquals("RDBR", ((TextView) activity.findViewById(R.id.forestinfo_inventory_subarea_soil_kind)).getText().toString());
		assertEquals("RDBRk", ((TextView) activity.findViewById(R.id.forestinfo_inventory_subarea_soil_subtype)).getText().toString());

		// The tree storey is chosen by itself, so its species (not the undergrowth's) are listed.
		TableGridView storeys = (TableGridView) activity.findViewById(R.id.forestinfo_upper_table);
		assertEquals(2, storeys.getCount());
		// getSelectedRows gives the keys of the selected rows, here the storey code.
		assertEquals(new ArrayList<String>(java.util.Arrays.asList("DRZEW")), storeys.getSelectedRows());
		assertEquals(2, species.getCount());
		assertEquals("SO", ((FStoreySpecies) species.getItemAtPosition(0)).getSpeciesCd());
		assertEquals("BRZ", ((FStoreySpecies) species.getItemAtPosition(1)).getSpeciesCd());
		// The first storey row is also checked in the list view itself.
		assertTrue(storeys.getCheckedItemPositions().get(0));
	}

	@Test
	public void subareaWithoutItsDescriptionRowOpensWithTheOtherTablesShown() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String dbPath = ForestDbFixture.create(context,
				"DELETE FROM f_subarea WHERE arodes_int_num = 1");
		final ForestInfoActivity activity = open(context, dbPath, "SLPD", null);
		final TableGridView species = (TableGridView) activity.findViewById(R.id.forestinfo_lower_table);
		waitFor(new Condition() {
			public boolean holds() {
				return species != null && species.getCount() > 0;
			}
		});

		assertEquals(2, species.getCount());
		// The inventory field stays empty while the other tables still fill.
		assertEquals("", ((TextView) activity.findViewById(R.id.forestinfo_inventory_subarea_area_type)).getText().toString());
	}

	@Test
	public void workWithoutBookingDateOpensTheNoteEditor() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		String dbPath = ForestDbFixture.create(context,
				"INSERT INTO a_cost_entry (arodes_int_num, plan_pos, activity_cd, qty_1, unit_cd) VALUES (1, 120500000000007, 'CW-1', 0.5, 'HA')");
		final ForestInfoActivity activity = open(context, dbPath, "FULL", Constants.tabForestInfoWorkTag);
		final TableGridView works = (TableGridView) activity.findViewById(R.id.forestinfo_work_table);
		waitFor(new Condition() {
			public boolean holds() {
				return works != null && works.getCount() > 0;
			}
		});

		// "Dodaj notatkę" from the row's context menu.
		activity.getSupportFragmentManager().getFragments().get(0).onContextItemSelected(new RoboMenuItem(R.id.forestinfo_menu_add_note) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});

		// getNextStartedActivity returns the intent the fragment started, without running that
		// activity.
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExecutionNoteActivity.class.getName(), editor.getComponent().getClassName());
		// The editor must receive the row's activity code and no bookingDat extra at all.
		assertEquals("CW-1", editor.getStringExtra("activityCD"));
		assertNull(editor.getStringExtra("bookingDat"));
	}

	@Test
	public void searchResultOpensTheFullBrowserOnThePlanOfTheSubarea() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		// Two plan rows belong to subarea 1 and one to subarea 2.
		String dbPath = ForestDbFixture.create(context,
				"INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd, actual_qty_fl, measure_done_fl) VALUES (1, 120500000000007, 2024, 'P', 'TW', 'T', 'N')",
				"INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd, actual_qty_fl, measure_done_fl) VALUES (1, 120500000000003, 2022, 'P', 'CP', 'T', 'T')",
				"INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd, actual_qty_fl, measure_done_fl) VALUES (2, 120500000000009, 2024, 'P', 'TW', 'T', 'N')");
		final ForestInfoActivity activity = open(context, dbPath, "FULL", Constants.tabForestInfoPlanSystemTag);
		final TableGridView plans = (TableGridView) activity.findViewById(R.id.forestinfo_plansystem_table);
		waitFor(new Condition() {
			public boolean holds() {
				return plans != null && plans.getCount() > 0;
			}
		});

		assertEquals("Plan (05-123-a)", activity.getActionBar().getTitle().toString());
		// Only subarea 1's two rows are listed, with the 2022 row first. Its plan position
		// 120500000000003 must display as "3".
		assertEquals(2, plans.getCount());
		FObjectMeasures first = (FObjectMeasures) plans.getItemAtPosition(0);
		assertEquals(Integer.valueOf(2022), first.getPlanYear());
		assertEquals("3", first.getPlanPosToDisplay());
		// A FULL browser offers every section (the notes one only with the notes feature).
		assertTrue(((android.widget.ListView) activity.findViewById(R.id.left_drawer)).getCount() >= 8);
	}

	/** Opens the browser on subarea 1 of the database, on the given section (null: its first). */
	private static ForestInfoActivity open(Context context, String dbPath, String appType, String searchType) {
		// get returns the activity after setup has run its startup steps.
		return start(context, dbPath, appType, searchType).get();
	}

	/**
	 * Returns the controller so a test can drive later lifecycle steps such as pause and resume.
	 */
	private static ActivityController<ForestInfoActivity> start(Context context, String dbPath, String appType, String searchType) {
		Intent intent = new Intent(context, ForestInfoActivity.class);
		intent.putExtra(ForestInfoActivity.KEY_DB_PATH, dbPath);
		// Every test opens subarea 1, the only one with storeys and species.
		intent.putExtra(ForestInfoActivity.KEY_AROD_ID, 1);
		intent.putExtra(ForestInfoActivity.KEY_APP_TYPE, appType);
		if (searchType != null)
			intent.putExtra(ForestInfoActivity.KEY_SEARCH_TYPE, searchType);
		// setup drives creation, start, resume and visibility, so the tests see a laid-out screen.
		return Robolectric.buildActivity(ForestInfoActivity.class, intent).setup();
	}

	/** Opens the estimates on one 2024 estimate of subarea 1 and waits for its row. */
	private static ForestInfoActivity estimatesOfOneRow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		// Estimate 5 belongs to subarea 1 for 2024 with type S, and gets an ac_opispow row with an
		// entry date.
		String dbPath = ForestDbFixture.create(context,
				"INSERT INTO ac_lok (lok, object_ref, rok, typ_szac, adres) VALUES (5, 1, 2024, 'S', '" + ForestDbFixture.ADDRESS_1 + "')",
				"INSERT INTO ac_opispow (lok, dat_wprow) VALUES (5, '2024-03-01')");
		ForestInfoActivity activity = open(context, dbPath, "FULL", Constants.tabForestInfoSzacTag);
		final TableGridView szac = (TableGridView) activity.findViewById(R.id.forestinfo_szac_table);
		waitFor(new Condition() {
			public boolean holds() {
				return szac.getCount() > 0;
			}
		});
		return activity;
	}

	/** Waits for the lower table whose first row is of the named class, and returns it. */
	private static TableGridView filledLowerTable(final ForestInfoActivity activity, final String itemClassName) throws Exception {
		// The list is rebuilt from the current view tree on every check.
		final ArrayList<TableGridView> tables = new ArrayList<TableGridView>();
		waitFor(new Condition() {
			public boolean holds() {
				tables.clear();
				lowerTables(activity.getWindow().getDecorView(), tables);
				// Walking backwards lets rows be removed by index without skipping the one after.
				for (int i = tables.size() - 1; i >= 0; i--)
					if (tables.get(i).getCount() == 0 || !tables.get(i).getItemAtPosition(0).getClass().getSimpleName().equals(itemClassName))
						tables.remove(i);
				return tables.size() > 0;
			}
		});
		// With several matches, the first in view-tree order is returned.
		return tables.get(0);
	}

	/** The lower tables of the pages shown (several pages share the table id). */
	private static void lowerTables(View view, ArrayList<TableGridView> found) {
		// Visits a view before its children, depth first, so tables are collected in view-tree
		// order.
		if (view instanceof TableGridView && view.getId() == R.id.forestinfo_lower_tab_table)
			found.add((TableGridView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				lowerTables(((ViewGroup) view).getChildAt(i), found);
	}

	@Test
	public void planActivitiesOfTwoSelectedPlansAreNotMergedAcrossPlans() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		// Two plans of subarea 1, 2022 and 2024, each with measure CP.
		String dbPath = ForestDbFixture.create(context,
				"INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd, actual_qty_fl, measure_done_fl) VALUES (1, 120500000000003, 2022, 'P', 'CP', 'T', 'T')",
				"INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd, actual_qty_fl, measure_done_fl) VALUES (1, 120500000000007, 2024, 'P', 'CP', 'T', 'N')",
				// The first plan has only a planned CP row, the second only a done CP row of the same unit.
				"INSERT INTO f_plan_activity (plan_pos, int_num, activity_cd, unit_cd, relevant_act_fl, tag_act_fl, act_amnt) VALUES (120500000000003, 1, 'CP', 'HA', 'T', 'R', 2.0)",
				"INSERT INTO f_plan_activity (plan_pos, int_num, activity_cd, unit_cd, relevant_act_fl, tag_act_fl, act_amnt) VALUES (120500000000007, 2, 'CP', 'HA', 'T', 'M', 1.5)");
		final ForestInfoActivity activity = open(context, dbPath, "FULL", Constants.tabForestInfoPlanSystemTag);
		final TableGridView plans = (TableGridView) activity.findViewById(R.id.forestinfo_plansystem_table);
		waitFor(new Condition() {
			public boolean holds() {
				return plans != null && plans.getCount() == 2;
			}
		});
		// Clicking both rows selects both plans, so the lower table lists the activities of the
		// two.
		plans.performItemClick(null, 0, 0);
		plans.performItemClick(null, 1, 1);
		// idleFor advances the looper clock by 600 ms, so tasks posted with a delay up to that
		// long also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		TableGridView activities = filledLowerTable(activity, "FPlanActivity");
		// The two CP rows share activity and unit, yet must stay two rows. Merged, they would give
		// one row with 2.0 planned and 1.5 done.
		assertEquals(2, activities.getCount());
		FPlanActivity planned = (FPlanActivity) activities.getItemAtPosition(0);
		// The planned row has its amount and no done amount; the done row is the other way round.
		assertEquals(Float.valueOf(2.0f), planned.getActAmnt());
		assertNull(planned.getActAmntDone());
		FPlanActivity done = (FPlanActivity) activities.getItemAtPosition(1);
		assertNull(done.getActAmnt());
		assertEquals(Float.valueOf(1.5f), done.getActAmntDone());
	}

	@Test
	public void woodStockTotalsCountEachPositionOnceWhenItsPlanCoversTwoSubareas() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		// The same plan position is listed for subareas 1 and 2, and stock W1 of that plan has two
		// positions of 1.5 and 2.5.
		String dbPath = ForestDbFixture.create(context,
				// One plan position over subareas 1 and 2, and one stock of that plan with two positions.
				"INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd, actual_qty_fl, measure_done_fl) VALUES (1, 120500000000007, 2024, 'P', 'TW', 'T', 'N')",
				"INSERT INTO f_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd, actual_qty_fl, measure_done_fl) VALUES (2, 120500000000007, 2024, 'P', 'TW', 'T', 'N')",
				"INSERT INTO c_wood_head (stock_nr, orig_document_nr, plan_pos, arodes_int_num, wood_dat) VALUES ('W1', 'R1', 120500000000007, 1, '2024-03-01')",
				"INSERT INTO c_wood_pos (stock_nr, sub_stock_nr, art_nr, begin_qty, stock_qty, species_cd, assort_cd) VALUES ('W1', '1', 'A1', 1.5, 1.5, 'SO', 'WC0')",
				"INSERT INTO c_wood_pos (stock_nr, sub_stock_nr, art_nr, begin_qty, stock_qty, species_cd, assort_cd) VALUES ('W1', '2', 'A1', 2.5, 2.5, 'SO', 'WC0')");
		final ForestInfoActivity activity = open(context, dbPath, "FULL", Constants.tabForestInfoWoodStockTag);
		final TextView articles = (TextView) activity.findViewById(R.id.forestinfo_woodstock_article_count_summary);
		waitFor(new Condition() {
			public boolean holds() {
				return articles != null && articles.getText().length() > 0;
			}
		});
		// Two positions give "2"; counting each position once per subarea row would give 4.
		assertEquals("2", articles.getText().toString());

		// The species and assortment tabs lie beyond the first two pages.
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.tabviewpager)).setCurrentItem(3);
		waitFor(new Condition() {
			public boolean holds() {
				// The views are looked up on each check, since they may not exist until the pager
				// has moved.
				TextView species = (TextView) activity.findViewById(R.id.forestinfo_woodstock_species_count_summary);
				TextView assorts = (TextView) activity.findViewById(R.id.forestinfo_woodstock_assort_count_summary);
				return species != null && species.getText().length() > 0 && assorts != null && assorts.getText().length() > 0;
			}
		});
		// Both positions share species SO and assortment WC0, and each summary must still read 2.
		assertEquals("2", ((TextView) activity.findViewById(R.id.forestinfo_woodstock_species_count_summary)).getText().toString());
		assertEquals("2", ((TextView) activity.findViewById(R.id.forestinfo_woodstock_assort_count_summary)).getText().toString());
	}

	@Test
	public void estimatedMassesOfOneSpeciesAndAssortmentMakeOneRow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		String dbPath = ForestDbFixture.create(context,
				"INSERT INTO ac_lok (lok, object_ref, rok, typ_szac, adres) VALUES (5, 1, 2024, 'S', '" + ForestDbFixture.ADDRESS_1 + "')",
				"INSERT INTO ac_opispow (lok, dat_wprow) VALUES (5, '2024-03-01')",
				// Pine in two thickness classes, stored with birch between them.
				"INSERT INTO ac_masy2 (lok, gat_kod, kl_grub, kl_dlug, sortyment, masa) VALUES (5, 'SO', '1', 'D', 'WC0', 2.0)",
				"INSERT INTO ac_masy2 (lok, gat_kod, kl_grub, kl_dlug, sortyment, masa) VALUES (5, 'BRZ', '1', 'D', 'WC0', 1.0)",
				"INSERT INTO ac_masy2 (lok, gat_kod, kl_grub, kl_dlug, sortyment, masa) VALUES (5, 'SO', '3', 'D', 'WC0', 1.5)");
		// No wait is needed here, because filledLowerTable waits for the MassData rows.
		final ForestInfoActivity activity = open(context, dbPath, "FULL", Constants.tabForestInfoSzacTag);

		// The two pine rows, 2.0 in class 1 and 1.5 in class 3, share species and assortment and
		// must make one row, and birch makes the other. The birch row stored between them means
		// the grouping cannot rely on adjacent rows.
		assertEquals(2, filledLowerTable(activity, "MassData").getCount());
	}

	@Test
	public void yearPickedInTheEstimatesStaysWhenTheBrowserResumes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		// Two estimates of subarea 1, for 2023 and 2024.
		String dbPath = ForestDbFixture.create(context,
				"INSERT INTO ac_lok (lok, object_ref, rok, typ_szac, adres) VALUES (5, 1, 2023, 'S', '" + ForestDbFixture.ADDRESS_1 + "')",
				"INSERT INTO ac_opispow (lok, dat_wprow) VALUES (5, '2023-03-01')",
				"INSERT INTO ac_lok (lok, object_ref, rok, typ_szac, adres) VALUES (6, 1, 2024, 'S', '" + ForestDbFixture.ADDRESS_1 + "')",
				"INSERT INTO ac_opispow (lok, dat_wprow) VALUES (6, '2024-03-01')");
		ActivityController<ForestInfoActivity> controller = start(context, dbPath, "FULL", Constants.tabForestInfoSzacTag);
		final TextView year = (TextView) controller.get().findViewById(R.id.forestinfo_szac_year);
		final TableGridView szac = (TableGridView) controller.get().findViewById(R.id.forestinfo_szac_table);
		waitFor(new Condition() {
			public boolean holds() {
				// The browser first shows the latest year, 2024.
				return szac.getCount() > 0 && ((AcLok) szac.getItemAtPosition(0)).getRok() == 2024;
			}
		});

		// Typing a year reloads the table with that year's estimates.
		year.setText("2023");
		waitFor(new Condition() {
			public boolean holds() {
				return szac.getCount() > 0 && ((AcLok) szac.getItemAtPosition(0)).getRok() == 2023;
			}
		});
		// Pausing and resuming reloads the year list, which must not reset the typed year.
		controller.pause().resume();
		// The year list reloaded by the resume has time to arrive.
		for (int i = 0; i < 50 && year.getText().toString().equals("2023"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		assertEquals("2023", year.getText().toString());
	}

	@Test
	public void clearedYearInTheEstimatesKeepsTheRowsOfTheLastYear() throws Exception {
		ForestInfoActivity activity = estimatesOfOneRow();
		TableGridView szac = (TableGridView) activity.findViewById(R.id.forestinfo_szac_table);

		((TextView) activity.findViewById(R.id.forestinfo_szac_year)).setText("");
		// After the year is cleared and the looper runs, the 2024 row must remain.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, szac.getCount());
	}

	@Test
	public void typeTextThatIsNoLabelKeepsTheEstimatesTypeForTheRowMenu() throws Exception {
		ForestInfoActivity activity = estimatesOfOneRow();
		TableGridView szac = (TableGridView) activity.findViewById(R.id.forestinfo_szac_table);

		((TextView) activity.findViewById(R.id.forestinfo_szac_type)).setText("Sztu");
		shadowOf(Looper.getMainLooper()).idle();

		// showContextMenu returns true when a menu was shown, here for the row under the kept
		// type.
		assertTrue(szac.showContextMenu());
		assertEquals(1, szac.getCount());
	}

	@Test
	public void materialOfAPlanProjectShowsItsCostAndItsUnitPriceUnderThePrice() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(context);
		String dbPath = ForestDbFixture.create(context,
				"INSERT INTO fc_object_measures (object_ref, plan_pos, plan_year, plan_type_cd, measure_cd) VALUES (1, 120500000000007, 2024, 'P', 'OD')",
				"INSERT INTO fc_plan_material (int_num, plan_pos, cs_plan_grp_cd, unit_cd, mat_amnt, unit_price, cost_amnt) VALUES (1, 120500000000007, 'SADZ', 'TSZT', 2.0, 12.5, 25.0)");
		final ForestInfoActivity activity = open(context, dbPath, "FULL", Constants.tabForestInfoPlanProjectTag);

		TableGridView materials = filledLowerTable(activity, "FcPlanMaterial");
		// The row view comes straight from the adapter for position 0, without the list laying it
		// out.
		ViewGroup row = (ViewGroup) materials.getAdapter().getView(0, null, materials);
		// The fifth cell, index 4, must show the unit price 12.5.
		assertEquals("12.5", ((TextView) row.getChildAt(4)).getText().toString());
	}
}
