/*
 * An ORMLite open helper for an existing database file. It first opens the file read-only to read
 * the stored user version, then passes that same number to the helper. Because the versions match,
 * onCreate and onUpgrade are normally never triggered, and the stored schema is used unchanged.
 * SQLiteOpenHelper requires a version of at least 1, so the file must carry a non-zero user
 * version.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.R;

class MeasureCopyMetaOpenHelper extends OrmLiteSqliteOpenHelper {

    MeasureCopyMetaOpenHelper(Context context, File file) {
        super(context,
              file.getAbsolutePath(),
              null, //factory
              getDbVersion(file),
              R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        //nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        //nothing
    }

    /**
     * Opens the file read-only, without localized collators, and closes it in finally even when
     * reading the version throws.
     */
    private static int getDbVersion(File file) {

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(),
                                                        null,
                                                        SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

}
