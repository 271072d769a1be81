/*
 * Static helpers that turn byte arrays, or whole files streamed through a MessageDigest, into
 * lowercase hex, plus a validator that accepts hex text from elsewhere only at an exact length.
 */
package gg.melnonix.mobile.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Hex and digest helpers. */
public final class Hashes {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Hashes() {}

    public static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so masking is needed. For example, 0xAB is -85: -85 >> 4 is
            // -6, and -6 & 0xf is 10, giving 'a'; -85 & 0xf is 11, giving 'b'. The result is "ab".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    public static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped in an unchecked one so callers need not handle it.
            // SHA-256 is required on every Java platform.
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }

    public static String sha256Hex(byte[] bytes) {
        return hex(digest("SHA-256").digest(bytes));
    }

    public static String fileHex(File file, String algorithm) throws IOException {
        // This overload allocates a 64 KiB buffer on each call. The three-argument form lets a
        // caller reuse one buffer across many files.
        return fileHex(file, algorithm, new byte[64 * 1024]);
    }

    public static String fileHex(File file, String algorithm, byte[] buffer) throws IOException {
        MessageDigest md = digest(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Only the n bytes just read are fed to the digest, because the last read may fill
                // only part of the buffer.
                md.update(buffer, 0, n);
            }
        }
        return hex(md.digest());
    }

    /**
     * Returns null for null, for a trimmed length other than chars, or for any non-hex character;
     * otherwise it returns the lowercase form. For example, " AB12 " with chars 4 gives "ab12".
     */
    public static String normalizeHex(String value, int chars) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.length() != chars) return null;
        for (int i = 0; i < trimmed.length(); i++) {
            if (!isAsciiHex(trimmed.charAt(i))) return null;
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static boolean isAsciiHex(char c) {
        return (c >= '0' && c <= '9')
                || (c >= 'a' && c <= 'f')
                || (c >= 'A' && c <= 'F');
    }
}
