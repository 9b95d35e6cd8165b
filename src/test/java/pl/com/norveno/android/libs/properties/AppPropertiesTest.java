/*
 * Tests the AppProperties singleton, which setUp initialises with the application and a name
 * before each test. It checks where project files go under the storage root and what changeProject
 * keeps or resets. It also checks that the last map placement round-trips at full double
 * precision, that the survey tool remembers its previous mode, and how the visible info panel list
 * behaves when unset or empty.
 */
package pl.com.norveno.android.libs.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings every screen reads: where the project lives and what survives a project change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPropertiesTest {

    private Application app;
    private AppProperties properties;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initialised again before every test so that each one works on properties tied to the
        // current application.
        AppProperties.initInstance(app, "mLas-android");
        properties = AppProperties.getInstance();
    }

    @Test
    public void projectFilesLieInTheProjectFolderUnderTheStorageRoot() {
        // Before any changeProject call there is no project, so the meta database path is still
        // null.
        assertNull("no project open yet", properties.getMetaDbPath());
        File root = new File(app.getFilesDir(), "root");
        properties.setExternalStoragePath(root.getAbsolutePath());

        // changeProject("main", 2180) must create root/projects/main and point the meta and vector
        // database files and the base path there. It also records EPSG 2180 both as the current
        // value and under the project's name.
        properties.changeProject(app, "main", 2180);

        File project = new File(new File(root, "projects"), "main");
        assertTrue("the project folder is created", project.isDirectory());
        assertEquals(new File(project, "meta_db.sqlite").getAbsolutePath(), properties.getMetaDbPath());
        assertEquals(new File(project, "vectors.sqlite").getAbsolutePath(), properties.getVectorDbPath());
        assertEquals(project.getAbsolutePath(), properties.getBaseFilePath());
        assertEquals(2180, properties.getProjectEpsg());
        assertEquals(2180, properties.getCrsForProject("main"));
    }

    @Test
    public void anotherProjectForgetsTheSelectedMapAndPlacementButReopeningKeepsThem() {
        properties.setExternalStoragePath(new File(app.getFilesDir(), "root").getAbsolutePath());
        properties.changeProject(app, "main", 2180);
        properties.setSelectedMapId(3);
        properties.setLastMapPlacement(637253.16, 461197.24, 12.5, 2180);

        // Reopening the same project keeps the selected map and the placement, so the properties
        // stay initialised and the scale stays 12.5.
        properties.changeProject(app, "main", 2180);
        assertTrue(properties.mapPropertiesInitialized());
        assertEquals(12.5, properties.getLastMapScale(), 0);

        // Switching to another project clears the placement, leaving the scale at -1, and makes
        // 4326 current while "main" keeps its own 2180.
        properties.changeProject(app, "other", 4326);
        assertFalse(properties.mapPropertiesInitialized());
        assertEquals(-1, properties.getLastMapScale(), 0);
        assertEquals(4326, properties.getProjectEpsg());
        assertEquals("each project keeps its own EPSG", 2180, properties.getCrsForProject("main"));
    }

    @Test
    public void lastPlacementKeepsFullDoublePrecision() {
        // Values with many significant digits are compared with a delta of 0, so any rounding on
        // the way through storage would fail.
        properties.setLastMapPlacement(637253.1612345678, 461197.2400001, 0.123456789012, 2180);

        assertEquals(637253.1612345678, properties.getLastMapCenterX(), 0);
        assertEquals(461197.2400001, properties.getLastMapCenterY(), 0);
        assertEquals(0.123456789012, properties.getLastMapScale(), 0);
        assertEquals(2180, properties.getLastMapSrid());
    }

    @Test
    public void surveyToolModeRemembersThePreviousOne() {
        properties.setMeasurementToolLastMode("GPS");
        // Setting the same mode twice does not shift it into the before-last slot. The sequence
        // GPS, RANGEFINDER, RANGEFINDER ends with RANGEFINDER as the last mode and GPS as the one
        // before it.
        properties.setMeasurementToolLastMode("RANGEFINDER");
        properties.setMeasurementToolLastMode("RANGEFINDER");

        assertEquals("RANGEFINDER", properties.getMeasurementToolLastMode());
        assertEquals("GPS", properties.getMeasurementToolBeforeLastMode());
    }

    @Test
    public void visibleInfoPanelsRoundTripAndUnsetIsNull() {
        // An unset panel list reads back as null, but an empty array written afterwards reads back
        // as an array of length 0, not as null.
        assertNull(properties.getMeasurementToolVisibleInfoPanels());

        properties.setMeasurementToolVisibleInfoPanels(new String[]{"POINTS_COUNTER", "LAST_POINT_WGS"});
        assertArrayEquals(new String[]{"POINTS_COUNTER", "LAST_POINT_WGS"}, properties.getMeasurementToolVisibleInfoPanels());

        properties.setMeasurementToolVisibleInfoPanels(new String[0]);
        assertEquals(0, properties.getMeasurementToolVisibleInfoPanels().length);
    }
}
