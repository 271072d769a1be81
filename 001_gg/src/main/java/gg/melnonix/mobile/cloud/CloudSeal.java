package gg.melnonix.mobile.cloud;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.hpke.HPKE;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * End-to-end sealing of secrets (login passwords, sensitive console lines) to the service's vault
 * key, and the opening of values the service reveals to a one-off key of this phone.
 *
 * <p>Suite HPKE base mode, DHKEM(P-256, HKDF-SHA256), HKDF-SHA256, AES-128-GCM (RFC 9180). Keys
 * travel as base64 SubjectPublicKeyInfo. A sealed value is {@code v1.<kid>.<enc>.<ct>}, a revealed
 * one {@code <enc>.<ct>}, both parts base64url. The AAD binds a value to its owner, account, row
 * (or "console") and server, so it opens nowhere else.
 */
public final class CloudSeal {

    public static final String SUITE = "HPKE-P256-SHA256-AES128GCM";

    private static final byte[] INFO = "projects-cloud/v1".getBytes(StandardCharsets.UTF_8);

    private CloudSeal() {
    }

    public enum Error { KEY, SEAL, OPEN, FORMAT }

    public static final class SealException extends Exception {
        public final Error error;

        public SealException(Error error) {
            super(error.name());
            this.error = error;
        }
    }

    /** The service's public vault key: id, suite and SPKI (base64). */
    public static final class VaultKey {
        public final String kid;
        public final String alg;
        public final String spki;

        public VaultKey(String kid, String alg, String spki) {
            this.kid = kid;
            this.alg = alg;
            this.spki = spki;
        }
    }

    static HPKE hpke() {
        return new HPKE(HPKE.mode_base, HPKE.kem_P256_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM128);
    }

    /** A base64 SPKI of a P-256 key, as the suite's public key. */
    static AsymmetricKeyParameter publicKey(String spki) throws SealException {
        try {
            AsymmetricKeyParameter key = PublicKeyFactory.createKey(Base64.getDecoder().decode(spki.trim()));
            if (!(key instanceof ECPublicKeyParameters)) throw new SealException(Error.KEY);
            return hpke().deserializePublicKey(((ECPublicKeyParameters) key).getQ().getEncoded(false));
        } catch (IOException | RuntimeException e) {
            throw new SealException(Error.KEY);
        }
    }

    /** The base64 SPKI of a suite public key. */
    static String spki(AsymmetricKeyParameter key) throws SealException {
        try {
            return Base64.getEncoder().encodeToString(
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(key).getEncoded());
        } catch (IOException e) {
            throw new SealException(Error.KEY);
        }
    }

    public static String seal(VaultKey key, String plaintext, String aad) throws SealException {
        if (key == null || !SUITE.equals(key.alg)) throw new SealException(Error.KEY);
        byte[][] out = sealTo(publicKey(key.spki), plaintext, aad);
        return "v1." + key.kid + "." + b64(out[1]) + "." + b64(out[0]);
    }

    /** {ciphertext, encapsulated key}. */
    static byte[][] sealTo(AsymmetricKeyParameter to, String plaintext, String aad) throws SealException {
        try {
            return hpke().seal(to, INFO, aad.getBytes(StandardCharsets.UTF_8),
                    plaintext.getBytes(StandardCharsets.UTF_8), null, null, null);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new SealException(Error.SEAL);
        }
    }

    static String openWith(AsymmetricCipherKeyPair key, String enc, String ct, String aad) throws SealException {
        byte[] encBytes;
        byte[] ctBytes;
        try {
            encBytes = Base64.getUrlDecoder().decode(enc);
            ctBytes = Base64.getUrlDecoder().decode(ct);
        } catch (IllegalArgumentException e) {
            throw new SealException(Error.FORMAT);
        }
        try {
            byte[] plain = hpke().open(encBytes, key, INFO, aad.getBytes(StandardCharsets.UTF_8), ctBytes,
                    null, null, null);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new SealException(Error.OPEN);
        }
    }

    /** What a sealed row or line is bound to: its owner, account, row id (or "console") and server. */
    public static String sealAad(String ownerUserId, String accountId, String kind, CloudServer server) {
        String where = server == null ? "" : server.host + ":" + server.port;
        return "projects-cloud-seal/v1\n" + ownerUserId + "\n" + accountId + "\n" + kind + "\n" + where;
    }

    /** What a revealed value is bound to: its owner, account, row and the service's nonce. */
    public static String revealAad(String ownerUserId, String accountId, String rowId, String nonce) {
        return "projects-cloud-reveal/v1\n" + ownerUserId + "\n" + accountId + "\n" + rowId + "\n" + nonce;
    }

    /** A one-off key pair the service reveals a secret to; only its public half leaves the phone. */
    public static final class RevealKey {
        private final AsymmetricCipherKeyPair mPair;

        private RevealKey(AsymmetricCipherKeyPair pair) {
            mPair = pair;
        }

        public static RevealKey generate() {
            return new RevealKey(hpke().generatePrivateKey());
        }

        /** Base64 SPKI. */
        public String publicKey() {
            try {
                return spki(mPair.getPublic());
            } catch (SealException e) {
                // A key this class generated always encodes.
                throw new IllegalStateException(e);
            }
        }

        /** Opens {@code <enc>.<ct>}. */
        public String open(String revealed, String aad) throws SealException {
            int dot = revealed == null ? -1 : revealed.indexOf('.');
            if (dot <= 0) throw new SealException(Error.FORMAT);
            return openWith(mPair, revealed.substring(0, dot), revealed.substring(dot + 1), aad);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
