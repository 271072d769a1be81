package gg.melnonix.mobile.mods;

import android.content.Context;
import android.util.Log;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.content.ContentException;
import gg.melnonix.mobile.content.ItemResolver;
import gg.melnonix.mobile.content.PackChoice;
import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.PackSelection;
import gg.melnonix.mobile.content.PackState;
import gg.melnonix.mobile.content.PackSyncPlanner;
import gg.melnonix.mobile.content.PackVersions;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.content.SodiumSupport;
import gg.melnonix.mobile.content.VersionSets;
import gg.melnonix.mobile.join.ProjectsPacks;
import gg.melnonix.mobile.join.ProjectsProfile;
import gg.melnonix.mobile.ui.ProjectsUi;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * What the mod browser shows: the pack's published items with their installed status, read off
 * one manifest and one installed-state snapshot taken together.
 *
 * <p>Reuses the planner's own resolution rather than grading items again here. Read-only apart
 * from {@link #markSeen}.</p>
 */
public final class ModsModel {

    private static final String TAG = "ProjectsMods";

    public enum Status {
        /** Selectable items exist for the pack. */
        READY,
        /** The pack publishes nothing selectable, or there is no pack. */
        EMPTY,
        /** No trustworthy snapshot to build the list from. */
        UNAVAILABLE,
        /** A pack is configured but the server no longer publishes it. */
        DROPPED,
    }

    public final Status status;
    public final PackManifest manifest;
    /** The sync plan read off the installed instance; null without a manifest. */
    public final PackSyncPlanner.Plan plan;
    /** The pack's Sodium-family items; empty without a manifest. */
    public final Set<String> sodiumFamily;
    /** Why a Sodium block applies; {@link SodiumSupport.Block#NONE} when it doesn't. */
    public final SodiumSupport.Block sodiumBlock;
    /** The known renderer does not run Sodium. */
    public final boolean rendererBlocksSodium;
    /** A Sodium crash was recorded on this device. */
    public final boolean sodiumCrashedHere;
    /** The one-time Sodium notice should be shown. */
    public final boolean sodiumOffer;
    /** The game directory the model was read from. */
    public final File gameDir;
    /** The recommended Minecraft version for a dropped pack; null otherwise. */
    public final String recommendedMinecraft;
    /** Why {@link Status#UNAVAILABLE}; null otherwise. */
    public final Throwable error;
    /** The pack's Minecraft versions to choose from; empty when unknown. */
    public List<PackVersions.Option> versions = Collections.emptyList();
    /** The Minecraft version this install is on; null when unknown. */
    public String currentMinecraft;

    /**
     * A null sodium leaves the block at NONE and every Sodium flag false.
     */
    private ModsModel(Status status, PackManifest manifest,
            PackSyncPlanner.Plan plan, File gameDir,
            String recommendedMinecraft, Throwable error,
            Sodium sodium) {
        this.status = status;
        this.manifest = manifest;
        this.plan = plan;
        this.sodiumFamily = manifest == null
                ? Collections.emptySet() : SodiumSupport.family(manifest);
        this.sodiumBlock = sodium == null ? SodiumSupport.Block.NONE : sodium.block;
        this.rendererBlocksSodium = sodium != null && sodium.rendererBlocks;
        this.sodiumCrashedHere = sodium != null && sodium.crashedHere;
        this.sodiumOffer = sodium != null && sodium.offer;
        this.gameDir = gameDir;
        this.recommendedMinecraft = recommendedMinecraft;
        this.error = error;
    }

    /** Bundles the device reads around Sodium, computed once per load. */
    private static final class Sodium {
        SodiumSupport.Block block = SodiumSupport.Block.NONE;
        boolean rendererBlocks;
        boolean crashedHere;
        boolean offer;
    }

    /** Load the model for the known game directory, finishing an interrupted version switch first. */
    public static ModsModel load(Context context) {
        File gameDir = ProjectsProfile.knownGameDir();
        try {
            try {
                // Runs before the state is read, so the model never reads a half-finished switch.
                // A failure is logged and loading continues.
                new VersionSets(gameDir).resume();
            } catch (IOException e) {
                Log.w(TAG, "version switch not finished", e);
            }
            Snapshot snapshot = ProjectsContent.latestBlocking(context);
            PackState state = PackState.load(gameDir);
            ModsModel model = loadWith(context, gameDir, snapshot, state);
            // The version list needs both an index and an installed state. Otherwise versions
            // stays empty and currentMinecraft null.
            if (snapshot.index != null && state != null) {
                model.currentMinecraft = PackVersions.current(snapshot.index, state);
                String pointer = snapshot.config == null ? null : snapshot.config.recommendedMinecraft();
                model.versions = PackVersions.options(snapshot.index, state, pointer,
                        new VersionSets(gameDir).parked());
            }
            return model;
        } catch (RuntimeException e) {
            Log.w(TAG, "mods unavailable", e);
            return new ModsModel(Status.UNAVAILABLE, null, null, gameDir, null, e, null);
        }
    }

    /**
     * Switch the install to another Minecraft version.
     *
     * @throws IOException when the switch cannot be carried out
     */
    public static VersionSets.Journal switchVersion(File gameDir, String from, String to,
            String loaderId) throws IOException {
        // The current time is passed in as the switch's timestamp.
        return new VersionSets(gameDir).switchTo(from, to, loaderId, System.currentTimeMillis());
    }

    /** Jar files in the instance's mods folder, or in a parked version's mods folder. */
    public static int modCount(File gameDir, String version) {
        // A null version counts the live mods folder. Otherwise it counts
        // gameDir/.projects/versions/<folderName>/mods.
        File modsDir = version == null
                ? new File(gameDir, "mods")
                : new File(new File(new File(new File(gameDir, ".projects"), "versions"),
                        VersionSets.folderName(version)), "mods");
        File[] jars = modsDir.listFiles();
        // A missing or unreadable folder counts as 0.
        if (jars == null) return 0;
        int count = 0;
        // Only regular files ending in ".jar" count. The match is case-sensitive, so ".JAR" is not
        // counted.
        for (File jar : jars) if (jar.isFile() && jar.getName().endsWith(".jar")) count++;
        return count;
    }

    /** Builds from an explicit snapshot and installed state. */
    private static ModsModel loadWith(Context context, File gameDir, Snapshot snapshot, PackState state) {
        try {
            PackChoice choice = snapshot.packChoice(state);
            if (choice.kind == PackChoice.Kind.NONE) {
                // With no pack, a snapshot without content is UNAVAILABLE, unless nothing was
                // published, which is EMPTY.
                if (!snapshot.hasContent() && !ProjectsUi.nothingPublished(snapshot)) {
                    return new ModsModel(Status.UNAVAILABLE, null, null, gameDir, null,
                            snapshot.lastError, null);
                }
                return new ModsModel(Status.EMPTY, null, null, gameDir, null, null, null);
            }
            if (choice.kind == PackChoice.Kind.DROPPED) {
                // recommendedMinecraft stays null when the server names no recommended pack.
                String recommended = choice.recommended != null
                        ? choice.recommended.minecraft() : null;
                return new ModsModel(Status.DROPPED, null, null, gameDir, recommended, null, null);
            }

            PackManifest manifest = ProjectsContent.repository(context)
                    .packManifest(snapshot, choice.pack);
            // Same options as the apply path: the preview must not offer what apply won't do.
            PackSyncPlanner.Plan plan = PackSyncPlanner.plan(manifest,
                    PackSyncPlanner.directoryProbe(gameDir), state, null,
                    ProjectsPacks.syncOptions(context, manifest));
            // Computed before the status is chosen, so an EMPTY model carries the Sodium flags
            // too.
            Sodium sodium = sodium(context, manifest, state, plan);
            // Library items don't count. A pack of only libraries is EMPTY but still carries its
            // manifest and plan.
            boolean hasDownloads = false;
            for (ItemResolver.ItemStatus status : plan.items) {
                if (!status.library) hasDownloads = true;
            }
            if (!hasDownloads) {
                return new ModsModel(Status.EMPTY, manifest, plan, gameDir, null, null, sodium);
            }
            return new ModsModel(Status.READY, manifest, plan, gameDir, null, null, sodium);
        } catch (ContentException | RuntimeException e) {
            Log.w(TAG, "mods unavailable", e);
            return new ModsModel(Status.UNAVAILABLE, null, null, gameDir, null, e, null);
        }
    }

    private static Sodium sodium(Context context, PackManifest manifest, PackState state,
            PackSyncPlanner.Plan plan) {
        Sodium sodium = new Sodium();
        sodium.block = SodiumState.block(context);
        sodium.rendererBlocks = !SodiumSupport.rendererRunsSodium(ProjectsProfile.knownRenderer());
        sodium.crashedHere = SodiumState.crashedHere(context);
        sodium.offer = offerPending(context, manifest, state, plan.items, sodium.block);
        return sodium;
    }

    /**
     * The one-time Sodium notice's trigger: an installed state exists, no Sodium block applies,
     * the notice was never answered, and the pack's recommended Sodium is missing.
     */
    static boolean offerPending(Context context, PackManifest manifest,
            PackState state, List<ItemResolver.ItemStatus> items, SodiumSupport.Block block) {
        // No installed state means no offer. The answered check keeps the notice one-time.
        return state != null
                && block == SodiumSupport.Block.NONE
                && !SodiumState.offerAnswered(context)
                && SodiumSupport.missesRecommendedSodium(manifest, items);
    }

    /**
     * Replan against an edited selection, with the same inputs as the final apply except the
     * pending selection.
     *
     * @param heldOffOverride when true, the plan holds nothing off
     */
    public PackSyncPlanner.Plan preview(Context context, PackSelection pending,
            boolean heldOffOverride) throws ContentException {
        // Only READY and EMPTY models carry a manifest.
        if (manifest == null) throw new IllegalStateException("no pack");
        PackSyncPlanner.Options options = ProjectsPacks.syncOptions(context, manifest);
        if (heldOffOverride) options.heldOff(null);
        // The state is reloaded from disk on every preview, so it reflects writes made since load.
        return PackSyncPlanner.plan(manifest, PackSyncPlanner.directoryProbe(gameDir),
                PackState.load(gameDir), pending, options);
    }

    /**
     * Mark every item of the manifest as seen, saving the state only when it changed.
     * @throws IOException when the state cannot be written
     */
    public void markSeen() throws IOException {
        if (manifest == null) return;
        PackState state = PackState.load(gameDir);
        // Without an installed state there is nothing to mark or save.
        if (state == null) return;
        // The copy is taken before marking, so the save runs only when marking changed something.
        PackState before = state.copy();
        state.markItemsSeen(manifest, ItemResolver.MANIFEST_DEFAULTS);
        if (!state.sameAs(before)) state.save(gameDir);
    }

    /** Manifest item by coordinate; null without a manifest. */
    public PackManifest.PackItem item(String coordinate) {
        return manifest == null ? null : manifest.projects.item(coordinate);
    }
}
