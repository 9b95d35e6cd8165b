/*
 * Tests the upgrade of old databases to the newest format. Old meta databases are upgraded by
 * opening them through MetaDatabaseHelper, and vector databases through
 * DatabaseSeeder.upgadeDatabase. setUp prepares properties and converters and opens the project
 * "main" in SRID 2180. Every test then reads its paths from AppProperties. The meta database at
 * getMetaDbPath serves as the reference schema and as the template for the version 16 copy. The
 * vector tests insert rows that the upgrade must fill, or fail on without stopping, and then check
 * the added tables and the surveytype and hash columns.
 */
package pl.com.norveno.android.libs.mapdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.*;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.*;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.*;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

/** The meta and vector databases brought from the oldest version the converters know to the newest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseUpgradeTest {

    /** Meta database version 1, with one map and a clear-cut survey layer. */
    private static final String[] META_V1 = {
            "CREATE TABLE map (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, description VARCHAR, crs INTEGER, order_key INTEGER)",
            "CREATE TABLE layer (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, type VARCHAR, layer_data_id INTEGER)",
            "CREATE TABLE map_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, layer_id INTEGER, style_id INTEGER, name VARCHAR, visible BOOLEAN, opacity INTEGER, order_key INTEGER)",
            "CREATE TABLE style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, sld_xml VARCHAR)",
            "CREATE TABLE layer_vector (id INTEGER PRIMARY KEY AUTOINCREMENT, data_table_name VARCHAR, crs INTEGER, type VARCHAR, editable BOOLEAN)",
            "CREATE TABLE layer_vector_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR, column_name VARCHAR, type VARCHAR, length INTEGER, order_key INTEGER, visible BOOLEAN, required BOOLEAN)",
            "CREATE TABLE layer_raster (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER, data_table_name VARCHAR, data_extent VARCHAR)",
            "CREATE TABLE layer_tms (id INTEGER PRIMARY KEY AUTOINCREMENT, url VARCHAR, crs INTEGER, type INTEGER, zoom_max INTEGER)",
            "INSERT INTO map (name, crs, order_key) VALUES ('Mapa', 2180, 1)",
            "INSERT INTO layer_tms (url, crs, type, zoom_max) VALUES ('http://127.0.0.1/{z}/{x}/{y}.png', 3857, 1, 18)",
            "INSERT INTO layer_vector (data_table_name, crs, type, editable) VALUES ('zreby', 2180, 'POLYGON', 1)",
            "INSERT INTO layer_vector_attribute (layer_vector_id, name, column_name, type, length, order_key, visible, required) VALUES (1, 'kod obiektu', 'kod_ob', 'STRING', 20, 1, 1, 0)",
            "PRAGMA user_version = 1"};

    /**
     * Robolectric's application, shared by setUp and the tests.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Properties go first, because every path used below is read from AppProperties.
        MapDataTestSupport.initProperties(context);
        MapDataTestSupport.initProConverters();
        MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
    }

    @Test
    public void metaDatabaseOfVersionOneReachesTheShippedSchemaWithItsData() throws Exception {
        // The old file is created in the base file path, beside the current meta database.
        File old = new File(AppProperties.getInstance().getBaseFilePath(), "old_meta.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        // The last statement sets user_version to 1, which is what the helper reads as the file's
        // version, so every step up to 17 has to run.
        for (String sql : META_V1) {
            db.execSQL(sql);
        }
        // Closed before the helper opens the same file.
        db.close();

        // The helper is pointed at the old file instead of the default meta database path.
        MetaDatabaseHelper helper = new MetaDatabaseHelper(context, old.getAbsolutePath());
        try {
            // Asking for the writable database is what runs the upgrade steps.
            SQLiteDatabase upgraded = helper.getWritableDatabase();
            assertEquals(17, upgraded.getVersion());
            // schemaOf maps each table to its sorted column names, so the comparison checks names
            // only, not column order or types.
            assertEquals(schemaOf(new File(AppProperties.getInstance().getMetaDbPath())), schemaOf(old));

            // the clear-cut layer kept its row, its code became a dictionary and it got the survey columns
            List<LayerVectorAttribute> zreby = QueryHelper.getAttributesForVectorLayer(helper, "zreby");
            // kod_ob was a STRING attribute in version 1 and must now be a dictionary with two
            // entries.
            assertEquals("DICTIONARY", zreby.get(0).getType());
            assertEquals(2, zreby.get(0).getDictionary().size());
            assertEquals("[kod_ob, surveytype, hash]", columnNames(zreby));
            LayerVector layer = helper.<LayerVector, Integer>getDaoFor(LayerVector.class).queryForEq("data_table_name", "zreby").get(0);
            assertEquals(LayerVector.SurveyWriteMode.READ_WRITE, layer.getSurveyWriteMode());
            // the regeneration survey layer added by the Pro 5 to 7 step, with its dictionary and default style
            List<LayerVectorAttribute> odnowienia = QueryHelper.getAttributesForVectorLayer(helper, "odnowienia");
            // odnowienia does not exist in META_V1, so its twelve attributes and its first
            // attribute's three-entry dictionary all come from the upgrade.
            assertEquals(12, odnowienia.size());
            assertEquals(3, odnowienia.get(0).getDictionary().size());
            assertEquals(1, QueryHelper.getMeasurementMapLayers(helper).size());
            assertEquals(1, helper.<DefaultStyle, Integer>getDaoFor(DefaultStyle.class).queryForAll().size());
            LayerTms tms = helper.<LayerTms, Integer>getDaoFor(LayerTms.class).queryForAll().get(0);
            // The TMS row was written with zoom_max 18; after the upgrade level 21 counts as
            // virtual and 22 is out of range.
            assertTrue(tms.isVirtualLevel(21));
            assertTrue(tms.zoomLevelExeedsRange(22));
            // Each DAO must query without error, which needs its table with the mapped columns;
            // the message is the class name, so a failure names the entity.
            for (Class<?> entity : new Class<?>[]{Map.class, Layer.class, MapLayer.class, Style.class, GeoPackage.class,
                    LayerRaster.class, LayerRasterGeoPackage.class, LayerWms.class, LayerWmts.class, WmsServer.class,
                    WmsServerLayer.class, WmsServerCrs.class, WmsServerLayerBoundingBox.class, StyleResource.class,
                    LayerVectorAttributeDict.class}) {
                assertNotNull(entity.getSimpleName(), helper.getDaoFor(entity).queryForAll());
            }
        } finally {
            helper.close();
        }
    }

    @Test
    public void metaDatabaseOfVersionSixteenKeepsItsSurveyAttributesOnce() throws Exception {
        File old = new File(AppProperties.getInstance().getBaseFilePath(), "meta_v16.sqlite");
        // The copy already has the newest schema; once it is marked as version 16 below, only the
        // 16 to 17 step runs on it.
        java.nio.file.Files.copy(new File(AppProperties.getInstance().getMetaDbPath()).toPath(), old.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(old.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO layer_vector (data_table_name, crs, type, editable) VALUES ('zreby', 2180, 'POLYGON', 1)");
        // Each SELECT takes the id of the layer just inserted, so the layer already has surveytype
        // and hash before the upgrade.
        db.execSQL("INSERT INTO layer_vector_attribute (layer_vector_id, name, column_name, type, length, order_key, visible, required, searchable)"
                + " SELECT id, 'kod obiektu', 'kod_ob', 'STRING', 20, 1, 1, 0, 0 FROM layer_vector WHERE data_table_name = 'zreby'"
                + " UNION ALL SELECT id, 'surveytype', 'surveytype', 'SURVEY_METHOD', 254, 2, 0, 1, 0 FROM layer_vector WHERE data_table_name = 'zreby'"
                + " UNION ALL SELECT id, 'hash', 'hash', 'HASH', 254, 3, 0, 1, 0 FROM layer_vector WHERE data_table_name = 'zreby'");
        // Written as user_version, which the helper reads when it opens the file.
        db.setVersion(16);
        db.close();

        MetaDatabaseHelper helper = new MetaDatabaseHelper(context, old.getAbsolutePath());
        try {
            assertEquals(17, helper.getWritableDatabase().getVersion());
            // Exactly three names means the upgrade did not add surveytype or hash a second time.
            assertEquals("[kod_ob, surveytype, hash]", columnNames(QueryHelper.getAttributesForVectorLayer(helper, "zreby")));
        } finally {
            helper.close();
        }
    }

    /**
     * Opens a vector database of no version with the point layer "pomiary", still without its survey
     * columns, and registers the layer in the meta database.
     */
    private static VectorDatabase unversionedMeasurementLayer() throws Exception {
        // The layer is registered in the meta database under the same table name as the vector
        // table created below.
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(AppProperties.getInstance().getMetaDbPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        meta.execSQL("INSERT INTO layer_vector (data_table_name, crs, type, editable) VALUES ('pomiary', 2180, 'POINT', 1)");
        meta.close();
        VectorDatabase vectors = new VectorDatabase();
        vectors.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 6);
        vectors.spatialite_create();
        // The table has guid, dates and user_name but none of the survey columns the upgrade is
        // expected to add.
        vectors.exec("CREATE TABLE pomiary (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, add_date TEXT, "
                + "mod_date TEXT, user_name TEXT)", null);
        vectors.exec("SELECT AddGeometryColumn('pomiary', 'Geometry', 2180, 'POINT', 'XY')", null);
        // Returned open; each caller closes it in its own finally.
        return vectors;
    }

    @Test
    public void unversionedVectorDatabaseGetsTheNewTablesAndSurveyColumns() throws Exception {
        VectorDatabase vectors = unversionedMeasurementLayer();
        try {
            vectors.exec("INSERT INTO pomiary (guid, add_date, mod_date, user_name, Geometry) VALUES ('g1', "
                    + "'2020-05-01 10:00:00', '', 'jan', MakePoint(637253.16, 461197.24, 2180))", null);

            // Upgrades this database from version 5 to 10, with the app's assets passed in.
            DatabaseSeeder.upgadeDatabase(vectors, context.getAssets(), 5, 10);

            assertTrue(vectors.table_exists("mlas_selection"));
            assertTrue(vectors.table_exists("mlas_goto_multipolygon"));
            Stmt stmt = vectors.prepare("SELECT surveytype, hash FROM pomiary");
            assertTrue(stmt.step());
            assertNotNull(stmt.column_string(0));
            // The existing row must have received a hash of 28 characters.
            assertEquals(28, stmt.column_string(1).length());
            stmt.close();
        } finally {
            vectors.close();
        }
    }

    @Test
    public void pointOutsideTheProjectionLeavesTheNextLayersSurveyColumnsSaved() throws Exception {
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(AppProperties.getInstance().getMetaDbPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        meta.execSQL("INSERT INTO layer_vector (data_table_name, crs, type, editable) VALUES ('pomiary', 2180, 'POINT', 1)");
        // drogi is registered after pomiary, so it is the layer handled after the one with the bad
        // point.
        meta.execSQL("INSERT INTO layer_vector (data_table_name, crs, type, editable) VALUES ('drogi', 2180, 'POINT', 1)");
        meta.close();
        VectorDatabase vectors = new VectorDatabase();
        vectors.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 6);
        try {
            vectors.spatialite_create();
            for (String table : new String[]{"pomiary", "drogi"}) {
                vectors.exec("CREATE TABLE " + table + " (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, "
                        + "add_date TEXT, mod_date TEXT, user_name TEXT)", null);
                vectors.exec("SELECT AddGeometryColumn('" + table + "', 'Geometry', 2180, 'POINT', 'XY')", null);
            }
            // in EPSG:4326 its text reads POINT(Inf Inf), which no WKT reader takes
            vectors.exec("INSERT INTO pomiary (guid, Geometry) VALUES ('g1', MakePoint(1e8, 1e8, 2180))", null);

            // The test declares its exceptions, so this call must complete without throwing
            // despite the bad point.
            DatabaseSeeder.upgadeDatabase(vectors, context.getAssets(), 5, 10);
        } finally {
            vectors.close();
        }

        // reopened, the next layer keeps the columns the upgrade gave it
        vectors.open(AppProperties.getInstance().getVectorDbPath(), 6);
        try {
            // The check is only that this statement prepares, which SQLite refuses when a named
            // column is missing; no row is read.
            Stmt stmt = vectors.prepare("SELECT surveytype, hash FROM drogi");
            stmt.close();
        } finally {
            vectors.close();
        }
    }

    @Test
    public void rowWithoutGeometryLeavesTheUpgradeToFinish() throws Exception {
        VectorDatabase vectors = unversionedMeasurementLayer();
        try {
            // Geometry and mod_date are left NULL.
            vectors.exec("INSERT INTO pomiary (guid, add_date, user_name) VALUES ('g1', '2020-05-01 10:00:00', 'jan')", null);

            DatabaseSeeder.upgadeDatabase(vectors, context.getAssets(), 5, 10);

            Stmt stmt = vectors.prepare("SELECT surveytype FROM pomiary");
            assertTrue(stmt.step());
            // A row without geometry still gets surveytype UNKNOWN.
            assertEquals("UNKNOWN", stmt.column_string(0));
            stmt.close();
        } finally {
            vectors.close();
        }
    }

    /**
     * Formats names the way List.toString does, for example "[kod_ob, surveytype, hash]"; an empty
     * list gives "[]".
     */
    private static String columnNames(List<LayerVectorAttribute> attributes) {
        StringBuilder sb = new StringBuilder("[");
        for (LayerVectorAttribute a : attributes) {
            // The length is above 1 only after the first name, so the separator goes between names
            // and never before the first.
            sb.append(sb.length() > 1 ? ", " : "").append(a.getColumnName());
        }
        return sb.append(']').toString();
    }

    /**
     * The sorted TreeMap and TreeSet make two schemas equal whenever they have the same tables
     * with the same column names, in any order.
     */
    private static TreeMap<String, TreeSet<String>> schemaOf(File file) {
        TreeMap<String, TreeSet<String>> schema = new TreeMap<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        // Leaves out SQLite's internal tables and Android's android_metadata table, which are not
        // part of the app's schema.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' "
                + "AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (tables.moveToNext()) {
                TreeSet<String> columns = new TreeSet<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null)) {
                    while (info.moveToNext()) {
                        columns.add(info.getString(1));
                    }
                }
                schema.put(tables.getString(0), columns);
            }
        } finally {
            // Closed even if a query fails.
            db.close();
        }
        return schema;
    }
}
