package pl.com.jalrovia;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.models.EncryptedKeysToUpdate;
import pl.com.jalrovia.sync.models.EncryptionKey;
import pl.com.jalrovia.sync.models.KeysToUpdate;
import pl.com.jalrovia.sync.models.UserModel;

/**
 * Re-wraps the AES key of a note already sent for users that may now read it: the key is
 * unwrapped with the owner's private key and wrapped again with each user's public key. A failure
 * is logged and leaves the list without the failing entries.
 */
public class KeyEncryptor {
    private static final String TAG = "KeyEncryptor";

    public static List<EncryptedKeysToUpdate> encrypt(KeysToUpdate keysToUpdate, String privateKey) {
        List<EncryptedKeysToUpdate> result = new ArrayList<>();
        byte[] aesKey;
        try {
            Cipher cipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
            cipher.init(Cipher.DECRYPT_MODE, NoteEncryptionHelper.preparePrivateKey(privateKey));
            aesKey = cipher.doFinal(Base64.decode(keysToUpdate.getEncryptionKey(), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e(TAG, "Cannot unwrap the key of " + keysToUpdate.getNoteUuid(), e);
            return result;
        }
        for (UserModel user : keysToUpdate.getUsers()) {
            try {
                Cipher cipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
                cipher.init(Cipher.ENCRYPT_MODE, NoteEncryptionHelper.preparePublicKey(user.getUserDetails().getPublicKey()));
                EncryptionKey key = new EncryptionKey();
                key.setEncryptionKey(Base64.encodeToString(cipher.doFinal(aesKey), Base64.NO_WRAP));
                key.setLicenceId(user.getId());
                EncryptedKeysToUpdate encrypted = new EncryptedKeysToUpdate();
                encrypted.setNoteUuid(keysToUpdate.getNoteUuid());
                encrypted.setKey(key);
                result.add(encrypted);
            } catch (Exception e) {
                Log.e(TAG, "Cannot wrap the key of " + keysToUpdate.getNoteUuid() + " for " + user.getId(), e);
            }
        }
        return result;
    }
}
