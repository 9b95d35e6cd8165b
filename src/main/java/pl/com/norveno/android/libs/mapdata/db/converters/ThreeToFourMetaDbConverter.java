/*
 * Meta database step from version 3 to 4. The base class first runs its SQL for attributions,
 * default_style and style_resource; then every row of style_resource in the shipped meta database
 * copy is copied into the database being upgraded.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Adds attributions of maps and TMS layers, default styles and style resources. The style
 * resources (the fonts that point marks draw with) come from the meta database shipped with the app.
 */
public class ThreeToFourMetaDbConverter extends SqlMetaDbConverter {
    public ThreeToFourMetaDbConverter() {
        super(3,
                "ALTER TABLE map ADD COLUMN attribution VARCHAR",
                "ALTER TABLE layer_tms ADD COLUMN attribution VARCHAR",
                "CREATE TABLE IF NOT EXISTS default_style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, "
                        + "description VARCHAR, required_attribute VARCHAR, layer_name VARCHAR, sld_xml VARCHAR)",
                "CREATE TABLE IF NOT EXISTS style_resource (name VARCHAR PRIMARY KEY, data BLOB)");
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File newMetaDbCopy, Context context)
            throws SQLException {
        // The SQL goes first, so style_resource exists before rows are inserted into it.
        super.convert(helper, db, newMetaDbCopy, context);
        // Opened read-only, as rows are only read from the shipped copy.
        SQLiteDatabase shipped = SQLiteDatabase.openDatabase(newMetaDbCopy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Try-with-resources closes the cursor; the selected column order sets the indexes 0 and 1
        // read below.
        try (Cursor resources = shipped.rawQuery("SELECT name, data FROM style_resource", null)) {
            while (resources.moveToNext()) {
                ContentValues row = new ContentValues();
                row.put("name", resources.getString(0));
                row.put("data", resources.getBlob(1));
                // CONFLICT_IGNORE keeps a row already stored under the same name, the primary key,
                // and skips the shipped one instead of failing, so a second run adds nothing.
                db.insertWithOnConflict("style_resource", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (android.database.SQLException e) {
            // Wrapped like the base class does, with the class name first in the message.
            throw new SQLException(TAG + ": " + e.getMessage(), e);
        } finally {
            // In finally, so the shipped database is closed also when copying fails.
            shipped.close();
        }
    }
}
