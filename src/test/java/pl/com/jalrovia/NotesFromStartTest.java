/*
 * End-to-end Robolectric tests that reach each notes feature the way a user does: from the main
 * screen, through settings, to the notes row and its dialog. notesDialogItem drives that path and
 * returns the intent the chosen dialog item starts; open builds the target screen from it. Child
 * screens are built from captured intents, and returnResult feeds their results back to the parent
 * by hand. idle runs queued main-looper work, and NotesTestSupport.waitFor polls for work that
 * finishes in the background. Data is written straight into NotesDatabase or the forest
 * AMLDatabase before the screens read it.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import pl.com.jalrovia.activities.CompilationNoteActivity;
import pl.com.jalrovia.activities.PlanNoteActivity;
import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.jalrovia.sync.NotesSyncActivity;
import pl.com.jalrovia.sync.NotesMismatchDialog;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.encryption.NotesEncryptor;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKeys;
import pl.com.jalrovia.sync.models.UserDetails;
import pl.com.jalrovia.sync.models.UserModel;
import standin.notes.NotesServerStandIn;
import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.dialogs.SaveEncryptionKeyDialog;
import pl.com.jalrovia.sync.services.FcmTokenRegistrationService;
import pl.com.jalrovia.sync.services.NotesSynchronizationService;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.commons.filepicker.UploadFileToUriActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.zalneren.Statistics;
import pl.com.zalneren.StorageFilterActivity;
import pl.com.zalneren.StorageItem;
import pl.com.zalneren.StorageList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notes list as a person reaches it: main screen, settings, the notes row, its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotesFromStartTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the application that AppStart.freshStart returns. Helpers that
        // open databases or preferences use this instance.
        app = AppStart.freshStart();
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, so dialogs, list loads and results
        // they queue are done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main screen → settings → notes row → the notes dialog's item, which opens a list. */
    private static Intent notesDialogItem(int item) throws InterruptedException {
        // setup() carries the activity through create, start and resume, so its menu and map are
        // live.
        MLasProMainActivity main = Robolectric.buildActivity(MLasProMainActivity.class).setup().get();
        idle();
        // the map loads the project's databases in the background; the tests write to them after this
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls the AsyncTask pool every 25 ms, up to 800 times (about 20 s), until no task is
        // active or queued. When the limit is reached the loop simply ends, without a failure.
        for (int i = 0; i < 800 && (background.getActiveCount() > 0 || !background.getQueue().isEmpty()); i++) {
            Thread.sleep(25);
        }
        // Settings is started for result. The recorded intent is what builds the settings screen,
        // since Robolectric records started activities instead of launching them.
        shadowOf(main).clickMenuItem(pl.com.norveno.android.libs.mlas.R.id.map_menu_settings);
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        ListView rows = settings.findViewById(pl.com.norveno.android.libs.mlas.R.id.settings_list);
        ListAdapter adapter = rows.getAdapter();
        // Every row whose item id is NOTES_SETTINGS is clicked. The loop does not stop at the
        // first match.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SettingsAdapterItem) adapter.getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.NOTES_SETTINGS) {
                rows.performItemClick(adapter.getView(i, null, rows), i, i);
            }
        }
        idle();
        // Dialog item indexes, as the tests assert them: 0 opens AllNotes, 1
        // RecommendationsActivity, 2 Status, 3 AddTemplate, 4 StorageList.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
        // Takes and consumes the next intent started from settings. Tests check its component
        // before building the screen.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void notesRowOfTheSettingsListsTheNotesSavedInTheForestData() throws Exception {
        Intent editorIntent = new Intent(RuntimeEnvironment.getApplication(), TaksacjaNoteActivity.class)
                .putExtra("addressForest", NotesTestSupport.ADDRESS_1);
        final TaksacjaNoteActivity editor = Robolectric.buildActivity(TaksacjaNoteActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText("Złamany szlaban");
        editor.findViewById(R.id.bNoteSave).performClick();
        // Saving ends by finishing the editor. Waiting for that makes sure the note is stored
        // before the list reads the database.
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
        // The note just saved must be the list's only row.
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
        // A fresh start has no recommendations, so the list is empty.
        assertEquals(0, list.getListView().getAdapter().getCount());
        // its sync command opens the sync screen under the recommendations' name
        shadowOf(list).clickMenuItem(R.id.forestinfo_sync_notes_btn);
        idle();
        // The sync command is expected to start RecommendationsSyncActivity for result.
        assertEquals(pl.com.jalrovia.sync.RecommendationsSyncActivity.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
    @Test
    public void realizationSavedInARecommendationsDetailsShowsOnItsRowBackOnTheList() throws Exception {
        // The device's owner is 5. The UPDATE below gives the note owner 7, so it differs from the
        // device's own id.
        NoteSettingsPersister.setNotesOwnerID(app, 5);
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToOpisTaksacyjny(NotesTestSupport.ADDRESS_1, "Wyciąć posusz",
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "", false, "2027-01-15");
        // a recommendation received from another user
        db.getSqlDB().execSQL("UPDATE " + NotesDatabase.DATABASE_TABLE_NOTE + " SET " + NotesDatabase.NOTE_OWNER_ID + " = 7");
        db.close();
        RecommendationsActivity list = open(RecommendationsActivity.class, notesDialogItem(1));
        ListView rows = list.getListView();
        // A fresh row view is built for position 0, and its info icon is clicked. That starts the
        // details screen for result.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ivListInfo).performClick();
        Intent detailsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        RecommendationDetails details = open(RecommendationDetails.class, detailsIntent);
        ((TextView) details.findViewById(R.id.tvRecommendationRealizationDate)).setText("2027-01-10");
        details.findViewById(R.id.bRecommendationSave).performClick();
        // Once the result is delivered, the same ListView's adapter is read again to see the saved
        // realization date.
        returnResult(list, detailsIntent, details);

        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("2027-01-10", ((NoteItem) rows.getAdapter().getItem(0)).getRealizationDateText());
        android.widget.ImageView icon = rows.getAdapter().getView(0, null, rows).findViewById(R.id.ivlistIcon);
        // createdFromResId shows which drawable the row's icon was built from. After the
        // realization it must be the opened envelope.
        assertEquals(R.drawable.note_envelope_opened, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** "Edytuj" from the first row's pop-up menu: the editor's intent. */
    private static Intent editFirstNote(AllNotes list) {
        ListView rows = list.getListView();
        // The long-click listener is called directly with a newly built row view for position 0.
        // It shows a PopupMenu, which ShadowPopupMenu records as the latest one.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener gets the "edit" item, which starts the matching editor for
        // result.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuItemEditNote));
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private static AllNotes openNotesList() throws InterruptedException {
        AllNotes list = Robolectric.buildActivity(AllNotes.class, notesDialogItem(0)).setup().get();
        idle();
        return list;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checking the target first makes a wrong screen fail with both class names, instead of
        // with a failure inside the wrong activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static void waitUntilFinishing(final Activity activity) throws Exception {
        // For screens that finish only after background work, such as saves, sync or uploads.
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        });
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void returnResult(Activity parent, Intent started, Activity child) {
        // Calls the parent's result handling with the child's recorded code and intent. idle then
        // runs the UI updates it posts.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private void addRecommendation(String text) {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // The recommendation is stored at ADDRESS_1 with fixed dates. Its owner is left as stored.
        db.addNoteToOpisTaksacyjny(NotesTestSupport.ADDRESS_1, text, "2026-12-01", "", false, "2027-01-15");
        db.close();
    }

    @Test
    public void syncAsksToConfirmTheDispatchThenStopsAtTheRefusedLicence() throws Exception {
        addRecommendation("Uprzątnąć gałęzie");
        AllNotes list = openNotesList();
        NotesSynchronizationService service = Robolectric.buildService(NotesSynchronizationService.class).create().get();
        // The service is built in the test. Any bindService for this intent then gets its binder,
        // so the list's sync binds to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NotesSynchronizationService.class),
                new ComponentName(app, NotesSynchronizationService.class), service.onBind(null));

        shadowOf(list).clickMenuItem(R.id.forestinfo_sync_notes_btn);
        idle();
        // With a note to send, the sync command first shows the dispatch confirmation. Its OK
        // button starts the sync screen for result.
        DialogFragment confirmation = (DialogFragment) list.getFragmentManager().findFragmentByTag(DispatchConfirmationDialog.TAG);
        confirmation.getView().findViewById(R.id.ok).performClick();
        Intent syncIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<NotesSyncActivity> sync = Robolectric.buildActivity(NotesSyncActivity.class, syncIntent).setup();
        // The sync screen ends by itself once the login fails. Its result is then handed back to
        // the list.
        waitUntilFinishing(sync.get());
        returnResult(list, syncIntent, sync.get());

        // the app holds no licence (the licence server refused it): the notes server turns the login down
        assertEquals(app.getString(R.string.notes_sync_login_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // with no session there is no FCM token registration either
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertNotEquals(FcmTokenRegistrationService.class.getName(), started.getComponent().getClassName());
        }
        // Takes the sync screen and the service down in lifecycle order, so no binding or thread
        // outlives the test.
        sync.pause().stop().destroy();
        service.onDestroy();
    }

    @Test
    public void noteEditedOnTheServerIsOfferedAndReplacedOnSync() throws Exception {
        // The local server listens on the port of the configured sync address, so the app reaches
        // it without other changes. The finally block stops it.
        NotesServerStandIn server = new NotesServerStandIn().start(new java.net.URL(app.getString(R.string.note_sync_server_address)).getPort());
        try {
            // keys[0] is the private key and keys[1] the public one, as the key backup test
            // confirms.
            String[] keys = NoteEncryptionHelper.generateKeyPair();
            NoteSettingsPersister.setKeys(app, keys[0], keys[1]);
            // commit() writes the preference synchronously, before any screen reads it.
            app.getSharedPreferences("encryption_preferences_key", 0).edit().putBoolean("encryption_key_question", false).commit();
            // Server user 7 holds licence LIC-A and the device's public key. Keys encrypted for
            // user 7 can therefore be opened with the stored private key.
            server.addUser(7, "LIC-A", "Jan Nowak", "12-34").publicKey = keys[1];
            // a colleague's recommendation received earlier, which she has since edited on the server
            NoteModel received = new NoteModel();
            received.setNoteUuid("u-colleague");
            received.setAddressForest(NotesTestSupport.ADDRESS_1);
            received.setNoteText("Odnowić oznakowanie");
            received.setNoteType(9);
            received.setCheckDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-11-14"));
            received.setNoteUserType("Do kontroli");
            received.setNoteAddDate(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-11-14 10:00:00"));
            received.setNoteOwner(8);
            received.setNoteOwnerName("Anna Kowal");
            NotesDatabase db = new NotesDatabase(app);
            db.open();
            // The local copy keeps the original text. The edit below exists only in the server's
            // copy.
            db.addNotes(new NoteModel[]{received}, false);
            db.close();
            // The server copy gets the longer text, so the two versions differ.
            received.setNoteText("Odnowić oznakowanie i tablicę");
            UserDetails me = new UserDetails();
            me.setAddressForest(java.util.Collections.singletonList("12-34"));
            me.setPublicKey(keys[1]);
            UserModel recipient = new UserModel();
            recipient.setId(7);
            recipient.setUserDetails(me);
            // Encrypts the edited note for recipient 7 alone. The single result carries the note
            // and that recipient's key.
            NoteWithKeys edited = NotesEncryptor.encrypt(java.util.Collections.singletonList(received),
                    java.util.Collections.singletonList(recipient)).get(0);
            // Publishes the note as owned by user 8, with its encrypted key for user 7.
            server.putNote(((com.fasterxml.jackson.databind.node.ObjectNode) new com.fasterxml.jackson.databind.ObjectMapper()
                    .valueToTree(edited.getNote())).put("noteOwner", 8).put("noteOwnerName", "Anna Kowal"), 8, java.util.Collections.singletonMap(7L, edited.getRecipients().get(0).getEncryptionKey()));

            // no launcher in the tree hands the list a notes-server licence: given here as a licensed launcher would
            AllNotes list = Robolectric.buildActivity(AllNotes.class, notesDialogItem(0).putExtra("licence", "LIC-A")).setup().get();
            idle();
            NotesSynchronizationService service = Robolectric.buildService(NotesSynchronizationService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NotesSynchronizationService.class),
                    new ComponentName(app, NotesSynchronizationService.class), service.onBind(null));
            shadowOf(list).clickMenuItem(R.id.forestinfo_sync_notes_btn);
            idle();
            Intent syncIntent = shadowOf(list).getNextStartedActivityForResult().intent;
            // the system hands the screen's start (with its licence) to the service before the bind connects
            service.onStartCommand(new Intent().putExtra("serviceStartOption", SynchronizationStartParam.SYNCHRONIZE)
                    .putExtra("notesLicenceLogin", syncIntent.getStringExtra("licence")), 0, 1);
            final ActivityController<NotesSyncActivity> sync = Robolectric.buildActivity(NotesSyncActivity.class, syncIntent).setup();
            // The mismatch dialog appears only once the server's copy has been compared with the
            // differing local one.
            NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
                @Override
                public boolean holds() {
                    return sync.get().getFragmentManager().findFragmentByTag(NotesMismatchDialog.TAG) != null;
                }
            });
            // Empties the recorded starts already delivered by hand. The next recorded start is
            // then the one the dialog causes.
            while (shadowOf(app).getNextStartedService() != null) {
                // starts already handed to the service
            }
            DialogFragment mismatch = (DialogFragment) sync.get().getFragmentManager().findFragmentByTag(NotesMismatchDialog.TAG);
            ((AlertDialog) mismatch.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs main-looper tasks one at a time until a service start is recorded. The loop has
            // no limit if none ever comes.
            while (shadowOf(app).peekNextStartedService() == null) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Intent replace = shadowOf(app).getNextStartedService();
            assertEquals(SynchronizationStartParam.REPLACE_INCONSISTENT, replace.getSerializableExtra("serviceStartOption"));
            // The REPLACE_INCONSISTENT start is forwarded to the service as start id 2. The sync
            // screen then finishes.
            service.onStartCommand(replace, 0, 2);
            waitUntilFinishing(sync.get());

            assertEquals(Activity.RESULT_OK, shadowOf(sync.get()).getResultCode());
            db.open();
            // The note is looked up by uuid. After the replace it must hold the server's text.
            List<NoteModel> stored = db.getNotesForComparison(new String[]{"u-colleague"});
            db.close();
            assertEquals("Odnowić oznakowanie i tablicę", stored.get(0).getNoteText());
            sync.pause().stop().destroy();
            service.onDestroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void keyBackupOfferedBeforeSyncSavesAKeyFileThatImportsBack() throws Exception {
        String[] keys = NoteEncryptionHelper.generateKeyPair();
        NoteSettingsPersister.setKeys(app, keys[0], keys[1]);
        // Without an activity for create-document intents, the picker would have nowhere to save
        // the key.
        installDocumentsApp();
        AllNotes list = openNotesList();

        shadowOf(list).clickMenuItem(R.id.forestinfo_sync_notes_btn);
        idle();
        DialogFragment backup = (DialogFragment) list.getFragmentManager().findFragmentByTag(SaveEncryptionKeyDialog.TAG);
        // OK on the backup dialog leads to the picker, which shows up later, so the test polls
        // until it is showing.
        backup.getView().findViewById(R.id.ok).performClick();
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        // the picker's "save on device" row asks the system where to put the key file
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = findListView(picker.getWindow().getDecorView());
        // Row 0 of the picker's list is the "save on device" row.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent where = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, where.getAction());
        File chosen = new File(app.getFilesDir(), "kopia-klucza.crt");
        // Answers the create-document request with a file in app storage. The list then starts
        // UploadFileToUriActivity, which writes the key file there.
        shadowOf(list).receiveResult(where, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        UploadFileToUriActivity upload = open(UploadFileToUriActivity.class, shadowOf(list).getNextStartedActivity());
        waitUntilFinishing(upload);

        // Clearing both keys first shows that importKeyFile restores the private and public key
        // from the saved file alone.
        NoteSettingsPersister.setKeys(app, null, null);
        assertTrue(NoteEncryptionHelper.importKeyFile(app, chosen));
        assertEquals(keys[0], NoteSettingsPersister.getPrivateKey(app));
        assertEquals(keys[1], NoteSettingsPersister.getPublicKey(app));
    }

    /** the device's own document picker, where "save on device" puts a file */
    private void installDocumentsApp() {
        ResolveInfo documents = new ResolveInfo();
        documents.activityInfo = new ActivityInfo();
        documents.activityInfo.packageName = "com.android.documentsui";
        documents.activityInfo.name = "DocumentsActivity";
        // Resolve queries for ACTION_CREATE_DOCUMENT, with CATEGORY_OPENABLE and type
        // application/octet-stream, now find this activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream"), documents);
    }

    private static ListView findListView(View view) {
        // Depth-first search that returns the first ListView with at least one row, or null. Empty
        // lists are skipped, so callers that poll keep waiting until rows are present.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void statusAddedToTheDictionaryAndAPickedControlDateAreSavedWithTheNote() throws Exception {
        // Dialog item 2 opens the status list. Its add command starts AddStatus for result.
        Status statuses = open(Status.class, notesDialogItem(2));
        shadowOf(statuses).clickMenuItem(R.id.action_add_status);
        Intent addIntent = shadowOf(statuses).getNextStartedActivityForResult().intent;
        AddStatus add = open(AddStatus.class, addIntent);
        ((EditText) add.findViewById(R.id.etStatusText)).setText("Do ponownej kontroli");
        add.findViewById(R.id.bStatusSave).performClick();
        returnResult(statuses, addIntent, add);
        ListAdapter listed = statuses.getListView().getAdapter();
        // The new status is expected as the list's last row.
        assertEquals("Do ponownej kontroli", ((StatusItem) listed.getItem(listed.getCount() - 1)).getStatusText());

        TaksacjaNoteActivity editor = Robolectric.buildActivity(TaksacjaNoteActivity.class,
                new Intent(app, TaksacjaNoteActivity.class).putExtra("addressForest", NotesTestSupport.ADDRESS_1)).setup().get();
        editor.findViewById(R.id.tvNoteStatus).performClick();
        ListView offered = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The editor's status picker is expected to offer the new status last as well.
        int last = offered.getAdapter().getCount() - 1;
        offered.performItemClick(offered.getAdapter().getView(last, null, offered), last, last);
        assertEquals("Do ponownej kontroli", ((TextView) editor.findViewById(R.id.tvNoteStatus)).getText().toString());
        // the control date comes from the date picker
        editor.findViewById(R.id.tvNoteControlDate).performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the field must read 2027-03-15.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2027, 2, 15);
        assertEquals("2027-03-15", ((TextView) editor.findViewById(R.id.tvNoteControlDate)).getText().toString());
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText("Płot do naprawy");
        editor.findViewById(R.id.bNoteSave).performClick();
        waitUntilFinishing(editor);

        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // -1 is passed as the second argument. The fresh data holds only this note at ADDRESS_1,
        // so it is row 0.
        NoteItemExtended saved = db.getNotes(NotesTestSupport.ADDRESS_1, -1).get(0);
        db.close();
        assertEquals("Do ponownej kontroli", saved.getNoteStatus());
        assertEquals("2027-03-15", saved.getControlDate());
    }

    @Test
    public void templateAddedInTheSettingsIsPickedInTheNoteEditor() throws Exception {
        // Dialog item 3 opens AddTemplate directly. Saving finishes it at once, with no background
        // wait.
        AddTemplate add = open(AddTemplate.class, notesDialogItem(3));
        ((EditText) add.findViewById(R.id.etTemplateContent)).setText("Brak oznakowania stosu.");
        add.findViewById(R.id.bSaveAddTemplate).performClick();
        assertTrue(add.isFinishing());

        TaksacjaNoteActivity editor = Robolectric.buildActivity(TaksacjaNoteActivity.class,
                new Intent(app, TaksacjaNoteActivity.class).putExtra("addressForest", NotesTestSupport.ADDRESS_1)).setup().get();
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText("Kontrola: ");
        editor.findViewById(R.id.ivAddTemplate).performClick();
        Intent pickIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        TemplatesToPosition templates = open(TemplatesToPosition.class, pickIntent);
        ListView rows = templates.getListView();
        int found = -1;
        // Every row is checked; the last match wins if the text appears twice.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Brak oznakowania stosu.".equals(((TemplateItem) rows.getAdapter().getItem(i)).getTemplateText())) {
                found = i;
            }
        }
        assertTrue("template offered", found >= 0);
        rows.performItemClick(rows.getAdapter().getView(found, null, rows), found, found);
        returnResult(editor, pickIntent, templates);
        // The picked template is appended after the text already typed: "Kontrola: " + "Brak
        // oznakowania stosu.".
        assertEquals("Kontrola: Brak oznakowania stosu.", ((EditText) editor.findViewById(R.id.etNoteContent)).getText().toString());
    }

    @Test
    public void planNoteOfTheListIsEditedInThePlanEditor() throws Exception {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToPlan(NotesTestSupport.ADDRESS_1, "Trzebież do korekty",
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "", "000123456", "U", "CW-P", true, null);
        db.close();
        AllNotes list = openNotesList();
        Intent editIntent = editFirstNote(list);
        final PlanNoteActivity editor = open(PlanNoteActivity.class, editIntent);
        // The editor must show the plan position and plan type passed to addNoteToPlan.
        assertEquals("000123456", editor.getPlanPos());
        assertEquals("U", editor.getPlanType());
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText("Trzebież wykonana");
        editor.findViewById(R.id.bNoteSave).performClick();
        waitUntilFinishing(editor);
        returnResult(list, editIntent, editor);

        assertEquals("Trzebież wykonana", ((NoteItem) list.getListView().getAdapter().getItem(0)).getNoteText());
        // recreate() rebuilds the list from storage. The text must survive, not live only in the
        // old adapter.
        list.recreate();
        idle();
        assertEquals("Trzebież wykonana", ((NoteItem) list.getListView().getAdapter().getItem(0)).getNoteText());
    }

    @Test
    public void compilationNoteOfTheListShowsItsOrderAndCompilationInTheEditor() throws Exception {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToCompilation(NotesTestSupport.ADDRESS_1, "Zestawienie do sprawdzenia",
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "", "1001", "P", "CW", "CW", 1005, 1007, true, null);
        db.close();
        AllNotes list = openNotesList();
        CompilationNoteActivity editor = open(CompilationNoteActivity.class, editFirstNote(list));
        String info = ((TextView) editor.findViewById(R.id.tvNoteExtraInfo)).getText().toString();
        // The info text must name both numbers given to addNoteToCompilation, 1005 and 1007, and
        // the code CW.
        assertTrue(info, info.contains("1005") && info.contains("1007") && info.contains("CW"));
    }

    /**
     * Wood on stock in the project's forest data, written as the app writes it: pile W1 on the stand
     * of ADDRESS_1 and its plan position 123 (a cutting), holding the given c_wood_pos rows.
     */
    private void writeWood(String positions) throws Exception {
        // Tables are created only if absent, but each call inserts new stand, pile and measure
        // rows, so a test calls this once.
        AMLDatabase forest = AMLDatabase.openDb(app, AMLDatabase.getDbPathDefault(), 2);
        for (String sql : new String[]{
                "CREATE TABLE IF NOT EXISTS f_arodes (arodes_int_num INTEGER, adress_forest TEXT)",
                "CREATE TABLE IF NOT EXISTS c_wood_head (stock_nr TEXT, orig_document_nr TEXT, plan_pos INTEGER, arodes_int_num INTEGER)",
                "CREATE TABLE IF NOT EXISTS c_wood_pos (stock_nr TEXT, sub_stock_nr TEXT, species_cd TEXT, assort_cd TEXT, art_nr TEXT, begin_qty REAL, stock_qty REAL)",
                "CREATE TABLE IF NOT EXISTS f_object_measures (plan_pos INTEGER, plan_type_cd TEXT, measure_cd TEXT, object_ref INTEGER)",
                "INSERT INTO f_arodes (arodes_int_num, adress_forest) VALUES (1, '" + NotesTestSupport.ADDRESS_1 + "')",
                "INSERT INTO c_wood_head (stock_nr, orig_document_nr, plan_pos, arodes_int_num) VALUES ('W1', 'R1', 123, 1)",
                "INSERT INTO f_object_measures (plan_pos, plan_type_cd, measure_cd, object_ref) VALUES (123, 'U', 'CW-P', 1)",
                "INSERT INTO c_wood_pos (stock_nr, sub_stock_nr, species_cd, assort_cd, art_nr, begin_qty, stock_qty) VALUES "
                + positions}) {
            forest.exec(sql, null);
        }
        forest.closeDb();
    }

    /** Taps a row of the latest pick list (a dialog whose list replaces the click handling). */
    private static void pick(String label) {
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Compares each item's String.valueOf with the label, taps the first match and runs
            // the looper. If nothing matches it fails with an AssertionError naming the label.
            if (label.equals(String.valueOf(rows.getAdapter().getItem(i)))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    @Test
    public void woodOnStockIsFilteredSortedAndSummedUp() throws Exception {
        // The intent is taken before writeWood. notesDialogItem waits for the map's background
        // database loading, so that loading is over before the forest data is written.
        Intent listIntent = notesDialogItem(4);
        writeWood("('W1', '2601', 'SO', 'WC0', 'WC0', 10.5, 10.5), ('W1', '2602', 'SO', 'S2A', 'S2A', 4.25, 4.25), "
                + "('W1', '2603', 'DB', 'WC0', 'WC0', 3, 3), ('W1', '2604', 'SO', 'WC0', 'WC0', 8, 0)");

        StorageList list = open(StorageList.class, listIntent);
        // Four rows are written and three listed. The fourth, 2604, is the only one whose
        // stock_qty is 0.
        assertEquals(3, list.getListView().getAdapter().getCount());

        // filter: pine only
        shadowOf(list).clickMenuItem(R.id.storage_list_filter);
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        StorageFilterActivity filter = open(StorageFilterActivity.class, filterIntent);
        filter.findViewById(R.id.tvStorageFilterSpecies).performClick();
        pick("SO");
        filter.findViewById(R.id.bSaveStorageFiltrWood).performClick();
        returnResult(list, filterIntent, filter);
        // Pine (SO) leaves 2601 and 2602; 2603 is oak (DB) and 2604 was not listed.
        assertEquals(2, list.getListView().getAdapter().getCount());

        // sort: by quantity, descending
        shadowOf(list).clickMenuItem(R.id.storage_list_sort);
        idle();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        sort.findViewById(R.id.iac_select_field).performClick();
        pick(app.getString(R.string.storage_list_order_option3));
        sort.findViewById(R.id.iac_select_order).performClick();
        pick(app.getString(R.string.OrderDesc));
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Descending by quantity puts 10.5 first and 4.25 second.
        assertEquals(10.5f, ((StorageItem) list.getListView().getAdapter().getItem(0)).getStockQty(), 0.001f);
        assertEquals(4.25f, ((StorageItem) list.getListView().getAdapter().getItem(1)).getStockQty(), 0.001f);

        // statistics of the piles shown
        shadowOf(list).clickMenuItem(R.id.storage_list_statistics);
        Statistics statistics = open(Statistics.class, shadowOf(list).getNextStartedActivity());
        // Mass of the two piles shown: 10.5 + 4.25 = 14.75, displayed with two decimals.
        assertEquals("14.75", ((TextView) statistics.findViewById(R.id.tvStorageStatisticsMass)).getText().toString());
    }
    @Test
    public void statisticsListEachAssortmentOfOtherLeadingLetters() throws Exception {
        Intent listIntent = notesDialogItem(4);
        writeWood("('W1', '2601', 'SO', 'D1', 'D1', 2, 2), ('W1', '2602', 'SO', 'P2', 'P2', 3, 3)");
        StorageList list = open(StorageList.class, listIntent);
        assertEquals(2, list.getListView().getAdapter().getCount());

        shadowOf(list).clickMenuItem(R.id.storage_list_statistics);
        Statistics statistics = open(Statistics.class, shadowOf(list).getNextStartedActivity());
        // Each assortment gets its own line: the code, three spaces, a newline. D1 and P2 both
        // appear, in that order.
        assertEquals("D1   \nP2   \n", ((TextView) statistics.findViewById(R.id.tvStorageStatisticsAssortMassLabels)).getText().toString());
        assertEquals("D1   \nP2   \n", ((TextView) statistics.findViewById(R.id.tvStorageStatisticsAssort)).getText().toString());
    }

    @Test
    public void numberFilterGivenOnlyItsMiddlePartKeepsThePilesOfThatNumber() throws Exception {
        Intent listIntent = notesDialogItem(4);
        // Split 2/5/1, 26000071 is 26/00007/1 and 26001231 is 26/00123/1, so only the first has
        // middle part 7.
        writeWood("('W1', '26000071', 'SO', 'WC0', 'WC0', 10.5, 10.5), ('W1', '26001231', 'SO', 'WC0', 'WC0', 4, 4)");
        StorageList list = open(StorageList.class, listIntent);
        assertEquals(2, list.getListView().getAdapter().getCount());

        // the number's dialog given only its middle part, 7
        shadowOf(list).clickMenuItem(R.id.storage_list_filter);
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        StorageFilterActivity filter = open(StorageFilterActivity.class, filterIntent);
        filter.findViewById(R.id.tvStorageFilterNumber).performClick();
        idle();
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) number.findViewById(R.id.etStorageFilterNrSecond)).setText("7");
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The middle part is shown padded to five digits, 00007, with dashes for the parts left
        // empty.
        assertEquals("--/00007/-", ((TextView) filter.findViewById(R.id.tvStorageFilterNumber)).getText().toString());
        filter.findViewById(R.id.bSaveStorageFiltrWood).performClick();
        returnResult(list, filterIntent, filter);

        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("26000071", ((StorageItem) list.getListView().getAdapter().getItem(0)).getSubStockNr());
    }

    @Test
    public void listIsSortedThenNarrowedByThePlanTabOfTheFilterAndExportedToExcel() throws Exception {
        // Two plan notes at different addresses give the sort and the plan-type filter something
        // to separate.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToPlan(NotesTestSupport.ADDRESS_1, "Trzebież późna", today, "", "000123456", "U", "CW-P", true, null);
        db.addNoteToPlan(NotesTestSupport.ADDRESS_2, "Odnowienie do poprawki", today, "", "000123457", "O", "ODN", true, null);
        db.close();
        AllNotes list = openNotesList();
        assertEquals(2, list.getListView().getAdapter().getCount());

        // action dialog → sort: by forest address, descending, then ascending
        try {
            // The menu handler is called directly with a RoboMenuItem. In its action dialog, item
            // 0 is filter, 1 sort and 2 save.
            list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.forestinfo_notes_list_settings));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            pick(app.getString(R.string.OrderByOption4));
            // OrderByOption4 puts ADDRESS_2 first, and OrderByOption3 below puts ADDRESS_1 first.
            assertEquals(NotesTestSupport.ADDRESS_2, ((NoteItem) list.getListView().getAdapter().getItem(0)).getNoteAddress());
            list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.forestinfo_notes_list_settings));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            pick(app.getString(R.string.OrderByOption3));
            assertEquals(NotesTestSupport.ADDRESS_1, ((NoteItem) list.getListView().getAdapter().getItem(0)).getNoteAddress());
        } finally {
            AllNotes.orderOption = 1; // the order is kept for the whole process
        }

        // action dialog → filter → plan tab: plan type "O"
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.forestinfo_notes_list_settings));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        Filtr filter = open(Filtr.class, filterIntent);
        filter.findViewById(R.id.bFiltrTabPlan).performClick();
        idle();
        filter.findViewById(R.id.tvFilterPlanType).performClick();
        // Plan type "O" keeps only the ODN note at ADDRESS_2.
        pick("O");
        filter.findViewById(R.id.bSaveFiltrPlan).performClick();
        returnResult(list, filterIntent, filter);
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("Odnowienie do poprawki", ((NoteItem) list.getListView().getAdapter().getItem(0)).getNoteText());

        // action dialog → save: the export form writes the notes listed
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.forestinfo_notes_list_settings));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Export export = open(Export.class, shadowOf(list).getNextStartedActivity());
        ((EditText) export.findViewById(R.id.etExportFileName)).setText("plan");
        export.findViewById(R.id.bSaveExport).performClick();
        // The export writes under the external cache. The test waits until the file has content
        // and a dialog has been shown.
        final File file = new File(app.getExternalCacheDir(), "TemporaryExcelFiles/plan.xls");
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return file.length() > 0 && ShadowAlertDialog.getLatestDialog() != null;
            }
        });
        // jxl reads the sheet back. findCell returns null for text absent from the sheet, so the
        // note the filter removed must not appear.
        jxl.Workbook workbook = jxl.Workbook.getWorkbook(file);
        jxl.Sheet sheet = workbook.getSheet(0);
        assertNotNull(sheet.findCell("Odnowienie do poprawki"));
        assertEquals(null, sheet.findCell("Trzebież późna"));
        workbook.close();
    }
    @Test
    public void noteOfTheListShowsItsDetailsExportsAloneAndIsDeletedFromTheToolbar() throws Exception {
        addRecommendation("Wyciąć posusz");
        installDocumentsApp();
        AllNotes list = openNotesList();
        ListView rows = list.getListView();

        // the row's info icon opens the details, whose export writes this note alone to a sheet
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ivListInfo).performClick();
        // The row's info icon starts Details for result, and the intent recorded on the list
        // builds it.
        Details details = open(Details.class, shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals("Wyciąć posusz", ((TextView) details.findViewById(R.id.tvDetailsText)).getText().toString());
        details.findViewById(R.id.bDetailsExport).performClick();
        final File folder = new File(app.getExternalCacheDir(), "TemporaryExcelFiles");
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                // listFiles returns null while the folder does not exist. The wait needs exactly
                // one non-empty file and a dialog holding a non-empty list.
                File[] files = folder.listFiles();
                // the share picker, listing where the sheet can go
                return files != null && files.length == 1 && files[0].length() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null
                        && findListView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()) != null;
            }
        });
        jxl.Workbook workbook = jxl.Workbook.getWorkbook(folder.listFiles()[0]);
        assertNotNull(workbook.getSheet(0).findCell("Wyciąć posusz"));
        workbook.close();
        // the picker's "save on device" row asks the system where to put the sheet
        ListView targets = findListView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        // Row 0 of the share picker must ask the system for a create-document location.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(details).getNextStartedActivityForResult().intent.getAction());

        // toolbar delete: the first tap shows check boxes, the second deletes the checked notes
        assertEquals(1, notesAt(NotesTestSupport.ADDRESS_1));
        shadowOf(list).clickMenuItem(R.id.forestinfo_delete_notes_btn);
        idle();
        ((android.widget.CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.deleteCheckBox)).setChecked(true);
        shadowOf(list).clickMenuItem(R.id.forestinfo_delete_notes_btn);
        idle();
        // The second tap asks for confirmation. Its positive button starts the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion finishes off the main thread, so the database is polled until ADDRESS_1
        // holds no notes.
        NotesTestSupport.waitFor(new NotesTestSupport.Condition() {
            @Override
            public boolean holds() {
                return notesAt(NotesTestSupport.ADDRESS_1) == 0;
            }
        });
    }

    private int notesAt(String address) {
        // Opens a new connection for each count. The finally block closes it even when the query
        // throws.
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        try {
            return db.getNotes(address, -1).size();
        } finally {
            db.close();
        }
    }
}
