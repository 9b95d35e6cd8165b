/*
 * Runs the zip packer task on real temporary files and collects its callbacks in a Feedback
 * object, waiting on the main looper until the finish callback arrives. The task takes parallel
 * lists of source files and entry names, the zip path, and a flag asking for the sources to be
 * deleted. The tests pin the entry names and their order, and keep progress within 0 to 100. A
 * missing source must fail the whole pack and leave the existing sources in place, whatever the
 * flag says.
 */
package pl.com.norveno.android.libs.commons.zip;

import android.app.Application;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Packing files into a zip, as track log and survey exports do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipPackerTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keeps the last finish result and zip path, and every progress value in call order. result
	 * stays null until the finish callback, which is what waitFor polls.
	 */
	private static class Feedback implements ZipPackerFeedback {
		ZipPackerResult result;
		String zipFile;
		final List<Integer> progress = new ArrayList<Integer>();

		@Override
		public void onZipPackerFinish(ZipPackerResult result, String zipFile) {
			this.result = result;
			this.zipFile = zipFile;
		}

		@Override
		public void onZipPackerProgressChange(int progress) {
			this.progress.add(progress);
		}
	}

	private File file(String name, int size) throws IOException {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < size; i++) {
			// Writes the letters a to z over and over, size bytes in all.
			out.write('a' + (i % 26));
		}
		out.close();
		return f;
	}

	/**
	 * Gives up after 10 seconds without failing, so a missing callback surfaces as a null result
	 * in the assertions.
	 */
	private static void waitFor(Feedback feedback) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (feedback.result == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void packsFilesUnderTheirEntryNamesReportsProgressAndDeletesSources() throws Exception {
		File a = file("track.gpx", 10000);
		File b = file("points.csv", 300);
		File zip = new File(tmp.getRoot(), "out.zip");
		Feedback feedback = new Feedback();

		new ZipPackerTask(feedback).start(Arrays.asList(a, b),
				Arrays.asList(new File("export/track.gpx"), new File("export/points.csv")), zip.getPath(), true);
		waitFor(feedback);

		assertEquals(ZipPackerResult.SUCCESS, feedback.result);
		assertEquals(zip.getPath(), feedback.zipFile);
		assertFalse(feedback.progress.isEmpty());
		for (int p : feedback.progress) {
			assertTrue(p >= 0 && p <= 100);
		}
		ZipFile zf = new ZipFile(zip);
		List<String> names = new ArrayList<String>();
		for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
			ZipEntry entry = e.nextElement();
			names.add(entry.getName());
		}
		// The entries must appear in the zip in the order of the lists.
		assertEquals(Arrays.asList("export/track.gpx", "export/points.csv"), names);
		// getSize is the uncompressed length, which must equal the 10000 bytes written.
		assertEquals(10000, zf.getEntry("export/track.gpx").getSize());
		zf.close();
		assertFalse(a.exists());
		assertFalse(b.exists());
	}

	@Test
	public void missingSourceGivesFailedAndKeepsSourcesWhenAsked() throws Exception {
		File a = file("keep.txt", 10);
		Feedback feedback = new Feedback();
		// The second source was never created, and with the flag false the existing source must
		// stay.
		new ZipPackerTask(feedback).start(Arrays.asList(a, new File(tmp.getRoot(), "missing.txt")),
				Arrays.asList(new File("keep.txt"), new File("missing.txt")),
				new File(tmp.getRoot(), "f.zip").getPath(), false);
		waitFor(feedback);

		assertEquals(ZipPackerResult.FAILED, feedback.result);
		assertTrue(a.exists());
	}

	@Test
	public void failedPackingKeepsSourcesThoughDeletionWasAsked() throws Exception {
		File a = file("track.shp", 10);
		Feedback feedback = new Feedback();
		// Here deletion is requested, yet the failed pack must still leave track.shp in place.
		new ZipPackerTask(feedback).start(Arrays.asList(a, new File(tmp.getRoot(), "missing.dbf")),
				Arrays.asList(new File("track.shp"), new File("missing.dbf")),
				new File(tmp.getRoot(), "g.zip").getPath(), true);
		waitFor(feedback);

		assertEquals(ZipPackerResult.FAILED, feedback.result);
		assertTrue(a.exists());
	}
}
