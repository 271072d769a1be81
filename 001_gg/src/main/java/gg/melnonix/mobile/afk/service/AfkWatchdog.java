package gg.melnonix.mobile.afk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.afk.api.AfkEnd;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.afk.store.AfkEnds;
import gg.melnonix.mobile.afk.store.AfkRuntime;

import java.io.File;

/**
 * The alarm that brings AFK back when the OS killed the process.
 *
 * <p>One pending alarm, pushed further on every pass of the service's running
 * tick. The delay outlasts several ticks, so a process that is alive never lets
 * it fire; after a dead one it does, and tries to start the service again.
 */
public final class AfkWatchdog extends BroadcastReceiver {

    private static final String TAG = "ProjectsAfk";

    private static final String ACTION = "gg.melnonix.mobile.afk.WATCHDOG";

    /** Three passes of the service's running tick. */
    static final long DELAY_MS = 900000L;

    private static PendingIntent pending(Context context) {
        // The same intent and request code every time, so arm replaces the single pending alarm
        // and disarm finds it.
        Intent intent = new Intent(context, AfkWatchdog.class).setAction(ACTION);
        // FLAG_IMMUTABLE exists only from API 23.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /** Pushes the alarm further. */
    static void arm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        try {
            // Set 900000 ms (15 minutes) ahead on the wall clock. It wakes the device and may fire
            // even in Doze.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + DELAY_MS, pending(context));
        } catch (RuntimeException e) {
            Log.w(TAG, "AFK watchdog not set", e);
        }
    }

    /** Cancels the alarm. */
    static void disarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(pending(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        // The service is alive in this process, so there is nothing to bring back.
        if (AfkService.running()) return;

        File dir = PhoneAfk.afkDir(context);
        AfkRuntime runtime = AfkRuntime.read(dir);
        // An empty running list means the last service finished idle or was erased.
        if (runtime.running.isEmpty()) return;

        // Whatever happened, the accounts are not running right now.
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean exempt = power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
        // The end is detected before deciding, so it is recorded whether or not the service comes
        // back.
        AfkEnd end = AfkEnds.detect(context, dir, runtime, false);

        if (end != null && end.kind == AfkEnd.Kind.STOPPED_BY_PLAYER) {
            // The player stopped it: leave it closed and do not notify.
            return;
        }

        // A resume is tried only with the battery optimization exemption and phone support.
        // Otherwise the player is told.
        if (exempt && PhoneAfk.phoneSupported()) {
            try {
                ContextCompat.startForegroundService(context, AfkService.resumeIntent(context));
                // The service announces the comeback once it has the accounts back on.
                AfkEnds.dismiss(dir);
                return;
            } catch (IllegalStateException | SecurityException e) {
                // A background start that was refused: tell the player instead.
                Log.w(TAG, "AFK not resumed", e);
            }
        }

        // detect found no end, so there is nothing to notify about.
        if (end != null) AfkNotifications.end(context, end);
    }
}
