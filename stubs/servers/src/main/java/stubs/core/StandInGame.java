/*
 * Stand-in for the modern game client that the launcher core starts (the block game's main class).
 * It starts as the game does (log lines, a frame, the pointer grab through the game-side bridge
 * class the launcher's host puts on its classpath), then waits for input on stdin and exits when
 * the launcher asks it to close ("close"), like the game's window closing.
 */
package stubs.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public final class StandInGame {
    static final String BRIDGE = "\u0001bridge ";

    private StandInGame() {}

    private static String arg(List<String> args, String name, String fallback) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : fallback;
    }

    /** The pointer grab, told to the launcher as the window system does. */
    private static void grab(boolean grabbing) throws ReflectiveOperationException {
        Class.forName("org.lwjgl.glfw.CallbackBridge").getMethod("nativeSetGrabbing", boolean.class).invoke(null, grabbing);
    }

    public static void main(String[] argv) throws Exception {
        List<String> args = Arrays.asList(argv);
        String user = arg(args, "--username", "Player");
        String version = arg(args, "--version", "unknown");
        File gameDir = new File(arg(args, "--gameDir", "."));
        System.out.println("[main/INFO]: Setting user: " + user);
        System.out.println("[main/INFO]: Player UUID: " + arg(args, "--uuid", ""));
        if (args.contains("--demo")) System.out.println("[main/INFO]: Playing the demo");
        System.out.println("[main/INFO]: Starting game version " + version + " in " + gameDir.getAbsolutePath());
        System.out.println("[Render thread/INFO]: Backend library: LWJGL version 3.3.3");
        gameDir.mkdirs();
        File options = new File(gameDir, "options.txt");
        if (!options.isFile()) Files.write(options.toPath(), "lang:en_us\n".getBytes(StandardCharsets.UTF_8));
        System.out.println("[Render thread/INFO]: Reloading ResourceManager: vanilla");
        String server = arg(args, "--quickPlayMultiplayer", arg(args, "--server", null));
        if (server != null) System.out.println("[Render thread/INFO]: Connecting to " + server);
        System.out.println(BRIDGE + "frame");
        grab(true);
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("close")) break;
            if (line.startsWith("key ") || line.startsWith("char ")) System.out.println("[Render thread/INFO]: input " + line);
        }
        grab(false);
        System.out.println("[Render thread/INFO]: Stopping!");
        System.out.flush();
        System.exit(0);
    }
}
