package jp.co.quanetro.lib;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text encryption for SlinkPass, keyed by the device hash.
 */
public class AESCrypto {
    /**
     * Non-empty, so AES_PBE_BC keeps it instead of making a random salt. The same key string
     * therefore derives the same AES key on every run.
     */
    private static final byte[] SALT = "SlinkPass".getBytes(StandardCharsets.US_ASCII);

    public static String encrypt(String key, String plain) throws Exception {
        byte[] encrypted = new AES_PBE_BC(key.toCharArray(), SALT).encrypt(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Throws when the text was encrypted with another key.
     */
    public static String decrypt(String key, String encoded) throws Exception {
        // Malformed Base64 throws IllegalArgumentException before any decryption is tried.
        byte[] plain = new AES_PBE_BC(key.toCharArray(), SALT).decrypt(Base64.getDecoder().decode(encoded));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
