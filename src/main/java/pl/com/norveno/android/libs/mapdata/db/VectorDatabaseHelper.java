/*
 * Manages the vector database file whose path comes from AppProperties. It seeds the file from a
 * compressed asset when the file is absent, and it can run an SQL script from the assets against
 * an open Database. It also passes a moved-database notice on to one registered listener. The
 * listener sits in a static field, so one registration serves the whole process. isInitialized
 * only checks that the file exists, and both seeding and script execution branch on it.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import dorvoza.Database;

import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorDatabaseHelper {

    private static final String TAG = VectorDatabaseHelper.class.getSimpleName();

    private static OnVectorDbWasMovedListener listener;

    public static synchronized void initInstance(OnVectorDbWasMovedListener _listener) {
        listener = _listener;
    }

    /**
     * Does nothing when initInstance has not been called or was given null.
     */
    public static synchronized void onVectorDbWasMoved(Context context) {
        if (listener != null) listener.moveVectorDb(context);
    }

    public static boolean isInitialized() {
        // Existence of the file is the only test; a partly copied or empty file still counts as
        // initialized.
        File vectorsDbPath = new File(AppProperties.getInstance().getVectorDbPath());
        return vectorsDbPath.exists();
    }

    /**
     * Copies the vector database from compressed assets if it does not exist yet.
     */
    public static void createFromAssets(Context context) {
        if (!isInitialized()) {
            try {
                DatabaseSeeder.copyCompressedVectorDatabaseFromAssets(
                        context.getAssets(),
                        getCompressedDbName());
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage());
                // A failed copy is turned into an unchecked exception, so startup stops instead of
                // running without a vector database.
                throw new IllegalStateException(
                        "Database not initialized properly, cannot continue");
            }
        }
    }

    public static void prepareAsNewProject(Context context, Database vectorDb, String sqlFileName) {
        // Skipped when the database file is absent; SQL and I/O failures are only logged, so the
        // database may be left partly modified.
        if (isInitialized()) {
            try {
                DatabaseSeeder.executeSqlFromStream(vectorDb, context.getAssets().open(sqlFileName));
            } catch (SQLException e) {
                Log.e(TAG, "Cannot prepare database as new project, db may contain invalid data");
            } catch (IOException e) {
                Log.e(TAG, "Cannot prepare database as new project, db may contain invalid data");
            }
        }
    }

    private static String getCompressedDbName() {
        // Derives the asset name from the database name, giving "vectors.zip".
        return "vectors.sqlite".replace(".sqlite", ".zip");
    }

    public interface OnVectorDbWasMovedListener {
        void moveVectorDb(Context context);
    }
}
