/*
 * Drives the real layer-import screen. A one-tile raster GeoPackage is written to a temporary
 * download folder, AddGpkgActivity is opened with that path as the picked file, and its
 * import_raster button is clicked. The screen finishes itself once the import is done, so the test
 * pumps the main looper until then. It then checks the result code, the copy in the project folder
 * and the rows the meta database gained. AppStart.freshStart() in setUp resets what earlier tests
 * left in the JVM, and both screens are destroyed at the end.
 */
package pl.com.norveno.android.amldata.geopackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddGpkgActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/** A GeoPackage picked on the layer screen is copied into the project and becomes a raster layer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GeoPackageImportFromStartTest {

    @Before
    public void setUp() throws Exception {
        AppStart.freshStart();
    }

    /**
     * An 8×8 opaque green PNG, used as the content of the single tile.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00FF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void pickedGeoPackageIsCopiedIntoTheProjectAndBecomesALayerOfTheMap() throws Exception {
        // The main screen is set up before the import screen and destroyed after it.
        ActivityController<MLasProMainActivity> main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        File gpkg = new File(Files.createTempDirectory("pobrane").toFile(), "orto.gpkg");
        gpkg.createNewFile();
        MapExtent extent = new MapExtent(400000, 300000, 420000, 320000);
        GeoPackageCreator creator = new GeoPackageCreator(RuntimeEnvironment.getApplication(), gpkg, GeoPackageType.RASTER, 2);
        creator.createEmptyGeoPackage();
        // One 256-pixel tile at zoom 3, column 2, row 2, in layer orto with zoom range 3..3 and
        // SRID 2180.
        creator.putTile("orto", new TileUrl(3, 2, 2), 256, png(), extent, 3, 3, 2180);
        // Closed before the screen reads and copies the file.
        creator.closeDb();

        // as the layer screen opens it for a picked .gpkg file
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), AddGpkgActivity.class)
                .putExtra("selected_File_Name", gpkg.getAbsolutePath());
        ActivityController<AddGpkgActivity> controller = Robolectric.buildActivity(AddGpkgActivity.class, pick).setup();
        AddGpkgActivity screen = controller.get();
        screen.findViewById(R.id.import_raster).performClick();
        // At most 250 rounds of 20 ms, about five seconds. Each round runs posted main-thread work
        // so the import can finish the screen. If it never does, the result-code assertion below
        // fails.
        for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        File project = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
        assertTrue(new File(project, "orto.gpkg").isFile());
        // The picked file is copied, not moved.
        assertTrue(gpkg.isFile());
        MetaDatabaseHelper meta = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            List<LayerRasterGeoPackage> layers = meta.<LayerRasterGeoPackage, Integer>getDaoFor(LayerRasterGeoPackage.class).queryForAll();
            assertEquals(1, layers.size());
            assertEquals("orto", layers.get(0).getDataTableName());
            // Loads the GeoPackage row the layer refers to, so its name can be read.
            meta.<GeoPackage, Integer>getDaoFor(GeoPackage.class).refresh(layers.get(0).getDb());
            // a file of the project is kept by its name
            assertEquals("orto.gpkg", layers.get(0).getDb().getDbName());
            assertEquals(1, meta.<Layer, Integer>getDaoFor(Layer.class).queryForEq("type", Layer.LayerType.GP_RASTER.toString()).size());
        } finally {
            meta.close();
        }
        // Destroying both screens keeps their receivers from staying behind for later tests.
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
