/*
 * Writes each log line to the current latestlog.txt under a class-wide lock, then passes the same
 * line to every registered listener. begin must run before lines reach the file; until then, or
 * after it fails, lines go only to the listeners.
 */
package net.telvira.pojavlaunch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's log: each line goes to latestlog.txt in the game home and to the listeners. */
public final class Logger {
    public interface eventLogListener {
        void onEventLogged(String text);
    }

    /**
     * A copy-on-write list lets listeners be added or removed while appendToLog iterates; each
     * pass sees a snapshot.
     */
    private static final CopyOnWriteArrayList<eventLogListener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Null before begin and after begin fails.
     */
    private static OutputStream sLogFile;

    private Logger() {}

    /** Starts a new latestlog.txt. */
    public static synchronized void begin(String gameHome) {
        try {
            // Closes the previous file before the new one replaces it, so a second begin does not
            // leave a stream open.
            if (sLogFile != null) sLogFile.close();
            new File(gameHome).mkdirs();
            // false truncates, so every begin starts an empty file.
            sLogFile = new FileOutputStream(new File(gameHome, "latestlog.txt"), false);
        } catch (IOException e) {
            sLogFile = null;
        }
    }

    public static void appendToLog(String text) {
        synchronized (Logger.class) {
            if (sLogFile != null) {
                try {
                    sLogFile.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                    // Each line is flushed at once, so the file is current even if the process
                    // ends abruptly.
                    sLogFile.flush();
                } catch (IOException ignored) {
                    // the listeners still get the line
                }
            }
        }
        // Listeners run outside the lock and on the caller's thread.
        for (eventLogListener listener : sListeners) listener.onEventLogged(text);
    }

    public static void addLogListener(eventLogListener listener) {
        // addIfAbsent means a listener added twice still receives each line once.
        sListeners.addIfAbsent(listener);
    }

    public static void removeLogListener(eventLogListener listener) {
        sListeners.remove(listener);
    }
}
