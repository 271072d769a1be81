/*
 * Launches the bundled "QuaraVel" game profile inside the app's own process. It checks each
 * precondition first: the profile id, a Java 8 "Internal" runtime, two hash-verified touch jars
 * and a usable window size. It then builds the JVM argument list: system properties, the -Xms heap
 * size, the classpath with the touch bootstrap jar first, the VeilMobileBootstrap main class and
 * --gameDir. User-supplied Java arguments are filtered before JREUtils.launchJavaVM runs.
 * Afterwards the temporary block-touch file is deleted and the boot overlay is dismissed, whether
 * the VM returned or threw.
 */
package ru.quaravel.client;

import android.content.Context;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.utils.JREUtils;
import net.telvira.pojavlaunch.utils.OldVersionsUtils;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.lwjgl.glfw.CallbackBridge;

import ru.quaravel.installer.Payload;

/**
 * Starts the bundled "QuaraVel" profile in-process through JREUtils. Any unmet precondition throws
 * IOException before the VM is started.
 */
public final class VeilRuntime {

    private VeilRuntime() {}

    /**
     * Any precondition failure throws before JREUtils.launchJavaVM is reached, so the launcher is
     * never left with a half-started VM from this method.
     */
    public static void launch(AppCompatActivity activity, MinecraftProfile profile) throws Throwable {
        if (!"QuaraVel".equals(profile.lastVersionId)) {
            throw new IOException("Неизвестный игровой профиль.");
        }

        // The runtime list is reread on every launch instead of being cached. Anything other than
        // a Java 8 runtime is rejected with the same "not prepared" message as a missing one.
        net.telvira.pojavlaunch.multirt.Runtime runtime = MultiRTUtils.forceReread("Internal");
        if (runtime == null || runtime.javaVersion != 8) {
            throw new IOException("Среда игры ещё не подготовлена. Открой Пелену повторно.");
        }

        JMinecraftVersionList.Version version = Tools.getVersionInfo("QuaraVel");
        OldVersionsUtils.selectOpenGlVersion(version);
        // Each jar is looked up in the code cache under its expected SHA-256 and reseeded from the
        // APK when needed. A mismatch after reseeding aborts the launch.
        File bootstrap = signedAsset(activity, "android-touch-bootstrap.jar",
                "9339db8d7d4b01833937f9d0c94823fbde66dc195cf998cbd2fdc78e38bd5672");
        File touchCore = signedAsset(activity, "android-touch-game.jar",
                "aa80842bae96cb990bcd00507f773043123d2eed2945e9378534650d15aaef95");

        // On the JVM classpath, earlier entries win. The bootstrap jar goes first, so its classes
        // take precedence over same-named classes in the generated game classpath.
        String classpath = bootstrap.getAbsolutePath() + File.pathSeparator +
                Tools.generateLaunchClasspath(version, "QuaraVel");

        List<String> args = new ArrayList<>();
        Tools.getCacioJavaArgs(args, true, activity);
        args.add("-Dfile.encoding=UTF-8");
        args.add("-Djava.library.path=" + Tools.lwjglNativesDir + ":" + Tools.NATIVE_LIB_DIR);
        args.add("-Dorg.lwjgl.librarypath=" + Tools.lwjglNativesDir);
        args.add("-Dveil.mobile=true");
        args.add("-Dveil.android.touchOverlay=" + touchCore.getAbsolutePath());
        args.add("-Dveil.android.versionCode=7300");
        // The device id is reduced to letters, digits and "._:-" and capped at 128 characters, so
        // " ab#c " becomes "abc". A null id or any exception leaves an empty property value.
        String deviceId = "";
        try {
            deviceId = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            deviceId = deviceId == null ? "" : deviceId.trim().replaceAll("[^A-Za-z0-9._:-]", "");
            if (deviceId.length() > 128) deviceId = deviceId.substring(0, 128);
        } catch (Throwable ignored) {
            // Никакого fallback-идентификатора быть не может.
        }
        args.add("-Dveil.android.deviceId=" + deviceId);
        // Throws unless both window dimensions are between 240 and 8192, so the game never starts
        // against a surface that has not been measured yet.
        addSurfaceArguments(args,
                CallbackBridge.windowWidth,
                CallbackBridge.windowHeight);

        File gameDirectory = Tools.getGameDirPath(profile);
        // An existing directory is accepted as is. Otherwise mkdirs must succeed, or the launch
        // stops.
        if (!gameDirectory.isDirectory() && !gameDirectory.mkdirs()) {
            throw new IOException("Не удалось подготовить папку игры.");
        }
        // The temp file exists only for the crosshair control layout. Its path goes both to the
        // game, as a property, and to the touch controls installed below, and the finally block
        // deletes it after the VM call ends.
        File blockTouchFile = "QuaraVel-crosshair.json".equals(profile.controlFile)
                ? File.createTempFile("veil-block-touch-", ".events", activity.getCacheDir())
                : null;
        if (blockTouchFile != null) args.add("-Dveil.android.blockTouch=" + blockTouchFile.getAbsolutePath());
        boolean touch = VeilTouchControls.usesTouchHotbar(profile.controlFile);
        // The overlay and touch controls are attached only when launched from MainActivity.
        // Control installation is queued on the UI thread, while argument building continues on
        // the current thread.
        boolean onboardingOverlay = activity instanceof MainActivity;
        if (onboardingOverlay) {
            MainActivity launcher = (MainActivity) activity;
            VeilBootOverlay.attach(launcher);
            launcher.runOnUiThread(() -> {
                // С тач-хотбаром системные жесты лаунчера выключаются.
                if (touch) LauncherPreferences.PREF_DISABLE_GESTURES = true;
                VeilTouchControls.install(launcher, profile.controlFile, blockTouchFile);
            });
        }
        // Gestures are disabled here on the calling thread as well as in the queued UI task, so
        // the flag is set before the VM starts, whichever runs first.
        if (touch) {
            LauncherPreferences.PREF_DISABLE_GESTURES = true;
            args.add("-Dveil.android.touch=true");
        }
        args.add("-Dveil.android.keyboard=true");
        args.add("-XX:+DisableAttachMechanism");
        // Автоматически выбранный объём сохраняется в настройки;
        // ручное значение используется как есть.
        int ramAllocation = resolveAllocationMb(activity, LauncherPreferences.PREF_RAM_ALLOCATION);
        LauncherPreferences.PREF_RAM_ALLOCATION = ramAllocation;
        addMemoryArguments(args, ramAllocation);
        Logger.appendToLog("Info: JVM heap: -Xms" + initialAllocationMb(ramAllocation) +
                "M -Xmx" + ramAllocation + "M");
        // Everything after the main class name is a program argument to VeilMobileBootstrap, not a
        // JVM option. This is why the classpath and main class come last.
        args.add("-cp");
        args.add(classpath);
        args.add("VeilMobileBootstrap");
        args.add("--gameDir");
        args.add(Tools.DIR_GAME_NEW);

        // Пользовательские аргументы не могут подключать Java agent, менять
        // загрузчик или переопределять bootstrap/classpath.
        String customArgs = sanitizeCustomJavaArgs(LauncherPreferences.PREF_CUSTOM_JAVA_ARGS);
        // The finally block runs on both return and exception, so the block-touch file and the
        // overlay are cleaned up even when the VM fails.
        try {
            JREUtils.launchJavaVM(
                    activity, runtime, gameDirectory, args, customArgs);
        } finally {
            if (blockTouchFile != null) blockTouchFile.delete();
            if (onboardingOverlay) {
                VeilBootOverlay.dismissFromActivity(activity);
            }
        }
    }

