package veil.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The security layer's pulse: a 32-byte digest of the jars the game runs from, fed into the
 * guard's seal, and a fault latch. Once any check has failed the latch stays set for the life of
 * the process, and every later pulse, seal and challenge answer refuses.
 */
public final class VeilSecurityPulse {
    private static volatile boolean faulted;

    private VeilSecurityPulse() {}

    /**
     * SHA-256 over the mode, then each present jar's name, size and bytes in order (game, libs,
     * extra), then the loader's class name. A missing jar or a set fault latch throws.
     */
    public static byte[] pulseDigest(Path gameJar, Path libsJar, Path extraJar, ClassLoader loader, boolean mobile)
            throws IOException {
        if (faulted) throw new IOException("Security pulse is faulted");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        digest.update((byte) (mobile ? 1 : 0));
        byte[] buffer = new byte[65536];
        for (Path jar : new Path[] {gameJar, libsJar, extraJar}) {
            if (jar == null) continue;
            if (!Files.isRegularFile(jar)) throw new IOException("Missing runtime jar " + jar);
            digest.update(jar.getFileName().toString().getBytes(StandardCharsets.UTF_8));
            digest.update(Long.toString(Files.size(jar)).getBytes(StandardCharsets.US_ASCII));
            try (InputStream in = Files.newInputStream(jar)) {
                for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            }
        }
        if (loader != null) digest.update(loader.getClass().getName().getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }

    public static void markFaulted() {
        faulted = true;
    }

    public static boolean isFaulted() {
        return faulted;
    }

    /** A challenge is answered only on a live connection object while the latch is clear. */
    public static boolean checkConnectionHealth(Object loginConnection) {
        return loginConnection != null && !faulted;
    }
}
