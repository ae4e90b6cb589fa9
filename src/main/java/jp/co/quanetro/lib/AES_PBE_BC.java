package jp.co.quanetro.lib;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Password-based AES through the BouncyCastle provider. The key is derived from the password
 * (the device ID) and the salt; the same pair gives the same key at the next start.
 */
public class AES_PBE_BC {
    private static final String PROVIDER = BouncyCastleProvider.PROVIDER_NAME;
    /** The callers store the salt as a String, so it is made of printable ASCII only. */
    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int SALT_LENGTH = 16;
    private static final int ITERATIONS = 10000;
    private static final int IV_LENGTH = 12;

    static {
        // Every getInstance call below names this provider, so it must be registered first. The
        // check keeps it to one registration per JVM.
        if (null == Security.getProvider(PROVIDER)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final byte[] salt;
    private final SecretKey key;

    /**
     * An empty salt makes a new random one, which getSalt then returns for storing.
     */
    public AES_PBE_BC(char[] password, byte[] salt) {
        // A stored salt must come back unchanged, or the derived key differs and earlier data no
        // longer decrypts.
        if (null == salt || salt.length == 0) {
            SecureRandom random = new SecureRandom();
            salt = new byte[SALT_LENGTH];
            for (int i = 0; i < SALT_LENGTH; i++) {
                // Every SALT_CHARS entry is below 128, so the cast keeps the character value in
                // one byte.
                salt[i] = (byte) SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length()));
            }
        }
        this.salt = salt;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WITHHMACSHA256", PROVIDER);
            // PBKDF2-HMAC-SHA256 with 10000 rounds yields 256 bits (32 bytes), so this is an
            // AES-256 key. Changing ITERATIONS, the length or the salt changes the key.
            byte[] raw = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
            this.key = new SecretKeySpec(raw, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public byte[] getSalt() {
        return salt;
    }

    /**
     * Returns the random IV followed by the AES/GCM cipher text.
     */
    public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV for every call. GCM must not reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain);
        // The layout is the 12-byte IV, then the cipher text with the 16-byte tag appended. For
        // example, 5 plain bytes give 12 + 5 + 16 = 33 bytes.
        return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
    }

    /**
     * Throws when the data was not encrypted with this key.
     */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        // Rejects arrays with nothing after the IV. Input that is longer but still shorter than
        // the tag fails in doFinal instead.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Invalid encrypted data");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // doFinal checks the tag. A wrong key or changed bytes throw AEADBadTagException, and no
        // partial plain text is returned.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
