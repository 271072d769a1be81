/*
 * Manages phone AFK for the whole process: accounts live in an AfkStore under the no-backup
 * directory, with their login commands sealed by a KeystoreSealer, and running state comes from
 * the AFK service through AfkClient. The Sink callbacks fill the live, promised, lines and sends
 * maps, and statuses() merges them with the store, falling back to the runtime file and the
 * last-end record when there is no connection. Starts go out as foreground-service intents, while
 * stops, reconnects and chat go over the client first and fall back to intents. Listeners
 * registered with watch() get status, line, backlog and alert events, and the feature is gated by
 * the saved content switch or a debug file.
 */
package gg.melnonix.mobile.afk.api;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.afk.link.AfkClient;
import gg.melnonix.mobile.afk.service.AfkService;
import gg.melnonix.mobile.afk.store.AfkDrafts;
import gg.melnonix.mobile.afk.store.AfkEnds;
import gg.melnonix.mobile.afk.store.AfkRuntime;
import gg.melnonix.mobile.afk.store.AfkSealer;
import gg.melnonix.mobile.afk.store.AfkStore;
import gg.melnonix.mobile.afk.store.KeystoreSealer;
import gg.melnonix.mobile.content.LauncherConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Inngangen til Phone AFK: et lag over AFK-tjenesten. Kontoene ligger forseglet på disk,
 *  kjøretilstanden kommer fra tjenesten eller, uten forbindelse, fra runtime-fila. */
public final class PhoneAfk {

    private static final String TAG = "ProjectsAfk";
    private static final String PREFS = "projects_afk";
    private static final String PREF_STUDIO_ON = "studio_on";
    private static final String PREF_PAUSED = "paused_for_game";
    /**
     * Only the existence of a file with this name in the files directory matters; its content is
     * never read.
     */
    private static final String DEBUG_ON_FILE = "projects-afk-debug-on";
    /** Hvor lenge en start står som CONNECTING før tjenesten har bekreftet den. */
    private static final long START_GRACE_MS = 20_000L;

    /**
     * Volatile because the static available() and switchOn() read it from any thread while
     * readDebugSwitch() writes it.
     */
    private static volatile boolean sDebugOn;
    /** Innholdets vippebryter, {@code phoneAfkFeature} i config, lagret i prefs. */
    private static volatile boolean sStudioOn;

    /**
     * Created lazily under the class lock in get().
     */
    private static PhoneAfk sInstance;
    /**
     * One-shot hand-off between requestOpen() and takeOpenRequest(): null means nothing was
     * requested, and an empty string means open without a specific account.
     */
    private static String sOpenRequest;

    private final Context app;
    private final File dir;
    /**
     * Also serves as the lock for add, update, remove and eraseAll, so their read-modify-write of
     * the entry list cannot interleave.
     */
    private final AfkStore store;
    private final AfkSealer sealer;
    private final SharedPreferences prefs;

    /**
     * Callbacks, listener events and account-change notices are posted here so that they run on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread used only by edit() for unsealing, which keeps keystore work off the
     * main thread without keeping the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "projects-afk-io");
        thread.setDaemon(true);
        return thread;
    });

    private final AfkClient client;
    /**
     * Set by Sink.connected(); while it is false, statuses(), afkAlive() and lastEnd() fall back
     * to files and the process list.
     */
    private boolean connected;
    private final List<AfkListener> listeners = new ArrayList<>();
    /** Siste kjente tilstand per konto fra tjenesten. */
    private final Map<String, AfkStatus> live = new LinkedHashMap<>();
    /** Når vi sist bedte om start, per konto: se START_GRACE_MS. */
    private final Map<String, Long> promised = new HashMap<>();
    /** De siste linjene per konto, med tak på 300. */
    private final Map<String, ArrayDeque<AfkLine>> lines = new HashMap<>();
    /** Id til neste send-forespørsel. */
    private int nextRequest = 1;

