/*
 * Robolectric tests of forest-info rules that need no main screen: row selection and colouring in
 * TableGridView, and how ORMLite models store dates. The grid tests build grids with grid, which
 * gives each one a one-column string adapter whose items are their own ids, and read that adapter
 * back through getAdapter. The date tests write each model through DatabaseOpenHelper into a
 * database from ForestDbFixture.create, read it back with savedAndReadBack and compare against a
 * fresh when().
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.*;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/** The rules the browser and the search rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForestInfoRulesTest {

	/**
	 * Each row is a single cell holding the string, and getItemId returns the string itself, so
	 * the tests select and colour rows by values such as "DRZEW"; mode goes straight to
	 * setRowColorMode.
	 */
	private static TableGridView grid(Context context, int mode) {
		TableGridView grid = new TableGridView(context);
		grid.setRowColorMode(mode);
		grid.new TableGridAdapter<String>(context) {
			@Override
			protected String[] prepareData(String data) {
				return new String[] { data };
			}

			@Override
			protected String getItemId(String data) {
				return data;
			}
		}.setColumns(new TableGridView.TableGridColumn[] { new TableGridView.TableGridColumn("kod", 50) });
		return grid;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void rowSelectionKeepsIdsColoursAndCheckedRowsInStep() {
		Context context = RuntimeEnvironment.getApplication();
		TableGridView master = grid(context, 1);
		TableGridView.TableGridAdapter<String> adapter = (TableGridView.TableGridAdapter<String>) master.getAdapter();
		// Positions follow the order of add: DRZEW 0, PODSZ 1, NALOT 2, which the checked-position
		// asserts rely on.
		adapter.add("DRZEW");
		adapter.add("PODSZ");
		adapter.add("NALOT");

		master.toggleRowSelection("DRZEW");
		master.toggleRowSelection("NALOT");
		assertEquals(2, master.getSelectedRows().size());
		// Each selected row gets its own colour, so two selected rows must map to different
		// values.
		assertNotEquals(master.getSelectedColors().get("DRZEW"), master.getSelectedColors().get("NALOT"));
		assertTrue(master.getCheckedItemPositions().get(0));
		assertFalse(master.getCheckedItemPositions().get(1));
		assertTrue(master.getCheckedItemPositions().get(2));

		// A second tap unselects; select-only never does.
		master.toggleRowSelection("DRZEW");
		// NALOT is already selected, so select-only leaves it so: after both calls only NALOT
		// remains, position 0 is unchecked and 2 stays checked.
		master.toggleRowSelectionSelected("NALOT");
		assertEquals(1, master.getSelectedRows().size());
		assertFalse(master.getSelectedColors().containsKey("DRZEW"));
		assertFalse(master.getCheckedItemPositions().get(0));
		assertTrue(master.getCheckedItemPositions().get(2));

		// A detail grid colours each row with the colour its id has in the master.
		TableGridView detail = grid(context, 2);
		TableGridView.TableGridAdapter<String> detailAdapter = (TableGridView.TableGridAdapter<String>) detail.getAdapter();
		detailAdapter.add("NALOT");
		detailAdapter.add("PODSZ");
		// The detail grid takes the master's id-to-colour map, which now holds only NALOT.
		detail.setSelectedColors(master.getSelectedColors());
		FrameLayout parent = new FrameLayout(context);
		int nalot = ((ColorDrawable) ((LinearLayout) detailAdapter.getView(0, null, parent)).getBackground()).getColor();
		int podsz = ((ColorDrawable) ((LinearLayout) detailAdapter.getView(1, null, parent)).getBackground()).getColor();
		// Masking with 0xffffff compares only the RGB bits, so a different alpha in the drawn
		// background does not fail it; PODSZ has no colour in the map, so its background colour is
		// 0.
		assertEquals(master.getSelectedColors().get("NALOT") & 0xffffff, nalot & 0xffffff);
		assertEquals(0, podsz);
	}

	@Test
	public void selectionTimestampIsStoredInTheFormatTheMapReads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = ForestDbFixture.create(context);
		DatabaseOpenHelper helper = new DatabaseOpenHelper(path, 16);
		Date when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-05-06 07:08:09.123");
		Dao<MlasSelection, Long> dao = helper.getDao(MlasSelection.class);
		MlasSelection selection = new MlasSelection("wydz_pol", "id_adres", 2180, when, "opis", "tab_forest_info_inventory", null);
		dao.create(selection);
		// A raw query skips ORMLite's conversion and sees the column as stored, which must be the
		// yyyy-MM-dd HH:mm:ss.SSS text; the DAO read after it must give back the same Date,
		// milliseconds included.
		Cursor c = helper.getSQLiteDatabase().rawQuery("SELECT selection_timestamp FROM mlas_selection WHERE selection_id = ?",
				new String[] { selection.getSelectionId().toString() });
		c.moveToFirst();
		assertEquals("2024-05-06 07:08:09.123", c.getString(0));
		c.close();
		assertEquals(when, dao.queryForId(selection.getSelectionId()).getSelectionTimestamp());
		helper.close();
	}

	/** Saves the row through ORMLite into a new fixture database and reads it back. */
	private static <T> T savedAndReadBack(Class<T> model, T row) throws Exception {
		// Each call starts from ForestDbFixture.create; get(0) takes the first row the DAO
		// returns, and the helper is closed in finally even when create or the query throws.
		DatabaseOpenHelper helper = new DatabaseOpenHelper(ForestDbFixture.create(RuntimeEnvironment.getApplication()), 16);
		try {
			Dao<T, ?> dao = helper.getDao(model);
			dao.create(row);
			return dao.queryForAll().get(0);
		} finally {
			helper.close();
		}
	}

	private static Date when() throws Exception {
		// Built fresh on each call; Date.equals compares milliseconds, so separate when() results
		// compare equal. It has whole-second precision, unlike the millisecond timestamp checked
		// above.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09");
	}

	@Test
	public void orderDateSetOnASalesOrderIsSavedAndCleared() throws Exception {
		COrdHead head = new COrdHead();
		head.setOrdDat(when());
		COrdHead saved = savedAndReadBack(COrdHead.class, head);
		assertEquals(when(), saved.getOrdDat());
		// Clearing is checked only on the object in memory; the null is not saved again.
		saved.setOrdDat(null);
		assertNull(saved.getOrdDat());
	}

	@Test
	public void datesSetOnAWoodReceiptAreSavedAndCleared() throws Exception {
		CWoodHead head = new CWoodHead();
		head.setOrigDocumentDat(when());
		head.setWoodDat(when());
		CWoodHead saved = savedAndReadBack(CWoodHead.class, head);
		assertEquals(when(), saved.getOrigDocumentDat());
		assertEquals(when(), saved.getWoodDat());
		saved.setOrigDocumentDat(null);
		assertNull(saved.getOrigDocumentDat());
	}

	@Test
	public void protocolDateSetOnAnInoutIsSaved() throws Exception {
		FInout inout = new FInout();
		inout.setProtDate(when());
		assertEquals(when(), savedAndReadBack(FInout.class, inout).getProtDate());
	}

	@Test
	public void insertAndUpdateDatesSetOnAnOrderSetAreSaved() throws Exception {
		// Insert and update dates both get when() and are checked one by one after the read-back.
		RnZestOdb set = new RnZestOdb();
		set.setInsDat(when());
		set.setUpdDat(when());
		RnZestOdb saved = savedAndReadBack(RnZestOdb.class, set);
		assertEquals(when(), saved.getInsDat());
		assertEquals(when(), saved.getUpdDat());
	}

	@Test
	public void quittanceDateSetOnAQuittanceIsSavedAndCleared() throws Exception {
		CQuittHead head = new CQuittHead();
		head.setQuittDat(when());
		CQuittHead saved = savedAndReadBack(CQuittHead.class, head);
		assertEquals(when(), saved.getQuittDat());
		saved.setQuittDat(null);
		assertNull(saved.getQuittDat());
	}

	@Test
	public void quittanceDateSetOnAWoodPositionIsSaved() throws Exception {
		CWoodPos pos = new CWoodPos();
		pos.setQuittDat(when());
		assertEquals(when(), savedAndReadBack(CWoodPos.class, pos).getQuittDat());
	}

	@Test
	public void insertAndUpdateDatesSetOnAnOrderAreSaved() throws Exception {
		RnZlcOdb order = new RnZlcOdb();
		order.setInsDat(when());
		order.setUpdDat(when());
		RnZlcOdb saved = savedAndReadBack(RnZlcOdb.class, order);
		assertEquals(when(), saved.getInsDat());
		assertEquals(when(), saved.getUpdDat());
	}

	@Test
	public void bookingDateSetOnACostEntryIsSaved() throws Exception {
		ACostEntry entry = new ACostEntry();
		entry.setBookingDat(when());
		assertEquals(when(), savedAndReadBack(ACostEntry.class, entry).getBookingDat());
	}

	@Test
	public void entryAndCorrectionDatesSetOnAnEstimateDescriptionAreSaved() throws Exception {
		AcOpispow description = new AcOpispow();
		// Entry and correction dates are set to the same value and each compared after the row
		// comes back.
		description.setDatWprow(when());
		description.setDatKor(when());
		AcOpispow saved = savedAndReadBack(AcOpispow.class, description);
		assertEquals(when(), saved.getDatWprow());
		assertEquals(when(), saved.getDatKor());
	}

	@Test
	public void inspectionDateSetOnAPlanInspectionIsSaved() throws Exception {
		FPlanInspection inspection = new FPlanInspection();
		inspection.setInspDate(when());
		assertEquals(when(), savedAndReadBack(FPlanInspection.class, inspection).getInspDate());
	}
}
