package gg.melnonix.mobile.afk.store;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.afk.api.AfkEnd;
import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * "Last time it ended": a small {@code end.json} under the module root
 * recording how the last run ended, which account names were running and
 * whether the player has dismissed it.
 */
public final class AfkEnds {

    /** File name under the module root. */
    public static final String FILE = "end.json";

    /** Read cap for the file (it is tiny; the cap bounds a corrupt one). */
    private static final long MAX_BYTES = 16384L;

    /** Serializes this process's writes. */
    private static final Object LOCK = new Object();

    /** What the system recorded about one dead process, decoupled from the SDK type. */
    public static final class Exit {
        final AfkEnd.Kind kind;
        final long at;

        public Exit(AfkEnd.Kind kind, long at) {
            this.kind = kind;
            this.at = at;
        }
    }

    /** Supplies the exit record for a process, if any; {@code null} means unknown. */
    public interface Exits {
        /** The last recorded exit of {@code pid}, or {@code null}. */
        Exit of(int pid);
    }

    private AfkEnds() {
    }

    /**
     * The stored end, or null when there is none, it is unreadable, or the
     * player already dismissed it. Unknown kinds read as {@code unknown}.
     */
    public static AfkEnd read(File root) {
        File file = new File(root, FILE);
        // No file means no card.
        if (!file.isFile()) {
            return null;
        }
        try {
            JsonElement parsed =
                    JsonParser.parseString(
                            new String(AtomicFiles.read(file, MAX_BYTES), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject object = parsed.getAsJsonObject();
            // A dismissed end stays on disk so record() can still match its pid and start time and
            // not record the same run again.
            if (AfkStore.bool(object, "dismissed", false)) {
                return null;
            }
            List<String> names = new ArrayList<String>();
            JsonElement raw = object.get("names");
            if (raw != null && raw.isJsonArray()) {
                for (JsonElement element : raw.getAsJsonArray()) {
                    // Non-string entries are skipped. A number is kept as its text.
                    if (element.isJsonPrimitive()) {
                        names.add(element.getAsString());
                    }
                }
            }
            return new AfkEnd(
                    kindOfKey(AfkStore.string(object, "kind")),
                    AfkStore.number(object, "at", 0L),
                    names);
        } catch (IOException | RuntimeException ex) {
            // Unlike dismiss and cameBack, a failed read leaves the file in place.
            return null;
        }
    }

    /** The player closed the card: stays recorded, stops showing. A corrupt file is deleted. */
    public static void dismiss(File root) {
        // Read-modify-write happens under LOCK so dismiss, cameBack and record in this process
        // don't overwrite each other's changes.
        synchronized (LOCK) {
            File file = new File(root, FILE);
            if (!file.isFile()) {
                return;
            }
            try {
                // A non-object root throws IllegalStateException, which lands in the delete
                // branch.
                JsonObject object =
                        JsonParser.parseString(
                                        new String(
                                                AtomicFiles.read(file, MAX_BYTES),
                                                StandardCharsets.UTF_8))
                                .getAsJsonObject();
                object.addProperty("dismissed", true);
                AtomicFiles.write(file, object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ex) {
                file.delete();
            }
        }
    }

    /**
     * Marks the stored end dismissed when it belongs to exactly this run
     * (same pid and start time) and is not dismissed yet. Callers with
     * pid 0 are ignored. A corrupt file is deleted.
     */
    public static void cameBack(File root, int pid, long startedAt) {
        // A stored record lacking pid reads as 0, so a pid-0 caller would otherwise match it.
        if (pid == 0) {
            return;
        }
        synchronized (LOCK) {
            File file = new File(root, FILE);
            if (!file.isFile()) {
                return;
            }
            try {
                JsonObject object =
                        JsonParser.parseString(
                                        new String(
                                                AtomicFiles.read(file, MAX_BYTES),
                                                StandardCharsets.UTF_8))
                                .getAsJsonObject();
                // Both must match because a pid alone can be reused by a later run.
                if (AfkStore.number(object, "pid", 0L) != pid
                        || AfkStore.number(object, "startedAt", 0L) != startedAt) {
                    return;
                }
                if (AfkStore.bool(object, "dismissed", false)) {
                    return;
                }
                object.addProperty("dismissed", true);
                AtomicFiles.write(file, object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ex) {
                file.delete();
            }
        }
    }

    /**
     * When the runtime is not alive, records how its last run ended, asking
     * the system's exit history (API 30+) for the reason.
     */
    public static AfkEnd detect(Context context, File root, AfkRuntime runtime, boolean alive) {
        if (alive) {
            return null;
        }
        return record(
                root,
                runtime,
                pid -> {
                    if (Build.VERSION.SDK_INT < 30) {
                        return null;
                    }
                    ApplicationExitInfo info = exitInfo(context, pid);
                    if (info == null) {
                        return null;
                    }
                    return new Exit(kindOf(info.getReason()), info.getTimestamp());
                });
    }

    /**
     * Records the end of {@code runtime}'s last run: kind and timestamp
     * from {@code exits} when known (falling back to {@code unknown} with
     * the persisted update time, or now), the running names, and
     * {@code dismissed} — true when the player stopped it. Returns the
     * record, or null when no run was going or this run's end is already
     * recorded.
     */
    static AfkEnd record(File root, AfkRuntime runtime, Exits exits) {
        // Nothing running, or no pid, means there is no run to close. The file is left untouched.
        if (runtime.running.isEmpty() || runtime.pid == 0) {
            return null;
        }
        synchronized (LOCK) {
            File file = new File(root, FILE);
            if (file.isFile()) {
                try {
                    JsonObject existing =
                            JsonParser.parseString(
                                            new String(
                                                    AtomicFiles.read(file, MAX_BYTES),
                                                    StandardCharsets.UTF_8))
                                    .getAsJsonObject();
                    // The same run is already recorded, so repeated detect calls do nothing and
                    // keep its dismissed flag.
                    if (AfkStore.number(existing, "pid", 0L) == runtime.pid
                            && AfkStore.number(existing, "startedAt", 0L) == runtime.startedAt) {
                        return null;
                    }
                } catch (IOException | RuntimeException ex) {
                    // A corrupt previous end is simply replaced below.
                }
            }
            // The timestamp order is: the exit time if above 0, else runtime.updatedAt if above 0,
            // else now.
            long fallback = runtime.updatedAt > 0L ? runtime.updatedAt : System.currentTimeMillis();
            AfkEnd.Kind kind = AfkEnd.Kind.UNKNOWN;
            long at = fallback;
            Exit exit = exits.of(runtime.pid);
            if (exit != null) {
                kind = exit.kind;
                if (exit.at > 0L) {
                    at = exit.at;
                }
            }
            AfkEnd end = new AfkEnd(kind, at, new ArrayList<String>(runtime.runningNames));
            JsonObject object = new JsonObject();
            object.addProperty("v", 1);
            object.addProperty("kind", keyOf(kind));
            object.addProperty("at", at);
            object.addProperty("pid", runtime.pid);
            object.addProperty("startedAt", runtime.startedAt);
            // A run the player stopped is written already dismissed, so read() never shows it.
            object.addProperty("dismissed", kind == AfkEnd.Kind.STOPPED_BY_PLAYER);
            JsonArray names = new JsonArray();
            for (String name : runtime.runningNames) {
                names.add(name);
            }
            object.add("names", names);
            try {
                // When this write fails, nothing matches this run on disk, so a later detect
                // records and returns it again.
                AtomicFiles.write(file, object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                // The record is still returned even when it cannot be stored.
            }
            return end;
        }
    }

    /** The recorded exit for {@code pid}, or null when the system has none. */
    private static ApplicationExitInfo exitInfo(Context context, int pid) {
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return null;
            }
            List<ApplicationExitInfo> infos =
                    manager.getHistoricalProcessExitReasons(context.getPackageName(), pid, 1);
            return infos == null || infos.isEmpty() ? null : infos.get(0);
        } catch (RuntimeException ex) {
            // A failing query degrades to unknown.
            return null;
        }
    }

    /**
     * Maps a process exit reason code to an end category. Plain reason
     * codes keep this testable without SDK 30.
     */
    public static AfkEnd.Kind kindOf(int reason) {
        // Plain int codes are mapped here. Any code not listed reads as CLOSED_BY_PHONE.
        switch (reason) {
            case 0:
            case 1:
                return AfkEnd.Kind.UNKNOWN;
            case 10:
            case 11:
                return AfkEnd.Kind.STOPPED_BY_PLAYER;
            case 3:
                return AfkEnd.Kind.LOW_MEMORY;
            case 4:
            case 5:
            case 6:
            case 7:
                return AfkEnd.Kind.CRASHED;
            case 15:
            case 16:
                return AfkEnd.Kind.APP_UPDATED;
            default:
                return AfkEnd.Kind.CLOSED_BY_PHONE;
        }
    }

    static String keyOf(AfkEnd.Kind kind) {
        // Stored keys are lower-cased enum names, e.g. STOPPED_BY_PLAYER becomes
        // "stopped_by_player". Renaming a constant makes older files read as unknown.
        return kind.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A null or unrecognized key falls through to UNKNOWN.
     */
    static AfkEnd.Kind kindOfKey(String key) {
        for (AfkEnd.Kind kind : AfkEnd.Kind.values()) {
            if (keyOf(kind).equals(key)) {
                return kind;
            }
        }
        return AfkEnd.Kind.UNKNOWN;
    }
}
