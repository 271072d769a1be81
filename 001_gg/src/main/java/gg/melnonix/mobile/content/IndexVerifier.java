/*
 * Checks the index bytes against the JSON in index.json.sig. It parses both fields, finds a key in
 * the trusted list by its keyId, decodes the signature strictly and runs Ed25519 over the bytes
 * exactly as received. Keys are decoded once, in the constructor; an invalid embedded key makes
 * production throw IllegalStateException. An unknown keyId yields UNTRUSTED_KEY, and every other
 * failure, including an unreadable signature file, yields BAD_SIGNATURE.
 */
package gg.melnonix.mobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.util.encoders.Base64;

/** Offline Ed25519 verification of the content index, using BouncyCastle
 *  ({@link Ed25519}). The trusted keys are looked up by keyid (the first occurrence
 *  of a keyid wins), and the bytes are verified exactly as delivered. */
public final class IndexVerifier {
    /** A public key this build accepts, with its derived keyid. */
    public static final class TrustedKey {
        public final byte[] publicKey;  // 32 raw bytes
        public final String keyId;      // first 16 hex chars of sha256(publicKey), lowercase

        TrustedKey(byte[] publicKey) {
            // Cloned so a later change to the caller's array cannot change this key. The keyId is
            // derived from the same bytes.
            this.publicKey = publicKey.clone();
            this.keyId = keyId(publicKey);
        }
    }

    /** The two fields of index.json.sig. */
    public static final class SignatureFile {
        public String keyId;
        public String signature;
    }

    private static final Pattern BASE64 = Pattern.compile(
            // Strict RFC 4648 base64: full 4-character blocks with standard padding only.
            "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

    private final List<TrustedKey> trusted;

    /**
     * Any invalid key aborts construction with ContentException. Duplicate keys are kept, and
     * lookup takes the first.
     */
    public IndexVerifier(List<String> base64RawKeys) throws ContentException {
        List<TrustedKey> keys = new ArrayList<TrustedKey>();
        for (String key : base64RawKeys) {
            keys.add(new TrustedKey(decodePublicKey(key)));
        }
        // Wrapped so that callers of trustedKeys cannot change the key list.
        this.trusted = Collections.unmodifiableList(keys);
    }

    /** A verifier for {@link ContentConfig#TRUSTED_KEYS}. */
    public static IndexVerifier production() {
        try {
            return new IndexVerifier(ContentConfig.TRUSTED_KEYS);
        } catch (ContentException e) {
            throw new IllegalStateException("embedded content key is invalid", e);
        }
    }

    public List<TrustedKey> trustedKeys() {
        return trusted;
    }

    /** The keyid — the first 16 hex chars of the SHA-256 of the raw public key. */
    public static String keyId(byte[] publicKey) {
        // sha256Hex gives 64 lowercase hex characters. The first 16 are the first 8 bytes of the
        // digest.
        return Hashes.sha256Hex(publicKey).substring(0, 16);
    }

    /** Decode one base64 raw 32-byte Ed25519 public key. */
    public static byte[] decodePublicKey(String base64) throws ContentException {
        byte[] key = decodeBase64(base64);
        // Both a decode failure (null) and any length other than 32 bytes become INVALID.
        if (key == null || key.length != Ed25519.PUBLIC_KEY_SIZE) {
            throw new ContentException(ContentException.Kind.INVALID,
                    "the public key must be base64 of 32 bytes");
        }
        return key;
    }

    /** Parse the signature file; both fields are required. */
    public static SignatureFile parseSignatureFile(byte[] sigBytes) throws ContentException {
        SignatureFile parsed = ContentJson.parse(sigBytes, SignatureFile.class, "index.json.sig");
        // Only the presence of the fields is checked here. Their contents are checked in verify.
        if (parsed.keyId == null || parsed.signature == null) {
            throw new ContentException(ContentException.Kind.INVALID,
                    "index.json.sig lacks keyId or signature");
        }
        return parsed;
    }

    /**
     * Verify [indexBytes] against [sigBytes] (the contents of {@code index.json.sig}).
     * @return the key that verified
     * @throws ContentException {@link ContentException.Kind#BAD_SIGNATURE} or
     *         {@link ContentException.Kind#UNTRUSTED_KEY} unless it verifies clean
     */
    public TrustedKey verify(byte[] indexBytes, byte[] sigBytes) throws ContentException {
        SignatureFile parsed;
        try {
            parsed = parseSignatureFile(sigBytes);
        } catch (ContentException e) {
            // Rewrapped so that a malformed signature file reports BAD_SIGNATURE like any other
            // signature failure, with the original kept as the cause.
            throw new ContentException(ContentException.Kind.BAD_SIGNATURE,
                    "unreadable signature file: " + e.getMessage(), e);
        }
        return verify(indexBytes, parsed);
    }

    public TrustedKey verify(byte[] indexBytes, SignatureFile signature) throws ContentException {
        // Trimmed and lowercased to match the lowercase hex keyIds. A null keyId becomes a value
        // that no 16-character keyId equals.
        String keyId = signature.keyId == null ? "" : signature.keyId.trim().toLowerCase(Locale.ROOT);
        TrustedKey key = null;
        for (TrustedKey candidate : trusted) {
            if (candidate.keyId.equals(keyId)) {          // first occurrence wins
                key = candidate;
                break;
            }
        }
        if (key == null) {
            throw new ContentException(ContentException.Kind.UNTRUSTED_KEY,
                    "index signed by untrusted key " + signature.keyId);
        }
        byte[] sig = decodeBase64(signature.signature);
        // Anything that is not strict base64 of exactly SIGNATURE_SIZE bytes (64 for Ed25519) is
        // BAD_SIGNATURE.
        if (sig == null || sig.length != Ed25519.SIGNATURE_SIZE) {
            throw new ContentException(ContentException.Kind.BAD_SIGNATURE,
                    "signature is not base64 of " + Ed25519.SIGNATURE_SIZE + " bytes");
        }
        boolean ok;
        try {
            // The signature covers the whole byte array as given, with no parsing or normalization
            // first.
            ok = Ed25519.verify(sig, 0, key.publicKey, 0, indexBytes, 0, indexBytes.length);
        } catch (RuntimeException e) {
            // BouncyCastle rejects some inputs by throwing instead of returning false;
            // either way the signature does not verify.
            ok = false;
        }
        if (!ok) {
            throw new ContentException(ContentException.Kind.BAD_SIGNATURE,
                    "index signature does not verify");
        }
        return key;
    }

    /** Strict base64 decoding of the trimmed text, or {@code null} when it is null,
     *  empty or not strict base64. */
    static byte[] decodeBase64(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        // An empty string matches the pattern, so it is rejected here explicitly.
        if (trimmed.isEmpty() || !BASE64.matcher(trimmed).matches()) {
            return null;
        }
        try {
            return Base64.decode(trimmed);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
