package gg.melnonix.mobile.join;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;

import java.lang.ref.WeakReference;

/**
 * The outcome of the join in flight. When the home screen is away it is
 * kept for the screen's next resume, and the player gets a notification.
 */
public final class JoinOutcome {

    private static final String TAG = "ProjectsJoinOutcome";

    private static final String PREFS = "projects_join_outcome";
    
    private static final String KEY_READY_AT = "readyAt";
    
    private static final String KEY_FAILED_AT = "failedAt";
    
    private static final String KEY_FAILED_NETWORK = "failedNetwork";
    
    private static final String KEY_FAILED_FILES = "failedFiles";
    
    private static final String KEY_FAILED_DETAILS = "failedDetails";

    /** Stored failure details are cut to this length. */
    private static final int MAX_DETAILS_CHARS = 16 * 1024;

    /**
     * How long a ready marker stays valid; also the timeout of the
     * notification.
     */
    private static final long READY_KEPT_MS = 12 * 60 * 60 * 1000L;
    
    static final String CHANNEL_ID = "projects_ready";
    
    /* Notification ids. */
    static final int NOTIFY_READY = 0x4A170001;
    
    static final int NOTIFY_FAILED = 0x4A170002;

    /**
     * Posts failures and away-handling onto the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The live home screen, when there is one; held weakly so a destroyed
     *  activity is never kept from the collector by its callback. */
    private static WeakReference<Home> sHome = new WeakReference<>(null);
    
    /** Takes over a ready pack while the home screen is away. */
    private static WeakReference<FilesStarter> sFilesStarter = new WeakReference<>(null);

    /** Notice of the pending ready handoff; taken by the next resume. */
    @Nullable
    private static SyncNotice sReadyNotice;

    /** A finish loader owed to the home screen's next resume. */
    private static boolean sFinishLoaderPending;

    /**
     * Registered by homeResumed and released only by homePaused for the same instance.
     */
    public interface Home {
        /** Hand the finished pack over for launch. */
        void launch(@NonNull String pack, @Nullable SyncNotice notice);
        /** Show that the join failed. */
        void showFailure(@NonNull Failure failure);
        /** Show the finish loader. */
        void showFinishLoader();
        /** Show that the pack became ready while the screen was away. */
        void showReady(@Nullable SyncNotice notice);
    }

    /** Starts the game files for a pack that became ready away from the home screen. */
    public interface FilesStarter {
        /** Start the files for this pack, or return false to decline. */
        boolean startFiles(@NonNull String pack);
    }

    /** What a failed join handed over. */
    public static final class Failure {
        public final boolean network;
        public final boolean files;
        public final String details;

        public Failure(final boolean network, final boolean files, @Nullable final String details) {
            this.network = network;
            this.files = files;
            // Null details become "", so the length cut and firstLine never see null.
            this.details = details == null ? "" : details;
        }
    }


    private JoinOutcome() {}

    public static void setFilesStarter(@NonNull final FilesStarter starter) {
        // Replaces any earlier starter; held weakly.
        sFilesStarter = new WeakReference<>(starter);
    }


    public static void clearFilesStarter(@NonNull final FilesStarter starter) {
        // Only the registered starter clears itself, so a later starter is kept.
        if (sFilesStarter.get() == starter) sFilesStarter.clear();
    }


