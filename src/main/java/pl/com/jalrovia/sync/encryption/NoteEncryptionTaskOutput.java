package pl.com.jalrovia.sync.encryption;

import java.util.List;

import pl.com.jalrovia.sync.models.EncryptedKeysToUpdate;
import pl.com.jalrovia.sync.models.NoteWithKeys;

/**
 * Result of NoteEncryptionTask. newNotes is null when encryption failed.
 */
public class NoteEncryptionTaskOutput {
    private List<NoteWithKeys> newNotes;
    private List<EncryptedKeysToUpdate> encryptedKeysToUpdates;

    public List<NoteWithKeys> getNewNotes() {
        return newNotes;
    }

    public void setNewNotes(List<NoteWithKeys> newNotes) {
        this.newNotes = newNotes;
    }

    public List<EncryptedKeysToUpdate> getEncryptedKeysToUpdates() {
        return encryptedKeysToUpdates;
    }

    public void setEncryptedKeysToUpdates(List<EncryptedKeysToUpdate> encryptedKeysToUpdates) {
        this.encryptedKeysToUpdates = encryptedKeysToUpdates;
    }

    @Override
    public String toString() {
        return (newNotes == null ? "null" : newNotes.size()) + " notes, "
                + (encryptedKeysToUpdates == null ? "null" : encryptedKeysToUpdates.size()) + " keys";
    }
}
