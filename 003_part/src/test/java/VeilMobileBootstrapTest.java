/*
 * Runs VeilMobileBootstrap.main against a local VeilUpdateServer over HTTPS and checks what it
 * leaves in game/the-veil. start points the updater at the server through system properties and
 * makes the JVM trust the server's certificate. Each test publishes a signed release or writes
 * files itself, then calls run, which expects main to throw and returns the exception for its
 * message. install takes the fetch, changes and apply path through VeilUpdater directly, so later
 * tests start from an installed release. The last test starts a second JVM to see the launcher
 * lock refuse it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.quaravel.VeilUpdateServer;
import unnamed.VeilUpdater;

/**
 * The mobile bootstrap's jobs, started as the launcher starts it: VeilMobileBootstrap --gameDir.
 * The game itself never loads here: minecraft.jar is pinned to the shipped client's hash, so each
 * run ends at that refusal, after the job under test has run.
 */
public class VeilMobileBootstrapTest {
    /**
     * Seconds, the unit of the manifest's published and expires fields.
     */
    private static final long NOW = System.currentTimeMillis() / 1000, DAY = 86_400;
    /**
     * The refusal every run reaches once its own job is done, because the random minecraft.jar
     * never matches the pinned hash.
     */
    private static final String PINNED = "Мобильные файлы клиента повреждены.";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private VeilUpdateServer server;
    private Path game, home;

    @Before public void start() throws Exception {
        // Replaces the default SSL socket factory for the whole JVM, so the updater's HTTPS
        // requests accept the stub server.
        HttpsURLConnection.setDefaultSSLSocketFactory(VeilUpdateServer.trust());
        server = new VeilUpdateServer();
        System.setProperty("veil.updater.base", server.base());
        System.setProperty("veil.mobile", "true");
        System.setProperty("veil.android.versionCode", "7300");
        game = folder.getRoot().toPath().resolve("game");
        // The bootstrap works in the-veil under the game directory, and its update state lives in
        // the .updates folder there.
        home = game.resolve("the-veil");
    }

    @After public void stop() throws Exception {
        server.close();
        // Only the base is cleared; veil.mobile and the version code stay set, and start sets all
        // three again before each test.
        System.clearProperty("veil.updater.base");
    }

