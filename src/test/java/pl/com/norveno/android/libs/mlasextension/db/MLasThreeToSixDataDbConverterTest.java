/*
 * Checks the converter step that takes a vector database from a user_version below 6 to version 6.
 * It tests the step's matching rule and that it has no converter file stream for a null argument.
 * It then marks a temporary SQLite file as version 3, runs advancedConverter on it and reads the
 * version back through JDBC.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import dorvoza.Database;

/**
 * The MLas 3 to 6 step of the vector database chain.
 */
public class MLasThreeToSixDataDbConverterTest {

    /**
     * Fresh folder for each test, deleted afterwards, so the database file starts new.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsBelowSixAndLeavesTheFileAtSix() throws Exception {
        MLasThreeToSixDataDbConverter converter = new MLasThreeToSixDataDbConverter();
        // True when the first argument is 3 or 5, false at 6, with 10 as the second argument each
        // time.
        assertTrue(converter.matches(3, 10));
        assertTrue(converter.matches(5, 10));
        assertFalse(converter.matches(6, 10));
        assertNull(converter.getConverterFileStream(null));

        File file = new File(folder.getRoot(), "vectors.sqlite");
        Database db = new Database();
        db.open(file.getAbsolutePath(), 6);
        try {
            // Marks the file as version 3 so the conversion has work to do.
            db.exec("PRAGMA user_version = 3;", null);
            converter.advancedConverter(db);
        } finally {
            db.close();
        }

        // The file is read again through the SQLite JDBC driver after the Database is closed, so
        // the version checked is the one stored on disk.
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try {
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("PRAGMA user_version");
            assertEquals(6, rs.getInt(1));
        } finally {
            c.close();
        }
    }
}
