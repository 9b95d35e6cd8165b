/*
 * Checks which entries DropboxFilePickerAdapter keeps from a listing passed to addAll, and in what
 * order. Each test builds file entries with file(), reads the shown names back with names() in
 * adapter order, and compares them with a fixed list.
 */
package pl.com.norveno.android.libs.mlas.dropbox;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The Dropbox file list: folders first, then the files the import can take; a shapefile is listed
 * once, by its .shp, and only when its companion files are there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DropboxFilePickerAdapterTest {

	/**
	 * Shared by every test in the class and never reset; the pre-increment makes the first id
	 * "id:1" and keeps each id distinct.
	 */
	private static int id;

	private static FileMetadata file(String name) {
		// Dates, hash and size are fixed because the tests assert on names only.
		return new FileMetadata(name, "id:" + (++id), new Date(0), new Date(0), "0123456789abcdef", 1000);
	}

	private static List<String> names(DropboxFilePickerAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).getName());
		return names;
	}

	@Test
	public void foldersFirstAndCompleteShapefilesOnly() {
		DropboxFilePickerAdapter adapter = new DropboxFilePickerAdapter(RuntimeEnvironment.getApplication(),
				new String[]{"shp", "zip"}, true);
		// Worked case: drogi has .shx, .dbf and .prj and stays. Rowy lacks .shx and is dropped.
		// Oddzialy.SHP stays with an upper-case extension and no .prj. The companion files,
		// notatki.txt and the trailing folder all fall out of the expected order below.
		List<Metadata> listing = Arrays.<Metadata>asList(
				file("drogi.shp"), file("drogi.shx"), file("drogi.dbf"), file("drogi.prj"),
				file("rowy.shp"), file("rowy.dbf"), file("rowy.prj"),
				file("oddzialy.SHP"), file("oddzialy.shx"), file("oddzialy.dbf"),
				file("pakiet.zip"), file("notatki.txt"),
				new FolderMetadata("Projekty", "id:folder"));
		// Passed as a modifiable ArrayList rather than the fixed-size view that Arrays.asList
		// returns.
		adapter.addAll(new ArrayList<>(listing));
		assertEquals(Arrays.asList("Projekty", "drogi.shp", "oddzialy.SHP", "pakiet.zip"), names(adapter));
	}

	@Test
	public void foldersOnlyWhenFilesAreNotListed() {
		DropboxFilePickerAdapter adapter = new DropboxFilePickerAdapter(RuntimeEnvironment.getApplication(), null, false);
		adapter.addAll(new ArrayList<Metadata>(Arrays.<Metadata>asList(file("a.tif"), new FolderMetadata("B", "id:b"), new FolderMetadata("a", "id:a"))));
		// "a" comes before "B" although the input has "B" first and 'B' sorts before 'a' in plain
		// String order; a.tif is absent because files are not listed.
		assertEquals(Arrays.asList("a", "B"), names(adapter));
	}
}