    /**
     * The cache file name is the expected hash, so a stale or tampered copy shows up as a hash
     * mismatch. The existence flag is handed to VeilPreparation.seed. The second check makes a
     * failed or wrong seed throw instead of returning an unverified file.
     */
    private static File signedAsset(AppCompatActivity activity, String name, String sha256)
            throws Exception {
        File cached = new File(activity.getCodeCacheDir(), sha256 + ".jar");
        if (!cached.isFile() || !Payload.hash(cached).equals(sha256)) {
            VeilPreparation.seed(activity, "veil/" + name, cached, cached.exists());
        }
        if (!Payload.hash(cached).equals(sha256)) {
            throw new IOException("Android touch asset does not match the APK.");
        }
        return cached;
    }

    /**
     * Splits on whitespace and compares each token in lowercase by prefix or exact match. Matching
     * tokens are dropped and the rest are rejoined with single spaces. For example, "-Xmx2G
     * -JavaAgent:a.jar -Dveil.x=1 -Dfoo=bar" becomes "-Xmx2G -Dfoo=bar". Null or blank input gives
     * "".
     */
    static String sanitizeCustomJavaArgs(String arguments) {
        if (arguments == null || arguments.trim().isEmpty()) return "";
        StringBuilder filteredArguments = new StringBuilder();
        for (String argument : arguments.trim().split("\\s+")) {
            if (argument.isEmpty()) continue;
            String normalized = argument.toLowerCase(Locale.ROOT);
            if (normalized.startsWith("-javaagent") ||
                    normalized.startsWith("-agentlib") ||
                    normalized.startsWith("-agentpath") ||
                    normalized.startsWith("-xbootclasspath") ||
                    normalized.startsWith("-xrun") ||
                    normalized.equals("-xdebug") ||
                    normalized.startsWith("-xdebug:") ||
                    normalized.startsWith("-djava.system.class.loader=") ||
                    normalized.startsWith("-dveil.") ||
                    normalized.equals("-cp") ||
                    normalized.equals("-classpath") ||
                    normalized.startsWith("-xx:+enabledynamicagentloading") ||
                    normalized.startsWith("-xx:+allowredefinitiontoadddeletemethods")) {
                continue;
            }
            if (filteredArguments.length() > 0) filteredArguments.append(' ');
            filteredArguments.append(argument);
        }
        return filteredArguments.toString();
    }

