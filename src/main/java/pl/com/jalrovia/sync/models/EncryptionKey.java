/*
 * Pairs one recipient's licence id with the note key text wrapped for that recipient. equals and
 * hashCode both use exactly these two fields and treat two null keys as equal, so the pair can
 * serve as a set or map key.
 */
package pl.com.jalrovia.sync.models;

/**
 * The note's AES key wrapped with one recipient's RSA public key (Base64).
 */
public class EncryptionKey {
    private String encryptionKey;
    private long licenceId;

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public long getLicenceId() {
        return licenceId;
    }

    public void setLicenceId(long licenceId) {
        this.licenceId = licenceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EncryptionKey)) {
            return false;
        }
        EncryptionKey other = (EncryptionKey) o;
        return licenceId == other.licenceId
                && (encryptionKey == null ? other.encryptionKey == null : encryptionKey.equals(other.encryptionKey));
    }

    @Override
    public int hashCode() {
        // Folds the long into an int by XOR of its two halves (id 5 gives 5), multiplies by 31,
        // then adds the key's hash, or 0 for a null key.
        return 31 * (int) (licenceId ^ (licenceId >>> 32)) + (encryptionKey == null ? 0 : encryptionKey.hashCode());
    }
}
