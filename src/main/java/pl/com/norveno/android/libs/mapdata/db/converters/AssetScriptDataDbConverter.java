package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;

/**
 * Data converter made of one asset SQL script.
 */
abstract class AssetScriptDataDbConverter extends DataDbConverter {

    private final String scriptPath;

    AssetScriptDataDbConverter(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assetManager) throws IOException {
        return assetManager.open(scriptPath);
    }

    @Override
    public void advancedConverter(Database db) {
        // all of the change is in the script
    }
}