    /**
     * A positive stored value is used unchanged. Only zero or negative values fall back to
     * VeilPreparation's default for this device's total memory.
     */
    static int resolveAllocationMb(Context context, int storedAllocationMb) {
        return storedAllocationMb > 0 ? storedAllocationMb :
                VeilPreparation.defaultAllocationMb(VeilPreparation.totalDeviceMemoryBytes(context));
    }

    /**
     * The maximum determines the -Xms value. Up to 384 MB it is 64, above that 256, and never more
     * than the maximum: 300 gives 64, 50 gives 50 and 2048 gives 256. A non-positive maximum gives
     * 0.
     */
    static int initialAllocationMb(int maximumAllocationMb) {
        if (maximumAllocationMb <= 0) return 0;
        int target = maximumAllocationMb <= 384 ? 64 : 256;
        return Math.min(target, maximumAllocationMb);
    }

    /**
     * When the initial size is 0, no -Xms flag is added and the JVM's own default applies.
     */
    static void addMemoryArguments(List<String> args, int maximumAllocationMb) {
        int initialAllocationMb = initialAllocationMb(maximumAllocationMb);
        if (initialAllocationMb > 0) args.add("-Xms" + initialAllocationMb + "M");
    }

    /**
     * The same width and height go to both the LWJGL Display properties and the glfwstub window
     * properties. Bounds are inclusive, so 240x240 and 8192x8192 pass while 239 fails.
     */
    static void addSurfaceArguments(List<String> args, int width, int height)
            throws java.io.IOException {
        if (width < 240 || height < 240 || width > 8192 || height > 8192) {
            throw new java.io.IOException(
                    "Игровой экран ещё не готов. Открой Пелену повторно.");
        }
        args.add("-Dorg.lwjgl.opengl.Display.width=" + width);
        args.add("-Dorg.lwjgl.opengl.Display.height=" + height);
        args.add("-Dglfwstub.windowWidth=" + width);
        args.add("-Dglfwstub.windowHeight=" + height);
    }
}
