/*
 * Checks the note exchange path: notes are encrypted for every user whose forest districts match
 * the note's address, and each recipient decrypts with its own private key. NotesEncryptor takes
 * the notes and candidate users and returns, per note, the encrypted note plus one wrapped key per
 * recipient. A NoteWithKey pairs that note with a single wrapped key for NotesDecryptor. In the
 * key pairs from generateKeyPair, index 0 is the private key and index 1 the public one. The last
 * test covers importing such a pair from a key file into the stored settings.
 */
package pl.com.jalrovia.sync;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.encryption.NotesDecryptor;
import pl.com.jalrovia.sync.encryption.NotesEncryptor;
import pl.com.jalrovia.sync.models.EncryptionKey;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;
import pl.com.jalrovia.sync.models.NoteWithKeys;
import pl.com.jalrovia.sync.models.UserDetails;
import pl.com.jalrovia.sync.models.UserModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

/**
 * Notes are encrypted for the users of their forest district and read back with a recipient's
 * private key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotesEncryptionTest {

    /**
     * Builds a recipient whose public key is given and whose forest district list is the given
     * address prefixes, for example "12-34".
     */
    static UserModel user(long id, String publicKey, String... forests) {
        UserDetails details = new UserDetails();
        details.setAddressForest(Arrays.asList(forests));
        details.setPublicKey(publicKey);
        UserModel user = new UserModel();
        user.setId(id);
        user.setUserDetails(details);
        return user;
    }

    /**
     * Parses in the default time zone. A ParseException becomes unchecked, so note builders can
     * call this without declaring it.
     */
    static Date day(String text) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Fills every field the round trip compares, including a null plan position, so the decryption
     * below can show that nulls survive as well.
     */
    static NoteModel recommendation(String uuid, String address, String text) {
        NoteModel note = new NoteModel();
        note.setNoteUuid(uuid);
        note.setAddressForest(address);
        note.setNoteText(text);
        note.setNoteType(9);
        note.setCheckDate(day("2023-11-14"));
        note.setNoteUserType("Do kontroli");
        note.setNoteAddDate(new Date());
        note.setPlanPos(null);
        return note;
    }

    @Test
    public void noteIsReadableOnlyByRecipientsOfItsForestDistrict() throws Exception {
        String[] reader = NoteEncryptionHelper.generateKeyPair();
        String[] outsider = NoteEncryptionHelper.generateKeyPair();
        // Only user 8's district "12-34" prefixes the note's address; "99-01" does not, so user 9
        // must not appear among the recipients.
        List<NoteWithKeys> sent = NotesEncryptor.encrypt(
                Collections.singletonList(recommendation("u-1", "12-34-1-05-123   -a   -00", "Usunąć posusz")),
                Arrays.asList(user(8, reader[1], "12-34"), user(9, outsider[1], "99-01")));

        NoteWithKeys entry = sent.get(0);
        assertEquals(1, entry.getRecipients().size());
        EncryptionKey key = entry.getRecipients().get(0);
        assertEquals(8, key.getLicenceId());
        // Text travels encrypted, routing fields in plain text.
        assertNotEquals("Usunąć posusz", entry.getNote().getNoteText());
        assertEquals("12-34-1-05-123   -a   -00", entry.getNote().getAddressForest());

        NoteWithKey received = new NoteWithKey();
        received.setNote(entry.getNote());
        received.setEncryptionKey(key.getEncryptionKey());
        // Decrypting with the recipient's private key restores the text and the plain fields.
        NoteModel note = NotesDecryptor.decrypt(received, reader[0]);
        assertEquals("Usunąć posusz", note.getNoteText());
        assertEquals("u-1", note.getNoteUuid());
        assertEquals(day("2023-11-14"), note.getCheckDate());
        assertEquals("Do kontroli", note.getNoteUserType());
        assertNull(note.getPlanPos());

        // The AssertionError is thrown inside the try but is not caught by the catch below, which
        // accepts only a GeneralSecurityException. A successful foreign decryption therefore fails
        // the test.
        try {
            NotesDecryptor.decrypt(received, outsider[0]);
            throw new AssertionError("decrypted with a foreign key");
        } catch (java.security.GeneralSecurityException expected) {
            // the wrapped key opens only with the recipient's private key
        }
    }

    @Test
    public void realizationStatusOfARecommendationIsReadBack() throws Exception {
        String[] reader = NoteEncryptionHelper.generateKeyPair();
        NoteModel sent = recommendation("u-2", "12-34-1-05-123   -a   -00", "Odnowić oznakowanie");
        sent.setRealizationStatus("Wykonane");
        NoteWithKeys entry = NotesEncryptor.encrypt(Collections.singletonList(sent),
                Collections.singletonList(user(8, reader[1], "12-34"))).get(0);
        NoteWithKey received = new NoteWithKey();
        received.setNote(entry.getNote());
        received.setEncryptionKey(entry.getRecipients().get(0).getEncryptionKey());
        // The realization status set before encryption comes back unchanged after decryption.
        assertEquals("Wykonane", NotesDecryptor.decrypt(received, reader[0]).getRealizationStatus());
    }

    @Test
    public void keyFileImportAcceptsOnlyAMatchingPair() throws Exception {
        Application app = getApplication();
        String[] pair = NoteEncryptionHelper.generateKeyPair();
        String[] other = NoteEncryptionHelper.generateKeyPair();
        File good = new File(app.getCacheDir(), "good.crt");
        File mixed = new File(app.getCacheDir(), "mixed.crt");
        write(good, NoteEncryptionHelper.keyFileContent(pair[0], pair[1]));
        write(mixed, NoteEncryptionHelper.keyFileContent(pair[0], other[1]));

        // The mismatched file is imported first while nothing is stored yet, so the null private
        // key afterwards proves that a rejected import saves nothing.
        assertFalse(NoteEncryptionHelper.importKeyFile(app, mixed));
        assertNull(NoteSettingsPersister.getPrivateKey(app));
        assertTrue(NoteEncryptionHelper.importKeyFile(app, good));
        assertEquals(pair[0], NoteSettingsPersister.getPrivateKey(app));
        assertEquals(pair[1], NoteSettingsPersister.getPublicKey(app));
    }

    /**
     * Writes the key file text, with the platform default charset, for the import under test.
     */
    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
