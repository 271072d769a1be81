/*
 * Keeps one FileObserver on options.txt and passes its close-after-write events to every
 * registered listener.
 */
package net.telvira.pojavlaunch.utils;

import android.os.FileObserver;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches the game's options.txt and tells the listeners when the game rewrites it. */
public final class MCOptionUtils {
    public interface MCOptionListener {
        void onOptionChanged();
    }

    /**
     * Copy-on-write so listeners can be added while notifyListeners iterates, which may run on the
     * observer's thread.
     */
    private static final CopyOnWriteArrayList<MCOptionListener> sListeners = new CopyOnWriteArrayList<>();
    private static FileObserver sObserver;

    private MCOptionUtils() {}

    public static void addMCOptionListener(MCOptionListener listener) {
        sListeners.addIfAbsent(listener);
    }

    /** Starts watching options.txt of that game folder. */
    public static synchronized void watch(File gameDir) {
        // The previous observer is stopped, so only the latest game folder is watched and events
        // are not doubled.
        if (sObserver != null) sObserver.stopWatching();
        sObserver = new FileObserver(new File(gameDir, "options.txt"), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                notifyListeners();
            }
        };
        sObserver.startWatching();
    }

    public static void notifyListeners() {
        for (MCOptionListener listener : sListeners) listener.onOptionChanged();
    }
}
