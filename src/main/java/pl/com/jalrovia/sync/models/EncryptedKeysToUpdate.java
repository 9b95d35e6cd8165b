package pl.com.jalrovia.sync.models;

/**
 * A note key newly wrapped for one more recipient.
 */
public class EncryptedKeysToUpdate {
    private String noteUuid;
    private EncryptionKey key;

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public EncryptionKey getKey() {
        return key;
    }

    public void setKey(EncryptionKey key) {
        this.key = key;
    }
}
