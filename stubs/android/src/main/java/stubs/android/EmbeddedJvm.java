/*
 * Stand-in for the launcher's native JVM host (the embedded game JVM that the Android launcher
 * starts inside its :game process). Here the command line it is given runs as a child `java`
 * process of this machine: its output lines come back through the line sink, lines written with
 * send() reach its standard input, and launch() returns its exit code.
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

public final class EmbeddedJvm {
    private static Process sGame;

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
