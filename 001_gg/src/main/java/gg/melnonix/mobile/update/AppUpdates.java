package gg.melnonix.mobile.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.AtomicFiles;
import gg.melnonix.mobile.content.ContentConfig;
import gg.melnonix.mobile.content.HttpFetcher;
import gg.melnonix.mobile.content.HttpStatusException;
import gg.melnonix.mobile.controls.KeyFixer;
import gg.melnonix.mobile.join.ProjectsJoin;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;

/**
 * The self-updater. This class owns the updater's state; listeners (the update card) draw from it.
 *
 * <p>It checks the signed channel file on the mirrors, keeps the verified copy on disk, downloads
 * the APK, verifies it against the manifest and the installed app, and hands it to Android's
 * installer. While the install question is open, {@code installing} is recorded in the
 * {@code projects_updates} preferences file; when the package is replaced that marker is read and
 * cleared and an "updated" notification is shown.
 */
public final class AppUpdates {
    private static final String TAG = "AppUpdates";

    /** The preferences file; the auto-check switch itself lives in the launcher's preferences. */
    private static final String PREFS = "projects_updates";
    private static final String KEY_LAST_OK = "last_ok";
    private static final String KEY_LAST_TRY = "last_try";
    private static final String KEY_SNOOZE_CODE = "snooze_code";
    private static final String KEY_SNOOZE_SET = "snooze_set";
    private static final String KEY_SNOOZE_UNTIL = "snooze_until";
    private static final String KEY_INSTALLING = "installing";

    /** The progress key the update reports under. */
    static final String PROGRESS_KEY = "projects_app_update";
    private static final int NOTIFICATION_ID = 46;

    /** Auto-check preference key in the launcher's preferences. */
    public static final String KEY_AUTO_CHECK = "projects_update_check";

    /** What the update card draws from. */
    public static final class State {
        public final Phase phase;
        /** The offer (download total + notes) — null when there is none. */
        public final UpdateManifest manifest;
        public final long done;
        public final long total;
        /** The last failure's reason — null when none. */
        public final UpdateException.Kind error;

        State(Phase phase, UpdateManifest manifest, long done, long total, UpdateException.Kind error) {
            this.phase = phase;
            this.manifest = manifest;
            this.done = done;
            this.total = total;
            this.error = error;
        }

        static final State HIDDEN = new State(Phase.HIDDEN, null, 0, 0, null);

        /** 0..100 of the download; 0 when the size is unknown. */
        public int percent() {
            // Integer percent, capped at 100. Example: done 512 of total 2048 gives 25, and done
            // past total still gives 100.
            return total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
        }
    }

    /** The card's stages, in order. */
    public enum Phase { HIDDEN, OFFER, DOWNLOADING, VERIFYING, /** Android's own install screen is open. */ INSTALLING }

    /** A one-shot callback for a manual update check. */
    public interface CheckCallback {
        /** {@code manifest} is the offer when an update is out; {@code error} is null unless the check failed (disabled = both). */
        void onChecked(UpdateManifest manifest, UpdateException.Kind error);
    }

    public interface Listener {
        void onUpdateState(State state);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs loads, checks, downloads and cleanups in submission order. Cache
     * reads, keeps and APK deletions therefore never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static final List<Listener> sListeners = new ArrayList<>();

    // The resolved sources, decided once per process.
    private static Sources sSources;

    private static State sState = State.HIDDEN;

    private static boolean sLoading;
    private static boolean sLoaded;
    private static boolean sChecking;
    private static boolean sWorking;
    /** Cooperative stop request, polled by ApkDownload. */
    private static volatile boolean sCancel;

    private static UpdateManifest sManifest;
    private static UpdateException.Kind sError;
    /** Android's install question, parked until the home screen is in front. */
    private static Intent sConfirm;

    private AppUpdates() {
    }

    // --- Sources and facts ---

