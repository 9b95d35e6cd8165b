package pl.com.jalrovia.sync;

import android.app.Application;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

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
    private static final String ADDRESS = "12-34-1-05-123   -a   -00";
    private Application app;
    private NotesServerStandIn server;
    private String[] colleagueKeys;

    @Before
    public void setUp() throws Exception {
        app = getApplication();
        AppProperties.initInstance(app, "mLas-android");
        AppProperties.getInstance().setExternalStoragePath(new java.io.File(app.getFilesDir(), "root").getAbsolutePath());
        AppProperties.getInstance().changeProject(app, "sync", 2180);
        int port = new URL(app.getString(R.string.note_sync_server_address)).getPort();
        server = new NotesServerStandIn().start(port);
        server.addUser(7, "LIC-A", "Jan Nowak", "12-34");
        colleagueKeys = NoteEncryptionHelper.generateKeyPair();
        server.addUser(8, "LIC-B", "Anna Kowal", "12-34").publicKey = colleagueKeys[1];
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SynchronizationServiceState sync(String licence) throws Exception {
        NotesSynchronizationService service = Robolectric.buildService(NotesSynchronizationService.class).create().get();
        Intent start = new Intent().putExtra("serviceStartOption", SynchronizationStartParam.SYNCHRONIZE)
                .putExtra("notesLicenceLogin", licence);
        service.onStartCommand(start, 0, 1);
        service.startSynchronization();
        long end = System.currentTimeMillis() + 30000;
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
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToOpisTaksacyjny(ADDRESS, "Uprzątnąć gałęzie", "2026-12-01", "Do kontroli", false, "2027-01-15");
        assertTrue(db.hasNotesToSync());
        db.close();

        SynchronizationServiceState first = sync("LIC-A");
        assertTrue(first.toString(), first.success);
        assertEquals(7, NoteSettingsPersister.getNotesOwnerID(app));
        assertEquals(NoteSettingsPersister.getPublicKey(app), server.user(7).publicKey);

        // On the server the note is stored encrypted; the colleague opens it with her key.
        List<NotesServerStandIn.StoredNote> stored = server.storedNotes();
        assertEquals(1, stored.size());
        ObjectMapper mapper = new ObjectMapper();
        NoteWithKey forColleague = new NoteWithKey();
        forColleague.setNote(mapper.treeToValue(stored.get(0).note, pl.com.jalrovia.sync.models.EncryptedNoteModel.class));
        forColleague.setEncryptionKey(stored.get(0).keys.get(8L));
        assertEquals("Uprzątnąć gałęzie", NotesDecryptor.decrypt(forColleague, colleagueKeys[0]).getNoteText());

        db.open();
        assertFalse(db.hasNotesToSync());
        db.close();

        // The colleague's recommendation, encrypted for this device's key, comes in on the next run.
        List<NoteWithKeys> fromColleague = NotesEncryptor.encrypt(
                Collections.singletonList(NotesEncryptionTest.recommendation("u-colleague", ADDRESS, "Odnowić oznakowanie")),
                Collections.singletonList(NotesEncryptionTest.user(7, NoteSettingsPersister.getPublicKey(app), "12-34")));
        ObjectNode note = mapper.valueToTree(fromColleague.get(0).getNote());
        note.put("noteOwner", 8).put("noteOwnerName", "Anna Kowal");
        Map<Long, String> keys = new HashMap<>();
        keys.put(7L, fromColleague.get(0).getRecipients().get(0).getEncryptionKey());
        server.putNote(note, 8, keys);

        SynchronizationServiceState second = sync("LIC-A");
        assertTrue(second.toString(), second.success);
        db.open();
        List<NoteItemExtended> notes = db.getNotes(ADDRESS, 7);
        db.close();
        boolean received = false;
        for (NoteItemExtended item : notes) {
            received |= "Odnowić oznakowanie".equals(item.getNoteText()) && !item.isMyNote();
        }
        assertTrue("colleague's recommendation stored", received);
    }

    @Test
    public void unknownLicenceEndsTheRunWithLoginFailure() throws Exception {
        SynchronizationServiceState state = sync("LIC-X");
        assertFalse(state.success);
        assertEquals(app.getString(R.string.notes_sync_login_failed), state.message);
        assertNotNull(state.status);
    }

    @Test
    public void aKeyOtherThanTheRegisteredOneStopsTheRunForTheUsersChoice() throws Exception {
        String[] registered = NoteEncryptionHelper.generateKeyPair();
        String[] onDevice = NoteEncryptionHelper.generateKeyPair();
        server.user(7).publicKey = registered[1];
        NoteSettingsPersister.setKeys(app, onDevice[0], onDevice[1]);

        SynchronizationServiceState state = sync("LIC-A");
        assertEquals(SynchronizationServiceState.Status.KEY_MISMATCH, state.status);
        assertEquals(registered[1], server.user(7).publicKey);
    }
}
