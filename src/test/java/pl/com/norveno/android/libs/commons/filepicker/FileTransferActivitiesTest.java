/*
 * Drives the two URI transfer activities under Robolectric. Each test puts a source and a
 * destination into the launch intent under the base activity's keys and builds the activity
 * through its full startup. It then pumps the main looper until the activity finishes, because the
 * result is posted back from the copy. The download direction reads a file Uri into a local path
 * and returns that path as a File extra. The upload direction writes a local file to a content Uri
 * and removes the source. A source that does not exist must end the activity with RESULT_CANCELED.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Storage Access Framework transfers: a picked file is copied into the app, and an app file is
 * copied to the place picked for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileTransferActivitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes size bytes whose values count up and wrap every 256, since write(int) keeps only the
	 * low 8 bits. A 40000-byte file therefore holds about 156 cycles, so a truncated or shifted
	 * copy fails the byte comparison.
	 */
	private File file(File dir, String name, int size) throws IOException {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < size; i++) {
			out.write(i);
		}
		out.close();
		return f;
	}

	/**
	 * Polls for up to 10 seconds. Each round idles the main looper so posted results run, then
	 * sleeps 10 ms so the worker can progress. It returns silently on timeout, so a hung transfer
	 * shows up as a wrong result code in the assertions that follow.
	 */
	private static void waitUntilFinishing(Activity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadCopiesThePickedFileAndReturnsIt() throws Exception {
		File source = file(tmp.getRoot(), "project.zip", 40000);
		// The cache/sub folders do not exist yet, so the download must create the destination's
		// parent directories.
		File destination = new File(tmp.getRoot(), "cache/sub/project.zip");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadFileFromUriActivity.class);
		intent.putExtra(TransferFileByUriBaseActivity.SOURCE_KEY, Uri.fromFile(source));
		intent.putExtra(TransferFileByUriBaseActivity.DESTINATION_KEY, destination.getAbsolutePath());

		DownloadFileFromUriActivity activity = Robolectric.buildActivity(DownloadFileFromUriActivity.class, intent).setup().get();
		waitUntilFinishing(activity);

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The extra is compared with File.equals, so the activity must return the same absolute
		// path it was given.
		assertEquals(destination, shadow.getResultIntent().getSerializableExtra(DownloadFileFromUriActivity.DOWNLOADED_FILE_RESULT_KEY));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(destination.toPath()));
	}

	@Test
	public void uploadWritesToThePickedPlaceAndDropsTheCachedSource() throws Exception {
		// The source lies in the app's external cache, and the test expects it to be gone after
		// the upload.
		File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
		cache.mkdirs();
		File source = file(cache, "export.zip", 5000);
		byte[] expected = Files.readAllBytes(source.toPath());
		Uri target = Uri.parse("content://documents.test/document/picked.zip");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The content resolver shadow hands this stream to any writer of the target Uri, so
		// written collects exactly the bytes the activity sent.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(target, written);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadFileToUriActivity.class);
		intent.putExtra(TransferFileByUriBaseActivity.SOURCE_KEY, source.getAbsolutePath());
		intent.putExtra(TransferFileByUriBaseActivity.DESTINATION_KEY, target);

		UploadFileToUriActivity activity = Robolectric.buildActivity(UploadFileToUriActivity.class, intent).setup().get();
		waitUntilFinishing(activity);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(expected, written.toByteArray());
		assertFalse(source.exists());
	}

	@Test
	public void missingSourceEndsCancelled() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadFileToUriActivity.class);
		// This file is never created, so the activity has nothing to read.
		intent.putExtra(TransferFileByUriBaseActivity.SOURCE_KEY, new File(tmp.getRoot(), "none.zip").getAbsolutePath());
		intent.putExtra(TransferFileByUriBaseActivity.DESTINATION_KEY, Uri.parse("content://documents.test/document/x.zip"));

		UploadFileToUriActivity activity = Robolectric.buildActivity(UploadFileToUriActivity.class, intent).setup().get();
		waitUntilFinishing(activity);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
