/*
 * Writes a two-tile raster GeoPackage with GeoPackageCreator and reads it back with
 * GeoPackageDatabase. The tile position and layer extent are computed from the SRID 2180 map
 * reference system at zoom 3, so the expected values follow the grid the map itself uses. The
 * reader must report one layer with its extent, spatial reference and tile matrix, and must return
 * each tile renumbered from the layer's corner. Writing a second layer under an existing name has
 * to throw.
 */
package pl.com.norveno.android.amldata.geopackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorLayerNameAlreadyExistException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/** A GeoPackage written for an offline map, read back as the map reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfflineGeoPackageTest {

    /**
     * An 8×8 PNG of one colour; the tiles are told apart after reading by a pixel's colour.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void tilesWrittenForAnOfflineMapReadBackFromTheLayerCorner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(Files.createTempDirectory("gpkg").toFile(), "offline/mapa.gpkg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        int minZoom = 3;
        double res = MapViewSettings.getMapReferenceSystem(2180).getLinearScaleResolutions(minZoom)[0];
        // Width of one 256-pixel tile in map units at minZoom.
        double span = 256 * res;
        double x0 = MapViewSettings.getMapReferenceSystem(2180).getFullExtent().getMinX();
        double yTop = MapViewSettings.getMapReferenceSystem(2180).getFullExtent().getMaxY();
        boolean up = MapViewSettings.getMapReferenceSystem(2180).getVerticalTilesAlignment();
        // the layer covers tiles (column 2..3, two rows) at minZoom
        int row = up ? 5 : 2;
        MapExtent tile = new MapExtent(x0 + 2 * span, 0, x0 + 3 * span, 0);
        if (up) {
            tile.setMinY(MapViewSettings.getMapReferenceSystem(2180).getFullExtent().getMinY() + row * span);
        } else {
            tile.setMinY(yTop - (row + 1) * span);
        }
        tile.setMaxY(tile.getMinY() + span);
        // The layer reaches one tile further right and one tile further down than the tile,
        // spanning columns 2 and 3 and the tile's row plus the one beneath it.
        MapExtent layer = new MapExtent(tile.getMinX(), tile.getMinY() - span, tile.getMaxX() + span, tile.getMaxY());

        GeoPackageCreator creator = new GeoPackageCreator(context, file, GeoPackageType.RASTER, 2);
        creator.createEmptyGeoPackage();
        // A green tile at column 2 and a red tile at column 3, in the same row, with zoom range
        // minZoom..minZoom.
        creator.putTile("Ortofotomapa 2024", new TileUrl(minZoom, 2, row), 256, png(0xFF00FF00), layer, minZoom, minZoom, 2180);
        creator.putTile("Ortofotomapa 2024", new TileUrl(minZoom, 3, row), 256, png(0xFFFF0000), layer, minZoom, minZoom, 2180);
        try {
            // Reusing the layer name with a different extent must throw
            // GpkgCreatorLayerNameAlreadyExistException. That exception is swallowed, and reaching
            // the next line fails the test.
            creator.putTile("Ortofotomapa 2024", new TileUrl(minZoom, 2, row), 256, png(0), new MapExtent(0, 0, 1, 1),
                    minZoom, minZoom, 2180);
            throw new AssertionError("a second layer of the same name was accepted");
        } catch (GpkgCreatorLayerNameAlreadyExistException expected) {
        }
        creator.closeDb();

        GeoPackageDatabase read = new GeoPackageDatabase();
        read.openDb(file.getAbsolutePath());
        try {
            // A single contents row, the one layer written above.
            assertEquals(1, read.getAllContents().size());
            GpkgContents contents = read.getAllContents().get(0);
            assertEquals(2180, (int) read.getSpatialRefSys(contents.srsId).organizationCoordsysId);
            assertEquals(layer, read.getLayerExtent(contents.tableName));
            GpkgTileMatrix matrix = read.getTileMatrices(contents.tableName).get(0);
            // The first tile matrix is at level 0, where the tiles were written at minZoom.
            assertEquals(0, (int) matrix.zoomLevel);
            assertEquals(3, (int) matrix.matrixWidth);
            // tiles are numbered from the layer's top-left corner
            Bitmap first = read.getTile(contents.tableName, new TileUrl(0, 0, 0));
            Bitmap second = read.getTile(contents.tableName, new TileUrl(0, 1, 0));
            assertNotNull(first);
            assertNotNull(second);
            // Pixel colours survive the PNG round trip, so green comes from column 2 and red from
            // column 3.
            assertEquals(0xFF00FF00, first.getPixel(1, 1));
            assertEquals(0xFFFF0000, second.getPixel(1, 1));
            // Column 2, counted from the corner, lies past both written tiles, so no tile is
            // returned.
            assertNull(read.getTile(contents.tableName, new TileUrl(0, 2, 0)));
        } finally {
            read.closeDb();
        }
    }
}
