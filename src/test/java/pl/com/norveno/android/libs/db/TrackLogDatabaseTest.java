/*
 * Feeds three GPS fixes into a track log SQLite file, exports them as a shapefile set, and checks
 * that validation of the export catches tampering. Each test gets a fresh TrackLogDatabase and a
 * database path inside a temporary folder. The export helper runs before any test that alters the
 * files. Alterations are same-length in-place writes, so the files keep their size and layout and
 * only their content differs.
 */
package pl.com.norveno.android.libs.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The rules the track log screen rests on: an exported track validates as long as nothing in it
 * changes; any change of a position, a time or the files' structure is found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackLogDatabaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TrackLogDatabase db;
	private String dbPath;

	@Before
	public void setUp() throws Exception {
		db = new TrackLogDatabase(RuntimeEnvironment.getApplication());
		dbPath = new File(tmp.getRoot(), "tracklog.sqlite").getAbsolutePath();
	}

	/**
	 * Every fix shares altitude 120.5 and accuracy 3.5, so the fixes differ only in time and
	 * position.
	 */
	static Location fix(long time, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(time);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(120.5);
		l.setAccuracy(3.5f);
		return l;
	}

	private File export() throws Exception {
		// Three fixes 5 seconds apart, each a little further north and east.
		db.addTrackLogPoint(dbPath, fix(1_600_000_000_000L, 52.2297, 21.0122));
		db.addTrackLogPoint(dbPath, fix(1_600_000_005_000L, 52.2301, 21.0130));
		db.addTrackLogPoint(dbPath, fix(1_600_000_010_000L, 52.2310, 21.0141));
		File dir = tmp.newFolder("export");
		assertTrue(db.createTrackLogShapeFile(dbPath, dir));
		return dir;
	}

	@Test
	public void exportedTrackIsValidAndNamedAfterWgs84() throws Exception {
		File dir = export();
		for (String ext : new String[]{"shp", "shx", "dbf", "prj"})
			assertTrue(ext, new File(dir, "trac_WGS84." + ext).isFile());
		assertEquals(TrackLogValidtionResult.SUCCESS,
				db.tracklogValidation(RuntimeEnvironment.getApplication(), new File(dir, "trac_WGS84.shp")));
	}

	@Test
	public void changedPositionOrAttributeMakesTheTrackInvalid() throws Exception {
		File dir = export();
		File dbf = new File(dir, "trac_WGS84.dbf");
		byte[] data = java.nio.file.Files.readAllBytes(dbf.toPath());
		// ISO-8859-1 maps each byte to exactly one char, so the index found in text is also the
		// byte offset in the file.
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("52.2301000");
		assertTrue(at > 0);
		try (RandomAccessFile raf = new RandomAccessFile(dbf, "rw")) {
			raf.seek(at);
			// The replacement has the same ten characters, so only the stored latitude of the
			// second fix changes and the record layout stays intact.
			raf.write("52.2309000".getBytes(StandardCharsets.US_ASCII));
		}
		assertEquals(TrackLogValidtionResult.INVALID,
				db.tracklogValidation(RuntimeEnvironment.getApplication(), new File(dir, "trac_WGS84.shp")));

		// geometry moved, attributes untouched
		File dir2 = tmp.newFolder("export2");
		assertTrue(db.createTrackLogShapeFile(dbPath, dir2));
		File shp = new File(dir2, "trac_WGS84.shp");
		try (RandomAccessFile raf = new RandomAccessFile(shp, "rw")) {
			// In the shapefile format the file header is 100 bytes, and each record starts with an
			// 8-byte header and a 4-byte shape type. Offset 112 therefore falls inside the first
			// record's geometry.
			raf.seek(100 + 12);
			raf.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
		}
		assertEquals(TrackLogValidtionResult.INVALID, db.tracklogValidation(RuntimeEnvironment.getApplication(), shp));
	}

	@Test
	public void otherShapefilesAreNotTracksAndMissingFilesAreInvalid() throws Exception {
		File dir = export();
		File shp = new File(dir, "trac_WGS84.shp");
		try (RandomAccessFile raf = new RandomAccessFile(shp, "rw")) {
			raf.seek(32);
			// The shapefile header holds the shape type at byte 32 as a little-endian int.
			raf.write(new byte[]{5, 0, 0, 0}); // polygon shape type
		}
		// A shapefile of another shape type is reported as a schema mismatch, not as tampering.
		assertEquals(TrackLogValidtionResult.INVALID_TABLE_SCHEMA, db.tracklogValidation(RuntimeEnvironment.getApplication(), shp));

		File dir2 = tmp.newFolder("nodbf");
		assertTrue(db.createTrackLogShapeFile(dbPath, dir2));
		// With the attribute file gone, validation must report INVALID.
		assertTrue(new File(dir2, "trac_WGS84.dbf").delete());
		assertEquals(TrackLogValidtionResult.INVALID,
				db.tracklogValidation(RuntimeEnvironment.getApplication(), new File(dir2, "trac_WGS84.shp")));
	}

	@Test
	public void emptyTrackHasNothingToExportAndRemovalEmptiesIt() throws Exception {
		// getTrackLogPointsCount answers whether the log holds any point. It is false on a new
		// path, true after one fix, and false again after removal. An empty log also yields no
		// export.
		assertFalse(db.getTrackLogPointsCount(dbPath));
		assertFalse(db.createTrackLogShapeFile(dbPath, tmp.newFolder("empty")));
		db.addTrackLogPoint(dbPath, fix(1L, 50, 20));
		assertTrue(db.getTrackLogPointsCount(dbPath));
		db.removeTrackLogData(dbPath);
		assertFalse(db.getTrackLogPointsCount(dbPath));
	}
}
