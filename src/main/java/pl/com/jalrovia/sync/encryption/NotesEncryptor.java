/*
 * Encrypts notes so that each one can be opened only by users whose forest addresses cover it. For
 * every note, encrypt makes a fresh random symmetric key and encrypts the note's fields with it in
 * encryptNote. It then encrypts that key once for each matching user, with that user's public key,
 * and records it under the user's id. userNoteMatch decides coverage by comparing address
 * prefixes. The result holds one NoteWithKeys per input note, in input order.
 */
package pl.com.jalrovia.sync.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.models.EncryptedNoteModel;
import pl.com.jalrovia.sync.models.EncryptionKey;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKeys;
import pl.com.jalrovia.sync.models.UserModel;

public class NotesEncryptor {

    /**
     * Any exception aborts the whole call, and no partial list is returned.
     */
    public static List<NoteWithKeys> encrypt(List<NoteModel> note, List<UserModel> users) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, InvalidKeySpecException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        List<NoteWithKeys> result = new ArrayList<>();

        for (int i = 0; i < note.size(); i++) {
            // Each note gets its own key, so a recipient's wrapped key opens only that one note.
            SecretKey key = NoteEncryptionHelper.generateRandomAesKey();
            NoteModel noteList = note.get(i);

            NoteWithKeys keysWithNote = new NoteWithKeys();

            List<EncryptionKey> encryptionKeys = new ArrayList<>();
            keysWithNote.setNote(encryptNote(key, noteList));
            // Users with no covering forest get no key entry, and a note matched by no user ends
            // up with an empty recipient list.
            for (UserModel user : users) {
                if (userNoteMatch(user.getUserDetails().getAddressForest(), noteList.getAddressForest())) {
                    EncryptionKey encryptionKey = new EncryptionKey();
                    PublicKey pub = NoteEncryptionHelper.preparePublicKey(user.getUserDetails().getPublicKey());
                    // A fresh Cipher is made for each recipient and initialised with that user's
                    // public key; the same symmetric key bytes are encrypted for every recipient.
                    Cipher rsaCipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
                    rsaCipher.init(Cipher.ENCRYPT_MODE, pub);
                    byte[] encryptedKeyData = rsaCipher.doFinal(key.getEncoded());
                    // NO_WRAP keeps the Base64 on one line, which is the form NotesDecryptor
                    // decodes.
                    String encryptedData = Base64.encodeToString(encryptedKeyData, Base64.NO_WRAP);
                    encryptionKey.setEncryptionKey(encryptedData);
                    // The user's id is stored as the licence id, which ties each wrapped key to
                    // its recipient.
                    encryptionKey.setLicenceId(user.getId());
                    encryptionKeys.add(encryptionKey);
                }
            }
            keysWithNote.setRecipients(encryptionKeys);
            result.add(keysWithNote);
        }
        return result;
    }

    /**
     * A note is covered when its address starts with any of the user's forest entries. For
     * example, entry 12-34 matches note address 12-34-05 but not 12-3. An empty entry matches
     * every note, and an empty list matches none.
     */
    private static boolean userNoteMatch(List<String> userForests, String noteAddressForest) {
        for (String userForest : userForests) {
            if (noteAddressForest.startsWith(userForest)) {
                return true;
            }
        }
        return false;
    }

    private static EncryptedNoteModel encryptNote(SecretKey key, NoteModel note) throws BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        EncryptedNoteModel encryptedNote = new EncryptedNoteModel();
        // The identifier, forest address, owner and sync and save dates stay plaintext, so they
        // can be read without the note key; NotesDecryptor copies them back directly.
        encryptedNote.setNoteUuid(note.getNoteUuid());
        encryptedNote.setAddressForest(note.getAddressForest());
        encryptedNote.setNoteOwner(note.getNoteOwner());
        encryptedNote.setNoteSynchroDate(note.getNoteSynchroDate());
        encryptedNote.setNoteSaveDate(note.getNoteSaveDate());

        encryptedNote.setNoteText(NoteEncryptionHelper.encryptValue(note.getNoteText(), key));
        encryptedNote.setCheckDate(NoteEncryptionHelper.encryptDateValue(note.getCheckDate(), key));
        encryptedNote.setNoteAddDate(NoteEncryptionHelper.encryptDateTimeValue(note.getNoteAddDate(), key));
        encryptedNote.setNoteModDate(NoteEncryptionHelper.encryptDateTimeValue(note.getNoteModDate(), key));
        encryptedNote.setNoteUserType(NoteEncryptionHelper.encryptValue(note.getNoteUserType(), key));
        // The note type is copied as it is, and NotesDecryptor reads it back the same way.
        encryptedNote.setNoteType(note.getNoteType());
        encryptedNote.setPlanPos(NoteEncryptionHelper.encryptValue(note.getPlanPos(), key));
        encryptedNote.setPlanTypeCd(NoteEncryptionHelper.encryptValue(note.getPlanTypeCd(), key));
        encryptedNote.setMeasureCd(NoteEncryptionHelper.encryptValue(note.getMeasureCd(), key));
        encryptedNote.setStockNr(NoteEncryptionHelper.encryptValue(note.getStockNr(), key));
        encryptedNote.setOrigDocumentNr(NoteEncryptionHelper.encryptValue(note.getOrigDocumentNr(), key));
        encryptedNote.setSubStockNr(NoteEncryptionHelper.encryptValue(note.getSubStockNr(), key));
        // Numeric fields go through the generic encryptValue. NotesDecryptor decodes the
        // quantities and dimensions as floats and NrZlc and NrZes as longs.
        encryptedNote.setBeginQty(NoteEncryptionHelper.encryptValue(note.getBeginQty(), key));
        encryptedNote.setStockNr(NoteEncryptionHelper.encryptValue(note.getStockNr(), key));
        encryptedNote.setControlQty(NoteEncryptionHelper.encryptValue(note.getControlQty(), key));
        encryptedNote.setControlLenght(NoteEncryptionHelper.encryptValue(note.getControlLenght(), key));
        encryptedNote.setControlWidth(NoteEncryptionHelper.encryptValue(note.getControlWidth(), key));
        encryptedNote.setControlHeight(NoteEncryptionHelper.encryptValue(note.getControlHeight(), key));
        encryptedNote.setActivityCd(NoteEncryptionHelper.encryptValue(note.getActivityCd(), key));
        encryptedNote.setBookingDate(NoteEncryptionHelper.encryptValue(note.getBookingDate(), key));
        encryptedNote.setTypSzac(NoteEncryptionHelper.encryptValue(note.getTypSzac(), key));
        encryptedNote.setRokSzac(NoteEncryptionHelper.encryptValue(note.getRokSzac(), key));
        encryptedNote.setNrZlc(NoteEncryptionHelper.encryptValue(note.getNrZlc(), key));
        encryptedNote.setNrZes(NoteEncryptionHelper.encryptValue(note.getNrZes(), key));
        encryptedNote.setArtNr(NoteEncryptionHelper.encryptValue(note.getArtNr(), key));
        encryptedNote.setRecommendationDate(NoteEncryptionHelper.encryptDateValue(note.getRecommendationDate(), key));
        encryptedNote.setRealizationDate(NoteEncryptionHelper.encryptDateValue(note.getRealizationDate(), key));
        encryptedNote.setRealizationStatus(NoteEncryptionHelper.encryptValue(note.getRealizationStatus(), key));
        // The recommendation is stored in the realization-note field, and NotesDecryptor maps it
        // back into the recommendation.
        encryptedNote.setRealizationNote(NoteEncryptionHelper.encryptValue(note.getRecommendation(), key));

        return encryptedNote;
    }
}
