/*
 * Decrypts a batch of synchronised notes off the UI thread and reports progress and the result to
 * a listener. doInBackground passes each NoteWithKey, with the stored private key string, to
 * NotesDecryptor.decrypt. It publishes cumulative progress after each note and 100 at the end.
 * onProgressUpdate drops repeated values, and onPostExecute hands the list, or null if any note
 * failed, to onDecryptionFinished. Detailed logging through XlogInitialisator happens only when
 * the constructor flag is set.
 */
package pl.com.jalrovia.sync.encryption;

import android.os.AsyncTask;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;

public class NoteDecryptionTask extends AsyncTask<NoteWithKey, Integer, List<NoteModel>> {

    public interface DecryptionTaskListener {
        void onDecryptionProgress(String encryptedNoteUUID, int progress);

        void onDecryptionFinished(List<NoteModel> notes);
    }

    private DecryptionTaskListener listener;
    private String privateKeyString;
    /**
     * Starts at -1 so the first published value, even 0, is always forwarded.
     */
    private int lastPublishedProgress = -1;
    private boolean detailedNotesSyncLog;

    public NoteDecryptionTask(String privateKeyAlias, DecryptionTaskListener listener, boolean detailedNotesSyncLog) {
        // The value is passed unchanged as the private key string to NotesDecryptor.decrypt.
        this.privateKeyString = privateKeyAlias;
        this.listener = listener;
        this.detailedNotesSyncLog = detailedNotesSyncLog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logIfRequired("NoteDecryptionTask", "NoteDecryptionTask");
    }

    @Override
    protected List<NoteModel> doInBackground(NoteWithKey... notes) {
        // The division is on integers before the float conversion. With 3 notes the step is 33, so
        // 33, 66 and 99 are published, then 100. With more than 100 notes the step is 0, so
        // progress stays at 0 until the final 100.
        float progressStep = (100 / notes.length);
        List<NoteModel> decryptedNotes = new ArrayList<>();
        float decryptionProgress = 0;
        try {
            for (NoteWithKey entry : notes) {
                decryptedNotes.add(NotesDecryptor.decrypt(entry, privateKeyString));
                decryptionProgress += progressStep;
                publishProgress((int) (decryptionProgress));
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | InvalidKeySpecException | InvalidKeyException | NoSuchPaddingException
                | ParseException | BadPaddingException | IllegalBlockSizeException  e) {
            e.printStackTrace();
            logIfRequired("NoteDecryptionTask", "one of those occurred NoSuchAlgorithmException" +
                    " | InvalidAlgorithmParameterException |  InvalidKeySpecException " +
                    "| InvalidKeyException | NoSuchPaddingException |  ParseException | " +
                    "BadPaddingException | IllegalBlockSizeException   details below");
            logIfRequired("NoteDecryptionTask", e);
            // One failing note discards the whole batch, and the listener then receives null.
            decryptedNotes = null;
        }
        // Sent after success and after failure alike, so the listener sees 100 before the result
        // arrives.
        publishProgress(100);
        return decryptedNotes;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (lastPublishedProgress != values[0]) {

            // The note UUID argument is always null here; only the percentage is reported.
            listener.onDecryptionProgress(null, values[0]);
            lastPublishedProgress = values[0];
        }
    }

    @Override
    protected void onPostExecute(List<NoteModel> notes) {
        listener.onDecryptionFinished(notes);
        logIfRequired("NoteDecryptionTask", "onDecryptionFinished " + (notes == null ? "null" : notes));
    }

    private void logIfRequired(String tag, Object msg) {
        if(detailedNotesSyncLog){
            XlogInitialisator.getInstance().log(tag, msg);
        }
    }
}
