package gg.melnonix.mobile.join;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvira.mcgui.ProgressLayout;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.ContentException;
import gg.melnonix.mobile.content.PackChoice;
import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.PackState;
import gg.melnonix.mobile.content.PackSyncApplier;
import gg.melnonix.mobile.content.PackSyncPlanner;
import gg.melnonix.mobile.content.RootIndex;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.launch.LoaderJson;
import gg.melnonix.mobile.launch.LoaderRepair;
import gg.melnonix.mobile.launch.QuickPlay;
import gg.melnonix.mobile.servers.ServersDat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.modloaders.ModloaderDownloadListener;
import net.telvira.pojavlaunch.modloaders.modpacks.api.ModLoader;
import net.telvira.pojavlaunch.modloaders.modpacks.api.NotificationDownloadListener;
import net.telvira.pojavlaunch.tasks.AsyncMinecraftDownloader;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * The join pipeline on one background thread: load the verified content, install or sync the pack
 * and its loader under the Projects profile, then post the outcome onto the main thread.
 *
 * <p>Gating is a compare-and-set: one join at a time.
 */
public final class ProjectsJoin {

    private static final String TAG = "ProjectsJoin";
    /**
     * Posting through this handler runs every callback on the main thread, whichever thread
     * finishes the join.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each started join posts exactly one of these methods, because prepare either returns a
     * Runnable or throws and every throw is caught.
     */
    public interface Callback {
        /** Everything is installed; launch now. {@code notice} is what the sync changed, or null. */
        void onReady(String profileKey, SyncNotice notice);

        /** The loader needs its own installer UI; the caller reruns Play once that finishes. */
        void onFinishLoaderInstall();

        /** The join failed; {@code network} tells whether it looks like a network failure. */
        void onFailed(boolean network, String details);
    }

    /**
     * Held by a join or by reserved work. sJoining is set only for a join, so isBusy can be true
     * while isJoining is false.
     */
    private static final AtomicBoolean sBusy = new AtomicBoolean(false);
    private static volatile boolean sJoining;

    private ProjectsJoin() { }

    /** Whether a join or other reserved work holds the gate. */
    public static boolean isBusy() {
        return sBusy.get();
    }

    /** Whether a join is currently running. */
    public static boolean isJoining() {
        return sJoining;
    }

    /** Reserve the gate for other work; false when it is already held. */
    public static boolean tryBeginWork() {
        return sBusy.compareAndSet(false, true);
    }

    /**
     * Clears the gate unconditionally. Call it only after tryBeginWork returned true, or it
     * releases a running join's gate.
     */
    public static void endWork() {
        sBusy.set(false);
    }

    /**
     * Begin a join. Returns false when one is already running (the click is ignored rather than queued).
     */
    public static boolean start(Context context, Callback callback) {
        // Compare-and-set so that two quick clicks cannot both start; the second one gets false.
        if (!sBusy.compareAndSet(false, true)) return false;
        sJoining = true;
        // The background task keeps only the application context, never the caller's Activity.
        final Context app = context.getApplicationContext();
        JoinOutcome.starting(app);
        PojavApplication.sExecutorService.execute(() -> {
            Runnable outcome;
            try {
                outcome = prepare(app, callback);
            } catch (ContentException failure) {
                Log.w(TAG, "join failed", failure);
                // Offline only when the failure is of NETWORK kind AND its cause chain reads as a
                // network error.
                boolean offline = failure.kind == ContentException.Kind.NETWORK
                        && FailureKind.isNetwork(failure, true);
                String text = details(failure);
                outcome = () -> callback.onFailed(offline, text);
            } catch (IOException failure) {
                Log.w(TAG, "join failed", failure);
                final boolean network = FailureKind.isNetwork(failure, true);
                String text = details(failure);
                outcome = () -> callback.onFailed(network, text);
            } catch (Throwable failure) {
                Log.e(TAG, "join failed", failure);
                String text = details(failure);
                outcome = () -> callback.onFailed(false, text);
            }
            // Flags and progress are cleared before posting, so the callback already sees isBusy()
            // false and can start Play again, for example after a loader install.
            final Runnable done = outcome;
            sJoining = false;
            ProgressLayout.clearProgress(ProgressLayout.INSTALL_MODPACK);
            sBusy.set(false);
            post(done);
        });
        return true;
    }

    // === background side ===

