/*
 * Turns one encrypted note back into a NoteModel. decrypt uses the cipher named by
 * RSA_TRANSFORMATION_DEF and the caller's private key to recover the note's symmetric key bytes.
 * It rebuilds a SecretKey from those bytes and passes it to decryptNote. decryptNote copies the
 * unencrypted fields as they are and decrypts the rest one by one, using the NoteEncryptionHelper
 * decoder that matches each field's type. Any cryptographic or parse failure is thrown to the
 * caller rather than handled here.
 */
package pl.com.jalrovia.sync.encryption;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.models.EncryptedNoteModel;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;

public class NotesDecryptor {

    /**
     * A new Cipher is created and the private key is parsed on every call, so decrypting a batch
     * of n notes parses the key n times.
     */
    public static NoteModel decrypt(NoteWithKey entry, String privateKeyString) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ParseException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
        Key key = NoteEncryptionHelper.preparePrivateKey(privateKeyString);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The note's encryption key arrives as Base64 without line wraps, the NO_WRAP form that
        // NotesEncryptor writes. Decoding it and decrypting it yields the raw symmetric key bytes.
        byte[] desKeyData = cipher.doFinal(Base64.decode(entry.getEncryptionKey(), Base64.NO_WRAP));
        SecretKey symKey = NoteEncryptionHelper.prepareSecretKey(desKeyData);
        return decryptNote(entry.getNote(), symKey);
    }

    private static NoteModel decryptNote(EncryptedNoteModel encryptedNoteModel, SecretKey symKey) throws BadPaddingException, IllegalBlockSizeException, ParseException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        NoteModel noteModel = new NoteModel();
        // The identifier, forest address, owner and the sync and save dates are copied unchanged,
        // as NotesEncryptor leaves them unencrypted.
        noteModel.setNoteUuid(encryptedNoteModel.getNoteUuid());
        noteModel.setAddressForest(encryptedNoteModel.getAddressForest());
        noteModel.setNoteOwner(encryptedNoteModel.getNoteOwner());
        noteModel.setNoteSynchroDate(encryptedNoteModel.getNoteSynchroDate());
        noteModel.setNoteSaveDate(encryptedNoteModel.getNoteSaveDate());

        // The owner and responder names are also taken as they arrive, without decryption.
        noteModel.setNoteOwnerName(encryptedNoteModel.getNoteOwnerName());
        noteModel.setNoteResponderName(encryptedNoteModel.getNoteResponderName());

        // Each decoder matches its field. Note text and the codes come back as strings. Quantities
        // and dimensions come back as floats, NrZlc and NrZes as longs. The check, recommendation
        // and realization dates come back as dates, and the add and modification dates as
        // date-times.
        noteModel.setNoteText(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getNoteText(), symKey));
        noteModel.setCheckDate(NoteEncryptionHelper.decryptDateValue(encryptedNoteModel.getCheckDate(), symKey));
        noteModel.setNoteAddDate(NoteEncryptionHelper.decryptDateTimeValue(encryptedNoteModel.getNoteAddDate(), symKey));
        noteModel.setNoteModDate(NoteEncryptionHelper.decryptDateTimeValue(encryptedNoteModel.getNoteModDate(), symKey));
        noteModel.setNoteUserType(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getNoteUserType(), symKey));
        // The note type is not encrypted and is copied directly.
        noteModel.setNoteType(encryptedNoteModel.getNoteType());
        noteModel.setPlanPos(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getPlanPos(), symKey));
        noteModel.setPlanTypeCd(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getPlanTypeCd(), symKey));
        noteModel.setMeasureCd(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getMeasureCd(), symKey));
        noteModel.setStockNr(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getStockNr(), symKey));
        noteModel.setOrigDocumentNr(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getOrigDocumentNr(), symKey));
        noteModel.setSubStockNr(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getSubStockNr(), symKey));
        // The quantity and dimension fields are decoded as floats, so the plaintext stored by
        // encryptValue must parse as a float.
        noteModel.setBeginQty(NoteEncryptionHelper.decryptFloatValue(encryptedNoteModel.getBeginQty(), symKey));
        noteModel.setStockNr(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getStockNr(), symKey));
        noteModel.setControlQty(NoteEncryptionHelper.decryptFloatValue(encryptedNoteModel.getControlQty(), symKey));
        noteModel.setControlLenght(NoteEncryptionHelper.decryptFloatValue(encryptedNoteModel.getControlLenght(), symKey));
        noteModel.setControlWidth(NoteEncryptionHelper.decryptFloatValue(encryptedNoteModel.getControlWidth(), symKey));
        noteModel.setControlHeight(NoteEncryptionHelper.decryptFloatValue(encryptedNoteModel.getControlHeight(), symKey));
        noteModel.setActivityCd(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getActivityCd(), symKey));
        noteModel.setBookingDate(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getBookingDate(), symKey));
        noteModel.setTypSzac(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getTypSzac(), symKey));
        noteModel.setRokSzac(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getRokSzac(), symKey));
        // These two numbers are decoded as longs.
        noteModel.setNrZlc(NoteEncryptionHelper.decryptLongValue(encryptedNoteModel.getNrZlc(), symKey));
        noteModel.setNrZes(NoteEncryptionHelper.decryptLongValue(encryptedNoteModel.getNrZes(), symKey));
        noteModel.setArtNr(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getArtNr(), symKey));
        noteModel.setRecommendationDate(NoteEncryptionHelper.decryptDateValue(encryptedNoteModel.getRecommendationDate(), symKey));
        noteModel.setRealizationDate(NoteEncryptionHelper.decryptDateValue(encryptedNoteModel.getRealizationDate(), symKey));
        noteModel.setRealizationStatus(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getRealizationStatus(), symKey));
        // The recommendation travels in the realization-note field. NotesEncryptor writes it
        // there, and this line reads it back into the recommendation.
        noteModel.setRecommendation(NoteEncryptionHelper.decryptValue(encryptedNoteModel.getRealizationNote(), symKey));

        return noteModel;
    }

}
