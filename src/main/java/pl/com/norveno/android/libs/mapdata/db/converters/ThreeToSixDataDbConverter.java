/*
 * Vector database step that runs the asset script sql/data_three_to_six.sql.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds the record selection tables.
 */
public class ThreeToSixDataDbConverter extends AssetScriptDataDbConverter {

    public ThreeToSixDataDbConverter() {
        super("sql/data_three_to_six.sql");
    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // A database at version 1 or 2 matches this step and the one-to-three step.
        return oldVersion < 6;
    }
}
