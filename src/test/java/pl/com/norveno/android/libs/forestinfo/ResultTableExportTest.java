/*
 * Tests the result table dialog of a search and its XLS export, read back with JXL. Each test
 * first stores a NEW D-STAN selection with ForestInfoSearchTest.search. exportTwoRows then shows
 * the table, waits for its two rows and presses save, which writes one file under the activity's
 * external cache and opens a file picker. The tests open that file and check the header and row
 * cells, including a subarea whose area is NULL.
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.SearchResult;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/** The result table of a search and its XLS export. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResultTableExportTest {

	/** Shows the result table of the search, with its two rows, and saves it; the save then offers the file. */
	private static Activity exportTwoRows(String dbPath) throws InterruptedException {
		// A plain Activity hosts the dialog fragment. The table reads its rows from the database
		// at the path it is given.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ResultTableFragment table = new ResultTableFragment();
		table.setDataDbPath(dbPath);
		table.show(activity.getFragmentManager(), "result_table");
		// Rows load asynchronously, so the poll waits until the dialog exists and its grid holds
		// both subareas.
		ForestInfoActivityTest.waitFor(new ForestInfoActivityTest.Condition() {
			public boolean holds() {
				return table.getDialog() != null
						&& ((TableGridView) table.getDialog().findViewById(R.id.forestinfo_search_result_table)).getCount() == 2;
			}
		});
		assertEquals(2, ((TableGridView) table.getDialog().findViewById(R.id.forestinfo_search_result_table)).getCount());

		table.getDialog().findViewById(R.id.result_save_button).performClick();
		// Saving ends by adding a fragment tagged filePickerDialogFragment. The file is expected
		// on disk once that fragment appears.
		ForestInfoActivityTest.waitFor(new ForestInfoActivityTest.Condition() {
			public boolean holds() {
				return activity.getFragmentManager().findFragmentByTag("filePickerDialogFragment") != null;
			}
		});
		assertNotNull(activity.getFragmentManager().findFragmentByTag("filePickerDialogFragment"));
		return activity;
	}

	@Test
	public void exportWritesTheSelectedSubareasToAReadableSheet() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String dbPath = ForestDbFixture.create(context);
		ForestInfoSearchTest.search(context, dbPath, SearchResult.NEW, "areaType", "=\"D-STAN\"", null);

		Activity activity = exportTwoRows(dbPath);
		// Exactly one file must be in TemporaryExcelFiles, named Wyszukiwanie_*.xls.
		File dir = new File(activity.getExternalCacheDir(), "TemporaryExcelFiles");
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("Wyszukiwanie_") && files[0].getName().endsWith(".xls"));

		Workbook workbook = Workbook.getWorkbook(files[0]);
		Sheet sheet = workbook.getSheet(0);
		assertEquals(context.getString(R.string.forestinfo_search_result_dialog_title), sheet.getName());
		// JXL's getCell takes the column first and the row second. Row 3 is the header; rows 4 and
		// 5 are subareas 1 and 2 with address, area type and area, the area as a number cell. The
		// sheet has six rows in all.
		assertEquals(context.getString(R.string.forestinfo_search_result_address_forest), sheet.getCell(0, 3).getContents());
		assertEquals(ForestDbFixture.ADDRESS_1, sheet.getCell(0, 4).getContents());
		assertEquals("D-STAN", sheet.getCell(1, 4).getContents());
		assertEquals(2.51, ((NumberCell) sheet.getCell(2, 4)).getValue(), 0.001);
		assertEquals(ForestDbFixture.ADDRESS_2, sheet.getCell(0, 5).getContents());
		assertEquals(1.2, ((NumberCell) sheet.getCell(2, 5)).getValue(), 0.001);
		assertEquals(6, sheet.getRows());
		workbook.close();
	}

	@Test
	public void subareaWithoutAnAreaIsExportedWithAnEmptyAreaCell() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The extra statement runs while the fixture is built and clears the area of subarea 2
		// before the search.
		String dbPath = ForestDbFixture.create(context,
				"UPDATE f_subarea SET sub_area = NULL WHERE arodes_int_num = 2");
		ForestInfoSearchTest.search(context, dbPath, SearchResult.NEW, "areaType", "=\"D-STAN\"", null);

		Activity activity = exportTwoRows(dbPath);

		Workbook workbook = Workbook.getWorkbook(new File(activity.getExternalCacheDir(), "TemporaryExcelFiles").listFiles()[0]);
		Sheet sheet = workbook.getSheet(0);
		assertEquals(2.51, ((NumberCell) sheet.getCell(2, 4)).getValue(), 0.001);
		assertEquals(ForestDbFixture.ADDRESS_2, sheet.getCell(0, 5).getContents());
		// Subarea 2 still gets its row and its address, but the area cell has empty contents
		// instead of a number.
		assertEquals("", sheet.getCell(2, 5).getContents());
		workbook.close();
	}
}
