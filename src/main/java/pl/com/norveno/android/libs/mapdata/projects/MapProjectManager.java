package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Otwieranie projektów i stan ich udostępniania na serwerze.
 */
public final class MapProjectManager {

    private static final String TAG = MapProjectManager.class.getSimpleName();

    /** File in the project folder with the sharing state. */
    private static final String SYNC_FILE = "sync.properties";

    private static final String KEY_SHARED_URL = "sharedUrlPartial";

    private static final String KEY_NEEDS_SYNC = "needsSync";

    /**
     * Told when a project has been opened.
     */
    public interface OnProjectOpenedListener {
        void onProjectOpened(String projectName, int epsg);
    }

    public static final OnProjectOpenedListener NO_LISTENER = new OnProjectOpenedListener() {
        @Override
        public void onProjectOpened(String projectName, int epsg) {
            // nobody to tell
        }
    };

    private MapProjectManager() {
    }

    /**
     * Makes the project current: its folder is created with the file of its EPSG code and its
     * meta database is made from the one shipped with the app when it has none. The vector
     * database is made when the map first opens it. A project that already has an EPSG file keeps
     * its code.
     */
    public static void openProject(String projectName, int epsg, Context context, OnProjectOpenedListener listener) {
        AppProperties properties = AppProperties.getInstance();
        boolean otherProject = !projectName.equals(properties.getCurrentProjectName());
        if (otherProject) {
            TMSDatabaseCache.closeDbInstance();
        }
        String projectsPath = properties.getProjectsPath();
        File prjFile = projectsPath == null ? null
                : new File(new File(projectsPath, projectName), ProjectHelper.PRJ_FILE);
        int projectEpsg = prjFile == null ? -1 : EPSGProjectHelper.readProjectEpsg(prjFile);
        if (projectEpsg <= 0) {
            projectEpsg = epsg;
        }
        properties.changeProject(context, projectName, projectEpsg);
        String baseFilePath = properties.getBaseFilePath();
        if (baseFilePath == null) {
            Log.e(TAG, "No storage for project " + projectName);
            return;
        }
        File prj = new File(baseFilePath, ProjectHelper.PRJ_FILE);
        if (!prj.exists()) {
            try {
                EPSGProjectHelper.writeProjectEpsg(prj, projectEpsg);
            } catch (IOException e) {
                Log.e(TAG, "Cannot write EPSG of project " + projectName + ": " + e.getMessage());
            }
        }
        MetaDatabaseHelper.createFromAssets(context);
        if (listener != null) {
            listener.onProjectOpened(projectName, projectEpsg);
        }
    }

    /**
     * Marks the project to be sent again to the server.
     */
    public static void setProjectNeedsSync(Context context, String projectName) {
        Properties sync = readSync(projectName);
        sync.setProperty(KEY_NEEDS_SYNC, "true");
        writeSync(projectName, sync);
    }

    public static boolean isProjectNeedsSync(String projectName) {
        return Boolean.parseBoolean(readSync(projectName).getProperty(KEY_NEEDS_SYNC, "false"));
    }

    /**
     * A project is shared once the server gave it an address.
     */
    public static boolean isProjectShared(String projectName) {
        return getProjectSharedUrlPartial(projectName) != null;
    }

    public static String getProjectSharedUrlPartial(String projectName) {
        return readSync(projectName).getProperty(KEY_SHARED_URL);
    }

    /**
     * Keeps the address the server gave the shared project; the project is then in sync.
     */
    public static void setProjectShared(String projectName, String urlPartial) {
        Properties sync = readSync(projectName);
        sync.setProperty(KEY_SHARED_URL, urlPartial);
        sync.setProperty(KEY_NEEDS_SYNC, "false");
        writeSync(projectName, sync);
    }

    private static File syncFile(String projectName) {
        String projectsPath = AppProperties.getInstance().getProjectsPath();
        return projectsPath == null ? null : new File(new File(projectsPath, projectName), SYNC_FILE);
    }

    private static Properties readSync(String projectName) {
        Properties sync = new Properties();
        File file = syncFile(projectName);
        if (file != null && file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                sync.load(in);
            } catch (IOException e) {
                Log.e(TAG, "Cannot read sync state of " + projectName + ": " + e.getMessage());
            }
        }
        return sync;
    }

    private static void writeSync(String projectName, Properties sync) {
        File file = syncFile(projectName);
        if (file == null || !file.getParentFile().isDirectory()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            sync.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write sync state of " + projectName + ": " + e.getMessage());
        }
    }
}