    /**
     * A core jar whose veil/build.properties names a release and a version, which the install
     * compares with the manifest.
     */
    static byte[] clientJar(String release, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("veil/build.properties"));
            jar.write(("release=" + release + "\nversion=" + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static Map<String, byte[]> content(String coreRelease) throws IOException {
        byte[] client = new byte[96 * 1024];
        // A fixed seed gives the same bytes on every call, so tests can compare the installed
        // minecraft.jar with a fresh content("80").
        new Random(7).nextBytes(client);
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Only the core jar's release varies; its version stays 1.0.80 even when the release given
        // is 79 or 72.
        files.put("veil-client.jar", clientJar(coreRelease, "1.0.80"));
        files.put("minecraft.jar", client);
        files.put("assets/veil/fog.txt", "туман".getBytes(StandardCharsets.UTF_8));
        return files;
    }

    private Exception run(String... arguments) {
        String[] all = new String[arguments.length + 2];
        all[0] = "--gameDir"; all[1] = game.toString();
        System.arraycopy(arguments, 0, all, 2, arguments.length);
        // main must throw, so a run that ends normally fails the test here.
        return assertThrows(Exception.class, () -> VeilMobileBootstrap.main(all));
    }

    /** Installs release 80 the way the bootstrap does, with the check that runs before the pinned jar. */
    private byte[] install() throws Exception {
        byte[] envelope = server.publish(80, "1.0.80", "mobile", NOW - 60, NOW + 30 * DAY, content("80"));
        Files.createDirectories(home);
        VeilUpdater.Release release = VeilUpdater.fetch(home);
        // verifyCoreMetadata is passed in for apply to run; when it fails, the first test shows
        // the release rolled back.
        VeilUpdater.apply(home, release, VeilUpdater.changes(home, release), null, () -> VeilMobileBootstrap.verifyCoreMetadata(home, release));
        return envelope;
    }

    @Test public void signedUpdateIsFetchedResumedAndAppliedThenTheUnpinnedClientIsRefused() throws Exception {
        server.publish(80, "1.0.80", "mobile", NOW - 60, NOW + 30 * DAY, content("80"));
        // The next object download is cut short, so the client has to resume it; the log check
        // below looks for an object request carrying bytes=.
        server.cutNextObjects(1);
        assertEquals(PINNED, run().getMessage());
        // Passing the log as the message shows every request when the check fails.
        assertTrue(server.log.toString(), server.log.stream().anyMatch(line -> line.startsWith("/objects/") && line.contains(" bytes=")));
        // The stage-5 check failed, so the transaction was rolled back: nothing of the release stays installed.
        assertFalse(Files.exists(home.resolve("minecraft.jar")));
        assertFalse(Files.exists(home.resolve(".updates/installed.manifest")));
        assertFalse(Files.exists(home.resolve(".updates/transaction.properties")));
    }

    @Test public void appliedUpdateKeepsItsSignedReceipt() throws Exception {
        byte[] envelope = install();
        assertArrayEquals(envelope, Files.readAllBytes(home.resolve(".updates/installed.manifest")));
        assertArrayEquals(content("80").get("minecraft.jar"), Files.readAllBytes(home.resolve("minecraft.jar")));
        // Counted after install, so only this run's requests are compared.
        int requests = server.requests();
        // Nothing changed: only the manifest is fetched, then the pinned client is checked.
        assertEquals(PINNED, run().getMessage());
        assertEquals(requests + 1, server.requests());
    }

    @Test public void refusesACoreJarOfAnotherRelease() throws Exception {
        // The manifest says release 80, but its core jar says 79.
        server.publish(80, "1.0.80", "mobile", NOW - 60, NOW + 30 * DAY, content("79"));
        assertEquals("Версия игрового ядра не совпадает с обновлением.", run().getMessage());
        // The mismatch leaves no core jar installed.
        assertFalse(Files.exists(home.resolve("veil-client.jar")));
    }

    @Test public void refusesForgedAndOlderManifests() throws Exception {
        server.publish(72, "1.0.72", "mobile", NOW - 60, NOW + 30 * DAY, content("72"));
        assertEquals("Устаревшее обновление отклонено.", run().getMessage());
        byte[] signed = server.publish(80, "1.0.80", "mobile", NOW - 60, NOW + 30 * DAY, content("80"));
        String[] lines = new String(signed, StandardCharsets.US_ASCII).split("\n");
        // Rewrites the signed payload to claim release 90 while keeping the signature made over
        // the release 80 text.
        String payload = new String(Base64.getDecoder().decode(lines[1]), StandardCharsets.UTF_8).replace("release=80", "release=90");
        // Replaces the manifest the server serves with the tampered envelope.
        server.put("updates/mobile.manifest", (lines[0] + "\n" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "\n" + lines[2]).getBytes(StandardCharsets.US_ASCII));
        assertEquals("Подпись обновления не подтверждена.", run().getMessage());
        assertFalse(Files.exists(home.resolve("veil-client.jar")));
    }

    @Test public void offlineStartUsesTheInstalledReceiptUntilItExpires() throws Exception {
        install();
        // An envelope for the same release whose window closed a day ago; it is not served, only
        // written later as the receipt.
        byte[] expired = server.publish(80, "1.0.80", "mobile", NOW - 40 * DAY, NOW - DAY, content("80"));
        // With the server closed every request fails, so the run has to fall back on the installed
        // receipt.
        server.close();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to find the fallback message, and the finally block restores
        // it even when the assertion fails.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try { assertEquals(PINNED, run().getMessage()); } finally { System.setOut(out); }
        assertTrue(printed.toString("UTF-8").contains("using the verified installed mobile release (network unavailable)"));

        // Changing one installed asset must make the offline start refuse the installation.
        Files.write(home.resolve("assets/veil/fog.txt"), "ясно".getBytes(StandardCharsets.UTF_8));
        assertEquals("Мобильная установка повреждена.", run().getMessage());

        // The expired envelope now stands as the installed receipt, so the offline fallback has
        // nothing valid to use.
        Files.write(home.resolve(".updates/installed.manifest"), expired);
        Exception stale = run();
        assertEquals("Проверь дату компьютера: срок проверки обновления истёк.", stale.getMessage());
        // The failed network attempt is kept as a suppressed exception of the expiry refusal.
        assertTrue(stale.getSuppressed()[0] instanceof java.net.SocketException);
    }

    @Test public void interruptedInstallIsRecoveredBeforeLocalVerification() throws Exception {
        byte[] receipt = install();
        byte[] client = Files.readAllBytes(home.resolve("veil-client.jar"));
        // Recreates an install stopped midway: a backup of the old client, the transaction record,
        // and a half-written client in place.
        Files.createDirectories(home.resolve(".updates/backup"));
        Files.write(home.resolve(".updates/backup/veil-client.jar"), client);
        // Written in the key=value form of a Properties file in ISO-8859-1; existed.0=true records
        // that the path had a file before, and the receipt is the install's envelope in Base64.
        Files.write(home.resolve(".updates/transaction.properties"), ("count=1\npath.0=veil-client.jar\nexisted.0=true\nreceipt="
                + Base64.getEncoder().encodeToString(receipt) + "\n").getBytes(StandardCharsets.ISO_8859_1));
        Files.write(home.resolve("veil-client.jar"), "half-written".getBytes(StandardCharsets.UTF_8));
        // --verify-local must restore the client from the backup and delete the transaction record
        // before it checks the files.
        assertEquals(PINNED, run("--verify-local").getMessage());
        assertArrayEquals(client, Files.readAllBytes(home.resolve("veil-client.jar")));
        assertFalse(Files.exists(home.resolve(".updates/transaction.properties")));

        // After recovery, a missing installed asset is still caught by the local check.
        Files.delete(home.resolve("assets/veil/fog.txt"));
        assertEquals("Мобильная установка повреждена.", run("--verify-local").getMessage());
    }

    @Test public void secondInstanceIsRefusedWhileTheLockIsHeld() throws Exception {
        Files.createDirectories(home.resolve(".updates"));
        // The class path entry that holds VeilMobileBootstrap, so the child JVM runs the same
        // bootstrap build.
        Path bootstrap = Paths.get(VeilMobileBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // FileLock is held per JVM process, so the child started below cannot take the lock while
        // this block runs.
        try (FileChannel channel = FileChannel.open(home.resolve(".updates/launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                    "-cp", bootstrap.toString(), "VeilMobileBootstrap", "--gameDir", game.toString()).redirectErrorStream(true).start();
            // Reading the output to the end first keeps the child from stalling on a full output
            // pipe before waitFor.
            String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertNotEquals(0, child.exitValue());
            assertTrue(output, output.contains("Пелена уже запущена или обновляется."));
        }
        // No request reached the server, so the lock is taken before any network step.
        assertEquals(0, server.requests());
    }
}
