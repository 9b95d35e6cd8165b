package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;

/**
 * Krok aktualizacji bazy wektorowej: skrypt SQL z assets (może go nie być) i zmiany wykonywane w
 * kodzie.
 */
public abstract class DataDbConverter {

    protected final String TAG = getClass().getSimpleName();

    public abstract boolean matches(int oldVersion, int newVersion);

    /**
     * @return the script to run, or null when there is none
     */
    public abstract InputStream getConverterFileStream(AssetManager assetManager) throws IOException;

    public abstract void advancedConverter(Database db);
}
