package pl.com.norveno.android.apps.mlaspro7.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

public class MLasProTwelveToThirteenMetaDbConverter extends MetaDbConverter {
    @Override
    public boolean matches(int sourceVersion, int destinationVersion) {
        // Ignores the destination and accepts any source version below 13.
        return sourceVersion < 13;
    }

    @Override
    public void convert(MetaDatabaseHelper databaseHelper, SQLiteDatabase db, File dataDir, Context ctx) {
        // The script runs outside the caller's transaction, which is committed first and begun
        // again at the end for the caller to close.
        db.setTransactionSuccessful();
        db.endTransaction();

        SQLRawResourcesTextReader rawResourcesReader = new SQLRawResourcesTextReader(ctx.getResources(), "UTF-8");
        List<String> lines = rawResourcesReader.readLines(R.raw.metabase_twelve_to_thirteen);
        for(String i : lines) {
            db.execSQL(i);
        }

        db.beginTransaction();
    }
}
