package gg.melnonix.mobile.mods;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.content.ContentException;
import gg.melnonix.mobile.content.ItemResolver;
import gg.melnonix.mobile.content.PackChoice;
import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.PackState;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.content.SodiumSupport;
import gg.melnonix.mobile.join.ProjectsProfile;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The summary card's numbers: how many mods are on and how many are new.
 *
 * <ul>
 *   <li>Read from the installed state and the manifest, with the same resolver the full
 *   viewer ({@link ModsModel}) relies on.</li>
 *   <li>Best-effort: any failure yields no summary rather than an error.</li>
 * </ul>
 */
public final class ModsSummary {
    private static final String TAG = "ProjectsMods";

    /** One computation at a time, off the main thread. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final boolean hasItems;
    /** Items that are on; {@code -1} when the pack does not sync. */
    public final int enabled;
    public final int newItems;
    /** The one-time Sodium notice is pending (see {@link ModsModel#offerPending}). */
    public final boolean sodiumOffer;

    /** The pack's own name; null when the pack ships no changelog. */
    public final String packName;
    /** The pack version the changelog describes; null when the pack ships none. */
    public final String packVersion;
    /** The pack's trimmed changelog; null when the pack ships none. */
    public final String changelog;

    private ModsSummary(boolean hasItems, int enabled, int newItems) {
        this(hasItems, enabled, newItems, false, null);
    }

    private ModsSummary(boolean hasItems, int enabled, int newItems, boolean sodiumOffer,
            PackManifest manifest) {
        this.hasItems = hasItems;
        this.enabled = enabled;
        this.newItems = newItems;
        this.sodiumOffer = sodiumOffer;
        // The three changelog fields are set only for a non-blank changelog. A blank one leaves
        // packName null even when the manifest has a name.
        String note = manifest != null && manifest.projects != null
                ? manifest.projects.changelog : null;
        boolean present = note != null && !note.trim().isEmpty();
        this.packName = present ? manifest.name : null;
        this.packVersion = present ? manifest.versionId : null;
        this.changelog = present ? note.trim() : null;
    }

    /** New mods since the last look, or a Sodium offer waiting; not the changelog. */
    public boolean hasNews() {
        return newItems > 0 || sodiumOffer;
    }

    public interface Callback {
        void onSummary(ModsSummary summary);
    }

    /**
     * Computes the summary off the main thread and invokes {@code callback} on the main thread,
     * with null when the summary could not be computed.
     */
    public static void load(Context context, Snapshot snapshot, Callback callback) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            ModsSummary summary = compute(app, snapshot);
            // The summary may be null here.
            MAIN.post(() -> callback.onSummary(summary));
        });
    }

    private static ModsSummary compute(Context context, Snapshot snapshot) {
        try {
            PackState state = PackState.load(ProjectsProfile.knownGameDir());
            PackChoice choice = snapshot.packChoice(state);
            // No pack means no items and no counts.
            if (choice.kind == PackChoice.Kind.NONE) return new ModsSummary(false, 0, 0);
            // A pack that doesn't sync reports enabled as -1 but still counts as having items.
            if (!choice.syncs()) return new ModsSummary(true, -1, 0);

            PackManifest manifest = ProjectsContent.repository(context)
                    .packManifest(snapshot, choice.pack);
            // One resolution feeds both the counts and the Sodium offer check.
            SodiumSupport.Block block = SodiumState.block(context);
            ItemResolver.Resolution resolution = ItemResolver.resolve(manifest, state,
                    null, Collections.emptyMap(), ItemResolver.MANIFEST_DEFAULTS,
                    SodiumSupport.heldOff(manifest, block));
            int total = 0;
            int enabled = 0;
            int newItems = 0;
            for (ItemResolver.ItemStatus status : resolution.items) {
                // Libraries are skipped, the same way ModsModel decides whether anything is
                // downloadable.
                if (status.library) continue;
                total++;
                if (status.effectivelyEnabled) enabled++;
                if (status.isNew) newItems++;
            }
            // One definition of the offer's preconditions (ModsModel.offerPending), so the card
            // and the mods screen never disagree about the same state.
            boolean offer = ModsModel.offerPending(context, manifest, state,
                    resolution.items, block);
            // hasItems is false when every item is a library.
            return new ModsSummary(total > 0, enabled, newItems, offer, manifest);
        } catch (ContentException | RuntimeException e) {
            Log.i(TAG, "mods summary unavailable: " + e);
            // Null tells the callback that no summary is available.
            return null;
        }
    }

}