    public static void homeResumed(@NonNull final Context context, @NonNull final Home home) {
        // Registers the screen, then delivers at most one stored outcome. A failure comes first,
        // then a ready marker, then a pending finish loader.
        sHome = new WeakReference<>(home);
        final Context app = context.getApplicationContext();
        final SharedPreferences prefs = prefs(app);
        final long now = System.currentTimeMillis();
        final NotificationManagerCompat notifications = NotificationManagerCompat.from(app);
        // A failure wins over ready; failedOnMain also removes the ready marker.
        if (prefs.contains(KEY_FAILED_AT)) {
            final Failure failure = new Failure(prefs.getBoolean(KEY_FAILED_NETWORK, false),
                    prefs.getBoolean(KEY_FAILED_FILES, false), prefs.getString(KEY_FAILED_DETAILS, ""));
            /* Cleared before it is shown, so the failure is shown once. */
            prefs.edit().remove(KEY_FAILED_AT).remove(KEY_FAILED_NETWORK)
                    .remove(KEY_FAILED_FILES).remove(KEY_FAILED_DETAILS).apply();
            notifications.cancel(NOTIFY_FAILED);
            home.showFailure(failure);
        } else {
            final long readyAt = prefs.getLong(KEY_READY_AT, 0);
            if (readyAt > 0) {
                // The marker and held notice are used up even when too old to show.
                prefs.edit().remove(KEY_READY_AT).apply();
                notifications.cancel(NOTIFY_READY);
                final SyncNotice heldNotice = sReadyNotice;
                sReadyNotice = null;
                /* Expired or future-dated markers are dropped. */
                if (now - readyAt < READY_KEPT_MS && now >= readyAt) {
                    home.showReady(heldNotice);
                }
            } else if (sFinishLoaderPending) {
                sFinishLoaderPending = false;
                home.showFinishLoader();
            }
        }
    }

    /** Only the registered instance unregisters, or a straggling teardown
     *  callback erases the activity that replaced it. */
    public static void homePaused(@NonNull final Home home) {
        if (sHome.get() == home) sHome.clear();
    }

    /** Whether a home screen is registered. */
    public static boolean homeVisible() {
        return sHome.get() != null;
    }

    public static void starting(@NonNull final Context context) {
        final Context app = context.getApplicationContext();
        /* A new join clears any earlier outcome. */
        prefs(app).edit().remove(KEY_READY_AT).remove(KEY_FAILED_AT).remove(KEY_FAILED_NETWORK)
                .remove(KEY_FAILED_FILES).remove(KEY_FAILED_DETAILS).apply();
        sReadyNotice = null;
        sFinishLoaderPending = false;
        // Both notices from the earlier join are cancelled.
        final NotificationManagerCompat notifications = NotificationManagerCompat.from(app);
        notifications.cancel(NOTIFY_READY);
        notifications.cancel(NOTIFY_FAILED);
    }


    /** From the worker when the files are home. */
    public static void ready(@NonNull final Context context, @NonNull final String pack, @Nullable final SyncNotice notice) {
        // A live home screen takes the pack directly; nothing is stored.
        final Home home = sHome.get();
        if (home != null) {
            home.launch(pack, notice);
            return;
        }
        /* Kept for the home screen's next resume. */
        sReadyNotice = notice;
        /* A files starter may take over; if it declines, the player is told
         * away from the home screen. */
        final FilesStarter starter = sFilesStarter.get();
        // An accepting starter gets no marker and no notification yet. The notice stays held until
        // filesReadyAway or a resume takes it.
        if (starter != null && starter.startFiles(pack)) {
            Log.i(TAG, "pack ready while away from the home screen; the game files come next");
            return;
        }
        away(context.getApplicationContext());
    }

    /** From the service when the game files became ready away from the home screen; handled on the main thread. */
    public static void filesReadyAway(@NonNull final Context context) {
        final Context app = context.getApplicationContext();
        // Posted to the main thread, where away reads sHome and may run homeResumed.
        MAIN.post(() -> away(app));
    }

    /** Marks the pack ready; a home screen that is back takes it at once, otherwise the player gets a notification. */
    private static void away(@NonNull final Context app) {
        Log.i(TAG, "ready while away from the home screen; not starting the game");
        // Written before the home check, so homeResumed below finds the marker.
        prefs(app).edit().putLong(KEY_READY_AT, System.currentTimeMillis()).apply();
        final Home home = sHome.get();
        if (home != null) {
            // A screen that came back gets the pack through the resume path. That path clears the
            // marker and the notification.
            homeResumed(app, home);
            return;
        }
        notifyPlayer(app, NOTIFY_READY, app.getString(R.string.projects_ready_title), app.getString(R.string.projects_ready_body), NotificationCompat.CATEGORY_STATUS);
    }


