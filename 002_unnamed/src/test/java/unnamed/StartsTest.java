/*
 * Calls each entry point and guard check directly, without the shared TestGame client, and expects
 * each to fail in the fixed way described below. Some of this state is global: the guard's fault
 * stays latched for the rest of the run, and the transport credentials are cleared at the end so
 * that other tests start without them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

import veil.security.VeilRuntimeGuard;
import veil.security.VeilSecurityPulse;

/**
 * The three starts and the checks in front of every job. The build's hidden values are empty, so
 * each start stops at its first hidden value, the guard refuses every layout and latches its
 * fault, and the transport sends nothing.
 */
public class StartsTest {
    @Test public void theStartsStopAtTheirHiddenValues() throws Exception {
        File home = Files.createTempDirectory("veil-home").toFile();
        // The desktop and mobile starts throw IllegalArgumentException; the launcher fails during
        // static initialization, so its error wraps a NumberFormatException.
        assertThrows(IllegalArgumentException.class, () -> VeilGame.main(new String[] {"Steve"}));
        assertThrows(IllegalArgumentException.class, () -> VeilMobileGame.launch(new String[] {home.getPath()}));
        Throwable launcher = assertThrows(ExceptionInInitializerError.class, () -> VeilLauncher.main(new String[0]));
        assertTrue(launcher.getCause() instanceof NumberFormatException);
    }

    @Test public void theGuardRefusesAndLatchesItsFault() throws Exception {
        File root = Files.createTempDirectory("veil-root").toFile();
        // Each of the three guard checks throws IOException, given a fresh empty directory or no
        // seal, and after them VeilSecurityPulse reports a fault.
        assertThrows(IOException.class, () -> VeilRuntimeGuard.verifyDesktopStartup(root));
        assertThrows(IOException.class, () -> VeilRuntimeGuard.verifyMobileRuntime(root));
        assertThrows(IOException.class, () -> VeilRuntimeGuard.sealForTransport(false));
        assertTrue(VeilSecurityPulse.isFaulted());
        // With the fault latched, the health check returns false for any object and the digest
        // throws.
        assertFalse(VeilSecurityPulse.checkConnectionHealth(new Object()));
        assertThrows(IOException.class, () -> VeilSecurityPulse.pulseDigest(root.toPath(), root.toPath(), null, null, false));
    }

    @Test public void theGameConnectionNeedsCredentialsAndTheGuard() {
        VeilTransport.clearCredentials();
        assertThrows(IOException.class, () -> VeilTransport.connect(InetAddress.getLoopbackAddress(), 25565));
        VeilTransport.credentials("Steve", "correct-horse".toCharArray());
        // Even with credentials set, connect still throws, because the guard is also required.
        assertThrows(IOException.class, () -> VeilTransport.connect(InetAddress.getLoopbackAddress(), 25565));
        // Cleared again so the credentials do not reach other tests.
        VeilTransport.clearCredentials();
    }

    @Test public void theBootstrapHandOffNeedsItsStagedJar() throws Exception {
        File root = Files.createTempDirectory("veil-install").toFile();
        // An install root with no staged jar throws with this message.
        IOException missing = assertThrows(IOException.class, () -> VeilBootstrapMigration.startIfNeeded(root));
        assertEquals("Не найдено обновление загрузчика. Запусти клиент через файл Start.", missing.getMessage());
        new File(root, "assets").mkdirs();
        new File(root, "bootstrap").mkdirs();
        // Writing the same three bytes to the staged jar and the installed jar makes them match,
        // so startIfNeeded returns false and starts nothing.
        Files.write(new File(root, "assets/veil-bootstrap.jar").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(root, "bootstrap/veil-bootstrap.jar").toPath(), new byte[] {1, 2, 3});
        assertFalse("the installed bootstrap is current", VeilBootstrapMigration.startIfNeeded(root));
    }
}
