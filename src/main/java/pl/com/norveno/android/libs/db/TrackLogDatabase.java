/*
 * Stores positions in one SQLite table and exports them as a point shapefile that can later be
 * checked against its own hash chain. Every public method opens the database at the given path,
 * creating it and the table if needed, and closes it before returning, so no connection is held
 * between calls. Export reads rows by time, turns them into fixed-width texts, chains their hashes
 * with rowHash and writes four files. Validation reads the .shp and .dbf back, recomputes that
 * chain and compares each point with its row. The FIELD_ arrays drive both writer and reader, so
 * changing them makes earlier exports fail the check.
 */
package pl.com.norveno.android.libs.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The track log: positions logged by TrackLogService in an SQLite file, and their export to a
 * point shapefile in WGS84 (trac_WGS84.shp, .shx, .dbf, .prj).
 * <p>
 * Every exported row carries in its HASH column the SHA-256 of the previous row's hash and of its
 * own attribute texts, so that a later change of any exported position, time or row order is found
 * by {@link #tracklogValidation(Context, File)}.
 * </p>
 */
public class TrackLogDatabase {

    /**
     * Base name shared by the four written files; validation does not require it and finds the
     * .dbf by the .shp's own name.
     */
    public static final String SHAPE_FILE_NAME = "trac_WGS84";

    private static final String TABLE = "tracklog";
    private static final Charset ASCII = Charset.forName("US-ASCII");
    /**
     * Written unchanged as the .prj file: geographic WGS 84, coordinates in degrees.
     */
    private static final String PRJ_WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";

    /** Attribute columns of the exported shapefile: name, type, length, decimals. */
    static final String[] FIELD_NAMES = {"TIME", "LAT", "LON", "ALT", "ACC", "HASH"};
    /**
     * Parallel to FIELD_NAMES by index: C columns hold left-aligned text, N columns right-aligned
     * numbers.
     */
    static final char[] FIELD_TYPES = {'C', 'N', 'N', 'N', 'N', 'C'};
    /**
     * TIME fits the 19 characters of yyyy-MM-dd HH:mm:ss and HASH the 64 hex digits of SHA-256;
     * with the leading deletion byte a record is 1 + 125 = 126 bytes.
     */
    static final int[] FIELD_LENGTHS = {19, 12, 12, 10, 8, 64};
    /**
     * LAT and LON keep 7 decimals, ALT and ACC 2; export rounds to these before hashing, so the
     * hash covers the stored text.
     */
    static final int[] FIELD_DECIMALS = {0, 7, 7, 2, 2, 0};

    private final Context context;

    public TrackLogDatabase(Context context) {
        this.context = context;
    }

    /**
     * The caller owns the returned database and must close it; creating the table here lets every
     * method work on a new, empty file. SQL errors come out as dorvoza.Exception carrying only the
     * message.
     */
    private SQLiteDatabase open(String dbPath) throws dorvoza.Exception {
        if (dbPath == null)
            throw new dorvoza.Exception("Track log database path is not set");
        try {
            File parent = new File(dbPath).getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "time INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, alt REAL NOT NULL, accuracy REAL NOT NULL)");
            return db;
        } catch (SQLException e) {
            throw new dorvoza.Exception(e.getMessage());
        }
    }

    /**
     * Logs one position.
     */
    public void addTrackLogPoint(String dbPath, Location location) throws dorvoza.Exception {
        SQLiteDatabase db = open(dbPath);
        try {
            // A missing altitude or accuracy is stored as 0, so it reads back like a real 0.
            db.execSQL("INSERT INTO " + TABLE + " (time, lat, lon, alt, accuracy) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{location.getTime(), location.getLatitude(), location.getLongitude(),
                            location.hasAltitude() ? location.getAltitude() : 0d,
                            location.hasAccuracy() ? (double) location.getAccuracy() : 0d});
        } catch (SQLException e) {
            throw new dorvoza.Exception(e.getMessage());
        } finally {
            db.close();
        }
    }

    public void removeTrackLogData(String dbPath) throws dorvoza.Exception {
        SQLiteDatabase db = open(dbPath);
        try {
            // Empties the table but keeps it; SQLite AUTOINCREMENT does not reuse the ids of
            // deleted rows.
            db.execSQL("DELETE FROM " + TABLE);
        } catch (SQLException e) {
            throw new dorvoza.Exception(e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Whether the track log holds any position.
     */
    public boolean getTrackLogPointsCount(String dbPath) throws dorvoza.Exception {
        SQLiteDatabase db = open(dbPath);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
            // An empty cursor and a count of 0 both give false.
            return c.moveToFirst() && c.getLong(0) > 0;
        } catch (SQLException e) {
            throw new dorvoza.Exception(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
    }

    /**
     * Writes all positions, oldest first, as trac_WGS84.* into outputDir. False when there is
     * nothing to write or a file cannot be written.
     */
    public boolean createTrackLogShapeFile(String dbPath, File outputDir) throws dorvoza.Exception {
        List<String[]> rows = new ArrayList<String[]>();
        List<double[]> points = new ArrayList<double[]>();
        SQLiteDatabase db = open(dbPath);
        Cursor c = null;
        try {
            // Equal times are ordered by id, so the same rows always export in the same order and
            // give the same chain.
            c = db.rawQuery("SELECT time, lat, lon, alt, accuracy FROM " + TABLE + " ORDER BY time, id", null);
            SimpleDateFormat timeFormat = createTimeFormat();
            // Validation seeds its chain with the same value, so the first row is hashed from the
            // same input on both sides.
            String previousHash = "";
            while (c.moveToNext()) {
                String[] row = new String[FIELD_NAMES.length];
                // Formatted in UTC, so the text, and with it the hash, does not depend on the
                // device's time zone.
                row[0] = timeFormat.format(new Date(c.getLong(0)));
                // Each number is formatted to its dbf width and then trimmed, e.g. latitude
                // 52.22970004 with length 12 and 7 decimals gives "  52.2297000" and then
                // "52.2297000"; validation trims what it reads back, so both sides hash the same
                // text.
                for (int i = 1; i <= 4; i++)
                    row[i] = formatNumber(c.getDouble(i), FIELD_LENGTHS[i], FIELD_DECIMALS[i]).trim();
                row[5] = rowHash(previousHash, row);
                previousHash = row[5];
                rows.add(row);
                // Points are x = lon, y = lat at full precision; the 7-decimal LAT and LON texts
                // differ from them by at most 5e-8, inside the 1e-6 tolerance of validation.
                points.add(new double[]{c.getDouble(2), c.getDouble(1)});
            }
        } catch (SQLException e) {
            throw new dorvoza.Exception(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
        // With no rows, no file is written.
        if (rows.isEmpty())
            return false;
        try {
            writeShp(new File(outputDir, SHAPE_FILE_NAME + ".shp"), new File(outputDir, SHAPE_FILE_NAME + ".shx"), points);
            writeDbf(new File(outputDir, SHAPE_FILE_NAME + ".dbf"), rows);
            OutputStream prj = new FileOutputStream(new File(outputDir, SHAPE_FILE_NAME + ".prj"));
            try {
                prj.write(PRJ_WGS84.getBytes(ASCII));
            } finally {
                prj.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks an exported track log shapefile (the .dbf beside it is read too).
     */
    public TrackLogValidtionResult tracklogValidation(Context context, File shpFile) throws dorvoza.Exception {
        File dbfFile = sibling(shpFile, "dbf");
        // A missing .shp, or no .dbf next to it, is INVALID rather than a schema problem.
        if (!shpFile.isFile() || dbfFile == null)
            return TrackLogValidtionResult.INVALID;
        try {
            ByteBuffer shp = readAll(shpFile);
            // The .shp header is 100 bytes and starts with the big-endian file code 9994; the rest
            // of the header is little-endian.
            if (shp.limit() < 100 || shp.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994)
                return TrackLogValidtionResult.INVALID;
            shp.order(ByteOrder.LITTLE_ENDIAN);
            // Shape type 1 is Point; any other geometry is not a track log.
            if (shp.getInt(32) != 1)
                return TrackLogValidtionResult.INVALID_TABLE_SCHEMA;

            ByteBuffer dbf = readAll(dbfFile).order(ByteOrder.LITTLE_ENDIAN);
            if (dbf.limit() < 32)
                return TrackLogValidtionResult.INVALID;
            // dBase header fields: record count at 4, header length at 8 and record length at 10,
            // the last two unsigned 16-bit.
            int recordCount = dbf.getInt(4);
            int headerLength = dbf.getShort(8) & 0xffff;
            int recordLength = dbf.getShort(10) & 0xffff;
            // Header = 32 bytes + 32 per field + one 0x0D terminator, so 6 fields give 225 and
            // (225 - 33) / 32 = 6.
            int fieldCount = (headerLength - 33) / 32;
            if (fieldCount != FIELD_NAMES.length)
                return TrackLogValidtionResult.INVALID_TABLE_SCHEMA;
            int[] offsets = new int[fieldCount];
            int offset = 1;
            for (int i = 0; i < fieldCount; i++) {
                // Each descriptor holds the NUL-padded name in bytes 0-10, the type at 11 and the
                // length at 16.
                int p = 32 + 32 * i;
                byte[] nameBytes = new byte[11];
                dbf.position(p);
                dbf.get(nameBytes);
                String name = new String(nameBytes, ASCII).trim().replace("\0", "");
                char type = (char) dbf.get(p + 11);
                int length = dbf.get(p + 16) & 0xff;
                if (!FIELD_NAMES[i].equalsIgnoreCase(name) || FIELD_TYPES[i] != type || FIELD_LENGTHS[i] != length)
                    return TrackLogValidtionResult.INVALID_TABLE_SCHEMA;
                // Field offsets inside a record start at 1, after the deletion byte: TIME 1, LAT
                // 20, LON 32, ALT 44, ACC 54, HASH 62.
                offsets[i] = offset;
                offset += length;
            }
            // The product is taken as long, so a huge record count cannot wrap around and pass the
            // size check.
            if (recordCount == 0 || headerLength + (long) recordCount * recordLength > dbf.limit())
                return TrackLogValidtionResult.INVALID;

            String previousHash = "";
            int shpPosition = 100;
            for (int r = 0; r < recordCount; r++) {
                String[] row = new String[fieldCount];
                int base = headerLength + r * recordLength;
                for (int i = 0; i < fieldCount; i++) {
                    byte[] value = new byte[FIELD_LENGTHS[i]];
                    dbf.position(base + offsets[i]);
                    dbf.get(value);
                    row[i] = new String(value, ASCII).trim();
                }
                // A changed value, a changed hash or a moved row breaks the chain at the first
                // affected row, since each hash includes the previous stored one.
                if (!row[5].equals(rowHash(previousHash, row)))
                    return TrackLogValidtionResult.INVALID;
                previousHash = row[5];

                // Each point record is 28 bytes: big-endian number and content length (8 bytes),
                // then little-endian shape type at 8, x at 12 and y at 20.
                if (shpPosition + 28 > shp.limit())
                    return TrackLogValidtionResult.INVALID;
                if (shp.getInt(shpPosition + 8) != 1)
                    return TrackLogValidtionResult.INVALID;
                double x = shp.getDouble(shpPosition + 12);
                double y = shp.getDouble(shpPosition + 20);
                // x is checked against LON and y against LAT, within 1e-6 degrees.
                if (Math.abs(x - Double.parseDouble(row[2])) > 1e-6 || Math.abs(y - Double.parseDouble(row[1])) > 1e-6)
                    return TrackLogValidtionResult.INVALID;
                shpPosition += 28;
            }
            // Bytes beyond the last row's point, such as extra points, make the file INVALID.
            if (shpPosition != shp.limit())
                return TrackLogValidtionResult.INVALID;
            return TrackLogValidtionResult.SUCCESS;
        } catch (IOException e) {
            return TrackLogValidtionResult.INVALID;
        } catch (RuntimeException e) {
            // A damaged file: numbers that do not parse, offsets past the end.
            return TrackLogValidtionResult.INVALID;
        }
    }

    /**
     * Looks for base.extension in the .shp's folder, ignoring case, e.g. Trac_WGS84.SHP matches
     * trac_wgs84.dbf; null when the folder cannot be listed or holds no match.
     */
    private static File sibling(File shpFile, String extension) {
        String base = shpFile.getName();
        int dot = base.lastIndexOf('.');
        if (dot >= 0)
            base = base.substring(0, dot);
        File dir = shpFile.getAbsoluteFile().getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return null;
        for (File f : files) {
            if (f.isFile() && f.getName().equalsIgnoreCase(base + "." + extension))
                return f;
        }
        return null;
    }

    private static SimpleDateFormat createTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatNumber(double value, int length, int decimals) {
        // Pads on the left to the given width, e.g. 123.456 with 10 and 2 gives "    123.46";
        // Locale.US keeps a dot as separator.
        return String.format(Locale.US, "%" + length + "." + decimals + "f", value);
    }

    /**
     * Hashes previousHash;TIME;LAT;LON;ALT;ACC as ASCII with SHA-256 and returns 64 lowercase hex
     * digits; row[5] is left out, so the same method serves export and check.
     */
    static String rowHash(String previousHash, String[] row) {
        StringBuilder sb = new StringBuilder(previousHash);
        for (int i = 0; i < 5; i++)
            sb.append(';').append(row[i]);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static ByteBuffer readAll(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // Reads the whole file into one array; the wrapping buffer starts in big-endian order,
            // which validation switches as it goes.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return ByteBuffer.wrap(data);
        } finally {
            raf.close();
        }
    }

    private static void writeShp(File shpFile, File shxFile, List<double[]> points) throws IOException {
        // createTrackLogShapeFile never calls this without points, so the box always comes from at
        // least one point.
        double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (double[] p : points) {
            xmin = Math.min(xmin, p[0]);
            xmax = Math.max(xmax, p[0]);
            ymin = Math.min(ymin, p[1]);
            ymax = Math.max(ymax, p[1]);
        }
        int n = points.size();
        // Sizes in bytes: a 100-byte header plus 28 per point in .shp and 8 per index entry in
        // .shx; headers store lengths in 16-bit words, so 3 points give 184 bytes = 92 words and
        // 124 bytes = 62 words.
        ByteBuffer shp = ByteBuffer.allocate(100 + 28 * n);
        ByteBuffer shx = ByteBuffer.allocate(100 + 8 * n);
        writeShpHeader(shp, (100 + 28 * n) / 2, xmin, ymin, xmax, ymax);
        writeShpHeader(shx, (100 + 8 * n) / 2, xmin, ymin, xmax, ymax);
        for (int i = 0; i < n; i++) {
            // Offset of point i in 16-bit words, as the .shx needs it: the first point sits at 50,
            // the second at 64.
            int offsetWords = (100 + 28 * i) / 2;
            // Record numbers start at 1; content length 10 words = 20 bytes of shape type, x and
            // y.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(10);
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(points.get(i)[0]).putDouble(points.get(i)[1]);
            shx.order(ByteOrder.BIG_ENDIAN).putInt(offsetWords).putInt(10);
        }
        writeFile(shpFile, shp.array());
        writeFile(shxFile, shx.array());
    }

    private static void writeShpHeader(ByteBuffer b, int lengthWords, double xmin, double ymin, double xmax, double ymax) {
        // File code and length are big-endian, then version 1000, shape type 1 and the box
        // little-endian; the Z and M ranges are 0, filling 100 bytes.
        b.order(ByteOrder.BIG_ENDIAN).putInt(9994).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(lengthWords);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(1)
                .putDouble(xmin).putDouble(ymin).putDouble(xmax).putDouble(ymax)
                .putDouble(0).putDouble(0).putDouble(0).putDouble(0);
    }

    private static void writeDbf(File dbfFile, List<String[]> rows) throws IOException {
        int recordLength = 1;
        for (int l : FIELD_LENGTHS)
            recordLength += l;
        // A 32-byte header, 32 per field and the 0x0D terminator give 225 bytes for 6 fields; the
        // buffer adds one byte for the closing 0x1A.
        int headerLength = 32 + 32 * FIELD_NAMES.length + 1;
        ByteBuffer b = ByteBuffer.allocate(headerLength + recordLength * rows.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = Calendar.getInstance();
        // Version byte 0x03, then the date of writing from the device clock as years since 1900,
        // month 1-12 and day.
        b.put((byte) 0x03).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH));
        // Record count at 4, header length at 8 and record length at 10, where validation reads
        // them; bytes 12-31 stay zero.
        b.putInt(rows.size()).putShort((short) headerLength).putShort((short) recordLength);
        b.position(32);
        for (int i = 0; i < FIELD_NAMES.length; i++) {
            byte[] name = new byte[11];
            byte[] src = FIELD_NAMES[i].getBytes(ASCII);
            System.arraycopy(src, 0, name, 0, src.length);
            // Name NUL-padded to 11 bytes, type, 4 zero bytes, length at 16 and decimals at 17,
            // then 14 zero bytes, 32 in all; names must be at most 11 ASCII bytes.
            b.put(name).put((byte) FIELD_TYPES[i]).putInt(0).put((byte) FIELD_LENGTHS[i]).put((byte) FIELD_DECIMALS[i]);
            b.put(new byte[14]);
        }
        b.put((byte) 0x0D);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (String[] row : rows) {
            record.reset();
            // A space marks the record as not deleted.
            record.write(' ');
            for (int i = 0; i < FIELD_NAMES.length; i++) {
                String value = row[i];
                StringBuilder padded = new StringBuilder();
                // Numbers are right-aligned and texts left-aligned with spaces to the field
                // length, which puts back the padding the export trimmed.
                if (FIELD_TYPES[i] == 'N') {
                    for (int k = value.length(); k < FIELD_LENGTHS[i]; k++)
                        padded.append(' ');
                    padded.append(value);
                } else {
                    padded.append(value);
                    for (int k = value.length(); k < FIELD_LENGTHS[i]; k++)
                        padded.append(' ');
                }
                record.write(padded.toString().getBytes(ASCII));
            }
            b.put(record.toByteArray());
        }
        // 0x1A ends the dBase file.
        b.put((byte) 0x1A);
        writeFile(dbfFile, b.array());
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        // Creates the file or overwrites an existing one.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
