package gg.melnonix.mobile.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rings when an event starts.
 *
 * The work is short, local, and ordered against the stored reminders by Reminders' own lock, so
 * it runs on a small executor. goAsync() keeps the process alive until it has.
 */
public final class ReminderReceiver extends BroadcastReceiver {

    /**
     * One thread, so a ring and a plan never run at the same time and run in the order they were
     * received.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent leaves the action null, which matches none of the checks below and
        // returns.
        String action = intent == null ? null : intent.getAction();

        boolean ring = Reminders.ACTION_RING.equals(action);
        boolean plan = "gg.melnonix.mobile.reminders.PLAN_RING".equals(action);

        // Changing permission state sends this too: a reminder may now be deliverable.
        boolean refresh = "android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.MY_PACKAGE_REPLACED".equals(action)
                || "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(action);

        if (!ring && !plan && !refresh)
            return;

        // The application context is fine here and, unlike the receiver's, will still be
        // valid once this method has returned.
        Context app = context.getApplicationContext();
        // goAsync() must be called before onReceive returns. The PendingResult then has to be
        // finished exactly once, which the finally below does even when the work throws.
        PendingResult result = goAsync();

        final boolean boot = refresh;
        EXECUTOR.execute(() -> {
            try {
                // A refresh runs both passes, so each one sets its own alarm again.
                if (ring || boot)
                    Reminders.ring(app);
                if (plan || boot)
                    PlanAlarms.ring(app);
            } catch (RuntimeException e) {
                Log.w("ReminderReceiver", "reminders could not be checked", e);
            } finally {
                result.finish();
            }
        });
    }
}
