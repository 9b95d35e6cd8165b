/*
 * Builds a 100 by 100 PNG with a world file, loads it into a new raster database as table orto,
 * and checks the stored extent, a drawn part of it, a request outside it and dropping the table.
 * Every step runs between openOrCreate and the close in the finally block.
 */
package dorvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A georeferenced image loaded into a raster database and drawn back, as the raster import and provider do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RasterDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadedImageIsDrawnIntoTheRequestedBox() throws java.lang.Exception {
        // 100 x 100 pixels of 10 m, upper left corner at (500000, 600000): left half red, right half blue
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, x < 50 ? Color.RED.getRGB() : Color.BLUE.getRGB());
            }
        }
        File png = tmp.newFile("orto.png");
        ImageIO.write(image, "png", png);
        // World file lines: pixel width, two rotations, negative pixel height, then the centre of
        // the upper left pixel, which is half a pixel (5 m) inside the corner at (500000, 600000).
        Files.write(tmp.newFile("orto.pgw").toPath(), Arrays.asList("10", "0", "0", "-10", "500005", "599995"));

        RasterDatabase db = new RasterDatabase();
        db.openOrCreate(new File(tmp.getRoot(), "rasters_0.sqlite").getPath(), 2);
        try {
            db.exec("SELECT InitSpatialMetadata(1)", null);
            assertFalse(db.table_exists("orto"));
            db.load_file(png.getPath(), "orto", TileImageType.PNG, 2180);
            assertTrue(db.table_exists("orto"));

            RasterDatabase.LayerExtent extent = db.getRasterExtent("orto");
            assertEquals(500000, extent.getMinX(), 1e-6);
            // 600000 minus 100 rows of 10 m gives 599000, and the maximum x is 500000 plus 100
            // columns of 10 m, which is 501000.
            assertEquals(599000, extent.getMinY(), 1e-6);
            assertEquals(501000, extent.getMaxX(), 1e-6);
            assertEquals(600000, extent.getMaxY(), 1e-6);

            // get_raster writes the encoded image here and returns its length, so the image has to
            // fit in these 262144 bytes.
            byte[] buffer = new byte[256 * 256 * 4];
            // the right half of the image only
            int size = db.get_raster("orto", 500500, 599000, 501000, 600000, TileImageType.PNG, 64, 64, buffer);
            BufferedImage drawn = ImageIO.read(new ByteArrayInputStream(buffer, 0, size));
            assertEquals(64, drawn.getWidth());
            // The box is exactly the blue half (columns 50 to 99), so the middle pixel lies far
            // from the edge with the red half.
            assertEquals(Color.BLUE.getRGB(), drawn.getRGB(32, 32));
            // A box far outside the extent draws nothing and returns 0 instead of a length.
            assertEquals(0, db.get_raster("orto", 0, 0, 10, 10, TileImageType.PNG, 64, 64, buffer));

            db.drop_table("orto");
            assertFalse(db.table_exists("orto"));
        } finally {
            db.close();
        }
    }
}
