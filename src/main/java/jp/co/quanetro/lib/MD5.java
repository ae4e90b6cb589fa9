package jp.co.quanetro.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hash of a text (UTF-8 bytes), given as lower-case hex.
 */
public class MD5 {
    private final String text;

    public MD5(String text) {
        this.text = text;
    }

    public String asHex() {
        try {
            // text must not be null. The digest is always 16 bytes, so the hex has 32 digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Always two digits per byte; a negative byte such as -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // every Java platform has MD5
            throw new IllegalStateException(ex);
        }
    }
}
