/*
 * Drives the note screens in Robolectric, as a user would, and checks what the notes database
 * holds afterwards. Each test starts from a freshly opened project. Notes are either typed into an
 * editor activity or inserted straight through NotesDatabase. They are then read back through the
 * list activity, the filter activity, the export queries, the export task or the existence check.
 * Editors save off the main thread, so every editor test clicks save and then idles the main
 * looper until the activity finishes before it asserts anything.
 */
package pl.com.jalrovia;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import pl.com.jalrovia.activities.EstimationNoteActivity;
import pl.com.jalrovia.activities.StorageNoteActivity;
import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.jalrovia.sync.models.NoteModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notes written in an editor, then listed and filtered; storage notes written per pile.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotesListTest {
    private Application app;

    @Before
    public void setUp() {
        // Each test gets the Robolectric application and opens the shared test project on it, so
        // NotesDatabase and the editors find the same notes store.
        app = RuntimeEnvironment.getApplication();
        NotesTestSupport.openProject(app);
    }

    /**
     * Types the text into a new note editor bound to the given forest address and saves it. The
     * helper returns only once the editor is finishing, which here means the save has completed.
     */
    private void writeNote(String address, String text) throws Exception {
        Intent intent = new Intent(app, TaksacjaNoteActivity.class).putExtra("addressForest", address);
        final TaksacjaNoteActivity editor = Robolectric.buildActivity(TaksacjaNoteActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText(text);
        editor.findViewById(R.id.bNoteSave).performClick();
        // Saving runs on other threads, so the editor's finishing state is polled while the main
        // looper is idled; asserting right after the click would see no note yet.
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return editor.isFinishing();
            }
        });
    }

    /**
     * The list needs a forest database path, so a fresh one holding a single forest range is built
     * for each call and passed as "dbPath".
     */
    private AllNotes openList() {
        Intent intent = new Intent(app, AllNotes.class).putExtra("dbPath", NotesTestSupport.forestDb(app));
        return Robolectric.buildActivity(AllNotes.class, intent).setup().get();
    }

    /**
     * Walks every adapter position and casts each item to NoteItem, so the list's contents can be
     * compared as plain text after each filtering step.
     */
    private static ArrayList<String> texts(AllNotes list) {
        ListView view = list.getListView();
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            result.add(((NoteItem) view.getAdapter().getItem(i)).getNoteText());
        }
        return result;
    }

    @Test
    public void noteSavedInEditorShowsInListAndFilters() throws Exception {
        writeNote(NotesTestSupport.ADDRESS_1, "Uszkodzone ogrodzenie");
        writeNote(NotesTestSupport.ADDRESS_2, "Wiatrołom");

        AllNotes list = openList();
        // Both notes written above are listed while no filter is set.
        assertEquals(2, texts(list).size());
        assertTrue(texts(list).contains("Uszkodzone ogrodzenie"));

        // Action dialog → filter: section 124 leaves the note of the second address only.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.forestinfo_notes_list_settings));
        // The first action in the dialog starts the filter screen for a result; the started intent
        // is captured here and replayed into a real Filtr activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Filtr.class.getName(), filterIntent.getComponent().getClassName());
        Filtr filter = Robolectric.buildActivity(Filtr.class, filterIntent).setup().get();
        ((EditText) filter.findViewById(R.id.etFiltrSection)).setText("124");
        filter.findViewById(R.id.bSaveFiltrGeneral).performClick();
        assertTrue(filter.isFinishing());
        // Hands the filter's result code and intent back to the list, just as the framework would,
        // so the list applies the section filter and rebuilds its adapter.
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        assertEquals(1, texts(list).size());
        assertEquals("Wiatrołom", texts(list).get(0));
    }

    @Test
    public void filterSurvivesRotationWithTheDatePickerOpen() {
        // The date-from field is clicked to open the date picker before the activity is recreated,
        // as on a rotation.
        org.robolectric.android.controller.ActivityController<Filtr> filter =
                Robolectric.buildActivity(Filtr.class, new Intent(app, Filtr.class)).setup();
        filter.get().findViewById(R.id.tvFiltrGeneralDateFrom).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        filter.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After recreation no fragment is left under the "DatePicker" tag; recreation must also
        // not throw while the picker is open.
        assertEquals(null, filter.get().getSupportFragmentManager().findFragmentByTag("DatePicker"));
    }

    @Test
    public void dateDialogSurvivesRotation() {
        // Tests MyDatePicker alone on a plain activity with the framework fragment manager,
        // recreating the host while the dialog is showing.
        org.robolectric.android.controller.ActivityController<android.app.Activity> host =
                Robolectric.buildActivity(android.app.Activity.class).setup();
        new MyDatePicker(new android.widget.TextView(host.get())).show(host.get().getFragmentManager(), "MyDatePicker");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        host.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, host.get().getFragmentManager().findFragmentByTag("MyDatePicker"));
    }

    @Test
    public void noteAddedAtNoonAndNoteWithoutControlDateAreExported() throws Exception {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        try {
            // The add date is given with a time of day, so the read-back below can check that the
            // time is kept and not only the date.
            db.addNoteToStorage(NotesTestSupport.ADDRESS_1, "Stos przy drodze", "2026-05-04", "", "2026-05-04 12:30:00",
                    null, null, null, "W1", "R1", "01", 10.5f, 10.5f, "WC0", true, null);
            // The note is read back through the export query for type 3. The hour and minute must
            // come out as 12 and 30, the values in the stored text.
            NoteModel noon = db.getNotesForExport(3, 0).get(0);
            Calendar added = Calendar.getInstance();
            added.setTime(noon.getNoteAddDate());
            assertEquals(12, added.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, added.get(Calendar.MINUTE));

            // A note without a control date, selected alone for the export.
            db.addNoteToOpisTaksacyjny(NotesTestSupport.ADDRESS_2, "Wiatrołom", null, "", true, null);
            // Export by an id list contains no assertion. The test passes as long as selecting a
            // note whose control date is null does not throw.
            int id = db.getNotesForExport(1, 0).get(0).getNoteID();
            db.getNotesForExport(new ArrayList<>(Collections.singletonList(id)), 2);
        } finally {
            db.close();
        }
    }

    @Test
    public void noteOfAShortForestAddressIsExportedWithTheHeader() throws Exception {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // The address holds only the first two segments, unlike the full addresses used elsewhere,
        // and export must still cope with it.
        db.addNoteToOpisTaksacyjny("12-34", "Granica nadleśnictwa", "2026-05-04", "", true, null);
        int id = db.getNotesForExport(1, 0).get(0).getNoteID();
        db.close();
        ExportAsyncTask task = new ExportAsyncTask(Robolectric.setupActivity(android.app.Activity.class), "short.xls",
                new ArrayList<>(Collections.singletonList(id)), 0, true, false, 2, "", false);
        // doInBackground is called directly on the test thread, so the export's result can be
        // checked synchronously.
        assertEquals(ExportResult.SUCCESS, task.doInBackground());
    }

    @Test
    public void estimationNoteEditedFromTheListIsSavedAsANote() throws Exception {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // The estimation note is stored and then found again by the export query with type 8, the
        // same type the list passes to the editor.
        db.addNoteToEstimation(NotesTestSupport.ADDRESS_1, "Posusz", "2026-06-01", "", "U", "CW-P", 2026, 5, true, null);
        int id = db.getNotesForExport(8, 0).get(0).getNoteID();
        db.close();

        // opened as the list opens it: the note's id and stored type
        Intent intent = new Intent(app, EstimationNoteActivity.class).putExtra("noteId", id).putExtra("noteType", 8);
        // The editor loads the stored note by id and saves it unchanged. The check below confirms
        // the saved note keeps type 8.
        final EstimationNoteActivity editor = Robolectric.buildActivity(EstimationNoteActivity.class, intent).setup().get();
        editor.findViewById(R.id.bNoteSave).performClick();
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return editor.isFinishing();
            }
        });

        db.open();
        try {
            assertEquals(8, db.getNoteDetails(id).getNoteType());
        } finally {
            db.close();
        }
    }

    @Test
    public void storageNoteIsWrittenForEachPileStillOnStock() throws Exception {
        // A nanoTime suffix gives each run its own forest file, so tables created by an earlier
        // run cannot collide with these.
        File file = new File(app.getCacheDir(), "wood-" + System.nanoTime() + ".sqlite");
        SQLiteDatabase forest = SQLiteDatabase.openOrCreateDatabase(file, null);
        forest.execSQL("CREATE TABLE c_wood_head (stock_nr TEXT, orig_document_nr TEXT, plan_pos INTEGER, arodes_int_num INTEGER)");
        forest.execSQL("CREATE TABLE c_wood_pos (stock_nr TEXT, sub_stock_nr TEXT, begin_qty REAL, stock_qty REAL, art_nr TEXT)");
        forest.execSQL("CREATE TABLE f_object_measures (plan_pos INTEGER, plan_type_cd TEXT, measure_cd TEXT, object_ref INTEGER)");
        forest.execSQL("INSERT INTO c_wood_head VALUES ('W1', 'R1', 2026000123456, 1)");
        // There are three piles in one stock. Pile 02 has a stock quantity of 0, and piles 01 and
        // 03 still hold wood.
        forest.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '01', 10.5, 10.5, 'WC0'), ('W1', '02', 8, 0, 'WC0'), ('W1', '03', 4.25, 4.25, 'S2A')");
        forest.execSQL("INSERT INTO f_object_measures VALUES (2026000123456, 'U', 'CW-P', 1)");
        forest.close();

        Intent intent = new Intent(app, StorageNoteActivity.class).putExtra("addressForest", NotesTestSupport.ADDRESS_1)
                .putExtra("arodes_int_num", 1).putExtra("dbPath", file.getPath()).putExtra("ROD", "R1").putExtra("WOD", "W1")
                .putExtra("stockOption", "STOCK").putExtra("stockMode", "WOD");
        final StorageNoteActivity editor = Robolectric.buildActivity(StorageNoteActivity.class, intent).setup().get();
        // The editor reads plan_pos through the measure row. The expected value is the stored
        // number with its first four digits dropped, and the plan type comes from the same row.
        assertEquals("000123456", editor.getPlanPos());
        assertEquals("U", editor.getPlanType());
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText("Stos niezgodny z wykazem");
        editor.findViewById(R.id.bNoteSave).performClick();
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return editor.isFinishing();
            }
        });

        NotesDatabase db = new NotesDatabase(app);
        db.open();
        try {
            // One note exists for each pile with stock left, 01 and 03. Pile 02, with zero stock,
            // gets none.
            assertTrue(db.isNoteExist("W1", "01"));
            assertFalse(db.isNoteExist("W1", "02"));
            assertTrue(db.isNoteExist("W1", "03"));
        } finally {
            db.close();
        }
    }
}