    /**
     * Reads the saved switch and the debug file before the client is created, so switchOn() is
     * correct from the first call. The client opens here only on API 26+, and later content
     * snapshots reach onConfig().
     */
    private PhoneAfk(Context app) {
        this.app = app;
        dir = afkDir(app);
        store = new AfkStore(dir);
        sealer = new KeystoreSealer();
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sStudioOn = prefs.getBoolean(PREF_STUDIO_ON, false);
        readDebugSwitch(app);
        client = new AfkClient(app, this.new Sink());
        if (phoneSupported()) client.open();
        ProjectsContent.addListener((snapshot, previous) -> {
            if (snapshot != null) onConfig(snapshot.config);
        });
    }

    /** Den ene instansen i prosessen, på applikasjonskonteksten. */
    public static synchronized PhoneAfk get(Context context) {
        if (sInstance == null) {
            // The application context is kept so that the singleton holds no activity.
            sInstance = new PhoneAfk(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Der kontoene ligger, utenfor Auto Backup. */
    public static File afkDir(Context context) {
        return new File(context.getNoBackupFilesDir(), "afk");
    }

    /** The debug switch: {@code projects-afk-debug-on} in the files directory shows phone AFK without the remote flag. */
    public static void readDebugSwitch(Context context) {
        sDebugOn = new File(context.getFilesDir(), DEBUG_ON_FILE).exists();
    }

    /** Phone AFK krever API 26+. */
    public static boolean phoneSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Skal featuret vises for denne configen. */
    public static boolean available(LauncherConfig config) {
        // Example: on API 26+ with the debug file present, a config whose phoneAfkFeature is false
        // still shows the feature; a null config counts as off.
        return phoneSupported()
                && ((config != null && config.phoneAfkFeature) || sDebugOn);
    }

    /** Innholdets vippebryter kom inn: lagres, og slås den av, stoppes alt som kjører. */
    void onConfig(LauncherConfig config) {
        // Returns early when the flag is unchanged, so repeated snapshots neither rewrite prefs
        // nor stop anything.
        if (config == null || config.phoneAfkFeature == sStudioOn) return;
        sStudioOn = config.phoneAfkFeature;
        prefs.edit().putBoolean(PREF_STUDIO_ON, sStudioOn).apply();
        // Running accounts are stopped only when both the content switch and the debug switch are
        // off.
        if (!sStudioOn && !sDebugOn && runningCount() > 0) stopAll();
    }

    /**
     * Unlike available(), this uses the saved content flag rather than a given config; start,
     * startAll and reconnect all check it.
     */
    private static boolean switchOn() {
        return phoneSupported() && (sStudioOn || sDebugOn);
    }

    /** Den lagrede verdien av vippebryteren. */
    public boolean savedSwitch() {
        return sStudioOn;
    }

    public boolean availableNow() {
        return switchOn();
    }

    // ---- inventaret ---------------------------------------------------------------------------

    public List<AfkAccount> accounts() {
        // Only account metadata is copied; the sealed commands stay in the store.
        List<AfkAccount> out = new ArrayList<>();
        for (AfkStore.Entry entry : store.entries()) out.add(entry.account);
        return Collections.unmodifiableList(out);
    }

    public AfkAccount account(String id) {
        AfkStore.Entry entry = store.find(id);
        return entry == null ? null : entry.account;
    }

    /** Sjekker et utkast mot de andre kontoenes navn; {@code exceptId} er kontoen som redigeres. */
    public List<AfkProblem> check(AfkDraft draft, String exceptId) {
        // Counts every stored account, including the one being edited, but leaves that account's
        // own name out of the taken list so that keeping the same name is not a clash. A null
        // exceptId tells AfkDrafts.check that the account is new.
        List<String> taken = new ArrayList<>();
        int count = 0;
        for (AfkStore.Entry entry : store.entries()) {
            count++;
            if (!entry.account.id.equals(exceptId)) taken.add(entry.account.name);
        }
        return AfkDrafts.check(draft, taken, exceptId == null, count);
    }

    /** Feiler med en typet problemliste. */
    public AfkAccount add(AfkDraft draft) throws AfkDraftException {
        // The check, the new entry list and the write all run under the store lock, so two adds
        // cannot both pass the name check and overwrite each other. If sealing or writing fails,
        // NOT_SAVED is thrown and listeners are not notified.
        synchronized (store) {
            List<AfkProblem> problems = check(draft, null);
            if (!problems.isEmpty()) throw new AfkDraftException(problems);
            AfkDrafts.Clean clean = AfkDrafts.normalize(draft);
            // The account records only the number of login commands; the commands themselves go
            // only into the sealed string.
            AfkAccount account = new AfkAccount(AfkStore.newId(), clean.name, clean.host,
                    clean.port, clean.loginCommands.size(),
                    draft.loginMode, draft.sneak, draft.mobileData,
                    System.currentTimeMillis());
            List<AfkStore.Entry> next = new ArrayList<>(store.entries());
            next.add(new AfkStore.Entry(account, seal(clean.loginCommands)));
            save(next);
            changedAccounts();
            return account;
        }
    }

    public AfkAccount update(String id, AfkDraft draft) throws AfkDraftException {
        synchronized (store) {
            AfkStore.Entry current = store.find(id);
            // An unknown id returns null rather than throwing.
            if (current == null) return null;
            List<AfkProblem> problems = check(draft, id);
            if (!problems.isEmpty()) throw new AfkDraftException(problems);
            AfkDrafts.Clean clean = AfkDrafts.normalize(draft);
            // createdAt is carried over from the stored account, so an edit keeps the original
            // creation time.
            AfkAccount account = new AfkAccount(id, clean.name, clean.host, clean.port,
                    clean.loginCommands.size(), draft.loginMode, draft.sneak, draft.mobileData,
                    current.account.createdAt);
            // Rebuilds the list in the same order, replacing only the matching entry with freshly
            // sealed commands.
            List<AfkStore.Entry> next = new ArrayList<>();
            for (AfkStore.Entry entry : store.entries()) {
                next.add(entry.account.id.equals(id)
                        ? new AfkStore.Entry(account, seal(clean.loginCommands)) : entry);
            }
            save(next);
            changedAccounts();
            return account;
        }
    }

    /** Kontoen som utkast med kommandoene i klartekst, levert på hovedtråden; null uten konto. */
    public void edit(String id, AfkCallback<AfkDraft> callback) {
        // Unsealing runs on the io thread. The draft, or null for an unknown id, is posted back to
        // the main thread.
        io.execute(() -> {
            AfkStore.Entry entry = store.find(id);
            AfkDraft draft = null;
            if (entry != null) {
                List<String> commands;
                boolean unreadable = false;
                try {
                    commands = sealer.unseal(entry.sealed);
                } catch (Exception ex) {
                    // Kommandoene kan ikke åpnes: tom liste, og utkastet merkes.
                    Log.w(TAG, "login commands unreadable for an AFK account", ex);
                    commands = new ArrayList<>();
                    unreadable = true;
                }
                draft = AfkDraft.of(entry.account, commands);
                draft.loginCommandsUnreadable = unreadable;
            }
            AfkDraft result = draft;
            main.post(() -> callback.done(result));
        });
    }

    /** Stopper kontoen og fjerner den fra lageret. */
    public void remove(String id) {
        synchronized (store) {
            // An unknown id does nothing.
            if (store.find(id) == null) return;
            // stop() touches the live map and the listeners, so it runs on the main thread, either
            // directly or posted. The store entry is removed either way.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                stop(id);
            } else {
                main.post(() -> stop(id));
            }
            List<AfkStore.Entry> next = new ArrayList<>();
            for (AfkStore.Entry entry : store.entries()) {
                if (!entry.account.id.equals(id)) next.add(entry);
            }
            try {
                save(next);
            } catch (AfkDraftException ignored) {
                // Fjerning melder ingen feil.
            }
            // The notice is posted even when the write failed, so listeners re-read whatever the
            // store now holds.
            changedAccounts();
        }
    }

    /**
     * Any sealer failure becomes the same NOT_SAVED problem that a failed write gives, so callers
     * see one error type.
     */
    private String seal(List<String> commands) throws AfkDraftException {
        try {
            return sealer.seal(commands);
        } catch (Exception ex) {
            Log.w(TAG, "login commands not sealed", ex);
            throw new AfkDraftException(Collections.singletonList(AfkProblem.NOT_SAVED));
        }
    }

    private void save(List<AfkStore.Entry> entries) throws AfkDraftException {
        try {
            store.write(entries);
        } catch (IOException ex) {
            Log.w(TAG, "AFK accounts not saved", ex);
            throw new AfkDraftException(Collections.singletonList(AfkProblem.NOT_SAVED));
        }
    }

    private void changedAccounts() {
        // Posted rather than called, so listeners get a full statuses() list on the main thread
        // even when add or update ran on another thread.
        main.post(this::dispatchStatuses);
    }

    // ---- status og start ----------------------------------------------------------------------

    /** Én status per konto, STOPPED der tjenesten ikke vet bedre. Uten forbindelse leses
     *  runtime-fila, og er AFK-prosessen borte, regnes kontoene den kjørte som stoppet. */
    public List<AfkStatus> statuses() {
        // Expired promises are dropped first, so a start the service never confirmed falls back to
        // STOPPED after START_GRACE_MS.
        dropStalePromises();
        // The runtime file is read only without a connection. With a connection, the live map is
        // the only source besides the store.
        AfkRuntime runtime = connected ? null : AfkRuntime.read(dir);
        // The process counts as gone only if the file lists running accounts and no :afk process
        // is found. lastEnd() is then asked why, and it may record a new end.
        boolean processGone = runtime != null && !runtime.running.isEmpty() && !afkAlive();
        AfkEnd signaledEnd = processGone ? lastEnd() : null;
        List<AfkStatus> out = new ArrayList<>();
        for (AfkStore.Entry entry : store.entries()) {
            AfkAccount account = entry.account;
            AfkStatus status = live.get(account.id);
            // Service or promised state wins; runtime data is used only for accounts that have no
            // live entry.
            if (status == null && runtime != null) {
                AfkRuntime.Stop stop = runtime.stops.get(account.id);
                if (processGone && runtime.running.contains(account.id)) {
                    // Prosessen endte mens kontoen kjørte.
                    AfkReason reason = signaledEnd != null
                            && signaledEnd.kind == AfkEnd.Kind.APP_UPDATED
                            ? AfkReason.APP_UPDATED : AfkReason.PROCESS_ENDED;
                    status = new AfkStatus(account.id, account.name, AfkState.STOPPED,
                            runtime.updatedAt, 0L, 0L, 0, reason, null);
                } else if (stop != null) {
                    // Siste registrerte stopp for kontoen.
                    status = new AfkStatus(account.id, account.name, AfkState.STOPPED,
                            stop.at, 0L, 0L, 0, stop.reason, stop.message);
                }
            }
            // Accounts with no information at all are reported as plain STOPPED, and the list
            // follows store order.
            out.add(status == null ? AfkStatus.stopped(account.id, account.name) : status);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Builds the full list on every call and searches it. An unknown id gives a STOPPED status
     * with an empty name.
     */
    public AfkStatus status(String id) {
        for (AfkStatus status : statuses()) {
            if (status.accountId.equals(id)) return status;
        }
        return AfkStatus.stopped(id, "");
    }

    /** Den kjørende kontoen med dette navnet, uten hensyn til store og små bokstaver. */
    public AfkStatus afkByName(String name) {
        if (name == null) return null;
        for (AfkStatus status : statuses()) {
            // Only running accounts match, and if two names differ only in case, the first one in
            // store order wins.
            if (status.state.running() && status.name.equalsIgnoreCase(name)) return status;
        }
        return null;
    }

    /**
     * Derived from statuses(), so a promised start still within its grace period counts toward the
     * limit.
     */
    public int runningCount() {
        int count = 0;
        for (AfkStatus status : statuses()) if (status.state.running()) count++;
        return count;
    }

    /** Følg tjenestens tilstand. Lytteren får straks statusene og de lagrede linjene. */
    public AfkWatch watch(AfkListener listener) {
        // Adds the listener, opens the client and asks it for full updates. It then replays the
        // current statuses and every non-empty line buffer at once, on the calling thread.
        listeners.add(listener);
        client.open();
        client.setFull(true);
        listener.onStatuses(statuses());
        for (Map.Entry<String, ArrayDeque<AfkLine>> entry : lines.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                listener.onBacklog(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        // The returned handle removes the listener on the main thread and turns full updates off
        // only when the last listener has left.
        return () -> main.post(() -> {
            listeners.remove(listener);
            if (listeners.isEmpty()) client.setFull(false);
        });
    }

    public AfkStartResult start(String id) {
        // The checks run in this order: switch, account, already running, limit; the limit also
        // counts promised starts.
        if (!switchOn()) return AfkStartResult.NOT_AVAILABLE;
        AfkAccount account = account(id);
        if (account == null) return AfkStartResult.NO_ACCOUNT;
        if (status(id).state.running()) return AfkStartResult.ALREADY_RUNNING;
        if (runningCount() >= AfkLimits.MAX_RUNNING) return AfkStartResult.LIMIT_REACHED;
        try {
            // An IllegalStateException or SecurityException from the system is reported as
            // NOT_ALLOWED, and no state is recorded.
            ContextCompat.startForegroundService(app, AfkService.startIntent(app, id));
        } catch (IllegalStateException | SecurityException ex) {
            Log.w(TAG, "AFK service not started", ex);
            return AfkStartResult.NOT_ALLOWED;
        }
        long now = System.currentTimeMillis();
        // Vises som CONNECTING til tjenesten svarer, se START_GRACE_MS.
        AfkStatus status = new AfkStatus(id, account.name, AfkState.CONNECTING, now, 0L, 0L, 0, null, null);
        // Stored in both live and promised, so statuses() shows CONNECTING until the service
        // reports or the grace period passes.
        live.put(id, status);
        promised.put(id, now);
        client.open();
        dispatchStatus(status);
        return AfkStartResult.STARTED;
    }

    /** Starter alle stoppede kontoer; første feil annet enn ALREADY_RUNNING returneres straks. */
    public AfkStartResult startAll() {
        // Example: with A stopped and B running, B is skipped, A starts and the result is STARTED.
        // If every account is already running, the result stays ALREADY_RUNNING. A LIMIT_REACHED
        // on any account returns at once and leaves earlier starts running.
        if (!switchOn()) return AfkStartResult.NOT_AVAILABLE;
        AfkStartResult result = AfkStartResult.ALREADY_RUNNING;
        for (AfkStatus status : statuses()) {
            if (status.state.running()) continue;
            AfkStartResult one = start(status.accountId);
            if (one == AfkStartResult.STARTED) {
                if (result == AfkStartResult.ALREADY_RUNNING) result = AfkStartResult.STARTED;
            } else if (one != AfkStartResult.ALREADY_RUNNING) {
                return one;
            }
        }
        return result;
    }

    /**
     * The promise is dropped first, so the next Sink.statuses() cannot keep a pending CONNECTING
     * entry for this account.
     */
    public void stop(String id) {
        promised.remove(id);
        Bundle data = new Bundle();
        data.putString("a", id);
        if (!client.send(4, 0, data)) {
            // Uten forbindelse: en intent, men bare til en tjeneste som allerede kjører.
            startServiceQuietly(AfkService.stopIntent(app, id));
        }
        // Listeners are told only if the account had a live entry; the service's own report may
        // still follow.
        AfkStatus status = live.remove(id);
        if (status != null) dispatchStatus(AfkStatus.stopped(id, status.name));
    }

    public void stopAll() {
        // Local state is cleared at once, whether or not the service received the request.
        promised.clear();
        if (!client.send(5, 0, null)) {
            startServiceQuietly(AfkService.stopAllIntent(app, false));
        }
        if (!live.isEmpty()) {
            live.clear();
            dispatchStatuses();
        }
    }

    /** Kobler en kjørende konto til på nytt; en stoppet konto startes. */
    public AfkStartResult reconnect(String id) {
        // A stopped account goes through all of start()'s checks. A running one is asked over the
        // client, and without a connection a foreground-service reconnect intent is sent instead.
        if (!switchOn()) return AfkStartResult.NOT_AVAILABLE;
        if (account(id) == null) return AfkStartResult.NO_ACCOUNT;
        if (!status(id).state.running()) return start(id);
        Bundle data = new Bundle();
        data.putString("a", id);
        if (client.send(6, 0, data)) return AfkStartResult.STARTED;
        try {
            ContextCompat.startForegroundService(app, AfkService.reconnectIntent(app, id));
            return AfkStartResult.STARTED;
        } catch (IllegalStateException | SecurityException ex) {
            Log.w(TAG, "AFK service not reached for a reconnect", ex);
            return AfkStartResult.NOT_ALLOWED;
        }
    }

    // ---- pause for spill ----------------------------------------------------------------------

    /** Stopper kontoen og merker den for ny start i afterGame(). */
    public void stopForGame(String id) {
        // The set is copied before it is changed, because the set from getStringSet must not be
        // modified in place. The mark is written before stop() runs.
        Set<String> paused = new HashSet<>(
                prefs.getStringSet(PREF_PAUSED, Collections.<String>emptySet()));
        paused.add(id);
        prefs.edit().putStringSet(PREF_PAUSED, paused).apply();
        stop(id);
    }

    /** Starter igjen kontoene som stopForGame() stoppet, så lenge de finnes. */
    public void afterGame() {
        // The marks are cleared before restarting, so each paused id is tried once. Ids whose
        // account was removed are skipped, and start results are ignored.
        Set<String> parked = prefs.getStringSet(PREF_PAUSED, Collections.<String>emptySet());
        if (parked.isEmpty()) return;
        prefs.edit().remove(PREF_PAUSED).apply();
        for (String id : parked) {
            if (account(id) != null) start(id);
        }
    }

    // ---- chat ---------------------------------------------------------------------------------

    public void send(String id, String text, AfkCallback<AfkSendResult> callback) {
        // Text is trimmed before the checks; empty or over-length text is answered on the main
        // thread without contacting the service.
        String message = text == null ? "" : text.trim();
        if (message.isEmpty()) {
            main.post(() -> callback.done(AfkSendResult.EMPTY));
            return;
        }
        if (message.length() > AfkLimits.MAX_LINE_CHARS) {
            main.post(() -> callback.done(AfkSendResult.TOO_LONG));
            return;
        }
        // The callback is registered before sending so that a fast sendResult can find it. If the
        // send fails, the callback is removed and NOT_RUNNING is posted.
        int requestId = nextRequest++;
        Bundle data = new Bundle();
        data.putString("a", id);
        data.putString("x", message);
        sends.put(requestId, callback);
        if (!client.send(3, requestId, data)) {
            sends.remove(requestId);
            main.post(() -> callback.done(AfkSendResult.NOT_RUNNING));
        }
    }

    /** Ventende svar på send(), per forespørsel. */
    private final SparseArray<AfkCallback<AfkSendResult>> sends = new SparseArray<>();

    private void startServiceQuietly(Intent intent) {
        // Uses plain startService, and only when the :afk process seems alive, so a stop or erase
        // never brings up a new service.
        if (!afkAlive()) return;
        try {
            app.startService(intent);
        } catch (IllegalStateException | SecurityException ex) {
            Log.w(TAG, "AFK service not reached", ex);
        }
    }

    /** Lever AFK-prosessen ({@code :afk})? Med forbindelse til tjenesten regnes den som levende. */
    boolean afkAlive() {
        if (connected) return true;
        // Without a connection, this scans the running processes for this package's :afk process.
        // A missing ActivityManager or process list counts as not alive.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return false;
        String own = app.getPackageName() + ":afk";
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (own.equals(process.processName)) return true;
        }
        return false;
    }

    // ---- batteriunntaket ----------------------------------------------------------------------

    /** Er appen unntatt fra batterioptimalisering? */
    public boolean batteryUnrestricted() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated as restricted.
        return power != null && power.isIgnoringBatteryOptimizations(app.getPackageName());
    }

    /** Systemets forespørsel om unntaket, eller null når appen allerede har det. */
    public Intent batteryIntent() {
        if (batteryUnrestricted()) return null;
        // The package URI names this app in the system's exemption request.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + app.getPackageName()));
    }

    /** Produsentnøkkel for enheten, tom når produsenten ikke er kjent. */
    public static String batteryMaker() {
        // Manufacturer and brand are lowercased with Locale.ROOT and matched by substring in a
        // fixed order, so the first matching rule decides the key. Null fields count as empty.
        String maker = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER).toLowerCase(Locale.ROOT).trim();
        String brand = (Build.BRAND == null ? "" : Build.BRAND).toLowerCase(Locale.ROOT).trim();
        if (maker.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")
                || brand.contains("xiaomi")) return "xiaomi";
        if (maker.contains("samsung")) return "samsung";
        if (maker.contains("honor") || brand.contains("honor")) return "honor";
        if (maker.contains("huawei")) return "huawei";
        if (maker.contains("oneplus") || brand.contains("oneplus")) return "oneplus";
        if (maker.contains("realme") || brand.contains("realme")) return "realme";
        if (maker.contains("oppo")) return "oppo";
        if (maker.contains("vivo") || brand.contains("iqoo")) return "vivo";
        return "";
    }

    /** Produsentens egen innstillingsside, der den er kjent; ellers null. */
    public static Intent batteryMakerIntent() {
        // Only two maker keys map to a vendor settings component, and every other key gives null.
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context.
        switch (batteryMaker()) {
            case "xiaomi":
                return new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            case "samsung":
                return new Intent().setComponent(new ComponentName("com.samsung.android.lool",
                        "com.samsung.android.sm.battery.ui.BatteryActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            default:
                return null;
        }
    }

    /** Veiledningen på dontkillmyapp.com for produsenten, eller null. */
    public static String batteryMakerPage() {
        String maker = batteryMaker();
        // An empty maker key gives null instead of a page address.
        return maker.isEmpty() ? null : "https://dontkillmyapp.com/" + maker;
    }

    // ---- siste avslutning ---------------------------------------------------------------------

    /** Hvordan AFK-prosessen sist endte. Uten forbindelse registreres en eventuell ny avslutning først. */
    public AfkEnd lastEnd() {
        // Without a connection, AfkEnds.detect runs first with the runtime file and the liveness
        // check, so a fresh end can be recorded before the read.
        if (!connected) {
            AfkEnds.detect(app, dir, AfkRuntime.read(dir), afkAlive());
        }
        return AfkEnds.read(dir);
    }

    public void dismissLastEnd() {
        AfkEnds.dismiss(dir);
    }

    // ---- sletteknappen ------------------------------------------------------------------------

    /** Stopper alt og sletter kontoene, siste avslutning, nøkkelen og pauselisten. */
    public void eraseAll() {
        // In-memory state is cleared first. Then the service is asked to stop everything, over the
        // client or by intent, and only after that are the store, the end file and the sealer key
        // deleted under the store lock.
        promised.clear();
        live.clear();
        lines.clear();
        if (!client.send(5, 1, null)) {
            startServiceQuietly(AfkService.stopAllIntent(app, true));
        }
        synchronized (store) {
            store.delete();
            new File(dir, "end.json").delete();
            sealer.forget();
        }
        // The pause set is cleared too, so afterGame() cannot restart erased ids.
        prefs.edit().remove(PREF_PAUSED).apply();
        dispatchStatuses();
    }

    /** Ber om at AFK-panelet åpnes, eventuelt på en konto; null blir tom streng. */
    public static void requestOpen(String name) {
        sOpenRequest = name == null ? "" : name;
    }

    /** Henter og nullstiller forespørselen fra requestOpen(). */
    public static String takeOpenRequest() {
        // Returns null when nothing has been requested since the last take.
        String name = sOpenRequest;
        sOpenRequest = null;
        return name;
    }

    // ---- intern -------------------------------------------------------------------------------

    /** Glemmer starter som har ventet på tjenesten lenger enn START_GRACE_MS. */
    private void dropStalePromises() {
        // Example: a start promised at time t and checked at t plus 20001 ms is removed from both
        // promised and live; at exactly t plus 20000 ms it is kept.
        if (promised.isEmpty()) return;
        long now = System.currentTimeMillis();
        List<String> stale = new ArrayList<>();
        for (Map.Entry<String, Long> entry : promised.entrySet()) {
            if (now - entry.getValue() > START_GRACE_MS) stale.add(entry.getKey());
        }
        for (String id : stale) {
            promised.remove(id);
            live.remove(id);
        }
    }

    private void dispatchStatuses() {
        // With no listeners, statuses() is not computed at all, which avoids its file reads.
        if (listeners.isEmpty()) return;
        List<AfkStatus> all = statuses();
        // Iterates over a copy, so listeners added or removed during dispatch do not disturb the
        // loop.
        for (AfkListener listener : new ArrayList<>(listeners)) listener.onStatuses(all);
    }

    private void dispatchStatus(AfkStatus status) {
        for (AfkListener listener : new ArrayList<>(listeners)) listener.onStatus(status);
    }

    /**
     * Receives the client's events and keeps live, promised, lines and sends in step with the
     * service.
     */
    private final class Sink implements AfkClient.Sink {

        @Override
        public void connected(boolean on) {
            // On disconnect, all service-derived state is cleared and every pending send is
            // completed with NOT_RUNNING, so no callback is left waiting.
            connected = on;
            if (on) return;
            live.clear();
            promised.clear();
            for (int i = 0; i < sends.size(); i++) sends.valueAt(i).done(AfkSendResult.NOT_RUNNING);
            sends.clear();
            dispatchStatuses();
        }

        @Override
        public void statuses(List<AfkStatus> all) {
            // Starter som ennå venter på tjenesten beholdes; resten erstattes av tjenestens liste.
            Map<String, AfkStatus> retained = new LinkedHashMap<>();
            for (String id : promised.keySet()) {
                AfkStatus status = live.get(id);
                if (status != null) retained.put(id, status);
            }
            live.clear();
            live.putAll(retained);
            // A reported account loses its promise. It stays in live only while it is running or
            // carries a stop reason, so a plain STOPPED report is removed and statuses() falls
            // back to the default STOPPED.
            for (AfkStatus status : all) {
                promised.remove(status.accountId);
                if (status.state.running() || status.reason != null) live.put(status.accountId, status);
                else live.remove(status.accountId);
            }
            dispatchStatuses();
        }

        @Override
        public void status(AfkStatus status) {
            promised.remove(status.accountId);
            // The same rule as in statuses(): a running status or one with a reason is kept, and
            // anything else is dropped from live.
            if (status.state.running() || status.reason != null) {
                live.put(status.accountId, status);
            } else {
                live.remove(status.accountId);
            }
            // Bare kontoer som fortsatt finnes meldes videre.
            if (account(status.accountId) != null) dispatchStatus(status);
        }

        @Override
        public void backlog(String accountId, List<AfkLine> last) {
            // Replaces any earlier buffer and keeps only the newest CONSOLE_LINES entries by
            // dropping from the front.
            ArrayDeque<AfkLine> buffer = new ArrayDeque<>(last);
            while (buffer.size() > AfkLimits.CONSOLE_LINES) buffer.pollFirst();
            lines.put(accountId, buffer);
            for (AfkListener listener : new ArrayList<>(listeners)) {
                listener.onBacklog(accountId, new ArrayList<>(buffer));
            }
        }

        @Override
        public void line(AfkLine line) {
            // A buffer is created on the first line for an account, and the oldest line is dropped
            // once the cap is exceeded.
            ArrayDeque<AfkLine> buffer = lines.get(line.accountId);
            if (buffer == null) {
                buffer = new ArrayDeque<>();
                lines.put(line.accountId, buffer);
            }
            buffer.addLast(line);
            while (buffer.size() > AfkLimits.CONSOLE_LINES) buffer.pollFirst();
            for (AfkListener listener : new ArrayList<>(listeners)) listener.onLine(line);
        }

        @Override
        public void alert(AfkAlert alert) {
            // Alerts are only forwarded and never stored, so listeners that join later do not see
            // them.
            for (AfkListener listener : new ArrayList<>(listeners)) listener.onAlert(alert);
        }

        @Override
        public void sendResult(int requestId, AfkSendResult result) {
            // Unknown or already answered ids are ignored, so a result that arrives after a
            // disconnect has cleared sends does nothing.
            AfkCallback<AfkSendResult> callback = sends.get(requestId);
            if (callback == null) return;
            sends.remove(requestId);
            callback.done(result);
        }
    }
}
