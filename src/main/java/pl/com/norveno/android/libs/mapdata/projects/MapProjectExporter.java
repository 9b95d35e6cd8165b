/*
 * Packs one project's files into a ZIP for upload and reports the outcome through the handler. It
 * checks that the project folder holds both databases and takes the file list from ProjectHelper.
 * It swaps the meta database for a MetaProjectEditor copy that lacks GeoPackage layers outside the
 * project. It then streams every file into the archive on the calling thread. The handler gets one
 * callback: the archive on success, or an error.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Pakuje bazy projektu do wysłania na serwer.
 */
public final class MapProjectExporter {

    /**
     * Appended to the cache path string as it is, so it joins the path's last part unless that
     * path ends with a separator.
     */
    private static final String EXPORT_DIR = "_export";

    /**
     * Told of the archive or of the failure.
     */
    public interface OnMapProjectExportedHandler {
        void onMapProjectExported(String projectName, File exportedFile);

        void onExportError();

        /** Services and activities have it already. */
        Context getApplicationContext();
    }

    private MapProjectExporter() {
    }

    /**
     * Zips the project as {@link ProjectZipTask} does (its files from {@link ProjectHelper}, the
     * meta database without external GeoPackage layers) into
     * {@code <cache path>_export/<project>.zip} on the calling thread.
     */
    public static void export(String projectName, OnMapProjectExportedHandler handler) {
        String projectsPath = AppProperties.getInstance().getProjectsPath();
        File projectDir = projectsPath == null ? null : new File(projectsPath, projectName);
        // A missing projects path, or a folder without both databases, ends the export with an
        // error before any file is made.
        if (projectDir == null || !ProjectHelper.isProjectValid(projectDir)) {
            handler.onExportError();
            return;
        }
        File dir = new File(AppProperties.getInstance().getCachePath() + EXPORT_DIR);
        dir.mkdirs();
        File zip = new File(dir, projectName + ".zip");
        Context context = handler.getApplicationContext();
        LinkedHashMap<File, String> files = ProjectHelper.prepareListOfProjectFilesToZip(context.getResources(), projectDir);
        File metaDb = new File(projectDir, AppProperties.META_DB_FILE);
        File cleanMeta = null;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Removing the original and putting the copy under the same entry name moves the meta
            // database to the end of the map's insertion order, so it is written last.
            cleanMeta = MetaProjectEditor.prepareMetaWithoutExternalGpkg(context, metaDb);
            files.remove(metaDb);
            files.put(cleanMeta, AppProperties.META_DB_FILE);
            for (Map.Entry<File, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getValue()));
                try (InputStream in = new FileInputStream(file.getKey())) {
                    StreamHelper.copyStream(in, out, null, null);
                }
                out.closeEntry();
            }
        } catch (IOException | SQLException e) {
            // The partial archive is removed so no incomplete export is left behind.
            zip.delete();
            handler.onExportError();
            return;
        } finally {
            // The copy's folder is removed on success and failure alike. It is still null when the
            // failure came first, for example when the output stream could not be opened.
            if (cleanMeta != null) {
                FileHelper.deleteDirectoryWithContent(cleanMeta.getParentFile());
            }
        }
        handler.onMapProjectExported(projectName, zip);
    }
}