    private static Runnable prepare(Context app, Callback callback) throws ContentException, IOException {
        ProgressLayout.setProgress(ProgressLayout.INSTALL_MODPACK, 0, R.string.projects_join_preparing);
        // This call blocks, which is fine here because prepare only runs on the executor thread.
        Snapshot snapshot = ProjectsContent.latestBlocking(app);

        MinecraftProfile profile = ProjectsProfile.find();
        // A trashed profile is brought back before routing, so it counts as installed.
        if (profile == null) profile = ProjectsProfile.restoreFromTrash();
        File home = ProjectsProfile.gameDir();
        PackState state = PackState.load(home);
        PackChoice choice = snapshot.packChoice(state);
        if (choice.kind == PackChoice.Kind.DROPPED && profile == null) {
            // Nothing installed to launch as-is: take the default choice instead.
            choice = snapshot.packChoice(null);
        }
        // A saved state holds a pack only when its packId is non-null and non-empty.
        boolean holdsPack = state != null && state.packId != null && !state.packId.isEmpty();
        JoinRoute.Kind route = JoinRoute.of(snapshot.hasContent(), choice.kind, holdsPack);
        // Launching the installed set needs a profile to launch.
        if (route == JoinRoute.Kind.AS_IS && profile == null) route = JoinRoute.Kind.NEEDS_CONTENT;
        SyncNotice consequenceNotice = null;
        switch (route) {
            case NEEDS_CONTENT:
                Log.i(TAG, "no verified content and no installed pack; not starting vanilla");
                // The snapshot's own error is preferred so its kind is kept. The NETWORK fallback
                // is still reported offline only if its cause chain reads as a network error.
                throw snapshot.lastError != null ? snapshot.lastError
                        : new ContentException(ContentException.Kind.NETWORK, "no verified content");

            case VANILLA:
                ensureVanilla();
                break;

            case AS_IS: {
                // No pack file is touched; only the server list is refreshed.
                if (choice.kind == PackChoice.Kind.DROPPED) {
                    String minecraft = choice.installedMinecraft;
                    Log.i(TAG, "the pack family no longer offers Minecraft " + minecraft
                            + "; launching the installed set");
                    consequenceNotice = SyncNotice.dropped(minecraft);
                } else {
                    Log.i(TAG, "no verified content to sync with; launching the installed set");
                }
                // An empty list writes only the join server entry.
                addServers(home, new ArrayList<>());
                if (profile != null) {
                    LoaderRepair.ensure(new File(Tools.DIR_HOME_VERSION), profile.lastVersionId);
                }
                break;
            }

            default: { // INSTALL
                // Only INSTALL routes get here, so choice.pack is the pack to install.
                Installed installed = installPack(app, snapshot, choice.pack);
                if (!installed.loaderReady) {
                    // The loader's installer UI takes over; the player launches again afterwards.
                    return callback::onFinishLoaderInstall;
                }
                consequenceNotice = installed.notice;
                break;
            }
        }
        SyncNotice notice = consequenceNotice;
        return () -> callback.onReady(ProjectsProfile.KEY, notice);
    }

    /**
     * Provision the fixed profile (at the newest release when it does not exist yet) and expose the
     * join address in servers.dat.
     */
    private static void ensureVanilla() throws IOException {
        // An existing profile keeps its version.
        MinecraftProfile profile = ProjectsProfile.ensure(ProjectsProfile.find() == null
                ? AsyncMinecraftDownloader.normalizeVersionId(MinecraftProfile.LATEST_RELEASE) : null);
        addServers(ProjectsProfile.gameDir(profile), new ArrayList<>());
    }

    /**
     * Plan, download and place the pack, then install its loader. Everything here may network.
     */
    private static Installed installPack(Context app, Snapshot snapshot, RootIndex.PackRef ref)
            throws ContentException, IOException {
        // Fetching the manifest may go to the network.
        PackManifest manifest = ProjectsContent.repository(app).packManifest(snapshot, ref);

        // The profile's version is the loader's version id when the pack has a loader.
        ModLoader loader = loaderOf(manifest);
        // The profile is ensured before planning, so gameDir resolves to the profile's own
        // directory. Its version is the loader's version id when there is a loader.
        File gameDir = ProjectsProfile.gameDir(
                ProjectsProfile.ensure(loader != null ? loader.getVersionId() : manifest.minecraftVersion()));
        if (!gameDir.isDirectory() && !gameDir.mkdirs()) throw new IOException("cannot create " + gameDir);

        // The plan compares the manifest against the files actually on disk and the saved
        // PackState.
        PackSyncPlanner.Plan plan = PackSyncPlanner.plan(manifest, PackSyncPlanner.directoryProbe(gameDir),
                PackState.load(gameDir), null, ProjectsPacks.syncOptions(app, manifest));

        PackSyncApplier.Report report = ProjectsPacks.apply(gameDir, plan, manifest,
                R.string.projects_join_downloading);
        // The logged issue count adds planning issues to apply issues, the same sum
        // SyncNotice.from uses.
        Log.i(TAG, String.format(Locale.ROOT,
                "pack %s %s: %s; %d downloaded, %d restored, %d deleted, %d issues",
                ref.id, manifest.versionId, plan.summary().describe(), report.downloaded, report.restored,
                report.deleted, report.issues.size() + plan.issues.size()));

        // Servers are written before the loader install, so they are present even when the
        // installer UI takes over.
        addServers(gameDir, manifest.projects.servers);
        SyncNotice notice = SyncNotice.from(manifest, plan, report.issues.size());

        // A pack without a loader is ready without any install.
        boolean loaderReady = loader == null || installLoader(app, loader);
        return new Installed(loaderReady, notice);
    }

