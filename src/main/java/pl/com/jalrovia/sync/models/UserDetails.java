package pl.com.jalrovia.sync.models;

import java.util.List;

/**
 * Forest-district prefixes a user works in and the user's RSA public key (Base64, X.509).
 */
public class UserDetails {
    private List<String> addressForest;
    private String publicKey;

    public List<String> getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(List<String> addressForest) {
        this.addressForest = addressForest;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
