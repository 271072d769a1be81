package gg.melnonix.mobile.launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.GameWhere;
import gg.melnonix.mobile.social.InGameSocial;
import gg.melnonix.mobile.social.ui.ConnectFlow;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.telvira.pojavlaunch.TestStorageActivity;
import net.telvira.pojavlaunch.Tools;

import org.lwjgl.glfw.CallbackBridge;

/**
 * Oyun açıkken gelen bağlanma isteklerini oyunu kapatıp launcher'da sürdürür.
 */
public final class GameConnect {
    private static final String TAG = "ProjectsConnect";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set once the pending connection has been opened. It is reset for each close request, so each
     * request opens at most once.
     */
    private static final AtomicBoolean sOpened = new AtomicBoolean();

    public static final String EXTRA_CONNECT_NOW = "gg.melnonix.mobile.CONNECT_NOW";
    public static final String EXTRA_CONNECT_ASK = "gg.melnonix.mobile.CONNECT_ASK";
    public static final String EXTRA_NOTIFICATION_TAG = "gg.melnonix.mobile.CONNECT_NOTIFICATION_TAG";
    public static final String EXTRA_NOTIFICATION_ID = "gg.melnonix.mobile.CONNECT_NOTIFICATION_ID";

    /** Oyun bu süreçte başladıysa true. */
    private static volatile boolean sGameStarted;

    /** Kapanması beklenen oyun etkinliği; uyarı penceresi bunun üstünde açılır. */
    private static WeakReference<Activity> sGame = new WeakReference<>(null);

    /** What the player asked for while the game was closing. One, always: the last word stands. */
    private static volatile ConnectTarget sPending;

    /** When the close was asked; logged as the time elapsed since. */
    private static volatile long sRequestedAt;

    /** The overdue question, so that only one is shown at a time. */
    private static Dialog sOverdue;

    /** Oyun kapanmadıysa oyuncuya sorulmadan önce beklenen süre. */
    static final long ASK_AFTER_MS = 20_000L;

    /**
     * Guarded by the synchronized hookOnce, so at most one shutdown hook is added.
     */
    private static boolean sHooked;

    private GameConnect() {
    }

    /** Oyun başlarken çağrılır; oyun içi konum ve sosyal katmanı başlatır. */
    public static void gameStarting(Context context) {
        sGameStarted = true;
        GameWhere.start();
        InGameSocial.start(context);
    }

