// Stand-in for the native raster loader and renderer behind dorvoza.RasterDatabase: a Robolectric
// shadow working in the same SpatiaLite database through its Java API. A georeferenced image (a
// GeoTIFF with its ModelPixelScale and ModelTiepoint tags, or PNG, JPEG, GIF, BMP or TIFF with a
// world file beside it) is stored whole as one raster of the table,
// with its footprint in <table>_metadata; a request draws the rasters that cross the box into an
// image of the asked size, using java.awt.
package dorvoza;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * load_file, get_raster and get_raster_extent of RasterDatabase run here through realDb. Loading
 * reads the image and its georeferencing, turns them into a footprint, and stores the encoded
 * image and the footprint in two rows with the same id. Drawing finds the footprints that cross
 * the box and scales each stored image onto the output.
 */
@Implements(value = RasterDatabase.class, isInAndroidSdk = false)
public class ShadowRasterDatabase {


    /**
     * The native metadata format name of the JDK's TIFF reader; metadata from any other reader is
     * not searched for GeoTIFF tags.
     */
    private static final String TIFF_METADATA_FORMAT = "javax_imageio_tiff_image_1.0";
    private static final int MODEL_PIXEL_SCALE_TAG = 33550;
    private static final int MODEL_TIEPOINT_TAG = 33922;

    /**
     * The RasterDatabase being shadowed; the SQL goes through its table_exists, exec and prepare.
     */
    @RealObject
    private RasterDatabase realDb;

    @Implementation
    protected void _load_file(String pathName, String table, int imageType, int srid, int quality) throws Exception {
        File file = new File(pathName);
        BufferedImage image;
        double[] world;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // createImageInputStream gives null when no stream fits the file, and that case and a
            // file no reader accepts both count as unsupported.
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new Exception("Unsupported raster format: " + pathName);
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            image = reader.read(0);
            world = readGeoTiffTags(reader.getImageMetadata(0));
            reader.dispose();
        } catch (IOException e) {
            throw new Exception("Cannot read raster " + pathName + ": " + e.getMessage());
        }
        // Tags inside a GeoTIFF take precedence, and any other image needs a world file.
        if (world == null) {
            world = readWorldFile(file);
        }
        // world[4] and world[5] are the centre of the upper left pixel, so half a pixel is taken
        // off to reach its corner. With 10, -10, 500005 and 599995 on a 100 by 100 image this
        // gives minX 500000, maxY 600000, maxX 501000 and minY 599000.
        double minX = world[4] - world[0] / 2;
        double maxY = world[5] - world[3] / 2;
        double maxX = minX + image.getWidth() * world[0];
        double minY = maxY + image.getHeight() * world[3];

