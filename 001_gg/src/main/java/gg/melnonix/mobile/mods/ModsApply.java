package gg.melnonix.mobile.mods;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvira.mcgui.ProgressLayout;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.ContentException;
import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.PackSelection;
import gg.melnonix.mobile.content.PackState;
import gg.melnonix.mobile.content.PackSyncApplier;
import gg.melnonix.mobile.content.PackSyncPlanner;
import gg.melnonix.mobile.join.ProjectsJoin;
import gg.melnonix.mobile.join.ProjectsPacks;

import java.io.File;
import java.io.IOException;

import net.telvira.pojavlaunch.PojavApplication;

/**
 * Applies the mod browser's edits to disk, off the UI thread.
 *
 * <p>The selection is planned against the installed state and then applied to the game
 * directory. The state lives in statics so a recreated activity can pick up a running apply
 * through {@link #setListener}.</p>
 */
public final class ModsApply {

    private static final String TAG = "ProjectsMods";

    public enum Outcome { DONE, FAILED }

    /** Outcome of one apply, as the browser's completion handler reads it. */
    public static final class Result {
        public final Outcome outcome;
        public final int issues;         // issues the apply reported
        public final boolean network;    // FAILED only
        public final String details;     // FAILED only

        Result(Outcome outcome, int issues, boolean network, String details) {
            this.outcome = outcome;
            this.issues = issues;
            this.network = network;
            this.details = details;
        }
    }

    public interface Listener {
        void onProgress(PackSyncApplier.Phase phase, float fraction);
        void onFinished(Result result);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Cleared only in the posted finish, so it stays true until the listener has been told.
     */
    private static boolean sRunning;
    private static Listener sListener;

    // Last progress delivered on the main thread; a new listener is painted with these.
    private static PackSyncApplier.Phase sPhase;
    /**
     * -1 means no known progress, the same value the apply callback reports when total is 0.
     */
    private static float sFraction = -1f;
    private static PackSyncApplier.Phase sPostedPhase;
    /**
     * -2 never equals a posted value (-1 or 0..1), so the first progress call after start always
     * posts.
     */
    private static float sPostedFraction = -2f;

    private ModsApply() {}

    public static boolean isRunning() {
        return sRunning;
    }

    public static void setListener(Listener listener) {
        sListener = listener;
        // Repaint right away so a screen that attaches mid-apply shows the current progress.
        if (listener != null && sRunning) listener.onProgress(sPhase, sFraction);
    }

    /**
     * Apply {@code pending} (merged over current state) to {@code gameDir} in the background.
     *
     * @param manifest the pack whose state this writes
     * @return false when an apply is already running or other work holds the app
     */
    public static boolean start(Context context, PackManifest manifest, File gameDir,
            PackSelection pending) {
        // sRunning is checked first so a second start never calls tryBeginWork. Every successful
        // tryBeginWork is paired with the endWork below.
        if (sRunning || !ProjectsJoin.tryBeginWork()) return false;
        // The background task holds only the application context, never the caller's.
        Context app = context.getApplicationContext();
        sRunning = true;
        sPhase = null;
        sFraction = -1f;
        // The posted values are guarded by the class lock, the same lock the synchronized progress
        // method holds.
        synchronized (ModsApply.class) {
            sPostedPhase = null;
            sPostedFraction = -2f;
        }
        PojavApplication.sExecutorService.execute(() -> {
            Result result;
            try {
                ProgressLayout.setProgress("install_modpack", 0,
                        R.string.projects_join_preparing);
                // Replanned from live state here. The options must match the preview's, or a
                // tile offered as "download" could be planned differently.
                PackSyncPlanner.Plan plan = PackSyncPlanner.plan(manifest,
                        PackSyncPlanner.directoryProbe(gameDir), PackState.load(gameDir), pending,
                        ProjectsPacks.syncOptions(app, manifest));
                // The game directory may not exist yet.
                if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
                    throw new IOException("cannot create " + gameDir);
                }
                PackSyncApplier.Report report = ProjectsPacks.apply(gameDir, plan, manifest,
                        R.string.projects_mods_downloading,
                        (phase, done, total) ->
                                progress(phase, total > 0 ? (float) done / total : -1f));
                Log.i(TAG, "mod selection applied: " + plan.summary().describe()
                        + ", " + report.issues.size() + " issues");
                result = new Result(Outcome.DONE, report.issues.size(), false, null);
            } catch (ContentException e) {
                Log.w(TAG, "applying mods failed", e);
                result = new Result(Outcome.FAILED, 0,
                        e.kind == ContentException.Kind.NETWORK, String.valueOf(e));
            } catch (IOException e) {
                Log.w(TAG, "applying mods failed", e);
                result = new Result(Outcome.FAILED, 0, true, String.valueOf(e));
            } catch (RuntimeException e) {
                // Dying silently here (sRunning stuck true, no finish call) would wedge Mods.
                Log.e(TAG, "applying mods failed", e);
                result = new Result(Outcome.FAILED, 0, false, String.valueOf(e));
            }
            // Reached after success and after each caught failure, so the progress entry and the
            // work slot are always released.
            ProgressLayout.clearProgress("install_modpack");
            ProjectsJoin.endWork();
            Result done = result;
            MAIN.post(() -> {
                // Progress posts queued earlier run first, so the listener sees them before
                // onFinished. Any later ones are dropped by the sRunning check below.
                sRunning = false;
                Listener listener = sListener;
                if (listener != null) listener.onFinished(done);
            });
        });
        return true;
    }

    /**
     * Publish progress about every half percent: fine-grained enough to watch, coarse enough
     * not to flood the main thread; phase changes and completion always post.
     */
    private static synchronized void progress(PackSyncApplier.Phase phase, float fraction) {
        // Within one phase, a change under 0.005 is skipped: 0.503 after 0.5 is dropped, 0.506
        // posts. A phase change or a fraction of 1 always posts.
        if (phase == sPostedPhase && Math.abs(fraction - sPostedFraction) < 0.005f
                && fraction < 1f) {
            return;
        }
        sPostedPhase = phase;
        sPostedFraction = fraction;
        MAIN.post(() -> {
            // Drops progress that arrives after the finish has been delivered.
            if (!sRunning) return;
            sPhase = phase;
            sFraction = fraction;
            Listener listener = sListener;
            if (listener != null) listener.onProgress(phase, fraction);
        });
    }
}
