package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Krok aktualizacji bazy meta. The open helper runs every converter of the pool whose matches()
 * accepts the stored and the new version, in pool order, inside its transaction.
 */
public abstract class MetaDbConverter {

    protected final String TAG = getClass().getSimpleName();

    public abstract boolean matches(int oldVersion, int newVersion);

    /**
     * @param newMetaDbCopy a copy of the meta database shipped with the app
     */
    public abstract void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File newMetaDbCopy, Context context)
            throws SQLException;
}