    /** The resolved updater sources: mirrors, trusted keys and the download directory. */
    static final class Sources {
        final boolean usable;
        final List<String> mirrors;
        final List<Minisign.PublicKey> keys;
        final File dir;
        final boolean allowHttp;

        Sources(final boolean usable, final List<String> mirrors, final List<Minisign.PublicKey> keys,
                final File dir, final boolean allowHttp) {
            this.usable = usable;
            this.mirrors = mirrors;
            this.keys = keys;
            this.dir = dir;
            this.allowHttp = allowHttp;
        }
    }

    /** Resolves the updater's sources once; the updater is unusable when the trusted keys are invalid. */
    static synchronized Sources sources(Context context) {
        // Resolved once per process and never re-resolved; a change in content sources takes
        // effect after a restart.
        if (sSources != null) {
            return sSources;
        }
        Context app = context.getApplicationContext();
        gg.melnonix.mobile.content.ContentSources content = gg.melnonix.mobile.ProjectsContent.contentSources(app);
        // An invalid trusted key is a build problem, so the updater stays off.
        boolean usable = true;
        List<String> keyStrings = new ArrayList<>();
        keyStrings.addAll(UpdateConfig.TRUSTED_KEYS);
        List<Minisign.PublicKey> keys;
        try {
            keys = Minisign.publicKeys(keyStrings);
        } catch (UpdateException e) {
            Log.w(TAG, "update keys are invalid", e);
            // With no keys, every manifest fails verification, and every public entry point
            // returns early on !usable.
            usable = false;
            keys = new ArrayList<>();
        }
        // Mirrors configured by the content sources replace the defaults entirely rather than
        // adding to them.
        List<String> mirrors = content.updateMirrors.isEmpty() ? new ArrayList<>(ContentConfig.MIRRORS)
                : new ArrayList<>(content.updateMirrors);
        // The override uses a separate directory, so an overridden channel's cache and APKs never
        // mix with the regular ones.
        File dir = new File(app.getFilesDir(), content.override ? "projects-updates-debug" : "projects-updates");
        // HTTP URLs are never allowed for these sources.
        sSources = new Sources(usable, mirrors, keys, dir, false);
        return sSources;
    }

    /** Whether the build has a usable updater. */
    public static boolean available(Context context) {
        return sources(context).usable;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean autoCheck() {
        // The launcher's preferences may not be loaded yet; the default then is true.
        android.content.SharedPreferences p = net.telvira.pojavlaunch.prefs.LauncherPreferences.DEFAULT_PREF;
        // A null preferences object counts as auto-check on.
        return p == null || p.getBoolean(KEY_AUTO_CHECK, true);
    }

    private static long installedCode(Context context) {
        // -1 marks "not read yet". The value is then kept for the rest of the process.
        if (sInstalledCode < 0) {
            sInstalledCode = ApkFacts.installedVersionCode(context);
        }
        return sInstalledCode;
    }
    private static long sInstalledCode = -1;

    // --- Snooze ---

    private static UpdatePolicy.Snooze snooze(final Context context) {
        SharedPreferences prefs = prefs(context);
        // The version code key marks whether a snooze exists. The time keys are read only when it
        // does.
        if (!prefs.contains(KEY_SNOOZE_CODE)) {
            return null;
        }
        return new UpdatePolicy.Snooze(prefs.getInt(KEY_SNOOZE_CODE, 0), prefs.getLong(KEY_SNOOZE_SET, 0),
                prefs.getLong(KEY_SNOOZE_UNTIL, 0));
    }

    private static void setSnooze(final Context context, final UpdatePolicy.Snooze snooze) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (snooze == null) {
            editor.remove(KEY_SNOOZE_CODE).remove(KEY_SNOOZE_SET).remove(KEY_SNOOZE_UNTIL);
        } else {
            editor.putInt(KEY_SNOOZE_CODE, snooze.versionCode).putLong(KEY_SNOOZE_SET, snooze.setAt)
                    .putLong(KEY_SNOOZE_UNTIL, snooze.until);
        }
        editor.apply();
    }

