package net.telvira.pojavlaunch.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.join.ProgressNotice;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.progresskeeper.TaskCountListener;

/**
 * Foreground service that shows the ProgressKeeper task count in notification 1, holds wake and
 * Wi-Fi locks while tasks run, and stops itself once the count stays at zero for STOP_GRACE_MS.
 */
public class ProgressService extends Service implements TaskCountListener {
    /** Grace window after the last task before tearing the service down, so a new task can cancel the stop. */
    private static final long STOP_GRACE_MS = 3000;

    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManagerCompat notificationManagerCompat;
    private ProgressNotice mNotice;
    /** Held while work is in flight so the CPU stays alive. */
    private PowerManager.WakeLock mWakeLock;
    /** Held alongside the CPU wake lock to keep Wi-Fi active while work is in flight. */
    private WifiManager.WifiLock mWifiLock;
    /** Set in onDestroy so count updates posted earlier do nothing once the service is gone. */
    private boolean mDestroyed;

    /**
     * Runs STOP_GRACE_MS after the count reached zero and checks it again, because a task may have
     * started during the wait.
     */
    private final Runnable mStopIfIdle = () -> {
        if (ProgressKeeper.getTaskCount() < 1) stopSelf();
    };

    public static void startService(Context context) {
        Intent serviceIntent = new Intent(context, ProgressService.class);
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Creating notification channels by default
        Tools.buildNotificationChannel(getApplicationContext());
        // Initializing some stuff
        notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // Entirely for the "terminate" button
        Intent stopIntent = new Intent(getApplicationContext(), ProgressService.class);
        stopIntent.putExtra("kill", true); // Extra telling the service to kill the process
        // The service reads the "kill" extra in onStartCommand.
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this,
                1,
                stopIntent,
                // Pending intent is immutable on Android 6.0 or higher
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_IMMUTABLE : 0);
        // Silent and alert-once, so the frequent notify() calls with the same id update the notice
        // without sound.
        mNotificationBuilder = new NotificationCompat.Builder(this, "channel_id")
                .setContentTitle(getString(R.string.lazy_service_default_title))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.notification_terminate),
                        stopPendingIntent)
                .setSmallIcon(R.drawable.notif_icon)
                .setOnlyAlertOnce(true)
                .setNotificationSilent();

        // The foreground notice, kept current by mNotice.fill() and refreshed through refreshNotification().
        mNotice = new ProgressNotice(this, this::refreshNotification);
        mNotice.start();
    }

    /** Re-render the notice against current state and push it to the shade. */
    private void refreshNotification() {
        int taskCount = ProgressKeeper.getTaskCount();
        // Once idle, the last busy notice is left alone instead of being redrawn with a zero
        // count. The null check covers calls that arrive before mNotice is set.
        if (taskCount < 1 || mNotice == null) return;
        mNotice.fill(mNotificationBuilder, taskCount);
        // Id 1 matches startForeground, so this replaces the foreground notification in place.
        notificationManagerCompat.notify(1, mNotificationBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the "kill" flag
        if (intent != null && intent.getBooleanExtra("kill", false)) {
            stopSelf();
            // Ends the whole app process, not just this service.
            android.os.Process.killProcess(android.os.Process.myPid());
            return Service.START_NOT_STICKY;
        }

        Log.d("ProgressService", "Started!");

        // Initialize the notification with the known state
        int taskCount = ProgressKeeper.getTaskCount();
        // The plural text is set first, and mNotice.fill can then change the builder.
        mNotificationBuilder.setContentText(
                        getResources().getQuantityString(R.plurals.projects_tasks_in_progress, taskCount, taskCount));
        if (mNotice != null) mNotice.fill(mNotificationBuilder, taskCount);
        Notification notification = mNotificationBuilder.build();

        // startForeground runs before the idle check, because a service started with
        // startForegroundService must enter the foreground even if it stops right away.
        if (Build.VERSION.SDK_INT >= 29) // Use the foreground service type declared in the manifest
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        else startForeground(1, notification);

        // Keep listening for tasks
        if (ProgressKeeper.getTaskCount() < 1) stopSelf();
        else {
            ProgressKeeper.addTaskCountListener(this, false);
            // Work resumed, so any pending idle stop is cancelled.
            Tools.MAIN_HANDLER.removeCallbacks(mStopIfIdle);
            holdAwake(true);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Keep the CPU (and, below Android 14, Wi-Fi) alive for the duration of the work, or release both.
     */
    @SuppressWarnings("deprecation")
    private void holdAwake(boolean acquire) {
        try {
            if (acquire) {
                if (mWakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
                    if (pm != null) {
                        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ProjectsLauncher:tasks");
                        // Not reference counted, so repeated acquires do not stack and one release
                        // frees the lock.
                        mWakeLock.setReferenceCounted(false);
                    }
                }
                // Times out after 2 * 60 * 60 * 1000 = 7,200,000 ms, so the lock cannot outlive
                // two hours even if release never happens.
                if (mWakeLock != null && !mWakeLock.isHeld()) mWakeLock.acquire(2 * 60 * 60 * 1000L);
                // From Android 14 on, only the CPU lock is taken.
                if (mWifiLock == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wm != null) {
                        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ProjectsLauncher:tasks");
                        mWifiLock.setReferenceCounted(false);
                    }
                }
                if (mWifiLock != null && !mWifiLock.isHeld()) mWifiLock.acquire();
            } else {
                if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
            }
        } catch (RuntimeException e) {
            // A failed lock must never take the service down.
            Log.w("ProgressService", "wake lock " + (acquire ? "not taken" : "not released"), e);
        }
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        ProgressKeeper.removeTaskCountListener(this);
        if (mNotice != null) mNotice.stop();
        Tools.MAIN_HANDLER.removeCallbacks(mStopIfIdle);
        // Runs last, after the listener is removed and the pending stop is cancelled.
        holdAwake(false);
    }

    @Override
    public void onUpdateTaskCount(int taskCount) {
        // Keep the whole state machine on the main thread so the grace-window cancel can't race the pending stop.
        Tools.MAIN_HANDLER.post(() -> {
            if (mDestroyed) return;
            if (taskCount > 0) {
                Tools.MAIN_HANDLER.removeCallbacks(mStopIfIdle);
                holdAwake(true);
                mNotificationBuilder.setContentText(
                        getResources().getQuantityString(R.plurals.projects_tasks_in_progress, taskCount, taskCount));
                if (mNotice != null) mNotice.fill(mNotificationBuilder, taskCount);
                notificationManagerCompat.notify(1, mNotificationBuilder.build());
                return;
            }
            // Idle now, but not necessarily for long. Hold the service across a short grace window so the
            // next task can cancel the stop, instead of tearing down and respawning the service every time.
            Tools.MAIN_HANDLER.removeCallbacks(mStopIfIdle);
            // For example, if the last task ends at t, the stop check runs at t+3s. A task
            // starting at t+1s cancels it.
            Tools.MAIN_HANDLER.postDelayed(mStopIfIdle, STOP_GRACE_MS);
        });
    }
}
