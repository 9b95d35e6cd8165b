package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.settings.SettingsAdapterItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notes list as a person reaches it: main screen, settings, the notes row, its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotesFromStartTest {

    @Before
    public void setUp() throws Exception {
        AppStart.freshStart();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main screen → settings → notes row → the notes dialog's item, which opens a list. */
    private static Intent notesDialogItem(int item) {
        MLasProMainActivity main = Robolectric.buildActivity(MLasProMainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(pl.com.norveno.android.libs.mlas.R.id.map_menu_settings);
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        ListView rows = settings.findViewById(pl.com.norveno.android.libs.mlas.R.id.settings_list);
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SettingsAdapterItem) adapter.getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.NOTES_SETTINGS) {
                rows.performItemClick(adapter.getView(i, null, rows), i, i);
            }
        }
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void notesRowOfTheSettingsListsTheNotesSavedInTheForestData() throws Exception {
        Intent editorIntent = new Intent(RuntimeEnvironment.getApplication(), TaksacjaNoteActivity.class)
                .putExtra("addressForest", NotesTestSupport.ADDRESS_1);
        final TaksacjaNoteActivity editor = Robolectric.buildActivity(TaksacjaNoteActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText("Złamany szlaban");
        editor.findViewById(R.id.bNoteSave).performClick();
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return editor.isFinishing();
            }
        });

        Intent listIntent = notesDialogItem(0);
        assertEquals(AllNotes.class.getName(), listIntent.getComponent().getClassName());
        AllNotes list = Robolectric.buildActivity(AllNotes.class, listIntent).setup().get();
        idle();
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("Złamany szlaban", ((NoteItem) list.getListView().getAdapter().getItem(0)).getNoteText());
        list.finish();
    }

    @Test
    public void recommendationsItemOpensTheRecommendationsReceived() throws Exception {
        Intent listIntent = notesDialogItem(1);
        assertEquals(RecommendationsActivity.class.getName(), listIntent.getComponent().getClassName());
        RecommendationsActivity list = Robolectric.buildActivity(RecommendationsActivity.class, listIntent).setup().get();
        idle();
        assertEquals(0, list.getListView().getAdapter().getCount());
    }
}
