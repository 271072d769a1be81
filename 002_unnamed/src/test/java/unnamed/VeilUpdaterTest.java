/*
 * Checks VeilUpdater.parse against envelopes built from scratch. manifest fills a Properties set
 * with one file entry. envelope stores that set as text, signs the UTF-8 bytes with SHA256withRSA,
 * and wraps header, payload and signature as ASCII lines. Each test passes the result to parse
 * with the public half of the class key pair. The third argument of parse is the release that
 * refusals are measured against: 80 passes against 73 and fails against 81. The fourth argument
 * decides whether the clock window is checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

/** The signed-manifest rules of VeilUpdater.parse, with a key pair made here. */
public class VeilUpdaterTest {
    /**
     * Made once for the class because 2048-bit RSA generation is slow; every envelope meant to
     * pass is signed with its private half.
     */
    private static final KeyPair KEYS = keys();
    /**
     * Seconds since the epoch, the unit of the published and expires fields.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static Properties manifest(long release, long published, long expires, String path) {
        Properties p = new Properties();
        p.setProperty("format", "1"); p.setProperty("release", Long.toString(release));
        p.setProperty("published", Long.toString(published)); p.setProperty("expires", Long.toString(expires));
        p.setProperty("version", "1.0.74"); p.setProperty("platform", "mobile");
        // The notes travel as Base64 of UTF-8, and the good-manifest test expects parse to hand
        // back the decoded text.
        p.setProperty("notes", Base64.getEncoder().encodeToString("Туман".getBytes(StandardCharsets.UTF_8)));
        p.setProperty("count", "1"); p.setProperty("file.0.path", path);
        // Sixty-four hex digits, the length of a SHA-256 digest in hex.
        p.setProperty("file.0.sha256", "ab".repeat(32)); p.setProperty("file.0.size", "12");
        return p;
    }

    static byte[] envelope(Properties properties, PrivateKey key) throws Exception {
        // Properties.store also writes a date comment line, and the signature covers these exact
        // bytes with that line included.
        StringWriter text = new StringWriter(); properties.store(text, null);
        byte[] payload = text.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key); signature.update(payload);
        // Three newline-ended ASCII lines: the fixed header, the Base64 payload and the Base64
        // signature.
        return ("THE-VEIL-UPDATE-1\n" + Base64.getEncoder().encodeToString(payload) + "\n"
                + Base64.getEncoder().encodeToString(signature.sign()) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Test public void goodManifestParses() throws Exception {
        VeilUpdater.Release release = VeilUpdater.parse(envelope(manifest(80, NOW - 60, NOW + 86_400, "veil-client.jar"), KEYS.getPrivate()), KEYS.getPublic(), 73, true);
        assertEquals(80, release.number);
        assertEquals("1.0.74", release.version);
        assertEquals("Туман", release.notes);
        assertEquals("mobile", release.platform);
        assertEquals("veil-client.jar", release.files.get(0).path);
        assertEquals(12, release.files.get(0).size);
    }

    @Test public void refusesBadSignatureExpiredWindowAndOldRelease() throws Exception {
        byte[] good = envelope(manifest(80, NOW - 60, NOW + 86_400, "veil-client.jar"), KEYS.getPrivate());
        PrivateKey other = keys().getPrivate();
        // A well-formed envelope signed by a second key pair, so the only thing wrong is the
        // signature.
        Exception forged = assertThrows(SecurityException.class, () -> VeilUpdater.parse(envelope(manifest(80, NOW - 60, NOW + 86_400, "veil-client.jar"), other), KEYS.getPublic(), 3, true));
        assertEquals("Подпись обновления не подтверждена.", forged.getMessage());
        // Published ten days ago and expired a day ago, checked with the clock check on.
        Exception expired = assertThrows(SecurityException.class, () -> VeilUpdater.parse(envelope(manifest(80, NOW - 10 * 86_400, NOW - 86_400, "veil-client.jar"), KEYS.getPrivate()), KEYS.getPublic(), 3, true));
        assertTrue(expired.getMessage().contains("срок проверки обновления истёк"));
        // The same valid envelope, refused only because release 80 is below the 81 passed in.
        Exception old = assertThrows(SecurityException.class, () -> VeilUpdater.parse(good, KEYS.getPublic(), 81, true));
        assertEquals("Устаревшее обновление отклонено.", old.getMessage());
        // A window longer than 183 days is refused even where the clock is not checked.
        assertThrows(SecurityException.class, () -> VeilUpdater.parse(envelope(manifest(80, NOW - 60, NOW + 200 * 86_400L, "veil-client.jar"), KEYS.getPrivate()), KEYS.getPublic(), 3, false));
    }

    @Test public void refusesPathsOutsideTheClientFiles() throws Exception {
        // Path refusals come as IOException, not as the SecurityException of the signature and
        // window checks.
        Exception personal = assertThrows(IOException.class, () -> VeilUpdater.parse(envelope(manifest(80, NOW - 60, NOW + 86_400, "game/saves/world.dat"), KEYS.getPrivate()), KEYS.getPublic(), 3, true));
        assertEquals("Обновление пытается изменить личные файлы.", personal.getMessage());
        // Even a path that would resolve to the allowed veil-client.jar is refused when it
        // contains a .. segment.
        assertThrows(IOException.class, () -> VeilUpdater.parse(envelope(manifest(80, NOW - 60, NOW + 86_400, "assets/../veil-client.jar"), KEYS.getPrivate()), KEYS.getPublic(), 3, true));
    }
}
