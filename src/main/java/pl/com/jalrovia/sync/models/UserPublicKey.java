package pl.com.jalrovia.sync.models;

/**
 * Login answer of the sync server: the user's id, name and the public key registered for the user (null if none).
 */
public class UserPublicKey {
    private long id;
    private String name;
    private String publicKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
