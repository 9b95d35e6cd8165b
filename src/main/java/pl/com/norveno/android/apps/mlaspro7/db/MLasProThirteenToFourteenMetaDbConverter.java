/*
 * Runs the statements in the metabase_thirteen_to_fourteen raw resource on metadata databases
 * below version 14. The statements run between committing the transaction open on entry and
 * starting a fresh one, so each statement is applied on its own.
 */
package pl.com.norveno.android.apps.mlaspro7.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

public class MLasProThirteenToFourteenMetaDbConverter extends MetaDbConverter {
    @Override
    public boolean matches(int sourceVersion, int destinationVersion) {
        // Any source version under 14 qualifies, whatever the destination version is.
        return sourceVersion < 14;
    }

    @Override
    public void convert(MetaDatabaseHelper databaseHelper, SQLiteDatabase db, File dataDir, Context ctx) {
        // Commits the current transaction; db must already be inside one, or
        // setTransactionSuccessful throws IllegalStateException.
        db.setTransactionSuccessful();
        db.endTransaction();

        SQLRawResourcesTextReader rawResourcesReader = new SQLRawResourcesTextReader(ctx.getResources(), "UTF-8");
        List<String> lines = rawResourcesReader.readLines(R.raw.metabase_thirteen_to_fourteen);
        for(String i : lines) {
            db.execSQL(i);
        }
        // Reopens a transaction so db leaves convert as it came in; it is not reached if a
        // statement throws.
        db.beginTransaction();
    }
}
