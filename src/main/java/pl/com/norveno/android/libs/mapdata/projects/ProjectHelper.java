package pl.com.norveno.android.libs.mapdata.projects;

import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Pliki projektów: folder projektu w katalogu projektów, z bazami meta i wektorową.
 */
public final class ProjectHelper {

    /** File holding the project's EPSG code. */
    public static final String PRJ_FILE = "prj";

    private ProjectHelper() {
    }

    /**
     * Folders of all projects in the projects path.
     */
    public static List<File> getAllProjects() {
        List<File> result = new ArrayList<File>();
        String projectsPath = AppProperties.getInstance().getProjectsPath();
        File[] dirs = projectsPath == null ? null : new File(projectsPath).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    result.add(dir);
                }
            }
        }
        return result;
    }

    /**
     * A project folder is valid when it has both databases.
     */
    public static boolean isProjectValid(File projectDir) {
        return new File(projectDir, AppProperties.META_DB_FILE).isFile()
                && new File(projectDir, AppProperties.VECTOR_DB_FILE).isFile();
    }

    /**
     * The files that make up a project, each with its path inside the archive: the databases, the
     * EPSG file, GeoPackages kept in the project and the multimedia folder. Tile caches are left
     * out.
     */
    public static LinkedHashMap<File, String> prepareListOfProjectFilesToZip(Resources resources, File projectDir) {
        LinkedHashMap<File, String> result = new LinkedHashMap<File, String>();
        File[] files = projectDir.listFiles();
        if (files == null) {
            return result;
        }
        String mediaDir = resources.getString(R.string.multimedia_dir);
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && (name.equals(AppProperties.META_DB_FILE) || name.equals(AppProperties.VECTOR_DB_FILE)
                    || name.equals(PRJ_FILE) || name.startsWith(AppProperties.RASTER_DB_PREFIX)
                    || name.toLowerCase(java.util.Locale.ENGLISH).endsWith(".gpkg"))
                    && !name.endsWith("-journal") && !name.endsWith("-wal") && !name.endsWith("-shm")) {
                result.put(file, name);
            } else if (file.isDirectory() && name.equals(mediaDir)) {
                addDir(result, file, name);
            }
        }
        return result;
    }

    private static void addDir(LinkedHashMap<File, String> result, File dir, String entryPrefix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String entry = entryPrefix + "/" + file.getName();
            if (file.isDirectory()) {
                addDir(result, file, entry);
            } else {
                result.put(file, entry);
            }
        }
    }
}
