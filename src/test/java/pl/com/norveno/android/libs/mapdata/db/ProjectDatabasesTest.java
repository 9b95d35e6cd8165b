/*
 * Opens projects through MapProjectManager with the Pro converter pool and checks what the app
 * sees afterwards. The checks cover the open listener, the current project and its EPSG file, and
 * the meta database's maps, version and survey layers. They also cover a vector database that is
 * created and seeded, default map naming, and that reopening a project keeps its first EPSG and
 * its meta contents. Each MetaDatabaseHelper is closed before another project is opened or the
 * test ends.
 */
package pl.com.norveno.android.libs.mapdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

/** A project opened as the Pro application opens its default one, and its two databases. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectDatabasesTest {

    private Context context;

    @Before
    public void setUp() {
        // Properties come before converters; opening a project in each test needs both in place.
        context = RuntimeEnvironment.getApplication();
        MapDataTestSupport.initProperties(context);
        MapDataTestSupport.initProConverters();
    }

    @Test
    public void mainProjectInPl1992OpensWithAnsweringMetaAndVectorDatabases() throws Exception {
        final List<String> opened = new ArrayList<>();
        // The listener records name and EPSG as "main:2180", so the list checked below shows it
        // was called exactly once with those values.
        MapProjectManager.openProject("main", 2180, context, (name, epsg) -> opened.add(name + ":" + epsg));

        AppProperties properties = AppProperties.getInstance();
        assertEquals("[main:2180]", opened.toString());
        assertEquals("main", properties.getCurrentProjectName());
        // The project's EPSG is also kept in a file named prj under the project's base path, not
        // only in the properties.
        assertEquals(2180, EPSGProjectHelper.readProjectEpsg(new File(properties.getBaseFilePath(), "prj")));

        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            // A newly opened project holds exactly one map in the project's EPSG, and its meta
            // database is at version 17.
            List<Map> maps = meta.<Map, Integer>getDaoFor(Map.class).queryForAll();
            assertEquals(1, maps.size());
            assertEquals(2180, maps.get(0).getCrs());
            assertEquals(17, meta.getReadableDatabase().getVersion());
            // a survey layer registered as the layer editor does, shared by all maps
            LayerVector survey = new LayerVector();
            survey.setDataTableName("pomiary");
            survey.setCrs(2180);
            survey.setType("POINT");
            survey.setEditable(true);
            // Stored before createCorespondingLayer builds the Layer from it.
            meta.<LayerVector, Integer>getDaoFor(LayerVector.class).create(survey);
            Layer layer = survey.createCorespondingLayer(meta, "Pomiary");
            MapLayer mapLayer = new MapLayer();
            mapLayer.setLayer(layer);
            mapLayer.setName("Pomiary");
            meta.<MapLayer, Integer>getDaoFor(MapLayer.class).create(mapLayer);
            // getMeasurementMapLayers finds the new map layer through its layer's LayerVector
            // data, whose table name and editable flag are read back below.
            List<MapLayer> surveys = QueryHelper.getMeasurementMapLayers(meta);
            assertEquals(1, surveys.size());
            assertEquals("pomiary", ((LayerVector) surveys.get(0).getLayer().getData()).getDataTableName());
            assertTrue(((LayerVector) surveys.get(0).getLayer().getData()).canBeEdited());
        } finally {
            meta.close();
        }

        // the vector database as MultimediaEnabledDatabase makes a new one
        VectorDatabase vectors = new VectorDatabase();
        vectors.openOrCreate(properties.getVectorDbPath(), 6);
        try {
            // The spatial set-up runs before seeding. The checks below then cover a projection
            // lookup for EPSG 2180, a point geometry table, a config table holding exactly one
            // row, and two more tables.
            vectors.spatialite_create();
            DatabaseSeeder.seedDatabase(vectors, context.getAssets(), context);
            assertTrue(vectors.getProj4StringFor(2180).contains("+proj=tmerc"));
            assertEquals("POINT", vectors.get_geometry_type("mlas_goto_point"));
            // COUNT(*) always yields one row, so step() returns true and column 0 carries the
            // count.
            Stmt stmt = vectors.prepare("SELECT COUNT(*) FROM mlas_goto_config");
            assertTrue(stmt.step());
            assertEquals(1, stmt.column_int(0));
            stmt.close();
            assertTrue(vectors.table_exists("mlas_selection_integer_item"));
            assertTrue(vectors.table_exists("images"));
        } finally {
            vectors.close();
        }
    }

    @Test
    public void newMapIsOfferedADefaultNameNoMapHoldsYet() throws Exception {
        MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            // With "Nowa mapa" and "Nowa mapa 2" taken, the next offered name gets the suffix 3.
            for (String name : new String[]{"Nowa mapa", "Nowa mapa 2"}) {
                Map map = new Map();
                map.setName(name);
                map.setCrs(2180);
                meta.<Map, Integer>getDaoFor(Map.class).create(map);
            }
            assertEquals("Nowa mapa 3", QueryHelper.getNextDefaultMapName(meta, context.getResources()));
        } finally {
            meta.close();
        }
    }

    @Test
    public void reopeningAProjectKeepsItsOwnEpsgAndMetaDatabase() throws Exception {
        // The new project "las" is created with EPSG 2177, and its only map is renamed and saved
        // before switching projects.
        MapProjectManager.openProject("las", 2177, context, MapProjectManager.NO_LISTENER);
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        Map map = meta.<Map, Integer>getDaoFor(Map.class).queryForAll().get(0);
        map.setName("Moja mapa");
        meta.<Map, Integer>getDaoFor(Map.class).update(map);
        meta.close();

        MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
        // Reopening with 2180 does not override the stored 2177. An existing project keeps the
        // EPSG it was created with, and its meta database still holds the rename.
        MapProjectManager.openProject("las", 2180, context, MapProjectManager.NO_LISTENER);

        assertEquals(2177, AppProperties.getInstance().getProjectEpsg());
        meta = new MetaDatabaseHelper(context);
        assertEquals("Moja mapa", meta.<Map, Integer>getDaoFor(Map.class).queryForAll().get(0).getName());
        // A default name is still produced for a project whose only map was renamed.
        assertNotNull(QueryHelper.getNextDefaultMapName(meta, context.getResources()));
        meta.close();
    }
}
