package pl.com.jalrovia.sync.commons;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto of the notes synchronization. Each note field is encrypted with the note's own AES key
 * (AES/CBC/PKCS5Padding, a random IV in front of the cipher text, Base64); the AES key is wrapped
 * with RSA for each recipient. Keys are kept as Base64 of their encoded form (X.509 public,
 * PKCS#8 private). A key file holds the private and the public key between PEM markers.
 */
public class NoteEncryptionHelper {
    public static final String RSA_TRANSFORMATION_DEF = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CHARSET = "UTF-8";
    private static final int IV_LENGTH = 16;
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String PRIVATE_BEGIN = "-----BEGIN PRIVATE KEY-----";
    private static final String PRIVATE_END = "-----END PRIVATE KEY-----";
    private static final String PUBLIC_BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String PUBLIC_END = "-----END PUBLIC KEY-----";

    public static Key preparePrivateKey(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP)));
    }

    public static PublicKey preparePublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
    }

    public static SecretKey prepareSecretKey(byte[] keyData) {
        return new SecretKeySpec(keyData, "AES");
    }

    public static SecretKey generateRandomAesKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return generator.generateKey();
    }

    /**
     * @return a new RSA key pair as {private, public}, both Base64
     */
    public static String[] generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        return new String[]{Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP),
                Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)};
    }

    public static String encryptValue(String value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        if (value == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(CHARSET));
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String encryptValue(float value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        return encryptValue(String.valueOf(value), key);
    }

    public static String encryptValue(long value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        return encryptValue(String.valueOf(value), key);
    }

    public static String encryptDateValue(Date value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        return encryptValue(value == null ? null : new SimpleDateFormat(DATE_FORMAT).format(value), key);
    }

    public static String encryptDateTimeValue(Date value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        return encryptValue(value == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format(value), key);
    }

    public static String decryptValue(String value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (value == null) {
            return null;
        }
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        try {
            return new String(plain, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Date decryptDateValue(String value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            ParseException {
        String text = decryptValue(value, key);
        return text == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(text);
    }

    public static Date decryptDateTimeValue(String value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            ParseException {
        String text = decryptValue(value, key);
        return text == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).parse(text);
    }

    public static float decryptFloatValue(String value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String text = decryptValue(value, key);
        return text == null ? 0f : Float.parseFloat(text);
    }

    public static long decryptLongValue(String value, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String text = decryptValue(value, key);
        return text == null ? 0L : Long.parseLong(text);
    }

    /**
     * @return the text of a key file holding both keys
     */
    public static String keyFileContent(String privateKey, String publicKey) {
        return PRIVATE_BEGIN + "\n" + privateKey + "\n" + PRIVATE_END + "\n" + PUBLIC_BEGIN + "\n" + publicKey + "\n" + PUBLIC_END + "\n";
    }

    public static boolean importKeyFile(Context context, File file) {
        try {
            return importKeyText(context, readAll(new FileInputStream(file)));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean importKeyFile(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            return importKeyText(context, readAll(in));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the keys of a key file, but only when both are present and form one pair.
     */
    private static boolean importKeyText(Context context, String text) {
        String privateKey = between(text, PRIVATE_BEGIN, PRIVATE_END);
        String publicKey = between(text, PUBLIC_BEGIN, PUBLIC_END);
        if (privateKey == null || publicKey == null) {
            return false;
        }
        try {
            byte[] probe = "probe".getBytes(CHARSET);
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION_DEF);
            cipher.init(Cipher.ENCRYPT_MODE, preparePublicKey(publicKey));
            byte[] wrapped = cipher.doFinal(probe);
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) preparePrivateKey(privateKey));
            if (!Arrays.equals(probe, cipher.doFinal(wrapped))) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        NoteSettingsPersister.setKeys(context, privateKey, publicKey);
        return true;
    }

    private static String between(String text, String begin, String end) {
        int start = text.indexOf(begin);
        int stop = text.indexOf(end);
        if (start < 0 || stop < start) {
            return null;
        }
        return text.substring(start + begin.length(), stop).replaceAll("\\s", "");
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString(CHARSET);
        } finally {
            in.close();
        }
    }
}
