/*
 * Starts a mobile game session. It parses the launcher arguments and takes an exclusive file lock
 * inside the install folder. It then either verifies the installed signed release, or fetches a
 * release through VeilUpdater, falling back to the installed manifest when the network fails.
 * Changed files are applied with a callback that checks core metadata and assets, and updater
 * messages become stage and percent notifications sent by reflection to a native bridge. Once the
 * install is consistent, a class loader is built from hash-checked jars and the game's launch
 * method is invoked with the install path, all while the lock is held.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.SSLException;

import unnamed.VeilUpdater;

public final class VeilMobileBootstrap {
    /**
     * Accepts only --gameDir <path>, --verify-local and --demo, and --demo has no effect. A
     * --gameDir with no following value falls through to the last branch and aborts like any
     * unknown token.
     */
    public static void main(String[] arguments) throws Exception {
        // Set first because effectiveFloor and notifyStage read this property and skip their
        // mobile behaviour without it.
        System.setProperty("veil.mobile", "true");
        Path game = null; boolean localVerification = false;
        for (int index = 0; index < arguments.length; index++) {
            if (arguments[index].equals("--gameDir") && index + 1 < arguments.length) game = Paths.get(arguments[++index]);
            else if (arguments[index].equals("--verify-local")) localVerification = true;
            else if (!arguments[index].equals("--demo")) throw new IOException("Неизвестный параметр мобильного запуска.");
        }
        if (game == null) throw new IOException("Лаунчер не передал папку игры.");
        Files.createDirectories(game); Path home = VeilUpdater.target(game, "the-veil");
        Files.createDirectories(home); Files.createDirectories(VeilUpdater.target(home, ".updates"));
        // tryLock returns null instead of blocking when another process holds the lock, so a
        // second launch fails fast. The lock stays held until this block ends, which includes the
        // whole game run.
        try (FileChannel channel = FileChannel.open(VeilUpdater.target(home, ".updates/launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IOException("Пелена уже запущена или обновляется.");
            // Recovery runs only after the lock is held, so two instances never recover at once.
            VeilUpdater.recover(home);
            if (localVerification) {
                // Parses the installed receipt with the same key and floor as the offline path,
                // then requires an empty diff and valid assets. The game is not launched in this
                // mode.
                verify(home, VeilUpdater.parse(Files.readAllBytes(VeilUpdater.target(home, ".updates/installed.manifest")), VeilUpdater.key(), effectiveFloor(), true));
                System.out.println("PASS: signed mobile installation, shared game and resources"); return;
            }
            System.out.println("The Veil: checking signed mobile updates...");
            notifyStage(1, 18, 0, 0);
            VeilUpdater.Release release; boolean networkAvailable = false; IOException networkFailure = null;
            // Only the network-level exceptions below trigger the offline fallback, and any other
            // failure from fetch propagates.
            try {
                release = VeilUpdater.fetch(home); networkAvailable = true;
            } catch (UnknownHostException | SocketTimeoutException | SocketException | SSLException e) {
                networkFailure = e;
                // Offline: fall back to the already installed signed manifest
                try {
                    // If the receipt is missing or fails to parse, that error is thrown with the
                    // network error attached as suppressed.
                    release = VeilUpdater.parse(Files.readAllBytes(VeilUpdater.target(home, ".updates/installed.manifest")), VeilUpdater.key(), effectiveFloor(), true);
                } catch (Exception fallbackFailure) { fallbackFailure.addSuppressed(e); throw fallbackFailure; }
            }
            // A single-assignment copy, because release is assigned in two branches and cannot be
            // captured by the lambda below.
            VeilUpdater.Release selected = release;
            // Offline, any failure in this block carries the original network error as suppressed,
            // which shows why the fallback was used.
            try {
                notifyStage(2, 30, 0, 0); List<VeilUpdater.Entry> changes = VeilUpdater.changes(home, selected);
                if (changes.isEmpty()) {
                    verifyCoreMetadata(home, selected);
                    // Only a fetched release is written as the new receipt, since offline the
                    // receipt itself was the source.
                    if (networkAvailable) writeReceiptIfDifferent(home, selected.envelope);
                    else System.out.println("The Veil: using the verified installed mobile release (network unavailable).");
                }
                else {
                    // Offline there is nothing to download, so a non-empty diff cannot be
                    // repaired.
                    if (!networkAvailable) throw new IOException("Мобильная установка повреждена.");
                    VeilUpdater.apply(home, selected, changes, VeilMobileBootstrap::reportUpdaterProgress, () -> {
                        notifyStage(5, 86, 0, 0); verifyAssets(home, selected); });
                }
            } catch (Exception e) { if (!networkAvailable && networkFailure != null) e.addSuppressed(networkFailure); throw e; }
            notifyStage(5, 88, 0, 0);
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            try (URLClassLoader loader = gameLoader(home)) {
                // The array is cast to Object so that invoke passes it as the single String[]
                // argument instead of spreading it as varargs. The context loader is restored in
                // finally even if launch throws.
                Thread.currentThread().setContextClassLoader(loader); notifyStage(6, 95, 0, 0); loader.loadClass("unnamed.VeilMobileGame").getMethod("launch", String[].class)
                        .invoke(null, (Object) new String[] { home.toString() });
            } finally { Thread.currentThread().setContextClassLoader(previous); }
        }
    }
    /**
     * For example, a version code of 512 gives 5, so the floor is 5. When the property is unset,
     * or the program is not on mobile, the floor is 3.
     */
    static long effectiveFloor() { long androidVersion = "true".equals(System.getProperty("veil.mobile")) ? Integer.getInteger("veil.android.versionCode", 0) / 100L : 0L; return Math.max(3L, androidVersion); }
    private static void writeReceiptIfDifferent(Path home, byte[] envelope) throws IOException {
        Path receipt = VeilUpdater.target(home, ".updates/installed.manifest");
        // Skips the atomic write when the stored bytes already equal the envelope.
        if (Files.isRegularFile(receipt) && Arrays.equals(Files.readAllBytes(receipt), envelope)) return;
        VeilUpdater.atomic(receipt, envelope);
    }
    private static void reportUpdaterProgress(String message) {
        // A null message is printed and then ignored.
        System.out.println(message); if (message == null) return;
        if (message.startsWith("Загружаем обновление: ")) {
            // For example, "3 из 7" parses to done 3 and total 7, and 3*35/7 = 15 gives 55
            // percent. Download progress stays between 40 and 75, and a total of zero or less
            // reports 40. Unparseable counts send nothing.
            String progress = message.substring("Загружаем обновление: ".length()).trim(); int separator = progress.indexOf(" из ");
            if (separator > 0) try {
                int done = Integer.parseInt(progress.substring(0, separator).trim()), total = Integer.parseInt(progress.substring(separator + 4).trim());
                notifyStage(3, total > 0 ? 40 + Math.min(35, Math.max(0, done * 35 / total)) : 40, done, total);
            } catch (NumberFormatException ignored) {}
        } else if (message.startsWith("Устанавливаем")) notifyStage(4, 80, 0, 0);
    }
    private static final int OVERLAY_TYPE = 0x5645494C, ACTION_BOOT_PROGRESS = 9;
    /**
     * callbackResolved is set in finally, so the lookup is tried only once. notifyErrorLogged
     * allows a single error line across both lookup and invoke failures.
     */
    private static volatile Method callbackNotify; private static volatile boolean callbackResolved, pojavLoaded, notifyErrorLogged;
    static void notifyStage(int stage, int percent, int done, int total) {
        if (!"true".equals(System.getProperty("veil.mobile"))) return;
        try {
            if (!pojavLoaded) {
                // The flag is set before loading, so a failed load is not retried.
                pojavLoaded = true;
                try { System.loadLibrary("pojavexec"); } catch (UnsatisfiedLinkError ignored) {}
            }
            Method notify = callbackNotify; if (!callbackResolved) {
                try { notify = Class.forName("org.lwjgl.glfw.CallbackBridge").getMethod("nativeNotifyLauncher", int.class, int[].class); callbackNotify = notify; }
                catch (Throwable error) { if (!notifyErrorLogged) { notifyErrorLogged = true; System.err.println("The Veil: bridge lookup skipped: " + error); } }
                finally { callbackResolved = true; }
            }
            // The payload is nine ints: the action, stage, percent, done and total, then four
            // zeros. If invoke throws, callbackNotify is cleared, and because callbackResolved
            // stays true, no later notification is sent.
            if (notify != null) notify.invoke(null, OVERLAY_TYPE, new int[] { ACTION_BOOT_PROGRESS, stage, percent, done, total, 0, 0, 0, 0 });
        } catch (Throwable failure) { callbackNotify = null; if (!notifyErrorLogged) { notifyErrorLogged = true; System.err.println("The Veil: bridge notify failed: " + failure); } }
    }
    static URLClassLoader gameLoader(Path game) throws Exception {
        List<URL> urls = new ArrayList<>(); Path core = game.resolve("veil-client.jar");
        String overlay = System.getProperty("veil.android.touchOverlay");
        // The overlay is added only when the property is set and the core jar matches one fixed
        // hash. The overlay jar must then match its own hash, and it is listed before the core and
        // client jars.
        if (overlay != null && VeilUpdater.hash(core).equals("8bfc7b70deacfa1c926bfebb4309a109b33173029e0b075b569adbba8394c2d3")) {
            Path overlayJar = Paths.get(overlay);
            if (!VeilUpdater.hash(overlayJar).equals("aa80842bae96cb990bcd00507f773043123d2eed2945e9378534650d15aaef95"))
                throw new IOException("Android touch overlay is damaged.");
            urls.add(overlayJar.toUri().toURL());
        }
        // The client jar is always hash-checked, and a mismatch aborts before any loader exists.
        Path client = game.resolve("minecraft.jar"); if (!VeilUpdater.hash(client).equals("db76ac13b0d9124687fea69480d5af35ff4abb03c2901b69bb5e7744aeb44be8"))
            throw new IOException("Мобильные файлы клиента повреждены."); urls.add(core.toUri().toURL()); urls.add(client.toUri().toURL());
        return new URLClassLoader(urls.toArray(new URL[0]), VeilMobileBootstrap.class.getClassLoader());
    }
    static void verifyCoreMetadata(Path game, VeilUpdater.Release release) throws Exception {
        VeilUpdater.requirePlatform(release);
        try (JarFile jar = new JarFile(game.resolve("veil-client.jar").toFile())) {
            JarEntry entry = jar.getJarEntry("veil/build.properties");
            if (entry == null) throw new IOException("Отсутствует описание версии игрового ядра.");
            Properties properties = new Properties();
            try (InputStream input = jar.getInputStream(entry)) { properties.load(input); }
            // Both build.properties keys must be present and must equal the release's number and
            // version. A missing key reads as null and fails the comparison.
            if (!Long.toString(release.number).equals(properties.getProperty("release")) || !release.version.equals(properties.getProperty("version")))
                throw new IOException("Версия игрового ядра не совпадает с обновлением.");
        }
    }
    static void verifyAssets(Path game, VeilUpdater.Release release) throws Exception {
        verifyCoreMetadata(game, release);
        try (URLClassLoader loader = gameLoader(game)) {
            // Asset checking runs the game's own verifier from the hash-checked jars, and the
            // loader is closed afterwards.
            loader.loadClass("unnamed.VeilAssets").getMethod("verify", File.class).invoke(null, game.toFile());
        }
    }
    static void verify(Path game, VeilUpdater.Release release) throws Exception {
        // Requires that no file differs from the release before the assets are verified.
        VeilUpdater.requirePlatform(release); if (!VeilUpdater.changes(game, release).isEmpty()) throw new IOException("Мобильная установка повреждена."); verifyAssets(game, release);
    }
}