    private static final class Installed {
        final boolean loaderReady;
        final SyncNotice notice;
        Installed(boolean loaderReady, SyncNotice notice) {
            this.loaderReady = loaderReady;
            this.notice = notice;
        }
    }

    /** The mod loader the manifest depends on, or null for none. */
    private static ModLoader loaderOf(PackManifest manifest) {
        // Checked in this order, so when a manifest lists several loaders the first one found
        // wins.
        String mc = manifest.minecraftVersion();
        String fabric = manifest.dependencies.get("fabric-loader");
        if (fabric != null) return new ModLoader(ModLoader.MOD_LOADER_FABRIC, fabric, mc);
        String quilt = manifest.dependencies.get("quilt-loader");
        if (quilt != null) return new ModLoader(ModLoader.MOD_LOADER_QUILT, quilt, mc);
        String forge = manifest.dependencies.get("forge");
        if (forge != null) return new ModLoader(ModLoader.MOD_LOADER_FORGE, forge, mc);
        String neo = manifest.dependencies.get("neoforge");
        if (neo != null) return new ModLoader(3, neo, mc); // NeoForge
        return null;
    }

    /**
     * Install {@code loader}'s version JSON if it is not already usable.
     *
     * @return true once the version JSON is on disk and Play can launch; false when the loader's
     *         installer UI has to finish first.
     */
    private static boolean installLoader(Context app, ModLoader loader) throws IOException {
        String versionId = loader.getVersionId();
        // The path is DIR_HOME_VERSION/<id>/<id>.json, for example "x/x.json" for id "x".
        File json = new File(Tools.DIR_HOME_VERSION,
                versionId + "/" + versionId + ".json");
        // An already usable JSON skips all network work.
        if (LoaderJson.usable(json, versionId)) return true;
        // A direct fetch is tried before any installer.
        if (LoaderRepair.canFetch(versionId)) {
            ProgressLayout.setProgress(ProgressLayout.INSTALL_MODPACK, 100,
                    R.string.projects_join_preparing);
            LoaderRepair.fetch(versionId, json);
            return true;
        }
        if (loader.requiresGuiInstallation()) {
            // Report not-ready so the caller waits to launch until that install finishes.
            loader.getDownloadTask(new NotificationDownloadListener(app, loader)).run();
            return false;
        }
        // Run the download on this background thread so onReady never fires before the version
        // JSON exists. Failure propagates.
        IOException[] failure = new IOException[1];
        loader.getDownloadTask(new ModloaderDownloadListener() {
            // Success is signalled only by the absence of a recorded failure.
            @Override public void onDownloadFinished(File downloadedFile) { }
            @Override public void onDataNotAvailable() {
                failure[0] = new IOException("no " + loader.getVersionId() + " build available");
            }
            @Override public void onDownloadError(Exception e) {
                failure[0] = e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }).run();
        if (failure[0] != null) throw failure[0];
        return true;
    }

    /** Add the join server plus the pack-declared servers with valid addresses to servers.dat. */
    private static void addServers(File home, List<PackManifest.PackServer> extra) {
        List<ServersDat.Entry> entries = new ArrayList<>();
        entries.add(new ServersDat.Entry("Projects", "play.joinserver.example"));
        for (PackManifest.PackServer server : extra) {
            // Null entries and invalid addresses are skipped silently.
            if (server == null || !QuickPlay.isValidAddress(server.address)) continue;
            // A null or blank name falls back to the address as the title.
            String title = server.name != null && !server.name.trim().isEmpty()
                    ? server.name.trim() : server.address;
            entries.add(new ServersDat.Entry(title, server.address));
        }
        // A servers.dat failure is only logged; the join goes on without it.
        try {
            if (!home.isDirectory() && !home.mkdirs()) throw new IOException("cannot create " + home);
            ServersDat.addServers(home, entries);
        } catch (IOException e) {
            Log.w(TAG, "servers.dat not updated", e);
        }
    }

    /** Walk the cause chain so a nested failure is diagnosable. */
    public static String details(Throwable failure) {
        // Example: an IOException caused by UnknownHostException gives two toString() lines joined
        // by "\ncaused by: ".
        StringBuilder sb = new StringBuilder();
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (sb.length() > 0) sb.append("\ncaused by: ");
            sb.append(t);
        }
        return sb.toString();
    }

    private static void post(Runnable task) {
        MAIN.post(task);
    }
}
