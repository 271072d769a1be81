/*
 * Stand-in for the launcher's native JVM host (the embedded game JVM that the Android launcher
 * starts inside its :game process). Here the command line it is given runs as a child `java`
 * process of this machine: its output lines come back through the line sink, lines written with
 * send() reach its standard input, and launch() returns its exit code. The game JVM's side of the
 * launcher bridge (org.lwjgl.glfw.CallbackBridge, native in the real host) is put first on the
 * game's classpath: its messages go out as output lines marked like the launcher's CallbackBridge
 * reads them.
 */
package stubs.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public final class EmbeddedJvm {
    private static Process sGame;
    private static File sBridge;
    private static final String BRIDGE_SOURCE = "package org.lwjgl.glfw;\n"
            + "public final class CallbackBridge {\n"
            + "    private CallbackBridge() {}\n"
            + "    public static void nativeNotifyLauncher(int type, int[] data) {\n"
            + "        StringBuilder values = new StringBuilder();\n"
            + "        for (int value : data) values.append(values.length() > 0 ? \",\" : \"\").append(value);\n"
            + "        send(\"notify \" + type + \" \" + values);\n"
            + "    }\n"
            + "    public static void nativeSetGrabbing(boolean grabbing) { send(\"grab \" + (grabbing ? 1 : 0)); }\n"
            + "    private static synchronized void send(String message) {\n"
            + "        System.out.println(\"\\u0001bridge \" + message);\n"
            + "        System.out.flush();\n"
            + "    }\n"
            + "}\n";

    /** The compiled game-side bridge class, made once per run of the launcher. */
    private static synchronized File bridgeClasses() throws IOException {
        if (sBridge != null) return sBridge;
        File dir = java.nio.file.Files.createTempDirectory("game-bridge").toFile();
        File source = new File(dir, "CallbackBridge.java");
        java.nio.file.Files.write(source.toPath(), BRIDGE_SOURCE.getBytes(StandardCharsets.UTF_8));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null || javac.run(null, null, null, "--release", "8", "-nowarn", "-d", dir.getPath(), source.getPath()) != 0) {
            throw new IOException("game-side bridge not compiled");
        }
        sBridge = dir;
        return dir;
    }

    private EmbeddedJvm() {}

    /**
     * Runs {@code java <args>} in {@code workDir} with the extra environment, hands each output
     * line to {@code lines} and returns the exit code once the game ends.
     */
    public static int launch(List<String> args, File workDir, Map<String, String> env, Consumer<String> lines)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(args);
        int cp = Math.max(command.indexOf("-cp"), command.indexOf("-classpath"));
        if (cp > 0 && cp + 1 < command.size()) {
            command.set(cp + 1, bridgeClasses().getPath() + File.pathSeparator + command.get(cp + 1));
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        synchronized (EmbeddedJvm.class) {
            sGame = process;
        }
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null; ) lines.accept(line);
            return process.waitFor();
        } finally {
            synchronized (EmbeddedJvm.class) {
                if (sGame == process) sGame = null;
            }
        }
    }

    /** Writes one line to the running game's input; false when no game runs. */
    public static synchronized boolean send(String line) {
        if (sGame == null || !sGame.isAlive()) return false;
        try {
            OutputStream in = sGame.getOutputStream();
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized boolean isRunning() {
        return sGame != null && sGame.isAlive();
    }
}
