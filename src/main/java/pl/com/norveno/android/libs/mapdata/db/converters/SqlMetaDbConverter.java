/*
 * Base for meta steps that only run fixed SQL: the constructor takes the version the step upgrades
 * from and the statements, matches() picks the step for an upgrade passing that version, and
 * convert() runs the statements in order.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Meta converter from one version to the next made of fixed SQL statements, run inside the open
 * helper's transaction.
 */
abstract class SqlMetaDbConverter extends MetaDbConverter {

    /**
     * Version the statements upgrade from.
     */
    private final int sourceVersion;

    private final String[] statements;

    SqlMetaDbConverter(int sourceVersion, String... statements) {
        this.sourceVersion = sourceVersion;
        this.statements = statements;
    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // True when the upgrade passes over sourceVersion: with sourceVersion 5, upgrades 3 to 8
        // and 5 to 6 match, 6 to 8 does not.
        return oldVersion <= sourceVersion && newVersion > sourceVersion;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File newMetaDbCopy, Context context)
            throws SQLException {
        try {
            // Runs in array order; a failing statement stops the loop, so later ones do not run.
            for (String statement : statements) {
                db.execSQL(statement);
            }
        } catch (android.database.SQLException e) {
            // Turns Android's unchecked exception into the checked one convert declares, with the
            // class name first so the message shows which step failed.
            throw new SQLException(TAG + ": " + e.getMessage(), e);
        }
    }
}
