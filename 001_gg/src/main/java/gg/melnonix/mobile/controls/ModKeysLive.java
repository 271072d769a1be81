/*
 * Keeps the key bindings from a game directory's options.txt and the set of loaded mods named in
 * the game log, so each action can be resolved to its current binding. attach must run first: it
 * points at the options file, forces a background read, hooks option changes to a debounced read,
 * and feeds log lines to a parser until the mods are known. Reads run on the shared executor under
 * the class lock and are skipped when the file's length and modification time match the last read.
 * Any change to bindings or mods is logged and announced to listeners on the main thread.
 */
package gg.melnonix.mobile.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.join.ProjectsProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.utils.MCOptionUtils;

public final class ModKeysLive {
    private static final String TAG = "ProjectsModKeys";

    /** What a press offers on the current profile. */
    public enum Fix { NONE, OFFER, QUEUED }

    /** Largest options.txt that is read. */
    private static final long MAX_OPTIONS_BYTES = 1024 * 1024;
 
    /** A burst of saves coalesces into one read. */
    private static final long SETTLE_MS = 250;

    /**
     * Copy-on-write so listeners can be added or removed from any thread while notifyChanged
     * iterates over them on the main thread.
     */
    private static final java.util.List<Runnable> sListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Reads the game log until the loaded mods are known; cleared under LOG_LOCK. */
    private static volatile LoadedMods sParser;

    /** The loaded mods, once the log has named them. */
    private static volatile Set<String> sMods;
    /**
     * Set once the log has named the mods; after that attach never starts another scan.
     */
    private static volatile boolean sModsSettled;

    /**
     * Null until attach; while it is null the public methods return null or NONE, or do nothing.
     */
    private static volatile File sOptions;
    /**
     * Read from the current profile preference only at attach; it gates every key-fix offer and
     * every queue request.
     */
    private static volatile boolean sProjects;

    /**
     * Always replaced whole by an unmodifiable map and never changed in place, so a reader holding
     * the volatile reference sees one consistent read.
     */
    private static volatile Map<String, String> sBindings = Collections.emptyMap();
    /**
     * Length and modification time of the last read; -1 forces the next read. Guarded by the class
     * lock.
     */
    private static long sReadLength = -1;
    private static long sReadModified = -1;

    private ModKeysLive() {}

    public static void attach(final Context context, @NonNull final File gameDir) {
        sOptions = new File(gameDir, "options.txt");
        // Clears the stamp so the file of a newly attached directory is never skipped as
        // unchanged.
        synchronized (ModKeysLive.class) {
            sReadLength = -1;
            sReadModified = -1;
        }
        sProjects = ProjectsProfile.KEY.equals(LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        final Context app = context.getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> read(true));
        // Runs off this thread; sFixQueued records whether a fix is already queued on disk for
        // this directory, and stays false off the Projects profile.
        KeyFixer.run(() -> {
            KeyFixer.pairs(app);
            sFixQueued = sProjects && KeyFixer.queued(app, gameDir);
        });

        MCOptionUtils.addMCOptionListener(OPTIONS_CHANGED);

        /* The mods list is looked for once: once settled, no scan runs again. */
        if (!sModsSettled && sParser == null) {
            sParser = new LoadedMods();
            Logger.addLogListener(LOG);
        }
    }


    @Nullable
    public static ModKeys.Binding binding(@NonNull final ModKeys.Action action) {
        if (sOptions == null) return null;
        // sMods stays null until the log has named the mods, and is passed on as it is.
        return ModKeys.resolve(action, sBindings, sMods);
    }


    /** Whether the key fix is offered for this action; only the Projects profile offers it. */
    public static Fix fix(@NonNull final Context context, @NonNull final ModKeys.Action action) {
        if (sOptions == null) return Fix.NONE;
        if (!sProjects) return Fix.NONE;
        // Offered only when the plan built from the current bindings covers this action's mapping.
        if (!KeyFix.covers(KeyFixer.plan(context, sBindings), action.mapping)) {
            return Fix.NONE;
        }
        return sFixQueued ? Fix.QUEUED : Fix.OFFER;
    }


    /**
     * Set at once by queueFix, so fix answers before the disk work ends; set back on the main
     * thread if that work fails.
     */
    private static volatile boolean sFixQueued;

