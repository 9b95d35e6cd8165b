/*
 * Runs NotesSynchronizationService end to end under Robolectric against a local
 * NotesServerStandIn. The server listens on the port taken from the app's configured sync address,
 * so the service reaches it without changing resources. Each test seeds the local NotesDatabase,
 * the keys in NoteSettingsPersister or the server's users. It then runs one or more
 * synchronizations through sync(), which polls the service until its state leaves IN_PROGRESS, and
 * checks the server's stored notes, the device settings or the final state. setUp registers two
 * users of the same district, 7 and 8, and gives only user 8 a key pair the test keeps, so the
 * test can decrypt what the device sent to that user. tearDown stops the server, so each test
 * starts its own on the same port.
 */
package pl.com.jalrovia.sync;

import android.app.Application;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jalrovia.NoteItemExtended;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.encryption.NotesDecryptor;
import pl.com.jalrovia.sync.encryption.NotesEncryptor;
import pl.com.jalrovia.sync.models.NoteWithKey;
import pl.com.jalrovia.sync.models.NoteWithKeys;
import pl.com.jalrovia.sync.services.FcmTokenRegistrationService;
import pl.com.jalrovia.sync.services.NotesSynchronizationService;
import pl.com.jalrovia.sync.services.SynchronizationServiceState;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.notes.NotesServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

