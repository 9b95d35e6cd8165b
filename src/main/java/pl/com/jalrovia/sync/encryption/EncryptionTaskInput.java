package pl.com.jalrovia.sync.encryption;

import java.util.ArrayList;
import java.util.List;

import pl.com.jalrovia.sync.models.KeysToUpdate;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.UserModel;

/**
 * Input of NoteEncryptionTask: notes to encrypt, the users that may receive them, and keys of
 * already sent notes to wrap for new recipients.
 */
public class EncryptionTaskInput {
    public List<NoteModel> notes = new ArrayList<>();
    public List<UserModel> users = new ArrayList<>();
    public List<KeysToUpdate> keysToUpdate = new ArrayList<>();

    @Override
    public String toString() {
        return notes.size() + " notes, " + users.size() + " users, " + keysToUpdate.size() + " keys to update";
    }
}
