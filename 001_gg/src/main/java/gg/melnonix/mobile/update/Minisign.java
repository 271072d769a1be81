package gg.melnonix.mobile.update;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.util.encoders.Base64;

/**
 * Minisign verification: Ed25519 public keys, and only prehashed (ED)
 * signatures. A file verifies only against one of the given
 * {@link PublicKey}s, and its trusted comment must verify as well.
 */
public final class Minisign {

    /** The largest signature file that is read. */
    public static final int MAX_SIGNATURE_FILE = 4096;

    /**
     * Includes the trailing space, so the comment text starts right after the prefix.
     */
    private static final String TRUSTED = "trusted comment: ";
    private static final String UNTRUSTED = "untrusted comment:";
    private static final int KEY_ID_SIZE = 8;
    /**
     * 42 bytes: two algorithm bytes, the 8-byte key id, then the 32-byte Ed25519 key.
     */
    private static final int PUBLIC_KEY_BOX = 2 + KEY_ID_SIZE + 32;
    /**
     * 74 bytes: two algorithm bytes, the 8-byte key id, then the 64-byte signature.
     */
    private static final int SIGNATURE_BOX = 2 + KEY_ID_SIZE + 64;

    /**
     * Length must be a multiple of four and padding may only end the text; whitespace and the
     * URL-safe alphabet fail.
     */
    private static final Pattern BASE64 = Pattern.compile(
            "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

    private Minisign() {
    }

    /** A parsed Ed25519 public key. */
    public static final class PublicKey {
        final byte[] keyId;
        final byte[] key;

        PublicKey(byte[] keyId, byte[] key) {
            this.keyId = keyId.clone();
            this.key = key.clone();
        }

        /** The key id in upper-case hex, last byte first. */
        public String id() {
            // For key id bytes 01 02 03 04 05 06 07 08 this gives 0807060504030201.
            StringBuilder sb = new StringBuilder();
            for (int i = keyId.length - 1; i >= 0; i--) {
                sb.append(String.format(Locale.ROOT, "%02X", keyId[i] & 0xff));
            }
            return sb.toString();
        }
    }

    /**
     * Accepts a public key file's text, the base64 of its 42-byte key box,
     * or the base64 of the whole key file.
     */
    public static PublicKey publicKey(String keyFile) throws UpdateException {
        // Null reads as empty, which fails base64 below and throws INVALID.
        String text = keyFile == null ? "" : keyFile.trim();
        if (text.startsWith(UNTRUSTED)) {
            String[] lines = lines(text);
            if (lines.length < 2) throw invalidKey();
            return publicKeyLine(lines[1].trim());
        }
        // The recursion below goes at most one level: the decoded text starts with the comment, so
        // that call takes the branch above.
        byte[] whole = decodeBase64(text);
        if (whole == null) throw invalidKey();
        if (whole.length == PUBLIC_KEY_BOX) return publicKeyBox(whole);
        String asText = new String(whole, StandardCharsets.UTF_8).trim();
        if (!asText.startsWith(UNTRUSTED)) throw invalidKey();
        return publicKey(asText);
    }

    private static PublicKey publicKeyLine(String base64Line) throws UpdateException {
        byte[] box = decodeBase64(base64Line);
        if (box == null || box.length != PUBLIC_KEY_BOX) throw invalidKey();
        return publicKeyBox(box);
    }

    private static PublicKey publicKeyBox(byte[] box) throws UpdateException {
        // Public key boxes carry the 'Ed' tag; signature lines use 'ED' instead.
        if (box[0] != 'E' || box[1] != 'd') throw invalidKey();
        return new PublicKey(Arrays.copyOfRange(box, 2, 2 + KEY_ID_SIZE),
                Arrays.copyOfRange(box, 2 + KEY_ID_SIZE, PUBLIC_KEY_BOX));
    }

    private static UpdateException invalidKey() {
        return new UpdateException(UpdateException.Kind.INVALID,
                "not a minisign Ed25519 public key");
    }

    public static List<PublicKey> publicKeys(List<String> keyFiles) throws UpdateException {
        List<PublicKey> out = new ArrayList<>();
        // One bad key fails the whole list rather than being skipped.
        for (String keyFile : keyFiles) out.add(publicKey(keyFile));
        return Collections.unmodifiableList(out);
    }

    /** What a verified file proved. */
    public static final class Verified {
        /** The key that signed the bytes. */
        public final PublicKey key;
        /** The text after {@code trusted comment: }. */
        public final String trustedComment;

        Verified(PublicKey key, String trustedComment) {
            this.key = key;
            this.trustedComment = trustedComment;
        }

        /**
         * The trusted comment as tab-separated {@code name:value} fields.
         * The first field of a name wins; later duplicates are ignored.
         */
        public Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : trustedComment.split("\t")) {
                int colon = field.indexOf(':');
                // A field without a colon or with an empty name is skipped; the value keeps later
                // colons, so "a:b:c" gives a → "b:c".
                if (colon > 0 && !fields.containsKey(field.substring(0, colon))) {
                    fields.put(field.substring(0, colon), field.substring(colon + 1));
                }
            }
            return fields;
        }
    }

    /**
     * Verifies a .minisig against one of {@code keys}, together with its
     * trusted comment.
     *
     * @throws UpdateException {@link UpdateException.Kind#UNTRUSTED_KEY} when the
     *         signature is well-formed but its key id is not among {@code keys},
     *         and {@link UpdateException.Kind#BAD_SIGNATURE} for everything else.
     */
    public static Verified verify(byte[] signed, byte[] signatureFile, List<PublicKey> keys)
            throws UpdateException {
        // The size cap comes before any decoding, bounding the work done on arbitrary input.
        if (signatureFile == null || signatureFile.length == 0
                || signatureFile.length > MAX_SIGNATURE_FILE) {
            throw bad("the signature file is empty or too large");
        }
        String text = new String(signatureFile, StandardCharsets.UTF_8).trim();
        if (!text.startsWith(UNTRUSTED)) {
            // Also accept the whole signature file encoded as base64.
            byte[] wrapped = decodeBase64(text);
            if (wrapped == null) throw bad("the signature file is neither minisign text nor its base64");
            text = new String(wrapped, StandardCharsets.UTF_8);
        }
        String[] lines = lines(text);
        // Lines after the fourth are ignored. lines() has already dropped \r endings, so they
        // never reach the trusted comment.
        if (lines.length < 4 || !lines[0].startsWith(UNTRUSTED)
                || !lines[2].startsWith(TRUSTED)) {
            throw bad("the signature file does not have minisign's four lines");
        }
        byte[] sigLine = decodeBase64(lines[1].trim());
        if (sigLine == null || sigLine.length != SIGNATURE_BOX) {
            throw bad("the signature line is not base64 of 74 bytes");
        }
        // Only the 'ED' form, which signs the BLAKE2b-512 digest of the file, is accepted; the
        // 'Ed' form over raw bytes is rejected.
        if (sigLine[0] != 'E' || sigLine[1] != 'D') {
            throw bad("only prehashed (ED) signatures are accepted");
        }
        byte[] signatureKeyId = Arrays.copyOfRange(sigLine, 2, 2 + KEY_ID_SIZE);
        byte[] signature = Arrays.copyOfRange(sigLine, 2 + KEY_ID_SIZE, SIGNATURE_BOX);

        // The key is looked up by id before any signature check, so an unknown signer reports
        // UNTRUSTED_KEY and not BAD_SIGNATURE. The first key with a matching id is used.
        PublicKey key = null;
        for (PublicKey candidate : keys) {
            if (Arrays.equals(candidate.keyId, signatureKeyId)) {
                key = candidate;
                break;
            }
        }
        if (key == null) throw new UpdateException(UpdateException.Kind.UNTRUSTED_KEY,
                "signed by an untrusted key");

        // Taken untrimmed, since its exact bytes are what the global signature covers.
        String trustedComment = lines[2].substring(TRUSTED.length());
        byte[] globSignature = decodeBase64(lines[3].trim());
        if (globSignature == null || globSignature.length != 64) {
            throw bad("the trusted comment's signature is not base64 of 64 bytes");
        }
        byte[] digest = blake2b512(signed);
        // The file signature is checked before the global one; both must pass before anything is
        // returned.
        if (!ed25519(signature, key.key, digest)) {
            throw bad("the signature does not verify");
        }
        // The global signature covers the file signature followed by the trusted comment.
        byte[] comment = trustedComment.getBytes(StandardCharsets.UTF_8);
        byte[] globMessage = new byte[signature.length + comment.length];
        System.arraycopy(signature, 0, globMessage, 0, signature.length);
        System.arraycopy(comment, 0, globMessage, signature.length, comment.length);
        if (!ed25519(globSignature, key.key, globMessage)) {
            throw bad("the trusted comment's signature does not verify");
        }
        return new Verified(key, trustedComment);
    }

    private static UpdateException bad(String message) {
        return new UpdateException(UpdateException.Kind.BAD_SIGNATURE, message);
    }

    /**
     * Runtime exceptions from malformed keys or signatures count as a failed check, keeping every
     * such error under BAD_SIGNATURE.
     */
    private static boolean ed25519(byte[] signature, byte[] key, byte[] message) {
        try {
            return Ed25519.verify(signature, 0, key, 0, message, 0, message.length);
        } catch (RuntimeException broken) {
            return false;
        }
    }

    /** BLAKE2b-512, the prehash minisign digests a file with before signing it. */
    public static byte[] blake2b512(byte[] data) {
        Blake2bDigest digest = new Blake2bDigest(512);
        digest.update(data, 0, data.length);
        byte[] out = new byte[64];
        digest.doFinal(out, 0);
        return out;
    }

    /** Splits on \n and drops a trailing \r from each line. */
    private static String[] lines(String text) {
        // The -1 limit keeps trailing empty strings, so the array holds every line of the file.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].endsWith("\r")) lines[i] = lines[i].substring(0, lines[i].length() - 1);
        }
        return lines;
    }

    /** Decodes only strictly padded standard base64; anything else is null. */
    static byte[] decodeBase64(String text) {
        // Empty input returns null, never an empty array.
        if (text == null || text.isEmpty() || !BASE64.matcher(text).matches()) return null;
        try {
            return Base64.decode(text);
        } catch (RuntimeException notBase64) {
            return null;
        }
    }
}
