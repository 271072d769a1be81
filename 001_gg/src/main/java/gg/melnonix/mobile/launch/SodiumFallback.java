package gg.melnonix.mobile.launch;

import android.content.Context;
import android.util.Log;

import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.join.ProjectsProfile;
import gg.melnonix.mobile.mods.SodiumState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.telvira.pojavlaunch.Tools;

/**
 * Judges a game that ended after a launch with Sodium-family jars installed.
 *
 * When it died during startup and the logs point at Sodium or the renderer:
 *
 *  - On a Projects profile: the crash is recorded for the launched renderer
 *    and for the profile's renderer.
 *  - On another profile: the mods folder is handed back so the family can be
 *    disabled there.
 *
 * Only crash reports and JVM error logs written since the launch are read.
 */
public final class SodiumFallback {

    public enum Outcome {
        NONE, PROJECTS, OWN_PROFILE
    }

    /**
     * The outcome, and for {@link Outcome#OWN_PROFILE} the mods folder to
     * disable the family in; otherwise that folder is null.
     */
    public static final class Result {
        public final Outcome outcome;
        public final File modsDir;

        Result(Outcome outcome, File modsDir) {
            this.outcome = outcome;
            this.modsDir = modsDir;
        }
    }

    private static final String TAG = "SodiumFallback";

    /** Older than this, a launch record is not judged. */
    private static final long MAX_RECORD_AGE_MS = 12L * 60 * 60 * 1000;

    /** How much of the end of the latest log is read. */
    private static final int LOG_TAIL_BYTES = 768 * 1024;

    /** How much of a crash report or JVM error log is read. */
    private static final int REPORT_BYTES = 512 * 1024;

    /** The Sodium-family jars in a mods folder. */
    public static List<String> sodiumJarNames(File modsDir) {
        List<String> out = new ArrayList<>();
        File[] jars = modsDir.listFiles();
        if (jars == null) return out;
        for (File f : jars) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (f.isFile() && name.endsWith(".jar")
                    && (name.contains("sodium") || name.contains("embeddium")
                        || name.contains("rubidium") || name.startsWith("iris")
                        || name.contains("oculus"))) {
                out.add(f.getName());
            }
        }
        return out;
    }

    /**
     * @param exitCode the game's exit code, used for logging
     * @param signalled whether the game ended on a signal, used for logging
     */
    public static Result inspect(Context context, int exitCode, boolean signalled) {
        Result none = new Result(Outcome.NONE, null);
        LaunchRecord record = LaunchRecord.read(context);
        // The record is consumed before any of the returns below, so a later exit cannot be judged
        // against this launch.
        LaunchRecord.consume(context);
        if (record == null || record.sodiumJars.isEmpty()) return none;

        long elapsed = System.currentTimeMillis() - record.startedAt;
        // A negative age means the clock moved backwards. A very old record no longer matches the
        // game that just ended.
        if (elapsed < 0 || elapsed > MAX_RECORD_AGE_MS) return none;

        // Only a game that died while starting up is judged.
        File gameDir = new File(record.gameDir);
        // Without a game home there is no log. duringStartup then decides on elapsed time alone.
        File log = Tools.DIR_GAME_HOME == null ? null
                : new File(Tools.DIR_GAME_HOME, "latestlog.txt");
        String logTail = log == null ? null : tail(log, LOG_TAIL_BYTES);
        // A log longer than the tail read marks the tail as partial, and duringStartup then
        // declines to judge.
        if (!SodiumCrash.duringStartup(logTail, log != null && log.length() > LOG_TAIL_BYTES, elapsed)) {
            Log.i(TAG, "game exit " + exitCode + " after its start: not checked for Sodium");
            return none;
        }

        SodiumCrash.Verdict verdict = SodiumCrash.diagnose(
                logTail,
                newest(new File(gameDir, "crash-reports"), "crash-", ".txt", record.startedAt),
                newest(gameDir, "hs_err_pid", ".log", record.startedAt),
                true);
        Log.i(TAG, "game exit " + exitCode + (signalled ? " (signal)" : "")
                + " with Sodium installed: " + verdict);

        if (verdict == SodiumCrash.Verdict.NONE) return none;

        // Calling equals on the constant also tolerates a null profile key.
        if (ProjectsProfile.KEY.equals(record.profileKey)) {
            // The crash counts against both the launched renderer and the profile's own.
            SodiumState.recordCrash(context, record.renderer);
            SodiumState.recordCrash(context, record.profileRenderer);
            return new Result(Outcome.PROJECTS, null);
        }
        // The caller decides whether to disable the family in this folder.
        return new Result(Outcome.OWN_PROFILE, new File(gameDir, "mods"));
    }

    /**
     * Disables the Sodium family in a mods folder by renaming its jars to
     * ".disabled"; a jar whose disabled copy already exists is left alone.
     *
     * @return how many jars were renamed
     */
    public static int disableOwn(File modsDir) {
        int moved = 0;
        for (String name : ModIds.sodiumFamily(modsDir)) {
            File source = new File(modsDir, name);
            File target = new File(modsDir, name + ".disabled");
            // An existing ".disabled" copy is kept, and that jar is not counted.
            if (target.exists()) continue;
            if (source.renameTo(target)) {
                moved++;
            } else {
                Log.w(TAG, "could not disable " + name);
            }
        }
        return moved;
    }

    /** The last bytes of a file as text, or null when it cannot be read. */
    static String tail(File file, int maxBytes) {
        if (!file.isFile()) return null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            long start = Math.max(0, length - maxBytes);
            // The cast is safe because the length is at most maxBytes. A tail that starts inside a
            // UTF-8 character decodes that fragment as replacement characters.
            byte[] buf = new byte[(int) (length - start)];
            in.seek(start);
            in.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The newest file of a kind under a directory, from this session. */
    static String newest(File dir, String prefix, String suffix, long from) {
        // listFiles gives null when the directory is missing or unreadable.
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
        if (files == null) return null;
        File best = null;
        for (File f : files) {
            // For example, with a launch at T, a file last modified at T-4000 is kept and one at
            // T-6000 is skipped.
            if (f.lastModified() + 5000 < from) continue; // a few seconds of clock-step grace
            // On equal times, the first file listed wins.
            if (best == null || f.lastModified() > best.lastModified()) best = f;
        }
        if (best == null) return null;
        try {
            byte[] bytes = AtomicFiles.read(best, REPORT_BYTES);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Falls back to the end of the file.
            return tail(best, REPORT_BYTES);
        }
    }
}