    /**
     * Queue the repair, or take its request back. The disk work runs through
     * KeyFixer.run: nothing waits for it here.
     */
    public static void queueFix(@NonNull final Context context, final boolean queued) {
        final File options = sOptions;
        if (options == null || !sProjects) return;
        final File gameDir = options.getParentFile();
        final Context app = context.getApplicationContext();
        sFixQueued = queued;
        KeyFixer.run(() -> {
            try {
                if (queued) KeyFixer.queue(app, gameDir);
                else        KeyFixer.unqueue(app);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "key fix not queued", e);
                MAIN.post(() -> {
                    // Reverts the early flag: a failed queue puts it back to false, so fix offers
                    // the repair again.
                    sFixQueued = !queued;
                    android.widget.Toast.makeText(app, R.string.projects_keyfix_failed, android.widget.Toast.LENGTH_LONG).show();
                });
            }
        });
    }


    /** Re-read options.txt now; the read is skipped when the file has not
     *  changed. */
    public static void refresh() {
        if (sOptions == null) return;
        PojavApplication.sExecutorService.execute(() -> read(false));
    }


    public static void addListener(final Runnable listener) {
        sListeners.add(listener);
    }
    public static void removeListener(final Runnable listener) {
        sListeners.remove(listener);
    }

    private static void read(final boolean force) {
        final File options = sOptions;
        if (options == null) return;
        final Map<String, String> bindings;
        // The lock makes the forced attach read and the debounced reads run one at a time, keeping
        // the stamp and the bindings in step.
        synchronized (ModKeysLive.class) {
            final long length = options.length();
            final long modified = options.lastModified();
            if (!force && length == sReadLength && modified == sReadModified) return;

            // Stamped before reading; a failed read resets sReadLength to -1 so the next compare
            // misses and the file is read again.
            sReadLength = length;
            sReadModified = modified;

            List<String> lines;
            /* A missing file reads as empty; a failed read resets the stamp
             * so the next read tries again. */
            if (options.isFile()) {
                try {
                    // At most MAX_OPTIONS_BYTES are read, and lines split on LF or CRLF.
                    lines = java.util.Arrays.asList(new String(AtomicFiles.read(options, MAX_OPTIONS_BYTES), java.nio.charset.StandardCharsets.UTF_8).split("\r?\n"));
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "options.txt not read", e);
                    sReadLength = -1;
                    return;
                }
            } else {
                lines = Collections.emptyList();
            }

            bindings = ModKeys.keyBindings(lines);
            // Saves that leave the bindings equal wake no listener and log nothing.
            if (bindings.equals(sBindings)) return;
            sBindings = Collections.unmodifiableMap(bindings);
        }
        logBindings();
        notifyChanged();
    }

    private static final Logger.eventLogListener LOG = ModKeysLive::onLog;

    private static void onLog(final String line) {
        final Set<String> mods;
        synchronized (LOG_LOCK) {
            final LoadedMods parser = sParser;
            // feed returns true once the parser has settled; every earlier line returns here.
            if (parser == null || !parser.feed(line)) return;
            mods = sMods = parser.mods();
            sModsSettled = true;
            // Cleared under LOG_LOCK so that, when lines arrive on several threads, only one of
            // them settles the mods and notifies.
            sParser = null;
        }
        // Removed outside the lock; a line already on its way finds sParser null and returns.
        Logger.removeLogListener(LOG);
        Log.i(TAG, mods == null ? "mods: unknown" : "mods: " + mods.size() + " loaded");
        logBindings();
        notifyChanged();
    }
    private static final Object LOG_LOCK = new Object();


    private static void logBindings() {
        final StringBuilder line = new StringBuilder("keys:");
        for (final ModKeys.Action probe : ModKeys.Action.values()) {
            line.append(' ').append(ModKeys.resolve(probe, sBindings, sMods));
        }
        Log.i(TAG, line.toString());
    }

    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Posted on the main handler, then handed to the executor, so the file is never read on the
     * main thread.
     */
    private static final Runnable READ = () -> PojavApplication.sExecutorService.execute(() -> read(false));

    /** Each options change restarts the settle delay before the read. */
    private static final MCOptionUtils.MCOptionListener OPTIONS_CHANGED = () -> {
        // Each change pushes the read back: changes at 0, 100 and 200 ms give one read at about
        // 450 ms.
        MAIN.removeCallbacks(READ);
        MAIN.postDelayed(READ, SETTLE_MS);
    };

    /**
     * Posted so listeners always run on the main thread, whichever thread changed the state.
     */
    private static void notifyChanged() {
        MAIN.post(() -> {
            for (final Runnable listener : sListeners) listener.run();
        });
    }
}
