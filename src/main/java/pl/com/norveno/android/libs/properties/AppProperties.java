/*
 * Reads and writes the application's settings through one SharedPreferences reached via
 * AppPreferences, offered as a process-wide singleton that initInstance must create before
 * getInstance returns anything but null. Each typed getter and setter maps one property to a fixed
 * key, and doubles are kept as the raw bits of a long because SharedPreferences has no double
 * type. Project file paths are worked out on every call from the stored storage root and current
 * project name, so they stay null until both are set. changeProject writes the project, its EPSG
 * code and, on a switch, resets the map selection and placement in one commit.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;

/**
 * The application's settings, kept in one preferences file. Each key is the property's own name
 * (e.g. "measurementToolVisibleInfoPanels"), so a change listener can tell properties apart.
 *
 * Files of the current project: {@code <externalStoragePath>/projects/<currentProjectName>/}
 * holds meta_db.sqlite, vectors.sqlite, the raster databases, the tile caches and logs/.
 */
public final class AppProperties {

    /**
     * Folder under the storage root that holds one subfolder per project.
     */
    public static final String PROJECTS_DIR = "projects";
    public static final String META_DB_FILE = "meta_db.sqlite";
    public static final String VECTOR_DB_FILE = "vectors.sqlite";
    /**
     * Raster file names are this prefix, an underscore, the index and ".sqlite"; index 2 gives
     * rasters_2.sqlite.
     */
    public static final String RASTER_DB_PREFIX = "rasters";
    public static final String CACHE_FILE_PREFIX = "cache";
    /**
     * Fallback when no project EPSG is stored; getCrsForProject, getSelectedMapCrs and
     * getLastMapSrid all end up here through getProjectEpsg.
     */
    public static final int DEFAULT_PROJECT_EPSG = 2180;

    /**
     * Joins the visible info panel names into one stored string, so a panel name containing it
     * would read back as two names.
     */
    private static final String PANELS_SEPARATOR = ";";
    /**
     * Per-project EPSG keys are this prefix plus the project name, e.g. "projectEpsg_forest".
     */
    private static final String PROJECT_EPSG_PREFIX = "projectEpsg_";

    /**
     * Replaced by every initInstance call, so code holding an earlier object keeps working through
     * that object's own AppPreferences.
     */
    private static AppProperties instance;

    private final AppPreferences preferences;

    private AppProperties(Context context, String prefsName) {
        this.preferences = AppPreferences.getInstance(context, prefsName);
    }

    /**
     * Calling it again builds a new object bound to the given prefsName instead of reusing the old
     * one.
     */
    public static synchronized void initInstance(Context context, String prefsName) {
        instance = new AppProperties(context, prefsName);
    }

    /**
     * Null until initInstance is called.
     */
    public static AppProperties getInstance() {
        return instance;
    }

    /**
     * Fills the storage location when none is stored yet, so the project paths resolve.
     */
    public void initProperties(Context context) {
        // An empty stored path counts as unset as well, so a blank value is replaced by
        // ContextFileHelper's root directory.
        if (StringUtils.isNullOrEmpty(getExternalStoragePath())) {
            setExternalStoragePath(ContextFileHelper.getRootDir(context, true).getAbsolutePath());
        }
    }

    /**
     * Fetched on each access rather than cached here, so every getter and setter goes through
     * AppPreferences.getShared.
     */
    private SharedPreferences prefs() {
        return preferences.getShared();
    }

