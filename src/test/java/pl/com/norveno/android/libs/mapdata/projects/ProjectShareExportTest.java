/*
 * Opens project "main", fills its folder with dummy files, and adds two geopackage rows to the
 * meta database. One row names a file inside the project and the other an absolute path outside
 * it. The test then runs MapProjectExporter.export and unpacks the resulting zip. The zip must
 * list exactly the meta and vector databases, the photo, the in-project geopackage and the EPSG
 * file. Its meta copy must keep only the in-project geopackage row, and the temporary meta copy
 * the export works on must be gone afterwards.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.properties.AppProperties;

/** The export DatabaseShareService runs zips the whole project, as ProjectZipTask does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectShareExportTest {

    @Test
    public void shareExportZipsWholeProjectWithMetaWithoutExternalGeoPackages() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AppProperties.initInstance(context, "export_test");
        AppProperties.getInstance().initProperties(context);
        MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
        File projectDir = new File(AppProperties.getInstance().getBaseFilePath());
        // Three bytes are enough, since only which files get zipped is checked, not their
        // contents.
        write(new File(projectDir, AppProperties.VECTOR_DB_FILE));
        write(new File(projectDir, "ortofoto.gpkg"));
        write(new File(projectDir, "multimedia/zdjecia/1.jpg"));
        // The meta database is opened directly and closed before export, so the export sees the
        // two new rows.
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(AppProperties.getInstance().getMetaDbPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        meta.execSQL("INSERT INTO geopackage (id, db_name) VALUES (1, 'ortofoto.gpkg'), (2, '/sdcard/obcy.gpkg')");
        // Each raster layer row points at one geopackage row by its id.
        meta.execSQL("INSERT INTO layer_raster_geopackage (id, db) VALUES (1, 1), (2, 2)");
        meta.close();

        // A one-element array lets the anonymous handler store the file, because it can only
        // capture effectively final locals.
        final File[] exported = new File[1];
        MapProjectExporter.export("main", new MapProjectExporter.OnMapProjectExportedHandler() {
            @Override
            public void onMapProjectExported(String projectName, File exportedFile) {
                exported[0] = exportedFile;
            }

            @Override
            public void onExportError() {
            }

            @Override
            public Context getApplicationContext() {
                return context;
            }
        });

        // This is checked right after export returns, so the handler must have been called before
        // export returned.
        assertNotNull(exported[0]);
        List<String> entries = new ArrayList<>();
        File unpackedMeta = new File(context.getCacheDir(), "unpacked_meta.sqlite");
        try (ZipFile zip = new ZipFile(exported[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
            // Copies the zipped meta database out to a file so that SQLite can open it.
            try (InputStream in = zip.getInputStream(zip.getEntry(AppProperties.META_DB_FILE));
                 OutputStream out = new FileOutputStream(unpackedMeta)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // Both lists are sorted so that the order of zip entries does not matter;
        // /sdcard/obcy.gpkg must not appear.
        Collections.sort(entries);
        List<String> expected = new ArrayList<>();
        Collections.addAll(expected, AppProperties.META_DB_FILE, AppProperties.VECTOR_DB_FILE,
                "multimedia/zdjecia/1.jpg", "ortofoto.gpkg", ProjectHelper.PRJ_FILE);
        Collections.sort(expected);
        assertEquals(expected, entries);
        SQLiteDatabase zipped = SQLiteDatabase.openDatabase(unpackedMeta.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Only the in-project geopackage row survives in the zipped copy.
        Cursor cursor = zipped.rawQuery("SELECT db_name FROM geopackage", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("ortofoto.gpkg", cursor.getString(0));
        cursor.close();
        zipped.close();
        assertFalse("the meta copy is removed", new File(AppProperties.getInstance().getCachePath() + "_project_meta").exists());
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }
}