/**
 * A sync run against the notes server's stand-in: the device's recommendation goes out readable
 * by a colleague of the same forest district, and the colleague's recommendation comes in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotesSyncTest {
    /**
     * Address of both the outgoing and the incoming note; the first test reads notes back with
     * db.getNotes(ADDRESS, 7), so the two must match.
     */
    private static final String ADDRESS = "12-34-1-05-123   -a   -00";
    private Application app;
    private NotesServerStandIn server;
    /**
     * User 8's key pair as generateKeyPair returns it: index 1 is registered on the server as the
     * public key, and index 0 is the private key that decrypts what the device encrypted for that
     * user.
     */
    private String[] colleagueKeys;

    @Before
    public void setUp() throws Exception {
        app = getApplication();
        // AppProperties is set up before anything reads its paths; external storage points into
        // the app's files directory, and a project is made current.
        AppProperties.initInstance(app, "mLas-android");
        AppProperties.getInstance().setExternalStoragePath(new java.io.File(app.getFilesDir(), "root").getAbsolutePath());
        AppProperties.getInstance().changeProject(app, "sync", 2180);
        // The port is read from the configured server address with java.net.URL, so the local
        // server and the service meet on it; an address with no explicit port would make getPort
        // return -1.
        int port = new URL(app.getString(R.string.note_sync_server_address)).getPort();
        server = new NotesServerStandIn().start(port);
        // User 7 starts with no public key; the first test expects the first sync to register the
        // device's own key for this user.
        server.addUser(7, "LIC-A", "Jan Nowak", "12-34");
        colleagueKeys = NoteEncryptionHelper.generateKeyPair();
        // addUser returns the user record, so the public key is set on it directly; with a key on
        // the server, user 8 can be a recipient of the device's note.
        server.addUser(8, "LIC-B", "Anna Kowal", "12-34").publicKey = colleagueKeys[1];
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new service for every call and hands it a start intent with the SYNCHRONIZE option
     * and the licence login. It then calls startSynchronization directly and polls the state every
     * 20 ms for up to 30 s, failing with an AssertionError on timeout. The last state is returned
     * whatever its status, so callers check success, status or message themselves.
     */
    private SynchronizationServiceState sync(String licence) throws Exception {
        NotesSynchronizationService service = Robolectric.buildService(NotesSynchronizationService.class).create().get();
        Intent start = new Intent().putExtra("serviceStartOption", SynchronizationStartParam.SYNCHRONIZE)
                .putExtra("notesLicenceLogin", licence);
        service.onStartCommand(start, 0, 1);
        service.startSynchronization();
        long end = System.currentTimeMillis() + 30000;
        // Any status other than IN_PROGRESS ends the wait, including KEY_MISMATCH and failures.
        while (service.getLastState().status == SynchronizationServiceState.Status.IN_PROGRESS) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sync did not finish");
            }
            Thread.sleep(20);
        }
        return service.getLastState();
    }

    @Test
    public void recommendationsGoOutForColleaguesAndComeInFromThem() throws Exception {
        // One pending note is added locally, and hasNotesToSync confirms it is waiting before the
        // first sync.
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToOpisTaksacyjny(ADDRESS, "Uprzątnąć gałęzie", "2026-12-01", "Do kontroli", false, "2027-01-15");
        assertTrue(db.hasNotesToSync());
        db.close();

        SynchronizationServiceState first = sync("LIC-A");
        assertTrue(first.toString(), first.success);
        // The owner id stored after the sync is 7, the id that setUp gave the licence LIC-A on the
        // server.
        assertEquals(7, NoteSettingsPersister.getNotesOwnerID(app));
        // The public key the device stored for itself is now registered for user 7 on the server.
        assertEquals(NoteSettingsPersister.getPublicKey(app), server.user(7).publicKey);

        // On the server the note is stored encrypted; the colleague opens it with her key.
        List<NotesServerStandIn.StoredNote> stored = server.storedNotes();
        // Exactly the one local note reached the server.
        assertEquals(1, stored.size());
        ObjectMapper mapper = new ObjectMapper();
        NoteWithKey forColleague = new NoteWithKey();
        // The stored JSON is turned back into an EncryptedNoteModel and paired with the
        // per-recipient key filed under user 8; decrypting with user 8's private key gives back
        // the original text, which shows the note was encrypted for that user.
        forColleague.setNote(mapper.treeToValue(stored.get(0).note, pl.com.jalrovia.sync.models.EncryptedNoteModel.class));
        forColleague.setEncryptionKey(stored.get(0).keys.get(8L));
        assertEquals("Uprzątnąć gałęzie", NotesDecryptor.decrypt(forColleague, colleagueKeys[0]).getNoteText());

        db.open();
        // After a successful run the note no longer counts as pending.
        assertFalse(db.hasNotesToSync());
        db.close();

        // The colleague's recommendation, encrypted for this device's key, comes in on the next run.
        List<NoteWithKeys> fromColleague = NotesEncryptor.encrypt(
                Collections.singletonList(NotesEncryptionTest.recommendation("u-colleague", ADDRESS, "Odnowić oznakowanie")),
                Collections.singletonList(NotesEncryptionTest.user(7, NoteSettingsPersister.getPublicKey(app), "12-34")));
        // The encrypted note is turned into a JSON tree so its owner fields can be overwritten
        // with user 8; a later check then finds the note marked as not the device's own.
        ObjectNode note = mapper.valueToTree(fromColleague.get(0).getNote());
        note.put("noteOwner", 8).put("noteOwnerName", "Anna Kowal");
        Map<Long, String> keys = new HashMap<>();
        // Only one recipient (user 7) was passed to encrypt, so the first recipient's key is the
        // one to file under 7L.
        keys.put(7L, fromColleague.get(0).getRecipients().get(0).getEncryptionKey());
        // The server holds the note as owned by user 8, with user 7's key, ready for the next run.
        server.putNote(note, 8, keys);

        SynchronizationServiceState second = sync("LIC-A");
        assertTrue(second.toString(), second.success);
        db.open();
        List<NoteItemExtended> notes = db.getNotes(ADDRESS, 7);
        db.close();
        // Results are ORed over all notes, so the check passes if any note has the colleague's
        // text and is not marked as the device's own.
        boolean received = false;
        for (NoteItemExtended item : notes) {
            received |= "Odnowić oznakowanie".equals(item.getNoteText()) && !item.isMyNote();
        }
        assertTrue("colleague's recommendation stored", received);
    }

    @Test
    public void aNoteSentAgainUnchangedIsNoMismatch() throws Exception {
        // Device and server get the same key pair for user 7, so this run cannot stop on a key
        // mismatch.
        String[] keys = NoteEncryptionHelper.generateKeyPair();
        NoteSettingsPersister.setKeys(app, keys[0], keys[1]);
        server.user(7).publicKey = keys[1];
        pl.com.jalrovia.sync.models.NoteModel note = NotesEncryptionTest.recommendation("u-colleague", ADDRESS, "Odnowić oznakowanie");
        // A fixed add date makes the stored note and the copy offered by the server carry the same
        // date.
        note.setNoteAddDate(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-11-14 10:00:00"));
        note.setNoteOwner(8);
        note.setNoteOwnerName("Anna Kowal");
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // The colleague's note is already in the local database before the server offers it again.
        db.addNotes(new pl.com.jalrovia.sync.models.NoteModel[]{note}, false);
        db.close();
        // The same NoteModel is encrypted for user 7, so the server's copy matches what is stored
        // locally.
        NoteWithKeys again = NotesEncryptor.encrypt(Collections.singletonList(note),
                Collections.singletonList(NotesEncryptionTest.user(7, keys[1], "12-34"))).get(0);
        Map<Long, String> noteKeys = new HashMap<>();
        noteKeys.put(7L, again.getRecipients().get(0).getEncryptionKey());
        server.putNote(((ObjectNode) new ObjectMapper().valueToTree(again.getNote())).put("noteOwner", 8)
                .put("noteOwnerName", "Anna Kowal"), 8, noteKeys);

        // Success is the only check: receiving an unchanged copy of a note already stored must not
        // make the run fail.
        SynchronizationServiceState state = sync("LIC-A");
        assertTrue(state.toString(), state.success);
    }

    @Test
    public void theFirstSessionRegistersTheDevicesPushToken() throws Exception {
        // The first successful session starts FcmTokenRegistrationService; getNextStartedService
        // takes that start intent off Robolectric's queue.
        assertTrue(sync("LIC-A").success);
        Intent registration = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals(FcmTokenRegistrationService.class.getName(), registration.getComponent().getClassName());
        // Robolectric does not run started services, so the test builds the service with the
        // captured intent and delivers its start command itself.
        Robolectric.buildService(FcmTokenRegistrationService.class, registration).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the stored registration flag, idling the main looper on each pass
        // so work posted to it runs.
        while (!NoteSettingsPersister.getFcmState(app) && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The server now holds, for user 7, the token that FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.user(7).fcmToken);
        assertTrue(NoteSettingsPersister.getFcmState(app));

        // registered once: later sessions leave it be
        assertTrue(sync("LIC-A").success);
        // With the flag set, a later session starts no service, so the queue is empty.
        assertEquals(null, org.robolectric.Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void unknownLicenceEndsTheRunWithLoginFailure() throws Exception {
        // LIC-X was never added to the server, so the run ends unsuccessfully with the
        // login-failed message from the resources.
        SynchronizationServiceState state = sync("LIC-X");
        assertFalse(state.success);
        assertEquals(app.getString(R.string.notes_sync_login_failed), state.message);
        assertNotNull(state.status);
    }

    @Test
    public void aKeyOtherThanTheRegisteredOneStopsTheRunForTheUsersChoice() throws Exception {
        // The server and the device hold different key pairs for user 7.
        String[] registered = NoteEncryptionHelper.generateKeyPair();
        String[] onDevice = NoteEncryptionHelper.generateKeyPair();
        server.user(7).publicKey = registered[1];
        NoteSettingsPersister.setKeys(app, onDevice[0], onDevice[1]);

        SynchronizationServiceState state = sync("LIC-A");
        // The run stops with KEY_MISMATCH instead of succeeding or failing.
        assertEquals(SynchronizationServiceState.Status.KEY_MISMATCH, state.status);
        // The server's registered key is left unchanged by the run.
        assertEquals(registered[1], server.user(7).publicKey);
    }
    @Test
    public void keyMismatchOnTheSyncScreenIsSettledByReadingTheKeyFile() throws Exception {
        String[] registered = NoteEncryptionHelper.generateKeyPair();
        String[] onDevice = NoteEncryptionHelper.generateKeyPair();
        server.user(7).publicKey = registered[1];
        NoteSettingsPersister.setKeys(app, onDevice[0], onDevice[1]);
        // A key file for the registered pair is written as UTF-8 into the files directory; the
        // picker result later points at it.
        java.io.File keyFile = new java.io.File(app.getFilesDir(), "klucz.crt");
        java.nio.file.Files.write(keyFile.toPath(), NoteEncryptionHelper.keyFileContent(registered[0], registered[1])
                .getBytes("UTF-8"));

        // The service is created and given its start command but not synchronized directly; the
        // screen's flow drives it.
        NotesSynchronizationService service = Robolectric.buildService(NotesSynchronizationService.class).create().get();
        service.onStartCommand(new Intent().putExtra("serviceStartOption", SynchronizationStartParam.SYNCHRONIZE)
                .putExtra("notesLicenceLogin", "LIC-A"), 0, 1);
        // Binding to NotesSynchronizationService from the app now returns this instance's binder,
        // so the screen talks to the same service object the test holds.
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, NotesSynchronizationService.class),
                new android.content.ComponentName(app, NotesSynchronizationService.class), service.onBind(null));
        // The sync screen opens with the licence extra and runs through setup.
        final NotesSyncActivity screen = Robolectric.buildActivity(NotesSyncActivity.class,
                new Intent(app, NotesSyncActivity.class).putExtra("licence", "LIC-A")).setup().get();
        // The mismatch dialog shows up once the screen learns of the mismatch through the bound
        // service.
        idleUntil(() -> screen.getFragmentManager().findFragmentByTag(PublicKeyMismatchDialog.TAG) != null);

        // "read the key file" → the system file picker → the key file of the registered key
        android.app.DialogFragment mismatch = (android.app.DialogFragment) screen.getFragmentManager()
                .findFragmentByTag(PublicKeyMismatchDialog.TAG);
        ((android.app.AlertDialog) mismatch.getDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button leads to a document picker started for a result.
        idleUntil(() -> org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent pick = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker is the system open-document action.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Drains queued service starts, so the next one taken after the picker result is the start
        // that the picked file triggers.
        while (org.robolectric.Shadows.shadowOf(app).getNextStartedService() != null) {
            // starts already handed to the service above
        }
        org.robolectric.Shadows.shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(keyFile)));
        // That start goes to the same service instance, with start id 2.
        service.onStartCommand(org.robolectric.Shadows.shadowOf(app).getNextStartedService(), 0, 2);
        // The screen finishes once the mismatch is settled.
        idleUntil(screen::isFinishing);

        // The screen reports RESULT_OK, the registered private key has replaced the device's own,
        // and the service's last run succeeded.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());
        assertEquals(registered[0], NoteSettingsPersister.getPrivateKey(app));
        assertTrue(service.getLastState().success);
    }

    /**
     * A condition to poll that may throw, unlike a plain BooleanSupplier.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls the check every 20 ms, idling the main looper each time, and throws an AssertionError
     * after 20 s if it never holds.
     */
    private static void idleUntil(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