    /** From the worker when the join gave up. */
    public static void failed(@NonNull final Context context, final boolean network, final boolean files, @Nullable final String details) {
        final Context app = context.getApplicationContext();
        final Failure failure = new Failure(network, files, details);
        // Already on the main thread it runs at once; otherwise it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            failedOnMain(app, failure);
        } else {
            MAIN.post(() -> failedOnMain(app, failure));
        }
    }

    private static void failedOnMain(final Context app, final Failure failure) {
        final Home home = sHome.get();
        // A visible home screen shows the failure; nothing is stored.
        if (home != null) {
            home.showFailure(failure);
            return;
        }
        Log.i(TAG, "failed while away from the home screen: " + firstLine(failure.details));
        String details = failure.details;
        // At most 16 * 1024 = 16,384 chars are kept.
        if (details.length() > MAX_DETAILS_CHARS) details = details.substring(0, MAX_DETAILS_CHARS);
        // The failure replaces any ready marker.
        prefs(app).edit().remove(KEY_READY_AT).putLong(KEY_FAILED_AT, System.currentTimeMillis())
                .putBoolean(KEY_FAILED_NETWORK, failure.network).putBoolean(KEY_FAILED_FILES, failure.files)
                .putString(KEY_FAILED_DETAILS, details).apply();
        NotificationManagerCompat.from(app).cancel(NOTIFY_READY);
        notifyPlayer(app, NOTIFY_FAILED, app.getString(R.string.projects_join_failed_title),
                app.getString(message(failure)), NotificationCompat.CATEGORY_ERROR);
    }


    /** Shows the finish loader now, or on the home screen's next resume. */
    public static void finishLoader(@NonNull final Context context) {
        final Home home = sHome.get();
        if (home != null) {
            home.showFinishLoader();
            return;
        }
        // Kept only in this static field; it is not written to preferences.
        sFinishLoaderPending = true;
    }


    /** Same as {@link FailureKind#isNetwork}. */
    public static boolean isNetwork(final Throwable failure, final boolean anyError) {
        return FailureKind.isNetwork(failure, anyError);
    }


    @StringRes
    public static int message(@NonNull final Failure failure) {
        // Four messages, one for each pairing of files and network.
        if (failure.files) return failure.network ? R.string.projects_files_failed_network : R.string.projects_files_failed_generic;
        return failure.network ? R.string.projects_join_failed_network : R.string.projects_join_failed_generic;
    }


    /** Whether notifications need a permission the app does not hold. */
    public static boolean needsPermission(@NonNull final Context context) {
        // POST_NOTIFICATIONS is a runtime permission from API 33; below that it is never needed.
        return Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }


    private static void ensureChannel(@NonNull final Context app) {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        final NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) return;
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, app.getString(R.string.projects_ready_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(app.getString(R.string.projects_ready_channel_description));
        // Creating an existing channel again is allowed, so this runs before every notice.
        manager.createNotificationChannel(channel);
    }


    private static void notifyPlayer(@NonNull final Context app, final int id, final String title, final String text, final String category) {
        // Nothing is posted without permission. The stored outcome still reaches the home screen
        // on resume.
        if (needsPermission(app)) {
            Log.i(TAG, "notifications not allowed; the home screen tells it on return");
            return;
        }
        ensureChannel(app);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.notif_icon).setColor(ContextCompat.getColor(app, gg.melnonix.mobile.R.color.projects_gold_500))
                .setContentTitle(title).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(category).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setOnlyAlertOnce(true)
                .setTimeoutAfter(READY_KEPT_MS);
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch != null) {
            /* Opens the app the way its launcher icon does. */
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The notification id is the request code, so the ready and failed notices keep
            // separate intents.
            builder.setContentIntent(PendingIntent.getActivity(app, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        try {
            // The permission can be withdrawn between the check and this call.
            NotificationManagerCompat.from(app).notify(id, builder.build());
        } catch (SecurityException securityException) {
            /* The notice is an addition; the warning must not die with it. */
            Log.w(TAG, "notification not shown", securityException);
        }
    }


    private static SharedPreferences prefs(@NonNull final Context app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    /** Only the first line of the details goes to the log. */
    private static String firstLine(final String details) {
        // No newline means the whole text is one line.
        final int end = details.indexOf('\n');
        return end < 0 ? details : details.substring(0, end);
    }
}
