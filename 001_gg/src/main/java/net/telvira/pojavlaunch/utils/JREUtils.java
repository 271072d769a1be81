package net.telvira.pojavlaunch.utils;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.multirt.Runtime;

import org.lwjgl.glfw.CallbackBridge;

import stubs.android.EmbeddedJvm;

import ru.quaravel.client.VeilLogs;

/** Starts the game's JVM of a runtime with a whole java command line, and waits for its end. */
public final class JREUtils {
    private JREUtils() {}

    /** Environment of the game JVM: its runtime's libraries, the game home, the renderer. */
    public static Map<String, String> environment(Runtime runtime) {
        Map<String, String> env = new HashMap<>();
        String home = Tools.MULTIRT_HOME + "/" + runtime.name;
        env.put("JAVA_HOME", home);
        env.put("HOME", Tools.DIR_GAME_HOME);
        env.put("TMPDIR", Tools.DIR_CACHE.getAbsolutePath());
        env.put("LD_LIBRARY_PATH", home + "/lib:" + Tools.NATIVE_LIB_DIR);
        if (Tools.LOCAL_RENDERER != null) env.put("POJAV_RENDERER", Tools.LOCAL_RENDERER);
        if (OldVersionsUtils.sGlVersion != null) env.put("LIBGL_GL", OldVersionsUtils.sGlVersion);
        return env;
    }

    /**
     * Runs the game: {@code fullJavaArgs} are the JVM options, the main class and the game's
     * arguments; {@code customArgs} are the user's extra JVM options. Returns the exit code.
     */
    public static int launchJavaVM(Activity activity, Runtime runtime, File gameDirectory,
                                   List<String> fullJavaArgs, String customArgs) throws Throwable {
        List<String> args = new ArrayList<>();
        if (customArgs != null) {
            for (String arg : customArgs.trim().split("\\s+")) if (!arg.isEmpty()) args.add(arg);
        }
        args.addAll(fullJavaArgs);
        Logger.begin(Tools.DIR_GAME_HOME);
        Logger.appendToLog("Info: Launcher version: " + Tools.APP_NAME);
        Logger.appendToLog("Info: Java runtime: " + runtime.name + " (" + runtime.versionString + ")");
        Logger.appendToLog("Info: Game directory: " + gameDirectory.getAbsolutePath());
        int exitCode = EmbeddedJvm.launch(args, gameDirectory, environment(runtime), CallbackBridge::receiveLine);
        Logger.appendToLog("Java Exit code: " + exitCode);
        if (fullJavaArgs.contains("VeilMobileBootstrap")) VeilLogs.recordExit(activity, exitCode);
        CallbackBridge.onGrabStateChanged(false);
        return exitCode;
    }
}
