/*
 * Checks NewFilePickerDialog shown from a bare activity that implements its pick listener. The
 * test fills a temporary folder, saves it as the picker's last directory in shared preferences and
 * grants storage permissions, then asks for file picking limited to the tif and tiff extensions.
 * It reads the dialog's list, clicks a folder to open it and clicks a file, which must reach the
 * activity's onFilePicked and close the dialog.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app file picker: folders first, only files of the wanted kinds, a folder opens in
 * place and a file is handed to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewFilePickerDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records each picked file so the test can check what the dialog handed over; cancel does
	 * nothing.
	 */
	public static class HostActivity extends Activity implements NewFilePickerDialog.NewOnFilePickedListener {
		final List<File> picked = new ArrayList<File>();

		@Override
		public void onFilePicked(File file) {
			picked.add(file);
		}

		@Override
		public void onFilePickerCancel() {
		}
	}

	@Test
	public void listsFoldersThenWantedFilesOpensFolderAndPicksFile() throws Exception {
		File root = tmp.getRoot();
		File sub = new File(root, "rasters");
		sub.mkdirs();
		new File(root, "b.tif").createNewFile();
		new File(root, "A.TIFF").createNewFile();
		new File(root, "notes.txt").createNewFile();
		// The leading dot is expected to keep this file out of the list despite its .tif ending.
		new File(root, ".hidden.tif").createNewFile();
		new File(sub, "ortho.tif").createNewFile();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The picker opens in the directory saved under lastDirectory, here the temporary root.
		app.getSharedPreferences("pl.com.norveno.android.libs.commons.filepicker", Context.MODE_PRIVATE).edit()
				.putString("lastDirectory", root.getAbsolutePath()).commit();

		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		NewFilePickerDialog dialog = new NewFilePickerDialog();
		Bundle args = new Bundle();
		args.putInt(NewFilePickerDialog.PICKER_TYPE, NewFilePickerDialog.PICKER_TYPE_FILE);
		args.putStringArray(NewFilePickerDialog.FILTER_EXTENSION, new String[] { "tif", "tiff" });
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), "picker");
		// Running pending transactions and idling the main looper make the dialog's view and list
		// exist before they are read.
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();

		ListView files = (ListView) dialog.getView().findViewById(R.id.files);
		// Three rows: the rasters folder first, then A.TIFF and b.tif; notes.txt and the dot file
		// are left out, and the upper-case TIFF extension still matches.
		assertEquals(3, files.getAdapter().getCount());
		assertEquals(sub, files.getAdapter().getItem(0));
		assertEquals("A.TIFF", ((File) files.getAdapter().getItem(1)).getName());
		assertEquals("b.tif", ((File) files.getAdapter().getItem(2)).getName());

		// Clicking the folder row opens it in place, leaving only ortho.tif in the list.
		shadowOf(files).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, files.getAdapter().getCount());

		// Clicking the file row hands that file to the host activity and dismisses the dialog.
		shadowOf(files).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.picked.size());
		assertEquals(new File(sub, "ortho.tif"), activity.picked.get(0));
		assertFalse(dialog.isAdded());
	}
}
