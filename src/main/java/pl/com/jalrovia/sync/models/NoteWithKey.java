package pl.com.jalrovia.sync.models;

/**
 * An incoming note with its AES key wrapped for the current user.
 */
public class NoteWithKey {
    private EncryptedNoteModel note;
    private String encryptionKey;

    public EncryptedNoteModel getNote() {
        return note;
    }

    public void setNote(EncryptedNoteModel note) {
        this.note = note;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
}
