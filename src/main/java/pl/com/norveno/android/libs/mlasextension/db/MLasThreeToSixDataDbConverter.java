package pl.com.norveno.android.libs.mlasextension.db;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;
import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;

/**
 * The MLas step of the vector database from version 3 to 6. The tables of this step (record
 * selections, go-to objects) come from the shared ThreeToSixDataDbConverter that runs just before
 * it, so no schema change is left here: the step only records that the file has reached version 6,
 * so that an upgrade broken off by a later step resumes from 6.
 */
public class MLasThreeToSixDataDbConverter extends DataDbConverter {

    private static final int TARGET_VERSION = 6;

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion < TARGET_VERSION;
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assetManager) throws IOException {
        return null;
    }

    @Override
    public void advancedConverter(Database db) {
        try {
            db.exec("PRAGMA user_version = " + TARGET_VERSION + ";", null);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot set the database version: " + e.getMessage());
        }
    }
}