    // --- Cached channel file ---
    // The verified manifest + signature are kept exactly as fetched, so startup can decide from
    // disk without a network round-trip; they are verified again when read.

    private static File channelFile(final Sources sources) {
        return new File(sources.dir, "stable.json");
    }

    private static File signatureFile(final Sources sources) {
        return new File(sources.dir, "stable.json.sig");
    }

    /** The last verified manifest from disk, or null. Verification is repeated — the files are changeable. */
    private static UpdateManifest readCache(final Sources sources) {
        File json = channelFile(sources);
        File sig = signatureFile(sources);
        if (!json.isFile() || !sig.isFile()) {
            return null;
        }
        try {
            // Same size caps as the fetch: 16384 bytes for the manifest and 4096 for the
            // signature.
            return UpdateManifest.read(AtomicFiles.read(json, 16384L),
                    AtomicFiles.read(sig, 4096L), "stable",
                    sources.keys, sources.allowHttp);
        } catch (IOException | UpdateException e) {
            // Both files are deleted, so a half pair is never left for the next read.
            Log.w(TAG, "dropping the kept channel file", e);
            delete(json);
            delete(sig);
            return null;
        }
    }

    /** Deletes downloaded APKs and partials, except those of {@code keep}. */
    private static void cleanUp(final Sources sources, final UpdateManifest keep) {
        File[] found = sources.dir.listFiles();
        if (found == null) {
            return;
        }
        // Only .apk and .apk.part names are touched. The channel file and its signature in the
        // same directory stay.
        String keepApk = keep == null ? null : UpdateConfig.apkName(keep);
        for (File file : found) {
            String name = file.getName();
            if (!(name.endsWith(".apk") || name.endsWith(".apk.part"))) {
                continue;
            }
            if (keepApk != null && (name.equals(keepApk) || name.equals(keepApk + ".part"))) {
                continue;
            }
            delete(file);
        }
    }

