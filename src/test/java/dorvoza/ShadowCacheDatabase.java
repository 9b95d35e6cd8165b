// Stand-in for the native cache_db library behind dorvoza.CacheDatabase: a Robolectric shadow that
// keeps the tile cache in an SQLite file through sqlite-jdbc. The SQL texts come from the callers
// with '?' for the tile ids given in the long arrays; an image is bound after the ids.
package dorvoza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method replaces a native one of CacheDatabase and works on the one JDBC connection held by
 * each instance. Tile ids from the long arrays are bound to the statement's '?' marks in order
 * from index 1, and SQL errors reach callers as plain Exceptions that carry only the message.
 */
@Implements(value = CacheDatabase.class, isInAndroidSdk = false)
public class ShadowCacheDatabase {

    /**
     * Null before _open and after cleanup, and connection() then throws "cache database not open".
     */
    private Connection connection;

    /**
     * Robolectric runs this empty method in place of the class's static initializer.
     */
    @Implementation
    protected static void __staticinitializer__() {
        // no native library to load
    }

    @Implementation
    protected void _open(String path) throws Exception {
        try {
            // Opens through the sqlite-jdbc driver object itself, and SQLite creates the file when
            // it does not exist.
            connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, new java.util.Properties());
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    @Implementation
    protected void _close() {
        cleanup();
    }

    @Implementation
    protected void cleanup() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // already gone
            }
            // Cleared so that a second close or cleanup does nothing and later calls report the
            // database as not open.
            connection = null;
        }
    }

    @Implementation
    protected void execSQL(String sql) throws Exception {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    @Implementation
    protected void _clearCache(String table, long[] tileID) {
        // The table name is appended, not bound. With a null or empty id array every row is
        // deleted, and with ids 7, 9 and 12 the text ends in "WHERE id IN (?,?,?)", which prepare
        // binds in that order.
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        if (tileID != null && tileID.length > 0) {
            sql.append(" WHERE id IN (");
            for (int i = 0; i < tileID.length; i++) {
                sql.append(i > 0 ? ",?" : "?");
            }
            sql.append(')');
        }
        // Any failure, a closed database included, leaves the table as it was without telling the
        // caller.
        try (PreparedStatement ps = prepare(sql.toString(), tileID)) {
            ps.executeUpdate();
        } catch (SQLException | Exception e) {
            // nothing cleared
        }
    }

    /**
     * @return 0 when the query finds a row, 1 when it finds none
     */
    @Implementation
    protected int _isTileInDb(String sql, long[] tileID) throws Exception {
        try (PreparedStatement ps = prepare(sql, tileID); ResultSet rs = ps.executeQuery()) {
            // Only whether a first row exists counts.
            return rs.next() ? 0 : 1;
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    @Implementation
    protected void _storeRowBytes(String sql, byte[] row, long[] tileID) throws Exception {
        store(sql, row, tileID);
    }

    @Implementation
    protected void _storeBitmapHolder(String sql, JniBitmapHolder holder, long[] tileID) throws Exception {
        // A null holder stores SQL NULL; otherwise its bitmap is compressed to PNG first.
        store(sql, holder == null ? null : toPng(holder.getBitmapAndFree()), tileID);
    }

    @Implementation
    protected void _storeRow(String sql, Bitmap row, long[] tileID) throws Exception {
        store(sql, toPng(row), tileID);
    }

    @Implementation
    protected JniTileWrapper[] retrieveRows(String countSql, String querySql, long[] bindArgs, int size)
            throws Exception {
        List<JniTileWrapper> result = new ArrayList<>();
        try (PreparedStatement ps = prepare(querySql, bindArgs); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Column 1 is the tile id and column 2 the image. Rows whose image is null or does
                // not decode are skipped, so fewer wrappers than rows may come back.
                JniBitmapHolder holder = decode(rs.getBytes(2));
                if (holder != null) {
                    result.add(new JniTileWrapper(rs.getLong(1), holder));
                }
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
        return result.toArray(new JniTileWrapper[0]);
    }

    @Implementation
    protected JniBitmapHolder _retrieveRow(String sql, long[] bindArgs, int size) throws Exception {
        try (PreparedStatement ps = prepare(sql, bindArgs); ResultSet rs = ps.executeQuery()) {
            // Null when there is no row or when the first row's image does not decode.
            return rs.next() ? decode(rs.getBytes(1)) : null;
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    @Implementation
    protected int countRows(String sql, long[] tileID) throws Exception {
        try (PreparedStatement ps = prepare(sql, tileID); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    @Implementation
    protected double doubleResultQuery(String sql) throws Exception {
        try (Statement statement = connection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            // 0 when the query returns no row, and JDBC's getDouble also gives 0 for SQL NULL.
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    private void store(String sql, byte[] image, long[] tileID) throws Exception {
        try (PreparedStatement ps = prepare(sql, tileID)) {
            // The image follows the ids: with two ids, the ids take indexes 1 and 2 and the image
            // takes 3. tileID must not be null here, since its length places the image.
            ps.setBytes(tileID.length + 1, image);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * A null array binds nothing. The statement comes back open, and each caller closes it in its
     * try-with-resources.
     */
    private PreparedStatement prepare(String sql, long[] args) throws Exception, SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                ps.setLong(i + 1, args[i]);
            }
        }
        return ps;
    }

    private Connection connection() throws Exception {
        if (connection == null) {
            throw new Exception("cache database not open");
        }
        return connection;
    }

    private static byte[] toPng(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static JniBitmapHolder decode(byte[] image) {
        if (image == null) {
            return null;
        }
        // BitmapFactory returns null for bytes it cannot decode, and that null leads callers to
        // skip the row or return null.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return bitmap == null ? null : new JniBitmapHolder(bitmap);
    }
}
