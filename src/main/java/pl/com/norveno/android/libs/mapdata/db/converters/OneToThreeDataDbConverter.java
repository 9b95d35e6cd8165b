/*
 * Vector database step that runs the asset script sql/data_one_to_three.sql and makes no changes
 * in code.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds the images table.
 */
public class OneToThreeDataDbConverter extends AssetScriptDataDbConverter {

    public OneToThreeDataDbConverter() {
        super("sql/data_one_to_three.sql");
    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Ignores newVersion, so any database stored at 1 or 2 gets the script.
        return oldVersion < 3;
    }
}
