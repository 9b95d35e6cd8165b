package pl.com.jalrovia.sync.models;

import java.util.List;

/**
 * A note of mine whose key must also be wrapped for users that joined later.
 */
public class KeysToUpdate {
    private String noteUuid;
    private String encryptionKey;
    private List<UserModel> users;

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public List<UserModel> getUsers() {
        return users;
    }

    public void setUsers(List<UserModel> users) {
        this.users = users;
    }
}
