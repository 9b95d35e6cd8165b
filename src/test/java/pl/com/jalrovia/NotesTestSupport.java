package pl.com.jalrovia;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Common ground of the notes tests: a current project (the notes database lives beside its meta
 * database) and a small forest database with one forest range.
 */
final class NotesTestSupport {
    static final String ADDRESS_1 = "12-34-1-05-123   -a   -00";
    static final String ADDRESS_2 = "12-34-1-05-124   -b   -00";

    private NotesTestSupport() {
    }

    static void openProject(Application app) {
        AppProperties.initInstance(app, "mLas-android");
        AppProperties.getInstance().setExternalStoragePath(new File(app.getFilesDir(), "root").getAbsolutePath());
        AppProperties.getInstance().changeProject(app, "notes", 2180);
    }

    static String forestDb(Application app) {
        File file = new File(app.getCacheDir(), "forest-" + System.nanoTime() + ".sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE f_forest_range (f_range_adress TEXT)");
        db.execSQL("INSERT INTO f_forest_range VALUES ('12-34-1-05')");
        db.close();
        return file.getPath();
    }

    /**
     * Idles the main looper until the condition holds (work running on other threads), at most 20 s.
     */
    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
