package gg.melnonix.mobile.join;

import android.content.Context;

import com.telvira.mcgui.ProgressLayout;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.content.ModConfigs;
import gg.melnonix.mobile.content.PackDownloader;
import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.PackSyncApplier;
import gg.melnonix.mobile.content.PackSyncPlanner;
import gg.melnonix.mobile.mods.SodiumState;

import java.io.File;
import java.io.IOException;

/**
 * The shared place that builds {@link PackSyncPlanner.Options} and runs a pack apply.
 */
public final class ProjectsPacks {

    private ProjectsPacks() { }

    /** Worker width for the pooled downloads. */
    private static final int THREADS = 4;

    /**
     * The sync options every apply uses: quick checks and the Sodium hold-off.
     */
    public static PackSyncPlanner.Options syncOptions(Context context, PackManifest pack) {
        // Every apply goes through these options, so all callers plan with the same quick checks
        // and hold-off.
        return new PackSyncPlanner.Options().quick(true)
                .heldOff(SodiumState.heldOff(context, pack));
    }

    /** Apply a plan and seed the configs of the mods it placed. */
    public static PackSyncApplier.Report apply(File gameDir, PackSyncPlanner.Plan plan,
                                               PackManifest manifest, int progressTextRes,
                                               PackSyncApplier.Progress extra) throws IOException {
        // Configs are seeded after the files are placed, and only for mods this plan placed.
        PackSyncApplier.Report report = applyFiles(gameDir, plan, progressTextRes, extra);
        ModConfigs.seedQuietly(gameDir, plan.placedMods(manifest));
        return report;
    }

    /**
     * Download and place the files, forwarding progress to {@code extra} and drawing the download
     * percentage on the progress bar only when it changes.
     */
    private static PackSyncApplier.Report applyFiles(File gameDir, PackSyncPlanner.Plan plan,
                                                     int progressTextRes,
                                                     PackSyncApplier.Progress extra) throws IOException {
        return PackSyncApplier.apply(gameDir, plan,
                PackDownloader.httpTransport(ProjectsContent.userAgent()),
                new PackSyncApplier.Progress() {
                    /** -1 matches no percentage, so the first report is always drawn. */
                    private long lastPercent = -1;

                    // Synchronized so that checking and updating lastPercent happen together if
                    // several workers report at once.
                    @Override public synchronized void onProgress(PackSyncApplier.Phase phase,
                                                                  long completed, long total) {
                        if (extra != null) extra.onProgress(phase, completed, total);
                        // Only the download phase is drawn; every phase still reaches extra first.
                        if (phase != PackSyncApplier.Phase.DOWNLOADING) return;
                        // Example: 30 MiB of 120 MiB gives 25. A total of 0 or less gives 0, and
                        // min() caps an overshoot at 100.
                        long percent = total > 0 ? Math.min(100, completed * 100 / total) : 0;
                        if (percent == lastPercent) return;
                        lastPercent = percent;
                        // Sizes are passed in MiB, so 5242880 bytes becomes 5.0.
                        ProgressLayout.setProgress(ProgressLayout.INSTALL_MODPACK, (int) percent,
                                progressTextRes,
                                completed / (1024f * 1024f), total / (1024f * 1024f));
                    }
                },
                THREADS);
    }

    /** {@link #apply} with no extra progress hook. */
    public static PackSyncApplier.Report apply(File gameDir, PackSyncPlanner.Plan plan,
                                               PackManifest manifest, int progressTextRes)
            throws IOException {
        return apply(gameDir, plan, manifest, progressTextRes, null);
    }
}