    private static void delete(final File file) {
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "could not delete " + file);
        }
    }

    // --- Card plumbing ---

    /** Registers a card — it renders the current state at once. */
    public static void addListener(final Listener listener) {
        sListeners.add(listener);
        listener.onUpdateState(sState);
    }

    public static void removeListener(final Listener listener) {
        sListeners.remove(listener);
    }

    private static void publish(final State state) {
        sState = state;
        // The list is copied so a listener may add or remove listeners from inside its callback
        // without breaking the loop.
        for (Listener listener : new ArrayList<>(sListeners)) {
            listener.onUpdateState(state);
        }
    }

    /** The whole local decision for a manifest, against what is installed right now. */
    private static boolean offered(final Context context, final UpdateManifest manifest) {
        return UpdatePolicy.offered(manifest, context.getPackageName(), installedCode(context),
                android.os.Build.VERSION.SDK_INT);
    }

    private static void refreshState(final Context context) {
        // While a job runs, its own posts drive the card. A refresh here would overwrite
        // DOWNLOADING or INSTALLING with an offer.
        if (sWorking) {
            return; // the running job publishes its own states
        }
        final UpdateManifest manifest = sManifest;
        if (!offered(context, manifest)) {
            sError = null;
            publish(State.HIDDEN);
            return;
        }
        // An update that is already known shows regardless of the auto-check switch; only the
        // snooze can hide it.
        boolean cardShown = UpdatePolicy.cardShows(true, manifest.versionCode, snooze(context),
                System.currentTimeMillis());
        // The last failure's kind rides on the offer, so the card can show why the previous
        // attempt ended.
        publish(cardShown ? new State(Phase.OFFER, manifest, 0, manifest.size, sError) : State.HIDDEN);
    }

    // --- Home lifecycle ---

    /** Home resumed → load the kept manifest, open a parked install question, maybe check. */
    public static void onHomeResumed(final Activity home) {
        Context context = home.getApplicationContext();
        // With no usable updater the card stays hidden, and nothing is loaded or checked.
        if (!sources(context).usable) {
            publish(State.HIDDEN);
            return;
        }
        // A weak reference, so the static field does not keep a destroyed activity alive.
        sHome = new WeakReference<>(home);
        // The parked intent is cleared before it is opened, so it opens at most once. A failed
        // open ends the install through startConfirm.
        if (sConfirm != null) {
            Intent confirm = sConfirm;
            sConfirm = null;
            startConfirm(home, confirm);
        }
        // The first resume loads from disk, and load itself refreshes and checks afterwards. Later
        // resumes refresh and check directly.
        if (!sLoaded) {
            load(context);
        } else {
            refreshState(context);
            maybeCheck(context);
        }
    }

    // The last resumed home activity, where the install question is opened.
    private static WeakReference<Activity> sHome;

    public static void onHomePaused(final Activity home) {
    }

    /** True once the activity is at least STARTED; activities without a lifecycle count as shown. */
    private static boolean inFront(final Activity home) {
        // A finishing activity cannot open the install question, so it counts as not in front.
        if (home == null || home.isFinishing()) {
            return false;
        }
        if (home instanceof androidx.lifecycle.LifecycleOwner) {
            return ((androidx.lifecycle.LifecycleOwner) home).getLifecycle().getCurrentState()
                    .isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
        }
        return true;
    }

    private static void load(final Context context) {
        // Repeated resumes before load's post arrives must not queue a second load.
        if (sLoading) {
            return;
        }
        sLoading = true;
        Sources sources = sources(context);
        long installed = installedCode(context);
        EXECUTOR.execute(() -> {
            UpdateManifest cached = readCache(sources);
            // The kept APK survives only when the cached manifest is for this package and newer
            // than the installed build. Example: installed 120, cached 121 keeps the 121 APK;
            // cached 120 or lower deletes every APK and partial.
            UpdateManifest keep = cached == null ? null
                    : (!cached.applicationId.equals(context.getPackageName()) || cached.versionCode <= installed
                        ? null : cached);
            cleanUp(sources, keep);
            MAIN.post(() -> {
                sLoading = false;
                sLoaded = true;
                // A check that finished before this post has already set sManifest. The cached
                // copy only fills an empty slot.
                if (sManifest == null) {
                    sManifest = cached;
                }
                refreshState(context);
                maybeCheck(context);
            });
        });
    }

    /** Runs a scheduled check when one is due. */
    private static void maybeCheck(final Context context) {
        if (sChecking || sWorking) {
            return;
        }
        SharedPreferences p = prefs(context);
        boolean due = UpdatePolicy.checkDue(autoCheck(),
                System.currentTimeMillis(),
                p.getLong(KEY_LAST_OK, 0),
                p.getLong(KEY_LAST_TRY, 0));
        if (due) {
            check(context, false, null);
        }
    }

    // --- Checks ---

    /** A manual update check; the result comes back on the callback. Refused as busy while
     *  another check runs; while an update runs, answers with the current offer. */
    public static void checkNow(final Context context, final CheckCallback callback) {
        Context app = context.getApplicationContext();
        if (!sources(app).usable) {
            callback.onChecked(null, null);
            return;
        }
        if (sChecking || sWorking) {
            // While an update runs, the answer is the current offer with no error. While only a
            // check runs, the answer is BUSY with no offer.
            callback.onChecked(sWorking ? sManifest : null, sWorking ? null : UpdateException.Kind.BUSY);
            return;
        }
        check(app, true, callback);
    }

    private static void check(final Context context, final boolean manual,
                              final CheckCallback callback) {
        sChecking = true;
        Sources sources = sources(context);
        EXECUTOR.execute(() -> {
            UpdateManifest fetched = null;
            UpdateException.Kind error = null;
            try {
                fetched = fetchChannel(sources);
            } catch (UpdateException e) {
                error = e.kind;
                Log.i(TAG, "update check failed: " + e);
            }
            long now = System.currentTimeMillis();
            // The try time is always written; the success time only without an error. checkDue
            // gets both.
            SharedPreferences.Editor edit = prefs(context).edit().putLong(KEY_LAST_TRY, now);
            if (error == null) {
                edit.putLong(KEY_LAST_OK, now);
            }
            edit.apply();
            UpdateException.Kind failure = error;
            UpdateManifest updateManifest = fetched;
            MAIN.post(() -> {
                sChecking = false;
                // A failed check leaves sManifest alone, so an earlier offer stays. A successful
                // null (nothing published) clears it.
                if (failure == null) {
                    sManifest = updateManifest;
                    // A manual check reopens a snoozed version when it is offered.
                    if (manual && offered(context, updateManifest)) {
                        setSnooze(context, null);
                    }
                }
                refreshState(context);
                if (callback != null) {
                    // The callback receives a manifest only when it is offered now. On failure it
                    // gets null plus the kind.
                    callback.onChecked(failure == null && offered(context, updateManifest)
                            ? updateManifest : null, failure);
                }
            });
        });
    }

    /** Tries each mirror in turn (json + sig together). A 404 for the channel file on every
     *  mirror means nothing is published: the kept copy is dropped and null returned. Otherwise
     *  the last failure is thrown. */
    private static UpdateManifest fetchChannel(final Sources sources) throws UpdateException {
        final HttpFetcher fetcher = new HttpFetcher.UrlConnection(gg.melnonix.mobile.ProjectsContent.userAgent());
        final String suffix = UpdateConfig.channelPath("stable");
        UpdateException last = null;
        int notPublished = 0;
        for (String mirror : sources.mirrors) {
            String url = mirror + suffix;
            try {
                byte[] body, signature;
                try {
                    body = fetcher.get(url, 16384L);
                } catch (HttpStatusException status) {
                    if (status.status == 404) {
                        notPublished++;
                        continue;
                    }
                    throw status;
                }
                signature = fetcher.get(url + ".sig", 4096L);
                try {
                    UpdateManifest manifest = UpdateManifest.read(body, signature, "stable",
                            sources.keys, sources.allowHttp);
                    keep(sources, body, signature);
                    return manifest;
                } catch (UpdateException verification) {
                    // Only a signature mismatch is retried. Any other verification fault fails
                    // this mirror at once.
                    if (verification.kind != UpdateException.Kind.BAD_SIGNATURE) {
                        throw verification;
                    }
                    // One cache-busted retry of body and signature together: a cache may have
                    // handed back a stale pair.
                    String busted = "?t=" + System.currentTimeMillis();
                    body = fetcher.get(url + busted, 16384L);
                    signature = fetcher.get(url + ".sig" + busted, 4096L);
                    UpdateManifest manifest = UpdateManifest.read(body, signature, "stable",
                            sources.keys, sources.allowHttp);
                    keep(sources, body, signature);
                    return manifest;
                }
            } catch (UpdateException e) {
                last = e;
            } catch (IOException e) {
                last = new UpdateException(UpdateException.Kind.NETWORK, e.toString(), e);
            }
        }
        // Null is returned only when every mirror answered 404 for the channel file. A 404 on a
        // signature, or any other status, counts as a failed mirror. With an empty mirror list, 0
        // equals 0, so this path is also taken.
        if (notPublished == sources.mirrors.size()) {
            // Nothing is published: drop any kept copy so an old offer cannot surface.
            delete(channelFile(sources));
            delete(signatureFile(sources));
            return null;
        }
        throw last == null ? new UpdateException(UpdateException.Kind.NETWORK, "no mirror") : last;
    }

    /** Best-effort cache of a verified channel set; a failed keep only costs the next launch the
     *  round-trip. */
    private static void keep(final Sources sources, final byte[] json, final byte[] signature) {
        try {
            if (!sources.dir.isDirectory() && !sources.dir.mkdirs()) {
                throw new IOException("cannot create " + sources.dir);
            }
            // Both files are verified together when read. If a write is interrupted between them,
            // the mismatched pair fails readCache and both are dropped.
            AtomicFiles.write(signatureFile(sources), signature);
            AtomicFiles.write(channelFile(sources), json);
        } catch (IOException e) {
            Log.w(TAG, "could not keep the channel file", e);
        }
    }

    // --- Card actions ---

    /** Close / X: snoozes the offered version. No effect mid-update. */
    public static void close(final Context context) {
        snoozeFor(context, false);
    }

    /** Later: snoozes the offered version with a reminder. No effect mid-update. */
    public static void remindLater(final Context context) {
        snoozeFor(context, true);
    }

    private static void snoozeFor(final Context context, final boolean loudVersion) {
        // There is nothing to snooze without an offer, and a running job ignores the card's
        // buttons.
        if (sManifest == null || sWorking) {
            return;
        }
        long now = System.currentTimeMillis();
        setSnooze(context, loudVersion
                ? UpdatePolicy.Snooze.remindLater(sManifest.versionCode, now)
                : UpdatePolicy.Snooze.close(sManifest.versionCode, now));
        sError = null;
        refreshState(context);
    }

    /** Asks the running download to stop. */
    public static void stop() {
        sCancel = true;
    }

    /** Update: checks for a running game and other jobs, then downloads and verifies on a worker. */
    public static void update(final Activity home) {
        final Context context = home.getApplicationContext();
        final UpdateManifest manifest = sManifest;
        if (sWorking || manifest == null || !sources(context).usable) {
            return;
        }
        if (KeyFixer.gameRunning(context)) {
            sError = UpdateException.Kind.GAME_RUNNING;
            refreshState(context);
            return;
        }
        // Never start while another job is running.
        if (ProgressKeeper.getTaskCount() > 0 || ProjectsJoin.isBusy()) {
            sError = UpdateException.Kind.BUSY;
            refreshState(context);
            return;
        }
        sWorking = true;
        // Reset before the worker starts, so a stop() left over from an earlier job cannot cancel
        // this one.
        sCancel = false;
        sError = null;
        publish(new State(Phase.DOWNLOADING, manifest, 0, manifest.size, null));
        ProgressKeeper.submitProgress(PROGRESS_KEY, 0, R.string.projects_update_downloading);

        Sources sources = sources(context);
        EXECUTOR.execute(() -> work(context, sources, manifest));
    }

    /** The job: re-fetch the channel (the offer may have changed since the card drew), download,
     *  verify file-vs-manifest-vs-installed, then hand to Android. */
    private static void work(final Context context, final Sources sources, final UpdateManifest fetched) {
        try {
            UpdateManifest manifest;
            try {
                manifest = fetchChannel(sources);
            } catch (UpdateException e) {
                if (e.kind != UpdateException.Kind.NETWORK) {
                    throw e;
                }
                // Only a NETWORK failure falls back to the offer the card showed. A bad signature
                // or a malformed manifest still stops the job.
                manifest = fetched; // offline: use what was already verified
            }
            // The offer vanished (nothing published) or is no longer newer than the installed app.
            // The job ends with no error and the card hides.
            if (manifest == null || !offered(context, manifest)) {
                // Nothing newer any more — nothing to download.
                UpdateManifest current = manifest;
                MAIN.post(() -> {
                    sManifest = current;
                    finish(context, null);
                });
                return;
            }
            if (manifest != fetched) {
                // A changed offer replaces the card's.
                UpdateManifest renewed = manifest;
                MAIN.post(() -> sManifest = renewed);
            }

            // The APK and partial of this version are kept, so ApkDownload finds any earlier
            // download of it; other versions' files go.
            cleanUp(sources, manifest);
            final UpdateManifest current = manifest;
            File apk = ApkDownload.fetch(manifest.urls, manifest.size, manifest.sha256, sources.dir,
                    UpdateConfig.apkName(manifest), gg.melnonix.mobile.ProjectsContent.userAgent(),
                    new ApkDownload.Listener() {
                        @Override
                        public void onProgress(final long done, final long total) {
                            // Same formula as State.percent: 3 MB done of 12 MB gives 25.
                            ProgressKeeper.submitProgress(PROGRESS_KEY,
                                    total <= 0 ? 0 : (int) Math.min(100, done * 100 / total),
                                    R.string.projects_update_downloading);
                            MAIN.post(() -> {
                                // Progress posts can land after finish(). This guard keeps a late
                                // one from redrawing a finished job as downloading.
                                if (sWorking) {
                                    publish(new State(Phase.DOWNLOADING, current, done, total, null));
                                }
                            });
                        }

                        @Override
                        public boolean cancelled() {
                            return sCancel;
                        }
                    });
            // Verifying shows a full bar: done equals total equals the manifest size.
            MAIN.post(() -> publish(new State(Phase.VERIFYING, current,
                    current.size, current.size, null)));
            verifyApk(context, apk, manifest);
            // Checked again after verification, because the game may have been launched during the
            // download.
            if (KeyFixer.gameRunning(context)) {
                // The game started while the download was verified — do not install under it.
                throw new UpdateException(UpdateException.Kind.GAME_RUNNING, "the game started");
            }
            // Progress is cleared before Android's screen opens. The card alone shows INSTALLING
            // from here.
            ProgressKeeper.submitProgress(PROGRESS_KEY, -1, -1);
            MAIN.post(() -> publish(new State(Phase.INSTALLING, current,
                    current.size, current.size, null)));
            // Marker for onPackageReplaced: an accepted install may kill the process before any
            // callback fires.
            prefs(context).edit().putInt(KEY_INSTALLING, manifest.versionCode).commit();
            ApkInstaller.install(context, apk);
            // sWorking stays true here. The job ends only when onInstallStatus or startConfirm
            // reaches endInstall.
            return; // the outcome comes back to onInstallStatus
        } catch (UpdateException e) {
            Log.i(TAG, "update stopped: " + e);
            // A user-requested stop is not a failure.
            UpdateException.Kind kind = e.kind == UpdateException.Kind.CANCELLED
                    ? null : e.kind;
            MAIN.post(() -> finish(context, kind));
        } catch (RuntimeException e) {
            // Any unexpected failure still ends the job, so the card does not stay busy.
            Log.w(TAG, "update failed", e);
            // Without this catch an unexpected exception would leave sWorking true and the card
            // stuck busy.
            MAIN.post(() -> finish(context, UpdateException.Kind.INSTALL_FAILED));
        }
    }

    /** Checks the downloaded APK before Android reads it: readable, the app's package and the
     *  manifest's version, and signed like the installed app and as the manifest announces.
     *  Any fault deletes the download. */
    private static void verifyApk(final Context context, final File apk,
                                  final UpdateManifest manifest) throws UpdateException {
        ApkFacts downloaded = ApkFacts.archive(context, apk);
        if (downloaded == null) {
            delete(apk);
            throw new UpdateException(UpdateException.Kind.CORRUPT, "Android cannot read the APK");
        }
        if (!context.getPackageName().equals(downloaded.packageName)
                || downloaded.versionCode != manifest.versionCode) {
            delete(apk);
            throw new UpdateException(UpdateException.Kind.FOREIGN,
                    "the APK is " + downloaded.packageName + " " + downloaded.versionCode);
        }
        ApkFacts installed = ApkFacts.installed(context);
        // Both must hold: the same signers as the installed app, and the signers the signed
        // manifest names.
        if (!Signers.sameAsInstalled(downloaded.signers, installed.signers)
                || !Signers.announced(downloaded.signers, manifest.signers)) {
            delete(apk);
            throw new UpdateException(UpdateException.Kind.FOREIGN,
                    "the APK's signers are not the app's");
        }
    }

    /** One end path for every outcome: clears the progress, ends the job, records the error. */
    private static void finish(final Context context, final UpdateException.Kind error) {
        ProgressKeeper.submitProgress(PROGRESS_KEY, -1, -1);
        sWorking = false;
        sError = error;
        refreshState(context);
    }

    // --- Android's answer ---

    static void onInstallStatus(final Context context, final int status,
                                final Intent confirm, final String message) {
        Context app = context.getApplicationContext();
        switch (InstallStatus.outcome(status)) {
            case CONFIRM:
                final Activity active = sHome == null ? null : sHome.get();
                // A CONFIRM status without an intent has nothing to open, so it ends the install
                // as failed.
                if (confirm == null) {
                    endInstall(app, UpdateException.Kind.INSTALL_FAILED);
                } else if (inFront(active)) {
                    startConfirm(active, confirm);
                } else {
                    // No home screen in front: park the question until the next home resume.
                    sConfirm = confirm;
                }
                return;
            case DONE:
                endInstall(app, null);
                return;
            case DECLINED:
                // Declining is the user's answer, not a failure.
                endInstall(app, null);
                return;
            default:
                Log.w(TAG, "install failed: " + status + " " + message);
                endInstall(app, InstallStatus.failure(status));
        }
    }

    /** The install was answered (or abandoned): clears the marker and ends the job. */
    private static void endInstall(final Context context, final UpdateException.Kind outcome) {
        // Cleared on every answer, so a later package replacement does not notify for an install
        // the user refused or that failed.
        prefs(context).edit().remove(KEY_INSTALLING).apply();
        sConfirm = null;
        finish(context, outcome);
    }

    private static void startConfirm(final Activity home, final Intent ask) {
        try {
            home.startActivity(ask);
        } catch (android.content.ActivityNotFoundException | SecurityException rejected) {
            Log.w(TAG, "Android's install question did not open", rejected);
            endInstall(home.getApplicationContext(), UpdateException.Kind.INSTALL_FAILED);
        }
    }

    // --- Package replaced ---

    static void onPackageReplaced(final Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences p = prefs(app);
        int installing = p.getInt(KEY_INSTALLING, 0);
        // Removed before the comparison, so one marker yields at most one notification.
        p.edit().remove(KEY_INSTALLING).apply();
        // Our own update took when the installed code reached the recorded one.
        if (installing > 0 && ApkFacts.installedVersionCode(app) >= installing) {
            notifyUpdated(app);
        }
        // Delete the APKs left from the update.
        Sources sources = sources(app);
        // A null keep deletes every downloaded APK and partial.
        EXECUTOR.execute(() -> cleanUp(sources, null));
    }

    private static void notifyUpdated(final Context context) {
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant. Without it the
        // notification is skipped silently.
        if (android.os.Build.VERSION.SDK_INT >= 33
                && androidx.core.content.ContextCompat.checkSelfPermission(
                        context, android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return; // no permission, no post
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // On Android 8 and later a notification posted to a channel that does not exist is
        // dropped, so the channel is created first.
        net.telvira.pojavlaunch.Tools.buildNotificationChannel(context);
        androidx.core.app.NotificationCompat.Builder notification =
                new androidx.core.app.NotificationCompat.Builder(context,
                        context.getString(R.string.notif_channel_id))
                        .setSmallIcon(R.drawable.notif_icon)
                        .setColor(androidx.core.content.ContextCompat.getColor(
                                context, R.color.projects_gold_500))
                        .setContentTitle(context.getString(R.string.projects_update_done_title,
                                context.getApplicationInfo().loadLabel(context.getPackageManager())))
                        .setContentText(context.getString(R.string.projects_update_done_body))
                        .setContentIntent(open)
                        .setAutoCancel(true);
        android.app.NotificationManager manager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification.build());
        }
    }
}