        String metadata = VectorDatabase.quote(table + "_metadata");
        String rasters = VectorDatabase.quote(table + "_rasters");
        // Only the first load into a table creates its tables, and later loads add more rasters
        // beside the earlier ones.
        if (!realDb.table_exists(table)) {
            // a new raster database file gets SpatiaLite's metadata first (inside load_file's transaction)
            run("SELECT CASE WHEN CheckSpatialMetaData() = 0 THEN InitSpatialMetadata() END");
            realDb.exec("CREATE TABLE " + rasters + " (id INTEGER PRIMARY KEY AUTOINCREMENT, raster BLOB NOT NULL)", null);
            realDb.exec("CREATE TABLE " + metadata + " (id INTEGER PRIMARY KEY AUTOINCREMENT, source_name TEXT, "
                    + "width INTEGER, height INTEGER, pixel_x_size DOUBLE, pixel_y_size DOUBLE)", null);
            run("SELECT AddGeometryColumn(?, 'geometry', ?, 'POLYGON', 'XY')", table + "_metadata", srid);
            run("SELECT CreateSpatialIndex(?, 'geometry')", table + "_metadata");
        }
        run("INSERT INTO " + rasters + " (raster) VALUES (?)", encode(image, imageType, quality));
        // last_insert_rowid() is the id of the raster just inserted, so this row must follow that
        // insert directly, and _get_raster joins the two rows on this shared id. The y pixel size
        // is stored positive: -(-10) = 10.
        run("INSERT INTO " + metadata + " (id, source_name, width, height, pixel_x_size, pixel_y_size, geometry) "
                        + "VALUES (last_insert_rowid(), ?, ?, ?, ?, ?, BuildMbr(?, ?, ?, ?, ?))", file.getName(),
                image.getWidth(), image.getHeight(), world[0], -world[3], minX, minY, maxX, maxY, srid);
    }

    @Implementation
    protected int _get_raster(String table, double minX, double minY, double maxX, double maxY, int imageType,
            int outputWidth, int outputHeight, byte[] buffer) throws Exception {
        BufferedImage output = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = output.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        boolean drawn = false;
        Stmt stmt = realDb.prepare("SELECT r.raster, MbrMinX(m.geometry), MbrMinY(m.geometry), MbrMaxX(m.geometry), "
                + "MbrMaxY(m.geometry) FROM " + VectorDatabase.quote(table + "_metadata") + " m JOIN "
                + VectorDatabase.quote(table + "_rasters") + " r ON r.id = m.id "
                + "WHERE MbrIntersects(m.geometry, BuildMbr(?, ?, ?, ?))");
        try {
            stmt.bind(1, minX);
            stmt.bind(2, minY);
            stmt.bind(3, maxX);
            stmt.bind(4, maxY);
            // Rasters are drawn in the order the query returns them, so where they overlap a later
            // one covers an earlier one.
            while (stmt.step()) {
                BufferedImage raster = ImageIO.read(new ByteArrayInputStream(stmt.column_bytes(0)));
                if (raster == null) {
                    continue;
                }
                // Output pixels per map unit. For the box 500500..501000 by 599000..600000 at 64
                // by 64, scaleX is 0.128 and scaleY 0.064, so a raster spanning 500000..501000
                // gets dx1 -64 and dx2 64, and its left half falls outside the output.
                double scaleX = outputWidth / (maxX - minX);
                double scaleY = outputHeight / (maxY - minY);
                int dx1 = (int) Math.round((stmt.column_double(1) - minX) * scaleX);
                int dx2 = (int) Math.round((stmt.column_double(3) - minX) * scaleX);
                // Map y grows upward while image rows grow downward, so the top edge comes from
                // the footprint's max y: (600000 - 600000) * 0.064 = 0, and dy2 = 1000 * 0.064 =
                // 64.
                int dy1 = (int) Math.round((maxY - stmt.column_double(4)) * scaleY);
                int dy2 = (int) Math.round((maxY - stmt.column_double(2)) * scaleY);
                g.drawImage(raster, dx1, dy1, dx2, dy2, 0, 0, raster.getWidth(), raster.getHeight(), null);
                drawn = true;
            }
        } catch (IOException e) {
            throw new Exception("Cannot read raster of " + table + ": " + e.getMessage());
        } finally {
            stmt.close();
            g.dispose();
        }
        // When nothing crossed the box or nothing decoded, 0 is returned and the buffer is left
        // untouched.
        if (!drawn) {
            return 0;
        }
        byte[] encoded = encode(output, imageType, 100);
        // The encoded image must fit the caller's buffer whole; otherwise nothing is copied and an
        // exception is thrown.
        if (encoded.length > buffer.length) {
            throw new Exception("Raster buffer too small: " + encoded.length + " > " + buffer.length);
        }
        System.arraycopy(encoded, 0, buffer, 0, encoded.length);
        return encoded.length;
    }

    @Implementation
    protected RasterDatabase.LayerExtent _get_raster_extent(String table) throws Exception {
        Stmt stmt = realDb.prepare("SELECT MIN(MbrMinX(geometry)), MIN(MbrMinY(geometry)), MAX(MbrMaxX(geometry)), "
                + "MAX(MbrMaxY(geometry)) FROM " + VectorDatabase.quote(table + "_metadata"));
        try {
            // MIN and MAX over an empty table still give one row of NULLs, so a null first column
            // is what marks a table without rasters.
            if (!stmt.step() || stmt.column(0) == null) {
                throw new Exception("No raster in " + table);
            }
            return new RasterDatabase.LayerExtent(stmt.column_double(0), stmt.column_double(1), stmt.column_double(2),
                    stmt.column_double(3));
        } finally {
            stmt.close();
        }
    }

    private void run(String sql, Object... args) throws Exception {
        Stmt stmt = realDb.prepare(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg instanceof byte[]) {
                    stmt.bind(i + 1, (byte[]) arg);
                } else if (arg instanceof Integer) {
                    stmt.bind(i + 1, (Integer) arg);
                } else if (arg instanceof Double) {
                    stmt.bind(i + 1, (Double) arg);
                } else {
                    stmt.bind(i + 1, String.valueOf(arg));
                }
            }
            // Stepping to the end runs the statement, and SpatiaLite functions called from a
            // SELECT, such as AddGeometryColumn, do their work only when stepped.
            while (stmt.step()) {
                // results are not needed
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * The georeferencing a GeoTIFF holds itself: the pixel size (ModelPixelScaleTag) and one tie
     * point of a raster position to map coordinates (ModelTiepointTag), pixels taken as areas.
     *
     * @return as readWorldFile, or null when the image has no such tags
     */
    private static double[] readGeoTiffTags(IIOMetadata metadata) {
        if (metadata == null || !TIFF_METADATA_FORMAT.equals(metadata.getNativeMetadataFormatName())) {
            return null;
        }
        TIFFDirectory tags;
        try {
            tags = TIFFDirectory.createFromMetadata(metadata);
        } catch (IIOInvalidTreeException e) {
            return null;
        }
        TIFFField scale = tags.getTIFFField(MODEL_PIXEL_SCALE_TAG);
        TIFFField tiePoint = tags.getTIFFField(MODEL_TIEPOINT_TAG);
        // The scale needs x and y sizes, and the tie point needs the six values I, J, K, X, Y and
        // Z.
        if (scale == null || tiePoint == null || scale.getCount() < 2 || tiePoint.getCount() < 6) {
            return null;
        }
        double sizeX = scale.getAsDouble(0);
        double sizeY = scale.getAsDouble(1);
        double cornerX = tiePoint.getAsDouble(3) - tiePoint.getAsDouble(0) * sizeX;
        double cornerY = tiePoint.getAsDouble(4) + tiePoint.getAsDouble(1) * sizeY;
        // Returned in world file order with the centre of the upper left pixel, here (500005,
        // 599995), so _load_file treats both sources alike.
        return new double[]{sizeX, 0, 0, -sizeY, cornerX + sizeX / 2, cornerY - sizeY / 2};
    }

    /**
     * @return pixel x size, rotation, rotation, pixel y size (negative), x and y of the upper left
     *         pixel's center
     */
    private static double[] readWorldFile(File image) throws Exception {
        String name = image.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        // First and last letter of the extension plus w: png gives pgw, tif and tiff give tfw, and
        // jpeg gives jgw. Extensions under three letters try plain w.
        String shortExt = ext.length() >= 3 ? "" + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w" : "w";
        for (String candidate : new String[]{shortExt, ext + "w", "wld", "tfw", "pgw", "jgw", "w"}) {
            File world = new File(image.getParentFile(), base + "." + candidate);
            if (!world.isFile()) {
                // Only the extension is upper-cased, as in orto.PGW; the base name stays as
                // written.
                world = new File(image.getParentFile(), base + "." + candidate.toUpperCase(Locale.ENGLISH));
            }
            if (world.isFile()) {
                List<String> lines;
                try {
                    lines = Files.readAllLines(world.toPath(), StandardCharsets.US_ASCII);
                } catch (IOException e) {
                    throw new Exception("Cannot read " + world + ": " + e.getMessage());
                }
                double[] values = new double[6];
                int n = 0;
                for (String line : lines) {
                    // Blank lines are skipped and values after the sixth are ignored. A line that
                    // is not a number throws NumberFormatException out of the load.
                    if (!line.trim().isEmpty() && n < 6) {
                        values[n++] = Double.parseDouble(line.trim());
                    }
                }
                if (n == 6) {
                    return values;
                }
            }
        }
        throw new Exception("No world file for " + image.getPath());
    }

    private static byte[] encode(BufferedImage image, int imageType, int quality) throws Exception {
        // JPEG is written only when the type equals JPEG's underlying value, and every other type
        // is written as PNG.
        String format = imageType == TileImageType.JPEG.getUnderlayingType() ? "jpg" : "png";
        BufferedImage toWrite = image;
        // The JPEG writer takes no alpha, so the image is redrawn onto a new RGB image, whose
        // zeroed pixels make transparent parts black.
        if ("jpg".equals(format) && image.getColorModel().hasAlpha()) {
            toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            toWrite.createGraphics().drawImage(image, 0, 0, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(toWrite, format, out)) {
                throw new Exception("Cannot write " + format);
            }
        } catch (IOException e) {
            throw new Exception(e.getMessage());
        }
        return out.toByteArray();
    }
}
