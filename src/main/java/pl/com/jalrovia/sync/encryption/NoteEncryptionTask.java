/*
 * Encrypts local notes for their recipients and re-encrypts the keys listed for update, off the UI
 * thread, then passes both to a listener. doInBackground reads only the first EncryptionTaskInput.
 * Its notes and users go to NotesEncryptor.encrypt, and each of its keysToUpdate entries goes,
 * with the stored private key string, to KeyEncryptor.encrypt. The encrypted notes and the
 * flattened list of updated keys are packed into one NoteEncryptionTaskOutput for
 * onEncryptionFinished. Logging goes through XlogInitialisator only when the constructor flag is
 * set.
 */
package pl.com.jalrovia.sync.encryption;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.com.jalrovia.KeyEncryptor;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.EncryptedKeysToUpdate;
import pl.com.jalrovia.sync.models.KeysToUpdate;
import pl.com.jalrovia.sync.models.NoteWithKeys;

public class NoteEncryptionTask extends AsyncTask<EncryptionTaskInput, Integer, NoteEncryptionTaskOutput> {

    public interface EncryptionTaskListener {
        void onEncryptionProgress(String noteUUID, int progress);

        void onEncryptionFinished(NoteEncryptionTaskOutput encryptionTaskOutput);
    }

    private NoteEncryptionTask.EncryptionTaskListener listener;
    private String privateKeyString;
    /**
     * Starts at -1 so the first value that reaches onProgressUpdate is always forwarded.
     */
    private int lastPublishedProgress = -1;
    private boolean detailedNotesSyncLog;

    public NoteEncryptionTask(NoteEncryptionTask.EncryptionTaskListener listener,
                              String privateKeyString, boolean detailedNotesSyncLog) {
        this.detailedNotesSyncLog = detailedNotesSyncLog;
        this.listener = listener;
        this.privateKeyString = privateKeyString;
    }

    @Override
    protected NoteEncryptionTaskOutput doInBackground(EncryptionTaskInput... notesInput) {
        // Only the first input element is read; any further arguments are ignored.
        logIfRequired("NoteEncryptionTask", "going to encrypt these notes " + notesInput[0]);
        // Stays null when NotesEncryptor throws. The output is still built, carrying null new
        // notes next to the updated keys.
        List<NoteWithKeys> newNotes = null;
        try {
            newNotes = NotesEncryptor.encrypt(notesInput[0].notes, notesInput[0].users);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | BadPaddingException | InvalidKeyException | InvalidKeySpecException
                | IllegalBlockSizeException | InvalidAlgorithmParameterException | UnsupportedEncodingException e) {
            e.printStackTrace();
            logIfRequired("NoteEncryptionTask", "NoSuchAlgorithmException | NoSuchPaddingException " +
                    "| BadPaddingException |  InvalidKeyException | InvalidKeySpecException " +
                    "| IllegalBlockSizeException |  InvalidAlgorithmParameterException " +
                    "| UnsupportedEncodingException occured details below");
            logIfRequired("NoteEncryptionTask", e);
        }

        List<EncryptedKeysToUpdate> newKeysToUpdate = new ArrayList<>();

        // Keys are processed whether or not note encryption succeeded. Each entry may yield
        // several encrypted keys, and all are appended in order to one list.
        for (KeysToUpdate keysToUpdate : notesInput[0].keysToUpdate) {
            List<EncryptedKeysToUpdate> encryptedKeysToUpdates = KeyEncryptor.encrypt(keysToUpdate, privateKeyString);
            newKeysToUpdate.addAll(encryptedKeysToUpdates);
        }

        NoteEncryptionTaskOutput noteEncryptionTaskOutput = new NoteEncryptionTaskOutput();
        noteEncryptionTaskOutput.setEncryptedKeysToUpdates(newKeysToUpdate);
        noteEncryptionTaskOutput.setNewNotes(newNotes);
        return noteEncryptionTaskOutput;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only a value that differs from the last one reaches the listener, and the note UUID is
        // passed as null.
        if (lastPublishedProgress != values[0]) {
            listener.onEncryptionProgress(null, values[0]);
            lastPublishedProgress = values[0];
        }
    }

    @Override
    protected void onPostExecute(NoteEncryptionTaskOutput encryptedNotes) {
        logIfRequired("NoteEncryptionTask",  "encrypted notes " + (encryptedNotes == null ? "null" : encryptedNotes));
        // The listener receives the same output object that was built in doInBackground, after it
        // has been logged.
        listener.onEncryptionFinished(encryptedNotes);
    }

    private void logIfRequired(String tag, Object msg) {
        if(detailedNotesSyncLog){
            XlogInitialisator.getInstance().log(tag, msg);
        }
    }
}
