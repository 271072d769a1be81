/*
 * Keeps the AFK accounts connected from a foreground service. onCreate builds the store, sealer,
 * wire and engine, then restores the stopped accounts and any running list a dead process left in
 * the runtime file, and starts phone monitoring and a five-minute tick. Intents from the static
 * builders reach onStartCommand, which comes to the foreground before any start, resume or
 * reconnect and then drives the engine. The engine calls back through Host, which runs its steps
 * on the main looper and forwards statuses, lines and alerts to the hub and the notifications.
 * HubEngine serves the bound UI, and PhoneListener turns network, battery and heat events into
 * engine calls. Once the running count reaches zero, finishIfIdle writes the runtime, disarms the
 * watchdog and stops the service.
 */
package gg.melnonix.mobile.afk.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkSendResult;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.afk.core.AfkEngine;
import gg.melnonix.mobile.afk.core.AfkHost;
import gg.melnonix.mobile.afk.core.AfkLang;
import gg.melnonix.mobile.afk.net.AfkMcWire;
import gg.melnonix.mobile.afk.store.AfkEnds;
import gg.melnonix.mobile.afk.store.AfkGameLang;
import gg.melnonix.mobile.afk.store.AfkRuntime;
import gg.melnonix.mobile.afk.store.AfkStore;
import gg.melnonix.mobile.afk.store.KeystoreSealer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The AFK execution unit.
 *
 * <p>A foreground service that keeps the AFK accounts connected. It stops
 * itself as soon as the last account stops.
 *
 * <p>{@link #onCreate()} tries to come to the foreground before anything
 * connects; a start from the resume or the watchdog may arrive while the app
 * is in the background.
 */
public final class AfkService extends Service {

    private static final String TAG = "ProjectsAfk";

    public static final String ACTION_START = "gg.melnonix.mobile.afk.START";
    public static final String ACTION_STOP = "gg.melnonix.mobile.afk.STOP";
    public static final String ACTION_STOP_ALL = "gg.melnonix.mobile.afk.STOP_ALL";
    public static final String ACTION_RESUME = "gg.melnonix.mobile.afk.RESUME";
    public static final String ACTION_RECONNECT = "gg.melnonix.mobile.afk.RECONNECT";

    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_ERASE = "erase";

    /**
     * Static and volatile so running() can be read without a service instance, as the watchdog
     * receiver does before it tries a resume; set true at the very start of onCreate and false at
     * the start of onDestroy.
     */
    private static volatile boolean sRunning;

    /**
     * The wire posts through this handler and Host.schedule puts every engine step on it, which is
     * why removeCallbacksAndMessages(null) in onDestroy drops all pending engine work along with
     * the tick.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private File dir;
    private AfkStore store;
    private KeystoreSealer sealer;
    private AfkMcWire wire;
    private AfkEngine engine;
    private AfkHub hub;
    private AfkPhone phone;
    private AndroidWords words;

    private long startedAt;
    /**
     * True only after startForeground succeeded; ensureForeground returns early on it, and
     * refreshNotification and finishIfIdle touch the foreground notification only while it is set.
     */
    private boolean foreground;

    /** After a dead process: the accounts that were running, to bring back. */
    private List<String> resumable = Collections.emptyList();
    /**
     * Pid and start time of the dead process whose running list is in resumable, handed to
     * AfkEnds.cameBack once a resume brings at least one account back.
     */
    private int closedPid;
    private long closedStartedAt;

    /**
     * While anything runs: keeps the phone awake, re-arms the watchdog and
     * writes the runtime state.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With nothing running the tick does no work but keeps rescheduling itself until
            // onDestroy removes it.
            if (engine.runningCount() > 0) {
                phone.holdAwake(true);
                AfkWatchdog.arm(AfkService.this);
                writeRuntime();
            }
            // 5 * 60_000 = 300,000 ms, a third of the watchdog's 900,000 ms delay, so a live
            // process pushes the alarm further long before it can fire.
            main.postDelayed(this, 5 * 60_000L);
        }
    };

    public static Intent startIntent(Context context, String accountId) {
        return new Intent(context, AfkService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_ACCOUNT, accountId);
    }

    public static Intent stopIntent(Context context, String accountId) {
        return new Intent(context, AfkService.class)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_ACCOUNT, accountId);
    }

    public static Intent stopAllIntent(Context context, boolean erase) {
        return new Intent(context, AfkService.class)
                .setAction(ACTION_STOP_ALL)
                .putExtra(EXTRA_ERASE, erase);
    }

    /**
     * Package-private because the watchdog receiver starts the service with it after a dead
     * process.
     */
    static Intent resumeIntent(Context context) {
        return new Intent(context, AfkService.class).setAction(ACTION_RESUME);
    }

    /**
     * onStartCommand turns this into a plain start when the engine refuses the reconnect.
     */
    public static Intent reconnectIntent(Context context, String accountId) {
        return new Intent(context, AfkService.class)
                .setAction(ACTION_RECONNECT)
                .putExtra(EXTRA_ACCOUNT, accountId);
    }

    /** True while the service is alive. */
    static boolean running() {
        return sRunning;
    }

    /** The launcher's game directory, or null if the storage is unavailable. */
    static File gameDir(Context context) {
        File root;
        // From API 29 the app's own external files directory is used, which can be null when
        // storage is not available; below that a fixed folder under shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            root = context.getExternalFilesDir(null);
        } else {
            root = new File(Environment.getExternalStorageDirectory(), "games/ProjectsLauncher");
        }
        return root == null ? null : new File(root, ".minecraft");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;

        // An empty list is used because the engine does not exist yet, so notification() cannot be
        // called here.
        try {
            AfkNotifications.ensureChannels(this);
            AfkNotifications.startForeground(this, AfkNotifications.running(this, Collections.emptyList()));
            foreground = true;
        } catch (RuntimeException e) {
            // Not fatal here: onStartCommand tries again.
            Log.w(TAG, "AFK service not in the foreground yet", e);
        }

        dir = PhoneAfk.afkDir(this);
        store = new AfkStore(dir);
        sealer = new KeystoreSealer();
        words = new AndroidWords(this);
        startedAt = System.currentTimeMillis();

        // The wire hands its callbacks to the main looper through main::post, and gets the Turkish
        // flag read once by AndroidWords.
        wire = new AfkMcWire(main::post, new AndroidResolver(this),
                words.turkish(), new AfkMcWire.Log() {
            @Override public void info(String message) { Log.i(TAG, message); }
            @Override public void warn(String message, Throwable error) { Log.w(TAG, message, error); }
        });

        engine = new AfkEngine(wire, new Host(), new Random());
        hub = new AfkHub(new HubEngine());

        // Restore the accounts that were stopped, with their reason.
        AfkRuntime runtime = AfkRuntime.read(dir);
        // Stops whose account is no longer in the store are skipped; the rest come back as STOPPED
        // with zero counters and the saved reason, message and time.
        for (Map.Entry<String, AfkRuntime.Stop> entry : runtime.stops.entrySet()) {
            AfkStore.Entry stored = store.find(entry.getKey());
            if (stored == null) continue;
            AfkRuntime.Stop stop = entry.getValue();
            engine.restoreStopped(new AfkStatus(entry.getKey(), stored.account.name,
                    AfkState.STOPPED, stop.at, 0, 0, 0, stop.reason, stop.message));
        }

        // A dead process is not a stop the player asked for: keep the list,
        // the resume brings it back.
        if (!runtime.running.isEmpty() && runtime.pid != android.os.Process.myPid()) {
            // A pid equal to this process's pid means the runtime was written by this same
            // process, so there is nothing to resume; the list is copied so it stays as read until
            // a resume or a null-intent start consumes it.
            AfkEnds.detect(this, dir, runtime, false);
            resumable = new ArrayList<>(runtime.running);
            closedPid = runtime.pid;
            closedStartedAt = runtime.startedAt;
        }

        File game = gameDir(this);
        // With no game directory the language source is set to null.
        AfkLang.setSource(game == null ? null : new AfkGameLang(game));

        phone = new AfkPhone(this, new PhoneListener());
        phone.start();

        // The first tick runs five minutes after creation, not at once.
        main.postDelayed(tick, 5 * 60_000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the sticky service, so both values are
        // read null-safely.
        String action = intent == null ? null : intent.getAction();
        String accountId = intent == null ? null : intent.getStringExtra(EXTRA_ACCOUNT);

        // Anything that connects needs the foreground first.
        if (intent == null
                || ACTION_START.equals(action)
                || ACTION_RESUME.equals(action)
                || ACTION_RECONNECT.equals(action)) {
            // A refused promotion has already called stopSelf; START_NOT_STICKY keeps the system
            // from restarting the service for this command.
            if (!ensureForeground()) return START_NOT_STICKY;
        }

        // A reconnect the engine cannot do becomes a fresh start.
        if (ACTION_RECONNECT.equals(action) && accountId != null && !engine.reconnect(accountId)) {
            // Example: RECONNECT for an account the engine cannot reconnect continues below as
            // START for the same account.
            action = ACTION_START;
        }

        if (ACTION_START.equals(action) && accountId != null) {
            if (!engine.start(accountId).ok()) {
                // Do not leave the UI waiting on a start that was refused.
                AfkStore.Entry entry = store.find(accountId);
                // The account name falls back to an empty string when the account is no longer in
                // the store.
                hub.status(AfkStatus.stopped(accountId, entry == null ? "" : entry.account.name));
            }
            // Checked right after a start so an account is not left running while the battery is
            // already low or the phone already too hot.
            phoneCheck();
        } else if (ACTION_STOP.equals(action) && accountId != null) {
            engine.stop(accountId);
        } else if (ACTION_STOP_ALL.equals(action)) {
            // The intent cannot be null here, since its action matched STOP_ALL.
            stopAll(intent.getBooleanExtra(EXTRA_ERASE, false));
        } else if (intent == null || ACTION_RESUME.equals(action)) {
            // A null intent is a sticky restart after the system killed us.
            int back = 0;
            // Example: three saved ids of which two start gives back = 2, so cameBack is recorded;
            // if none start it is not. The list is emptied either way, so a second resume starts
            // nothing.
            for (String id : resumable) {
                if (engine.start(id).ok()) back++;
            }
            resumable = Collections.emptyList();
            if (back > 0) AfkEnds.cameBack(dir, closedPid, closedStartedAt);
            phoneCheck();
        }

        // finishIfIdle checks the count again when it runs, so a start that arrives before then
        // keeps the service alive.
        if (engine.runningCount() == 0) {
            // Finish on a later turn of the main looper.
            main.post(this::finishIfIdle);
        } else {
            refreshNotification();
        }
        return START_STICKY;
    }

    /** Stops everything at once if the battery is already low or the phone too hot. */
    private void phoneCheck() {
        // Battery takes precedence: when both hold, only BATTERY_LOW is used as the reason.
        if (engine.runningCount() == 0) return;
        if (phone.batteryLowNow()) phoneStop(AfkReason.BATTERY_LOW);
        else if (phone.tooHotNow()) phoneStop(AfkReason.TOO_HOT);
    }

    /** Idempotent foreground promotion. Returns false if the OS refused. */
    private boolean ensureForeground() {
        if (foreground) return true;
        try {
            AfkNotifications.ensureChannels(this);
            // Unlike onCreate, the engine exists here, so the notification already lists the
            // running accounts.
            AfkNotifications.startForeground(this, notification());
            foreground = true;
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "AFK service could not come to the foreground", e);
            stopSelf();
            return false;
        }
    }

    private Notification notification() {
        List<AfkStatus> running = new ArrayList<>();
        // Only statuses whose state counts as running appear in the notification.
        for (AfkStatus status : engine.statuses()) {
            if (status.state.running()) running.add(status);
        }
        return AfkNotifications.running(this, running);
    }

    private void refreshNotification() {
        if (foreground) AfkNotifications.updateRunning(this, notification());
    }

    private void stopAll(boolean erase) {
        // The engine stops everything with a null reason.
        engine.stopAll(null);
        if (!erase) return;
        // A copy is walked so the loop does not iterate the engine's map while engine.stop runs.
        for (AfkStatus gone : new ArrayList<>(engine.stoppedStatuses().values())) {
            engine.stop(gone.accountId);
        }
        AfkNotifications.cancelAlerts(this);
        // With the file gone, the next onCreate finds no stops and no running list to restore.
        new File(dir, "runtime.json").delete();
    }

    private void phoneStop(AfkReason reason) {
        // Returns when nothing runs, so a repeated battery or heat event neither stops again nor
        // posts another notification.
        if (engine.runningCount() == 0) return;
        engine.stopAll(reason);
        AfkNotifications.phoneStop(this, reason);
    }

    /**
     * Stops the service once nothing runs, taking it out of the foreground
     * and removing its notification first.
     */
    private void finishIfIdle() {
        // Rechecked because this runs on a later looper turn, when a start may have come in.
        if (engine.runningCount() > 0) return;
        // Written with an empty running list, so a watchdog alarm that still fires finds nothing
        // to resume and returns.
        writeRuntime();
        AfkWatchdog.disarm(this);
        phone.holdAwake(false);
        if (foreground) {
            // From API 24 the flag constant removes the notification; older versions take a
            // boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            foreground = false;
        }
        stopSelf();
    }

    private void writeRuntime() {
        AfkRuntime runtime = new AfkRuntime();
        // The pid lets the next onCreate tell a dead process's state from its own.
        runtime.pid = android.os.Process.myPid();
        runtime.startedAt = startedAt;
        runtime.updatedAt = System.currentTimeMillis();
        runtime.running.addAll(engine.runningIds());
        runtime.runningNames.addAll(engine.runningNames());
        for (AfkStatus stopped : engine.stoppedStatuses().values()) {
            // Stopped accounts without a reason are left out, so onCreate does not restore them.
            if (stopped.reason == null) continue;
            runtime.stops.put(stopped.accountId,
                    new AfkRuntime.Stop(stopped.reason, stopped.serverMessage, stopped.since));
        }
        try {
            runtime.write(dir);
        } catch (IOException e) {
            // A failed write is only logged; the previous file stays as it was.
            Log.w(TAG, "AFK runtime not written", e);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so a watchdog alarm arriving after this may try a resume.
        sRunning = false;
        main.removeCallbacks(tick);
        // Keep the runtime state current while accounts still run.
        if (engine.runningCount() > 0) writeRuntime();
        // Drop all queued engine steps.
        main.removeCallbacksAndMessages(null);
        phone.stop();
        wire.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to the hub's messenger, not to the service itself.
        return hub.messenger.getBinder();
    }

    /** Callbacks from the engine. */
    private final class Host implements AfkHost {

        @Override
        public long now() {
            return System.currentTimeMillis();
        }

        @Override
        public Cancel schedule(long delayMs, Runnable task) {
            // Each engine step is wrapped so a runtime exception is logged instead of reaching the
            // main looper; negative delays run at once.
            Runnable guarded = () -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.w(TAG, "AFK engine step failed", e);
                }
            };
            main.postDelayed(guarded, Math.max(0, delayMs));
            // The cancel removes this exact wrapper, so scheduling the same task twice gives two
            // independent cancels.
            return () -> main.removeCallbacks(guarded);
        }

        @Override
        public Loaded load(String accountId) {
            AfkStore.Entry entry = store.find(accountId);
            // Null when the account is no longer stored.
            if (entry == null) return null;
            List<String> commands;
            try {
                commands = sealer.unseal(entry.sealed);
            } catch (Exception e) {
                // An unreadable sealed blob does not block the connection; the account joins
                // without login commands.
                Log.w(TAG, "login commands unreadable; connecting without them", e);
                commands = Collections.emptyList();
            }
            return new Loaded(entry.account, commands);
        }

        @Override
        public Words words() {
            return words;
        }

        @Override
        public void status(AfkStatus status) {
            hub.status(status);
            refreshNotification();
        }

        @Override
        public void line(AfkLine line) {
            hub.line(line);
        }

        @Override
        public void alert(AfkAlert alert) {
            hub.alert(alert);
            // Alerts go both to the bound UI and to a system notification; a cleared alert only
            // removes the notification.
            AfkNotifications.alert(AfkService.this, alert);
        }

        @Override
        public void alertCleared(String accountId, AfkAlert.Kind kind) {
            AfkNotifications.clearAlert(AfkService.this, accountId, kind);
        }

        @Override
        public void changed() {
            // Runtime is written first; the wake lock follows the running count, and the watchdog
            // is re-armed only while something runs.
            writeRuntime();
            boolean running = engine.runningCount() > 0;
            phone.holdAwake(running);
            if (running) AfkWatchdog.arm(AfkService.this);
            refreshNotification();
            hub.statuses(engine.statuses());
            if (!running) main.post(AfkService.this::finishIfIdle);
        }
    }

    /** Bridges the engine to the UI process. */
    private final class HubEngine implements AfkHub.Engine {

        @Override
        public List<AfkStatus> statuses() {
            return engine.statuses();
        }

        @Override
        public List<AfkLine> backlog(String accountId) {
            return engine.backlog(accountId);
        }

        @Override
        public List<String> runningIds() {
            // Running ids come first, followed by the stopped ones; example: running [a] and
            // stopped {b} give [a, b].
            List<String> ids = new ArrayList<>(engine.runningIds());
            ids.addAll(engine.stoppedStatuses().keySet());
            return ids;
        }

        @Override
        public void send(String accountId, String text, AfkHub.Done<AfkSendResult> done) {
            // The result is delivered synchronously through done.
            done.done(engine.send(accountId, text));
        }

        @Override
        public void stop(String accountId) {
            engine.stop(accountId);
        }

        @Override
        public void stopAll(boolean erase) {
            AfkService.this.stopAll(erase);
        }

        @Override
        public void reconnect(String accountId) {
            engine.reconnect(accountId);
        }
    }

    private final class PhoneListener implements AfkPhone.Listener {

        @Override
        public void network(AfkEngine.Net now) {
            engine.network(now);
        }

        @Override
        public void batteryLow() {
            phoneStop(AfkReason.BATTERY_LOW);
        }

        @Override
        public void tooHot() {
            phoneStop(AfkReason.TOO_HOT);
        }
    }
}