    /**
     * Oyun başlamadan gelen bağlanma isteğini launcher'a yönlendirir.
     * {@code true} dönerse etkinlik kapatılmıştır ve süreç kısa süre sonra çıkar.
     */
    public static boolean divert(Activity activity) {
        // Once the game has started in this process, requests go through handle instead.
        if (sGameStarted) return false;
        Intent intent = activity.getIntent();
        if (intent == null) return false;
        String anInvite = intent.getStringExtra(EXTRA_CONNECT_NOW);
        String aNotice = intent.getStringExtra(EXTRA_CONNECT_ASK);
        ConnectTarget target = ConnectTarget.read(anInvite);
        // A connect-now value that cannot be read, with no ask extra, is not diverted. An ask
        // without a target opens the launcher's main screen.
        if (target == null && aNotice == null) return false;
        Log.i(TAG, "connect request without a game: to the launcher");
        try {
            if (target != null) ProjectsRelaunch.startConnect(activity, target);
            else activity.startActivity(new Intent(activity, TestStorageActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } catch (RuntimeException failure) {
            Log.w(TAG, "launcher not opened", failure);
        }
        // The process is ended 400 ms after the activity is finished.
        activity.finish();
        MAIN.postDelayed(Tools::fullyExit, 400);
        return true;
    }

    /**
     * Oyun açıkken gelen bağlanma extra'larını işler ve ilgili bildirimi kaldırır.
     * "Şimdi bağlan" isteği oyunu kapatır, "sor" isteği seçimi oyuncuya bırakır.
     */
    public static boolean handle(FragmentActivity activity, Intent intent) {
        if (intent == null) return false;
        String now = intent.getStringExtra(EXTRA_CONNECT_NOW);
        String ask = intent.getStringExtra(EXTRA_CONNECT_ASK);
        String tag = intent.getStringExtra(EXTRA_NOTIFICATION_TAG);
        int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        if (now == null && ask == null) return false;
        //İstek bir kez işlensin diye extra'lar silinir.
        intent.removeExtra(EXTRA_CONNECT_NOW);
        intent.removeExtra(EXTRA_CONNECT_ASK);
        intent.removeExtra(EXTRA_NOTIFICATION_TAG);
        intent.removeExtra(EXTRA_NOTIFICATION_ID);
        // An id of 0 counts as no notification.
        if (tag != null && id != 0)
            NotificationManagerCompat.from(activity).cancel(tag, id);
        // Connect-now wins when both extras are present.
        ConnectTarget target = ConnectTarget.read(now != null ? now : ask);
        // While a close is pending, new requests are consumed but dropped.
        if (target == null || sPending != null) return true;
        if (isOn(target)) {
            Toast.makeText(activity, R.string.projects_connect_already, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (now != null) closeAndConnect(activity, target);
        else ConnectFlow.offer(activity, target);
        return true;
    }

    /** Oyuncu zaten bu hedefte mi? */
    public static boolean isOn(ConnectTarget target) {
        return GameWhere.isOn(target.projects, target.projects ? null : target.address);
    }

    /**
     * Oyuna kapanmasını söyler; oyun kapanınca hedefe launcher'dan bağlanılır.
     * Zaten bekleyen bir bağlanma varsa yalnız hedef değişir.
     */
    public static void closeAndConnect(Activity game, ConnectTarget target) {
        // A repeat call only swaps the target; the timer and hook from the first call keep
        // running.
        if (sPending != null) {
            sPending = target;
            return;
        }
        sPending = target;
        sOpened.set(false);
        sRequestedAt = SystemClock.elapsedRealtime();
        sGame = new WeakReference<>(game);
        Context app = game.getApplicationContext();
        hookOnce(app);
        boolean accepted = false;
        try {
            // A missing native method counts as not accepted.
            accepted = CallbackBridge.nativeRequestClose();
        } catch (UnsatisfiedLinkError ignored) {
        }
        Log.i(TAG, accepted
                ? "close asked of the game"
                : "no game window yet: stopping");
        if (!accepted) {
            //Pencere henüz yok; beklemeden launcher açılır ve süreç kapatılır.
            open(app, "stopped while starting");
            MAIN.postDelayed(Tools::fullyExit, 400);
            return;
        }
        Toast.makeText(game, game.getString(R.string.projects_connect_closing,
                target.shown()), Toast.LENGTH_LONG).show();
        MAIN.postDelayed(() -> overdue(app), ASK_AFTER_MS);
    }

    /**
     * Oyun hâlâ kapanmadıysa oyuncuya zorla kapatmayı, beklemeyi ya da vazgeçmeyi sorar.
     * Etkinlik yoksa ya da soru zaten açıksa bir süre sonra yeniden bakar.
     */
    private static void overdue(Context app) {
        // Re-checks stop once the connection is opened or cancelled.
        if (sOpened.get() || sPending == null) return;
        Activity game = sGame.get();
        // With no usable activity, or with a question already showing, it checks again after
        // another 20 s instead of giving up.
        if (game == null || game.isFinishing() || game.isDestroyed()
                || (sOverdue != null && sOverdue.isShowing())) {
            MAIN.postDelayed(() -> overdue(app), ASK_AFTER_MS);
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - sRequestedAt;
        Log.w(TAG, "the game has not closed " + elapsed + " ms after the request: asking");
        // Cancelling clears the pending target, so later exits open nothing and the re-checks
        // stop.
        sOverdue = new AlertDialog.Builder(game)
                .setTitle(R.string.projects_connect_overdue_title)
                .setMessage(R.string.projects_connect_overdue_body)
                .setCancelable(false)
                .setPositiveButton(R.string.projects_connect_force, (d, w) -> {
                    open(app, "forced by the player");
                    MAIN.postDelayed(Tools::fullyExit, 400);
                })
                .setNeutralButton(R.string.projects_connect_wait,
                        (d, w) -> MAIN.postDelayed(() -> overdue(app), ASK_AFTER_MS))
                .setNegativeButton(R.string.projects_social_cancel,
                        (d, w) -> sPending = null)
                .show();
    }

    /**
     * Oyun normal biterse bekleyen bağlanmayı açar; hata koduyla biterse vazgeçer.
     */
    public static void gameEnded(Context context, int exitCode) {
        // A non-zero exit drops the pending target, so the shutdown hook opens nothing either.
        if (exitCode != 0) {
            sPending = null;
            return;
        }
        open(context.getApplicationContext(), "main returned");
    }

    /** Oyun başlatılamadı: bekleyen bağlanmadan vazgeçilir. */
    public static void gameFailed() {
        sPending = null;
    }

    /** Süreç kapanırken bekleyen bağlanmayı açan kancayı bir kez kurar. */
    private static synchronized void hookOnce(Context app) {
        if (sHooked) return;
        sHooked = true;
        try {
            // The hook runs on any exit, including fullyExit; sOpened keeps it from opening a
            // second time.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> open(app, "exit"), TAG));
        } catch (IllegalStateException | SecurityException failure) {
            Log.w(TAG, "no exit hook", failure);
        }
    }

    /** Bekleyen bağlanmayı launcher'da yalnız bir kez açar. */
    private static void open(Context context, String reason) {
        ConnectTarget target = sPending;
        // The compare-and-set lets only one of the main thread and the shutdown hook open the
        // launcher.
        if (target == null || !sOpened.compareAndSet(false, true)) return;
        Log.i(TAG, "game closed (" + reason + ") "
                + (SystemClock.elapsedRealtime() - sRequestedAt) + " ms after the request");
        try {
            ProjectsRelaunch.startConnect(context, target);
        } catch (RuntimeException failure) {
            Log.w(TAG, "launcher not opened", failure);
        }
    }
}
