/*
 * Imports forest-data packages that SilpPackageBuilder writes to disk, through
 * AMLDatabaseImportTask, into the project database, and checks what landed there with single-value
 * SQL queries. setUp initialises the app properties and a converter pool with no converters and
 * two seed scripts. It then switches to project "main" with SRID 2180, and only after that opens
 * AMLDatabase; tearDown closes it. Every import reports through the shared feedback, which appends
 * its result to finished. The assertions right after startImport read that list at once, so they
 * rely on the result being reported before startImport returns. A wood-update import takes the
 * items that AMLDatabaseWoodCheckTask.check produced from the same package.
 */
package pl.com.norveno.android.amldata.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.silp.SilpPackageBuilder;

/** Forest-data packages imported into the project's vector database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmlPackageImportTest {

    private Context context;
    private File work;
    /**
     * Results in the order the imports finished. Tests compare the whole list, so an extra,
     * missing or reordered report fails them.
     */
    private final List<AMLDatabaseImportResult> finished = new ArrayList<>();
    /**
     * One feedback object is shared by all import tasks of a test. Progress messages are dropped
     * and only the final result is kept.
     */
    private final AMLDatabaseImportFeedback feedback = new AMLDatabaseImportFeedback() {
        @Override
        public void onImportProgress(String msg) {
        }

        @Override
        public void onImportFinish(AMLDatabaseImportResult result) {
            finished.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppProperties.initInstance(context, "amldata_test");
        AppProperties.getInstance().initProperties(context);
        // The pool offers empty lists of meta and data converters, and names the schema script
        // before the EPSG script as the seed files.
        DbConverterPoolHelper.initInstance(new DbConverterPoolHelper.DbConverterPool() {
            @Override
            public List<MetaDbConverter> includedMetaDbConverters() {
                return new ArrayList<>();
            }

            @Override
            public List<DataDbConverter> includedDataDbConverters() {
                return new ArrayList<>();
            }

            @Override
            public String[] getDbSeedFiles() {
                return new String[]{"sql/database_schema.sql", "sql/nad_epsgs.sql"};
            }
        });
        // The project's SRID 2180 is what the first test reads back from geometry_columns for
        // wydz_pol, so the imported geometry must take the project's system.
        AppProperties.getInstance().changeProject(context, "main", 2180);
        AMLDatabase.initInstance(context);
        // Each package gets its own subdirectory of this temporary folder; see build.
        work = Files.createTempDirectory("amlimport").toFile();
    }

    @After
    public void tearDown() {
        AMLDatabase.getInstance().closeDb();
    }

    /**
     * Runs a query that yields one value. step must return a row or the assertion fails, and
     * column 0 is read as a long. The statement is closed in finally, even when the assertion
     * throws.
     */
    private long count(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            assertTrue(stmt.step());
            return stmt.column_long(0);
        } finally {
            stmt.close();
        }
    }

    /**
     * Writes a package named n0123prod into work/name for plan years from..to. The update flag,
     * data kinds and forestry numbers are passed on as given; the wood-check test shows that
     * update=false is rejected as an update.
     */
    private File build(String name, int from, int to, boolean update, List<String> data, List<String> forestries)
            throws Exception {
        File dir = new File(work, name);
        SilpPackageBuilder.buildPackage(dir, "n0123prod", from, to, update, data, forestries);
        return dir;
    }

    @Test
    public void packageImportsItsMapLayersAndSilpTablesWhichJoinOnTheSubareaIds() throws Exception {
        // Two forestries, years 2020 to 2022, and two data kinds, imported in EMPTY_MODE.
        File pkg = build("full", 2020, 2022, false, Arrays.asList("plany", "magazyn"), Arrays.asList("01", "02"));

        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.EMPTY_MODE, null, null)
                .startImport(pkg.getAbsolutePath());

        assertEquals(Collections.singletonList(AMLDatabaseImportResult.SUCCESS), finished);
        // One district polygon and two forestry polygons. Four subarea polygons follow, each with
        // positive area and an f_arodes row that matches both its id and its forestry address.
        assertEquals(1, count("SELECT COUNT(*) FROM nadl_pol"));
        assertEquals(2, count("SELECT COUNT(*) FROM les_pol WHERE nzw_les LIKE 'Leśnictwo%'"));
        assertEquals(4, count("SELECT COUNT(*) FROM wydz_pol w JOIN f_arodes fa ON fa.arodes_int_num = w.id_adres"
                + " WHERE fa.adress_forest = w.adr_les AND ST_Area(w.Geometry) > 0"));
        assertEquals(2180, count("SELECT srid FROM geometry_columns WHERE f_table_name = 'wydz_pol'"));
        // Each of the three measures joins its plan activity by plan_pos, and each of the three
        // wood heads joins its positions by stock_nr.
        assertEquals(3, count("SELECT COUNT(*) FROM f_object_measures m JOIN f_plan_activity a ON a.plan_pos = m.plan_pos"));
        assertEquals(3, count("SELECT COUNT(*) FROM c_wood_head h JOIN c_wood_pos p ON p.stock_nr = h.stock_nr"));
    }

    @Test
    public void emptyModeReplacesTheDataWhileUpdateModeRefusesAForestryAlreadyThere() throws Exception {
        // Two one-forestry packages: forestry 01 for 2020 and forestry 02 for 2021.
        File first = build("a", 2020, 2020, false, Arrays.asList("plany"), Arrays.asList("01"));
        File second = build("b", 2021, 2021, false, Arrays.asList("plany"), Arrays.asList("02"));

        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.EMPTY_MODE, null, null)
                .startImport(first.getAbsolutePath());
        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.EMPTY_MODE, null, null)
                .startImport(second.getAbsolutePath());
        // The second EMPTY_MODE import replaced the first, so only package b's two subareas and
        // single forest range remain.
        assertEquals(2, count("SELECT COUNT(*) FROM wydz_pol"));
        assertEquals(1, count("SELECT COUNT(*) FROM f_forest_range"));

        // another forestry is added; the same one again is refused and leaves the data as it was
        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.UPDATE_MODE, null, null)
                .startImport(first.getAbsolutePath());
        // This import of package a meets forestry 01 already present, so it is reported as
        // FAILED_ON_SILP_DATA_DUPLICATES_CHECK.
        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.UPDATE_MODE, null, null)
                .startImport(first.getAbsolutePath());

        assertEquals(Arrays.asList(AMLDatabaseImportResult.SUCCESS, AMLDatabaseImportResult.SUCCESS,
                AMLDatabaseImportResult.SUCCESS, AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK), finished);
        // Two subareas from b plus two from a; the refused import added none, and each subarea
        // still has its f_arodes row.
        assertEquals(4, count("SELECT COUNT(*) FROM wydz_pol"));
        assertEquals(4, count("SELECT COUNT(*) FROM wydz_pol w JOIN f_arodes fa ON fa.arodes_int_num = w.id_adres"));
        assertEquals(2, count("SELECT COUNT(*) FROM f_object_measures"));
        // the district's plan positions stay apart, both moved by the district's INT_NUM base
        assertEquals(2, count("SELECT COUNT(DISTINCT plan_pos) FROM f_object_measures"));
    }

    @Test
    public void plansMoveByTheDistrictsBaseWithEveryReferenceAndOtherNumbersKeepThePackagesValues() throws Exception {
        // All four data kinds for the single forestry 01.
        File pkg = build("full", 2020, 2022, false, Arrays.asList("plany", "magazyn", "zlecenia", "zestawienia"),
                Arrays.asList("01"));

        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.EMPTY_MODE, null, null)
                .startImport(pkg.getAbsolutePath());

        assertEquals(Collections.singletonList(AMLDatabaseImportResult.SUCCESS), finished);
        // the plan position 1001 of district 01-23 under the base of the search and the browser
        assertEquals(3, count("SELECT COUNT(*) FROM f_object_measures WHERE plan_pos / 10000000000 = 123"));
        // The smallest stored position, 1230000001001, leaves 1001 after % 10000000000, which is
        // the package's own number.
        assertEquals("1001", string("SELECT MIN(plan_pos) % 10000000000 FROM f_object_measures"));
        // wood, orders and compilations keep their numbers; what refers to a plan position follows it
        assertEquals("1004", string("SELECT MIN(stock_nr) FROM c_wood_head"));
        // Wood heads' plan_pos moved together with the measures, so all three still join.
        assertEquals(3, count("SELECT COUNT(*) FROM c_wood_head h JOIN f_object_measures m ON m.plan_pos = h.plan_pos"));
        assertEquals(3, count("SELECT COUNT(*) FROM a_cost_entry a JOIN f_object_measures m ON m.plan_pos = a.plan_pos"));
        // Quittance positions still match wood positions on both stock_nr and sub_stock_nr.
        assertEquals(3, count("SELECT COUNT(*) FROM c_quitt_pos q JOIN c_wood_pos p ON p.stock_nr = q.stock_nr"
                + " AND p.sub_stock_nr = q.sub_stock_nr"));
        assertEquals(3, count("SELECT COUNT(*) FROM rn_zest_odb s JOIN rn_zlc_odb z ON z.nr_zlc = s.nr_zlc"));
        // orders' plan positions are the package's, as the orders screens join them
        assertEquals(3, count("SELECT COUNT(*) FROM rn_zest_poz_odb p JOIN f_object_measures m"
                + " ON p.plan_pos = SUBSTR(m.plan_pos, LENGTH(m.plan_pos) - 8, 9)"));
        // rn_zlc_poz_odb keeps the package number: adding 1230000000000 to 1001 gives the stored
        // 1230000001001. The rn_zest_poz_odb check above instead takes the last nine characters of
        // the stored number, SUBSTR from LENGTH-8 for 9 characters.
        assertEquals(3, count("SELECT COUNT(*) FROM rn_zlc_poz_odb p JOIN f_object_measures m"
                + " ON 1230000000000 + p.plan_pos = m.plan_pos"));
    }

    @Test
    public void woodUpdateReplacesOnlyTheRowsOfItsYearsAndItsDataKinds() throws Exception {
        // The full package covers 2019 to 2021 with plany and zlecenia; the update covers 2021 to
        // 2022 with plany only.
        File full = build("full", 2019, 2021, false, Arrays.asList("plany", "zlecenia"), Arrays.asList("01"));
        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.EMPTY_MODE, null, null)
                .startImport(full.getAbsolutePath());
        File update = build("upd", 2021, 2022, true, Arrays.asList("plany"), Arrays.asList("01"));

        // check returns one item per data kind of the update package, here only PLANY. Those
        // items, with their SUCCESS result, are what UPDATE_WOOD_MODE imports.
        List<AMLDatabaseWoodUpdateItem> items = AMLDatabaseWoodCheckTask.check(context.getResources(), update, false);
        assertEquals(1, items.size());
        assertEquals(SilpImportOptions.PLANY, items.get(0).importOption);
        assertEquals(AMLDatabaseImportResult.SUCCESS, items.get(0).result);
        new AMLDatabaseImportTask(context, feedback, AMLDatabaseImportMode.UPDATE_WOOD_MODE, items, null)
                .startImport(update.getAbsolutePath());

        assertEquals(Arrays.asList(AMLDatabaseImportResult.SUCCESS, AMLDatabaseImportResult.SUCCESS), finished);
        // 2019 and 2020 survive from the full package, 2021 is replaced rather than doubled, and
        // 2022 is added. The zlecenia rows, not part of the update, stay at three.
        assertEquals("2019,2020,2021,2022", string("SELECT group_concat(plan_year) FROM (SELECT plan_year FROM f_object_measures ORDER BY plan_year)"));
        assertEquals(4, count("SELECT COUNT(*) FROM f_plan_activity"));
        assertEquals(3, count("SELECT COUNT(*) FROM rn_zlc_odb"));
    }

    @Test
    public void woodCheckRejectsPackagesThatAreNoUpdateOrOfAnotherFormatUnlessForced() throws Exception {
        File full = build("full", 2019, 2021, false, Arrays.asList("plany"), Arrays.asList("01"));
        // A package built with update=false is rejected for a wood update with a range mismatch.
        assertEquals(AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH,
                AMLDatabaseWoodCheckTask.check(context.getResources(), full, false).get(0).result);

        File update = build("upd", 2021, 2022, true, Arrays.asList("plany", "magazyn"), Arrays.asList("01"));
        File mlas = new File(update, "n0123prod.mlas");
        // Raising the version in the .mlas file makes the package a different format.
        String text = new String(Files.readAllBytes(mlas.toPath()), "UTF-8").replace("version=1", "version=2");
        Files.write(mlas.toPath(), text.getBytes("UTF-8"));
        List<AMLDatabaseWoodUpdateItem> checked = AMLDatabaseWoodCheckTask.check(context.getResources(), update, false);
        // One item per data kind, plany and magazyn.
        assertEquals(2, checked.size());
        assertEquals(AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT, checked.get(0).result);
        // The third argument true forces the check past the version difference.
        assertEquals(AMLDatabaseImportResult.SUCCESS,
                AMLDatabaseWoodCheckTask.check(context.getResources(), update, true).get(0).result);

        new File(update, "SILP.db").delete();
        // Without SILP.db the check fails even when forced.
        assertEquals(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB,
                AMLDatabaseWoodCheckTask.check(context.getResources(), update, true).get(0).result);
    }

    /**
     * Same as count, but reads column 0 as text, so lists such as the group_concat result and
     * numbers can be compared as strings.
     */
    private String string(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            assertTrue(stmt.step());
            return stmt.column_string(0);
        } finally {
            stmt.close();
        }
    }
}
