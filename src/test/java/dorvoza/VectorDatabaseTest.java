/*
 * Runs VectorDatabase against a new SQLite file in a JUnit temporary folder. setUp builds the
 * fixture: a SpatiaLite-enabled table dz with a POINT column in SRID 2180, a spatial index on it
 * and three rows. Each test then reads or changes that fixture through prepare, bind and step,
 * through exec with a TableResult, or through the shapefile dump and import. The names helper
 * binds double parameters and collects column 0. dbfFieldLength reads the exported dBase header
 * directly, and tearDown closes the database after every test.
 */
package dorvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SpatiaLite wrapper on a database made here, as the vector database code drives it. */
public class VectorDatabaseTest {

    /**
     * The rule makes a fresh directory for each test method and deletes it afterwards, so every
     * test gets its own empty database file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VectorDatabase db;

    @Before
    public void setUp() throws java.lang.Exception {
        db = new VectorDatabase();
        // The file does not exist yet in the new folder. The steps below must keep their order:
        // the table exists before its geometry column is added, and the column exists before the
        // spatial index is created on it.
        db.openOrCreate(new File(tmp.getRoot(), "vectors.sqlite").getPath(), Constants.SQLITE_OPEN_READWRITE);
        db.spatialite_create();
        db.exec("CREATE TABLE dz (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)", null);
        db.exec("SELECT AddGeometryColumn('dz', 'Geometry', 2180, 'POINT', 'XY')", null);
        db.exec("SELECT CreateSpatialIndex('dz', 'Geometry')", null);
        // a point at 21E 52N, one 10 km east of it and one far away
        db.exec("INSERT INTO dz (name, Geometry) VALUES ('a', Transform(MakePoint(21.0, 52.0, 4326), 2180))", null);
        // Row b is given directly in 2180 coordinates. Its X is exactly 10000 more than the X
        // expected for a (637253.16 in the first test) and its Y is the same, so b lies 10 km east
        // of a.
        db.exec("INSERT INTO dz (name, Geometry) VALUES ('b', MakePoint(647253.16, 461197.24, 2180))", null);
        // Row c at (200000, 200000) lies far outside the 630000..660000 by 450000..470000 box used
        // by the queries, so a working filter must leave it out.
        db.exec("INSERT INTO dz (name, Geometry) VALUES ('c', MakePoint(200000, 200000, 2180))", null);
    }

    @After
    public void tearDown() throws java.lang.Exception {
        db.close();
    }

    /**
     * Binds each vararg as a double to parameters 1..n, because SQLite parameters start at 1. It
     * then steps to the end and returns column 0 of every row as a string. Any non-Number argument
     * fails the cast. The finally block closes the statement even when bind or step throws.
     */
    private List<String> names(String sql, Object... args) throws java.lang.Exception {
        List<String> result = new ArrayList<>();
        Stmt stmt = db.prepare(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                stmt.bind(i + 1, ((Number) args[i]).doubleValue());
            }
            while (stmt.step()) {
                result.add(stmt.column_string(0));
            }
        } finally {
            stmt.close();
        }
        return result;
    }

    @Test
    public void spatialIndexQueryReturnsTheRowsInTheBox() throws java.lang.Exception {
        // The SpatialIndex subquery returns the ROWIDs of dz whose rectangles meet the search
        // frame BuildMbr(630000, 450000, 660000, 470000). That frame holds a (about 637253,
        // 461197) and b (647253, 461197) but not c, and ORDER BY fixes the list order.
        List<String> found = names("SELECT name FROM dz WHERE ROWID IN (SELECT ROWID FROM SpatialIndex "
                + "WHERE f_table_name = 'dz' AND search_frame = BuildMbr(?, ?, ?, ?)) ORDER BY name",
                630000, 450000, 660000, 470000);
        assertEquals(Arrays.asList("a", "b"), found);

        Stmt stmt = db.prepare("SELECT X(Geometry), Y(Geometry) FROM dz WHERE name = 'a'");
        assertTrue(stmt.step());
        // The 0.05 tolerance allows for floating rounding in the Transform of a's longitude and
        // latitude into 2180.
        assertEquals(637253.16, stmt.column_double(0), 0.05);
        assertEquals(461197.24, stmt.column_double(1), 0.05);
        stmt.close();
        assertEquals("POINT", db.get_geometry_type("dz"));
        assertTrue(db.getProj4StringFor(2180).contains("+proj=tmerc"));
    }

    @Test
    public void multiStatementSqlStepsStatementByStatementAndUnboundParametersAreNull() throws java.lang.Exception {
        // The text holds two statements. step on the INSERT returns false because it yields no
        // rows. prepare() then moves on to the SELECT, and it returns false once no statement is
        // left.
        Stmt stmt = db.prepare("INSERT INTO dz (name, Geometry) VALUES (?, MakePoint(?, ?, 2180)); SELECT last_insert_rowid();");
        stmt.bind(1, "d");
        // parameters 2 and 3 are left unbound: a NULL geometry
        assertFalse(stmt.step());
        assertTrue(stmt.prepare());
        assertTrue(stmt.step());
        // The three setUp rows took PK_UID 1 to 3, so the new row gets 4, which column() returns
        // as a Long.
        assertEquals(4L, stmt.column(0));
        assertFalse(stmt.prepare());
        stmt.close();
        assertEquals(4L, db.last_insert_rowid());

        TableResult result = new TableResult();
        // '%q' is filled from the string array. TableResult rows are String arrays, so the true IS
        // NULL comes back as "1".
        db.exec("SELECT Geometry IS NULL FROM dz WHERE name = '%q'", result, new String[]{"d"});
        assertArrayEquals(new String[]{"1"}, (String[]) result.rows.firstElement());
    }

    @Test
    public void execQuotesArgumentsAndTableResultStopsAtMaxRows() throws java.lang.Exception {
        // The apostrophe in "it's" would end the SQL literal early. %q substitution quotes it, and
        // the LIKE query below reads the name back unchanged.
        db.exec("UPDATE dz SET name = '%q' WHERE name = 'c'", null, new String[]{"it's"});
        // With a limit of one row, only the first of the three names is kept: nrows stays 1 and
        // atmaxrows is set.
        TableResult one = new TableResult(1);
        db.exec("SELECT name FROM dz ORDER BY PK_UID", one);
        assertEquals(1, one.nrows);
        assertTrue(one.atmaxrows);
        TableResult all = new TableResult();
        db.exec("SELECT name FROM dz WHERE name LIKE 'it%'", all);
        assertEquals("it's", ((String[]) all.rows.get(0))[0]);
    }

    @Test
    public void statementErrorsCarrySqliteMessageAndCode() throws java.lang.Exception {
        try {
            db.prepare("SELECT x FROM no_such_table");
            fail();
        } catch (dorvoza.Exception e) {
            assertTrue(e.getMessage().contains("no such table"));
            // The failing prepare leaves 1, SQLite's generic error code, as the connection's last
            // error.
            assertEquals(1, db.last_error());
        }
    }

    @Test
    public void splitterKeepsQuotedSemicolonsAndTriggerBodiesWhole() {
        // Three parts prove each case. The semicolon inside 'a;b' does not split, nor does the one
        // in the line comment. The two semicolons between BEGIN and END keep the trigger as one
        // part.
        List<String> parts = Database.SqlSplitter.split("INSERT INTO t VALUES ('a;b'); -- x;\n"
                + "CREATE TRIGGER tr AFTER INSERT ON t BEGIN UPDATE t SET a = 1; DELETE FROM t; END; SELECT 1");
        assertEquals(3, parts.size());
        assertEquals("INSERT INTO t VALUES ('a;b')", parts.get(0));
        assertTrue(parts.get(1).endsWith("END"));
        assertEquals("SELECT 1", parts.get(2));
    }

    @Test
    public void aTriggerWithACaseExpressionIsCreatedWhole() throws java.lang.Exception {
        // The END that closes CASE must not be taken for the trigger's END. The insert of 'x' has
        // a NULL geometry, so the CASE gives 'x' and the trigger renames the row to 'y'.
        db.exec("CREATE TRIGGER dz_up AFTER INSERT ON dz BEGIN UPDATE dz SET name = 'y' WHERE PK_UID = NEW.PK_UID "
                + "AND NEW.name = CASE WHEN NEW.Geometry IS NULL THEN 'x' END; END; INSERT INTO dz (name) VALUES ('x')", null);
        assertEquals(Arrays.asList("y"), names("SELECT name FROM dz WHERE name IN ('x', 'y')"));
    }

    @Test
    public void shapefileExportSetsTextWidthsAndImportReadsItBack() throws java.lang.Exception {
        db.add_column_to_table("dz", "note", "TEXT");
        db.exec("UPDATE dz SET note = 'zażółć' WHERE name = 'a'", null);
        // The column was added as "note", so a passing lookup for "NOTE" shows the name check
        // ignores case.
        assertTrue(db.column_exists_in_table("dz", "NOTE"));
        File base = new File(tmp.getRoot(), "dz_export");
        // The path has no extension; the .shp, .shx and .dbf files share it. The
        // AttributeMaxLength sets the DBF width of note to 40 of type 'C', and the return value
        // counts the rows written, 3.
        int written = db.dumpShp("dz", "Geometry", base.getPath(), "CP1250", "NULL",
                new AttributeMaxLength[]{new AttributeMaxLength("note", 40, 'C')});
        assertEquals(3, written);
        assertEquals(40, dbfFieldLength(new File(base.getPath() + ".dbf"), "note"));

        // CP1250 on both dump and import lets the Polish letters make the round trip unchanged.
        assertTrue(db.importShapefile(new File(base.getPath() + ".shp"), "dz_copy", 2180, "CP1250", true, false));
        assertEquals(Arrays.asList("zażółć"), names("SELECT note FROM dz_copy WHERE name = 'a'"));
        assertEquals(Arrays.asList("a", "b"), names("SELECT name FROM dz_copy WHERE MbrIntersects(Geometry, "
                + "BuildMbr(?, ?, ?, ?)) ORDER BY name", 630000, 450000, 660000, 470000));

        // Dropping with the geometry column also removes the idx_dz_copy_Geometry index table and
        // the geometry metadata, so get_geometry_type then gives null.
        db.drop_table("dz_copy", "Geometry");
        assertFalse(db.table_exists("dz_copy"));
        assertFalse(db.table_exists("idx_dz_copy_Geometry"));
        assertNull(db.get_geometry_type("dz_copy"));
    }

    @Test
    public void shapefileImportRejectsIncompleteFilesAndUnknownCharsets() throws java.lang.Exception {
        File base = new File(tmp.getRoot(), "part");
        db.dumpShp("dz", "Geometry", base.getPath(), "UTF-8", "NULL", null);
        try {
            // The unknown charset fails first, while the .shx file is still present.
            db.importShapefile(new File(base.getPath() + ".shp"), "x", 2180, "NO-SUCH-CHARSET");
            fail();
        } catch (EncodingException e) {
            // expected
        }
        // Without its .shx file the shapefile set is incomplete. The import throws and leaves no
        // table x behind.
        new File(base.getPath() + ".shx").delete();
        try {
            db.importShapefile(new File(base.getPath() + ".shp"), "x", 2180, "UTF-8");
            fail();
        } catch (InvalidShapeException e) {
            assertFalse(db.table_exists("x"));
        }
    }

    /**
     * In a DBF file, field descriptors start at byte 32 and are 32 bytes each, and a 0x0D byte
     * ends the list; that case returns -1. A descriptor's name takes its first 11 bytes,
     * null-padded, and its length is the unsigned byte at offset 16.
     */
    private static int dbfFieldLength(File dbf, String field) throws java.lang.Exception {
        try (RandomAccessFile f = new RandomAccessFile(dbf, "r")) {
            byte[] descriptor = new byte[32];
            f.seek(32);
            while (true) {
                // Only one byte is read first, so the terminator is found without reading 31 more
                // bytes past it.
                f.readFully(descriptor, 0, 1);
                if (descriptor[0] == 0x0D) {
                    return -1;
                }
                f.readFully(descriptor, 1, 31);
                String name = new String(descriptor, 0, 11, "ISO-8859-1").replace("\0", "").trim();
                if (name.equalsIgnoreCase(field)) {
                    return descriptor[16] & 0xff;
                }
            }
        }
    }
}