    private String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    private void putString(String key, String value) {
        // apply returns before the disk write finishes; reads in the same process see the new
        // value at once.
        prefs().edit().putString(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private double getDouble(String key, double def) {
        // The default is encoded the same way as stored values, so a missing key decodes back to
        // def; with def -1 the raw bits of -1.0 come back as -1.0.
        return Double.longBitsToDouble(prefs().getLong(key, Double.doubleToRawLongBits(def)));
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Listeners receive the changed key; SharedPreferences holds them only weakly, so the
        // caller has to keep its own reference while listening.
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /* ** Paths ********************************************************************** */

    public String getAppPath() {
        return getString("appPath", null);
    }

    public void setAppPath(String path) {
        putString("appPath", path);
    }

    public String getExternalStoragePath() {
        return getString("externalStoragePath", null);
    }

    public void setExternalStoragePath(String path) {
        putString("externalStoragePath", path);
    }

    /**
     * Null while no storage location is known.
     */
    public String getProjectsPath() {
        // With root "/sdcard/app" the result is "/sdcard/app/projects".
        String root = getExternalStoragePath();
        if (StringUtils.isNullOrEmpty(root)) {
            return null;
        }
        return new File(root, PROJECTS_DIR).getAbsolutePath();
    }

    /**
     * The folder of the current project. Null while no project is open.
     */
    public String getBaseFilePath() {
        String projects = getProjectsPath();
        // currentProjectName defaults to "", so while no project is open the empty-name check
        // below yields null.
        String project = getCurrentProjectName();
        if (projects == null || StringUtils.isNullOrEmpty(project)) {
            return null;
        }
        // E.g. projects "/sdcard/app/projects" and project "forest" give
        // "/sdcard/app/projects/forest".
        return new File(projects, project).getAbsolutePath();
    }

    private String inProject(String fileName) {
        String base = getBaseFilePath();
        // Null whenever getBaseFilePath is null, so every project file path below is null until a
        // storage root and a project are set.
        return base == null ? null : new File(base, fileName).getAbsolutePath();
    }

    public String getMetaDbPath() {
        return inProject(META_DB_FILE);
    }

    public String getVectorDbPath() {
        return inProject(VECTOR_DB_FILE);
    }

    public String getRasterDbPath(int dbIndex) {
        // No range check is made: index 0 gives rasters_0.sqlite and -1 gives rasters_-1.sqlite.
        return inProject(RASTER_DB_PREFIX + "_" + dbIndex + ".sqlite");
    }

    /**
     * Prefix of the tile cache files; each cache type appends its own extension.
     */
    public String getCachePath() {
        // Gives ".../cache" with no extension of its own.
        return inProject(CACHE_FILE_PREFIX);
    }

    /* ** Project ******************************************************************** */

    public String getCurrentProjectName() {
        return getString("currentProjectName", "");
    }

    public int getProjectEpsg() {
        return getInt("projectEpsg", DEFAULT_PROJECT_EPSG);
    }

    /**
     * The EPSG code the named project was opened with; the current project's code when the name
     * was never opened.
     */
    public int getCrsForProject(String projectName) {
        // The fallback reads the current project's code, which itself falls back to
        // DEFAULT_PROJECT_EPSG.
        return getInt(PROJECT_EPSG_PREFIX + projectName, getProjectEpsg());
    }

    /**
     * Makes the named project current with the given EPSG code and creates its folder. Moving to
     * another project forgets the selected map and the last map placement, which belong to the
     * previous project's meta database.
     */
    public void changeProject(Context context, String projectName, int epsg) {
        // Compared before anything is written, so the reset decision uses the previous project
        // name; reopening the same project keeps its map selection and placement.
        boolean otherProject = !projectName.equals(getCurrentProjectName());
        // All keys go through one editor, so a reader never sees the new project together with the
        // old map id.
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("currentProjectName", projectName);
        editor.putInt("projectEpsg", epsg);
        // Remembers the code under the project's own key so getCrsForProject still returns it
        // after switching to another project.
        editor.putInt(PROJECT_EPSG_PREFIX + projectName, epsg);
        if (otherProject) {
            // -1 makes mapPropertiesInitialized false, and removing selectedMapCrs makes
            // getSelectedMapCrs fall back to the new project EPSG.
            editor.putInt("selectedMapId", -1);
            editor.remove("selectedMapCrs");
            editor.remove("projectProj4Def");
            // Stored as raw bits so getLastMapScale decodes it as -1, the no-placement value; the
            // centre keys and lastMapSrid are left as they were.
            editor.putLong("lastMapScale", Double.doubleToRawLongBits(-1));
        }
        // commit writes synchronously before returning, unlike the apply used by the single
        // setters.
        editor.commit();
        // The storage root must be known before getBaseFilePath can resolve the project folder
        // below.
        if (StringUtils.isNullOrEmpty(getExternalStoragePath())) {
            initProperties(context);
        }
        // base is null when projectName is empty; mkdirs also creates the projects folder when it
        // does not exist yet.
        String base = getBaseFilePath();
        if (base != null) {
            new File(base).mkdirs();
        }
    }

    public String getProjectProj4Def() {
        return getString("projectProj4Def", null);
    }

    public void setProjectProj4Def(String proj4Def) {
        putString("projectProj4Def", proj4Def);
    }

    public boolean getProjectPathIsRestarted() {
        return getBoolean("projectPathIsRestarted", false);
    }

    public void setProjectPathIsRestarted(boolean restarted) {
        putBoolean("projectPathIsRestarted", restarted);
    }

    /* ** Map ************************************************************************ */

    /**
     * True once a map of the current project was selected.
     */
    public boolean mapPropertiesInitialized() {
        // selectedMapId defaults to -1 and changeProject resets it to -1 on a switch.
        return getSelectedMapId() >= 0;
    }

    public int getSelectedMapId() {
        return getInt("selectedMapId", -1);
    }

    public void setSelectedMapId(int mapId) {
        putInt("selectedMapId", mapId);
    }

    public int getSelectedMapCrs() {
        // Right after changeProject removes this key, the new project's EPSG code is returned.
        return getInt("selectedMapCrs", getProjectEpsg());
    }

    public void setSelectedMapCrs(int crs) {
        putInt("selectedMapCrs", crs);
    }

    public boolean getInvalidMapId() {
        return getBoolean("invalidMapId", false);
    }

    public void setInvalidMapId(boolean invalid) {
        putBoolean("invalidMapId", invalid);
    }

    public boolean getMapNeedsReload() {
        return getBoolean("mapNeedsReload", false);
    }

    public void setMapNeedsReload(boolean needsReload) {
        putBoolean("mapNeedsReload", needsReload);
    }

    /**
     * A scale of -1 means no placement is stored.
     */
    public void setLastMapPlacement(double centerX, double centerY, double scale, int srid) {
        // One editor writes all four values together, so centre, scale and srid always come from
        // the same placement.
        prefs().edit()
                .putLong("lastMapCenterX", Double.doubleToRawLongBits(centerX))
                .putLong("lastMapCenterY", Double.doubleToRawLongBits(centerY))
                .putLong("lastMapScale", Double.doubleToRawLongBits(scale))
                .putInt("lastMapSrid", srid)
                .apply();
    }

    public double getLastMapCenterX() {
        return getDouble("lastMapCenterX", 0);
    }

    public double getLastMapCenterY() {
        return getDouble("lastMapCenterY", 0);
    }

    public double getLastMapScale() {
        return getDouble("lastMapScale", -1);
    }

    public int getLastMapSrid() {
        // Fallback chain: lastMapSrid, else selectedMapCrs, else projectEpsg, else
        // DEFAULT_PROJECT_EPSG.
        return getInt("lastMapSrid", getSelectedMapCrs());
    }

    public boolean getOfflineMode() {
        return getBoolean("offlineMode", false);
    }

    public void setOfflineMode(boolean offlineMode) {
        putBoolean("offlineMode", offlineMode);
    }

    /**
     * Index of the map colour filter, 0 = none.
     */
    public int getColorFilter() {
        return getInt("colorFilter", 0);
    }

    public void setColorFilter(int filter) {
        putInt("colorFilter", filter);
    }

    /**
     * Magnifier factor, 2 by default.
     */
    public int getMagnifierMagnification() {
        return getInt("magnifierMagnification", 2);
    }

    public void setMagnifierMagnification(int factor) {
        putInt("magnifierMagnification", factor);
    }

    /**
     * Magnifier visibility mode, minimized (1) by default.
     */
    public int getMagnifierVisibilityMode() {
        return getInt("magnifierVisibilityMode", 1);
    }

    public void setMagnifierVisibilityMode(int mode) {
        putInt("magnifierVisibilityMode", mode);
    }

    /**
     * A negative mode means none is stored.
     */
    public int getBackButtonMode() {
        return getInt("backButtonMode", -1);
    }

    public void setBackButtonMode(int mode) {
        putInt("backButtonMode", mode);
    }

    /* ** UI ************************************************************************* */

    public String getLanguage() {
        // The key and default come from LocaleManager, so this reads the same entry it uses; no
        // setter for it exists in this class.
        return getString(LocaleManager.LANGUAGE_KEY, LocaleManager.DEFAULT_LANGUAGE);
    }

    public boolean getIgnoreLowDiscSpace() {
        return getBoolean("ignoreLowDiscSpace", false);
    }

    public void setIgnoreLowDiscSpace(boolean ignore) {
        putBoolean("ignoreLowDiscSpace", ignore);
    }

    public boolean getToolbarFrozen() {
        return getBoolean("toolbarFrozen", false);
    }

    public void setToolbarFrozen(boolean frozen) {
        putBoolean("toolbarFrozen", frozen);
    }

    public String getToolbarOpenedSection() {
        return getString("toolbarOpenedSection", "");
    }

    public void setToolbarOpenedSection(String section) {
        putString("toolbarOpenedSection", section);
    }

    public boolean getToolbarPreferSingleColumn() {
        return getBoolean("toolbarPreferSingleColumn", false);
    }

    public void setToolbarPreferSingleColumn(boolean singleColumn) {
        putBoolean("toolbarPreferSingleColumn", singleColumn);
    }

    public boolean getToolbarShowTitles() {
        return getBoolean("toolbarShowTitles", true);
    }

    public void setToolbarShowTitles(boolean showTitles) {
        putBoolean("toolbarShowTitles", showTitles);
    }

    public boolean getGpsInfoPanelVisibility() {
        return getBoolean("gpsInfoPanelVisibility", false);
    }

    public void setGpsInfoPanelVisibility(boolean visible) {
        putBoolean("gpsInfoPanelVisibility", visible);
    }

    public boolean getMockGps() {
        return getBoolean("mockGps", false);
    }

    public void setMockGps(boolean mockGps) {
        putBoolean("mockGps", mockGps);
    }

    public boolean getRecommendationStartupHelp() {
        return getBoolean("recommendationStartupHelp", false);
    }

    public void setRecommendationStartupHelp(boolean shown) {
        putBoolean("recommendationStartupHelp", shown);
    }

    public boolean getStartupNoDataDoNotShowHelpDialog() {
        return getBoolean("startupNoDataDoNotShowHelpDialog", false);
    }

    public void setStartupNoDataDoNotShowHelpDialog(boolean doNotShow) {
        putBoolean("startupNoDataDoNotShowHelpDialog", doNotShow);
    }

    /* ** Measurement **************************************************************** */

    public String getMeasurementAreaUnit() {
        return getString("measurementAreaUnit", null);
    }

    public void setMeasurementAreaUnit(String unit) {
        putString("measurementAreaUnit", unit);
    }

    public String getMeasurementLengthUnit() {
        return getString("measurementLengthUnit", "METER");
    }

    public void setMeasurementLengthUnit(String unit) {
        putString("measurementLengthUnit", unit);
    }

    public String getMeasurementCharset() {
        return getString("measurementCharset", "UTF-8");
    }

    public void setMeasurementCharset(String charset) {
        putString("measurementCharset", charset);
    }

    public String getMeasurementToolLastMode() {
        return getString("measurementToolLastMode", null);
    }

    /**
     * The mode stored so far becomes the before-last one when another mode is set.
     */
    public void setMeasurementToolLastMode(String mode) {
        // Read before editing so the old value can be kept: last "A", then setting "B" stores
        // before-last "A" and last "B".
        String last = getMeasurementToolLastMode();
        SharedPreferences.Editor editor = prefs().edit();
        // Setting the same mode again, or the first mode while last is null, leaves the
        // before-last mode untouched.
        if (last != null && !last.equals(mode)) {
            editor.putString("measurementToolBeforeLastMode", last);
        }
        editor.putString("measurementToolLastMode", mode).apply();
    }

    public String getMeasurementToolBeforeLastMode() {
        // Until a second, different mode has been set, the before-last mode falls back to the last
        // mode.
        return getString("measurementToolBeforeLastMode", getMeasurementToolLastMode());
    }

    /**
     * Null while no panels were chosen.
     */
    public String[] getMeasurementToolVisibleInfoPanels() {
        String panels = getString("measurementToolVisibleInfoPanels", null);
        if (panels == null) {
            return null;
        }
        // A stored "" means panels were chosen but none are visible and gives an empty array,
        // unlike null; split drops trailing empty parts, so "a;;" gives ["a"].
        return panels.isEmpty() ? new String[0] : panels.split(PANELS_SEPARATOR);
    }

    public void setMeasurementToolVisibleInfoPanels(String[] panels) {
        // An empty array is stored as "", which reads back as an empty array rather than null; a
        // null array throws NullPointerException on panels.length.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < panels.length; i++) {
            if (i > 0) {
                sb.append(PANELS_SEPARATOR);
            }
            sb.append(panels[i]);
        }
        putString("measurementToolVisibleInfoPanels", sb.toString());
    }

    public String getmeasurementToolLastRangeFinderAddress() {
        return getString("measurementToolLastRangeFinderAddress", null);
    }

    public void setMeasurementToolLastRangeFinderAddress(String address) {
        putString("measurementToolLastRangeFinderAddress", address);
    }

    public String getMeasurementServerLoginCredentials() {
        // Empty string when unset; SyncUtils.prepareLoginParams posts this value as the "login"
        // field.
        return getString("measurementServerLoginCredentials", "");
    }

    public void setMeasurementServerLoginCredentials(String login) {
        putString("measurementServerLoginCredentials", login);
    }

    public String getMeasurementServerPassCredentials() {
        // Empty string when unset; SyncUtils.prepareLoginParams posts this value as the "password"
        // field.
        return getString("measurementServerPassCredentials", "");
    }

    public void setMeasurementServerPassCredentials(String pass) {
        putString("measurementServerPassCredentials", pass);
    }

    public boolean getPersistentAttributes() {
        return getBoolean("persistentAttributes", false);
    }

    public void setPersistentAttributes(boolean persistent) {
        putBoolean("persistentAttributes", persistent);
    }

    /* ** SILP *********************************************************************** */

    public String getSilpLastImportedProject() {
        return getString("silpLastImportedProject", "");
    }

    public void setSilpLastImportedProject(String projectUri) {
        putString("silpLastImportedProject", projectUri);
    }

    public boolean getSilpLastImportedProjectIsUpdate() {
        return getBoolean("silpLastImportedProjectIsUpdate", false);
    }

    public void setSilpLastImportedProjectIsUpdate(boolean isUpdate) {
        putBoolean("silpLastImportedProjectIsUpdate", isUpdate);
    }

    public String getSilpAddress() {
        return getString("silpAddress", "");
    }

    public void setSilpAddress(String address) {
        putString("silpAddress", address);
    }

    public int getSilpPort() {
        // 0 when no port is stored.
        return getInt("silpPort", 0);
    }

    public void setSilpPort(int port) {
        putInt("silpPort", port);
    }

    public String getSilpLogin() {
        return getString("silpLogin", "");
    }

    public void setSilpLogin(String login) {
        putString("silpLogin", login);
    }

    public String getSilpDbName() {
        return getString("silpDbName", "");
    }

    public String getSilpRdlp() {
        return getString("silpRdlp", "");
    }

    public void setSilpRdlp(String rdlp) {
        putString("silpRdlp", rdlp);
    }

    /**
     * Kept as text; -1 when no inspectorate is set.
     */
    public String getSilpInspectorate() {
        // Returned as text, so a stored inspectorate of 12 comes back as "12" and callers must
        // parse it themselves.
        return getString("silpInspectorate", "-1");
    }

    public void setSilpInspectorate(int inspectorate) {
        // Converted with String.valueOf so the value shares the string key that the getter reads.
        putString("silpInspectorate", String.valueOf(inspectorate));
    }

    /* ** Updates and manual ********************************************************* */

    public String getLastAppManualSourceUrl() {
        return getString("lastAppManualSourceUrl", "");
    }

    public void setLastAppManualSourceUrl(String url) {
        putString("lastAppManualSourceUrl", url);
    }

    public long getLastTimeStampOfUpdateCheck() {
        // Kept as a plain long rather than through getDouble; 0 when no update check has been
        // recorded.
        return prefs().getLong("lastTimeStampOfUpdateCheck", 0L);
    }

    public void setLastTimeStampOfUpdateCheck(long timeStamp) {
        // Written with apply, like the other single setters.
        prefs().edit().putLong("lastTimeStampOfUpdateCheck", timeStamp).apply();
    }

    public boolean getNewVersionAvailable() {
        return getBoolean("newVersionAvailable", false);
    }

    public void setNewVersionAvailable(boolean available) {
        putBoolean("newVersionAvailable", available);
    }
}
