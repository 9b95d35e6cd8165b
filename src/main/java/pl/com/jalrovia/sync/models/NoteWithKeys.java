package pl.com.jalrovia.sync.models;

import java.util.List;

/**
 * An outgoing note with its AES key wrapped for each recipient.
 */
public class NoteWithKeys {
    private EncryptedNoteModel note;
    private List<EncryptionKey> recipients;

    public EncryptedNoteModel getNote() {
        return note;
    }

    public void setNote(EncryptedNoteModel note) {
        this.note = note;
    }

    public List<EncryptionKey> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<EncryptionKey> recipients) {
        this.recipients = recipients;
    }
}
