package pl.com.norveno.android.libs.mapdata.projects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Pakuje bazy projektu do wysłania na serwer.
 */
public final class MapProjectExporter {

    private static final String EXPORT_DIR = "_export";

    /**
     * Told of the archive or of the failure.
     */
    public interface OnMapProjectExportedHandler {
        void onMapProjectExported(String projectName, File exportedFile);

        void onExportError();
    }

    private MapProjectExporter() {
    }

    /**
     * Zips the project's meta and vector databases and EPSG file into
     * {@code <cache path>_export/<project>.zip} on the calling thread.
     */
    public static void export(String projectName, OnMapProjectExportedHandler handler) {
        String projectsPath = AppProperties.getInstance().getProjectsPath();
        File projectDir = projectsPath == null ? null : new File(projectsPath, projectName);
        if (projectDir == null || !ProjectHelper.isProjectValid(projectDir)) {
            handler.onExportError();
            return;
        }
        File dir = new File(AppProperties.getInstance().getCachePath() + EXPORT_DIR);
        dir.mkdirs();
        File zip = new File(dir, projectName + ".zip");
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{AppProperties.META_DB_FILE, AppProperties.VECTOR_DB_FILE,
                    ProjectHelper.PRJ_FILE}) {
                File file = new File(projectDir, name);
                if (!file.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            zip.delete();
            handler.onExportError();
            return;
        }
        handler.onMapProjectExported(projectName, zip);
    }
}
