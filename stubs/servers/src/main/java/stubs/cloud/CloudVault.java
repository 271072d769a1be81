package stubs.cloud;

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
 * Stand-in for the cloud service's vault: an HPKE key pair (DHKEM P-256, HKDF-SHA256, AES-128-GCM)
 * generated at start, that opens the secrets the app seals to it ({@code v1.<kid>.<enc>.<ct>}) and
 * seals revealed values to the app's one-off key ({@code <enc>.<ct>}). The AAD strings are the
 * ones the app binds a value to (owner, account, row or "console", server; or the reveal nonce).
 */
public final class CloudVault {
    public static final String SUITE = "HPKE-P256-SHA256-AES128GCM";
    private static final byte[] INFO = "projects-cloud/v1".getBytes(StandardCharsets.UTF_8);

    public final String kid = "k1";
    private final AsymmetricCipherKeyPair pair = hpke().generatePrivateKey();

    private static HPKE hpke() {
        return new HPKE(HPKE.mode_base, HPKE.kem_P256_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM128);
    }

    /** Base64 SubjectPublicKeyInfo of the vault key. */
    public String publicKey() {
        try {
            return Base64.getEncoder().encodeToString(
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()).getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sealAad(String owner, String account, String kind, String host, int port) {
        return "projects-cloud-seal/v1\n" + owner + "\n" + account + "\n" + kind + "\n" + host + ":" + port;
    }

    public static String revealAad(String owner, String account, String rowId, String nonce) {
        return "projects-cloud-reveal/v1\n" + owner + "\n" + account + "\n" + rowId + "\n" + nonce;
    }

    /** The plaintext of a sealed value, or null when it isn't ours or doesn't open with this AAD. */
    public String open(String sealed, String aad) {
        if (sealed == null) return null;
        String[] parts = sealed.split("\\.");
        if (parts.length != 4 || !"v1".equals(parts[0]) || !kid.equals(parts[1])) return null;
        try {
            byte[] plain = hpke().open(Base64.getUrlDecoder().decode(parts[2]), pair, INFO,
                    aad.getBytes(StandardCharsets.UTF_8), Base64.getUrlDecoder().decode(parts[3]), null, null, null);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (InvalidCipherTextException | RuntimeException e) {
            return null;
        }
    }

    /** Seals a value to a public key (base64 SPKI) the app sent; null when the key can't be read. */
    public static String sealTo(String spki, String plaintext, String aad) {
        try {
            AsymmetricKeyParameter key = PublicKeyFactory.createKey(Base64.getDecoder().decode(spki));
            if (!(key instanceof ECPublicKeyParameters)) return null;
            HPKE hpke = hpke();
            byte[][] out = hpke.seal(hpke.deserializePublicKey(((ECPublicKeyParameters) key).getQ().getEncoded(false)),
                    INFO, aad.getBytes(StandardCharsets.UTF_8), plaintext.getBytes(StandardCharsets.UTF_8),
                    null, null, null);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            return b64.encodeToString(out[1]) + "." + b64.encodeToString(out[0]);
        } catch (IOException | InvalidCipherTextException | RuntimeException e) {
            return null;
        }
    }
}
