package gg.melnonix.mobile.social;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/**
 * Clears a notification, identified by tag and id, when an alarm set by {@link #schedule} fires.
 *
 * <p>The alarm is set with {@code set}, not {@code setExact}, so it may fire late.</p>
 */
public final class SocialNotificationExpiry extends BroadcastReceiver {

    private static final String EXTRA_TAG = "tag";
    private static final String EXTRA_ID = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = intent.getStringExtra(EXTRA_TAG);
        // 0 is the fallback for a missing id.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        // A null tag or an id of 0 is treated as missing, so such a notification is never cleared
        // here.
        if (tag == null || id == 0) return;

        NotificationManagerCompat.from(context).cancel(tag, id);
    }

    /**
     * Cancel the notification {@code tag}/{@code id} after {@code afterMs}.
     *
     * @param id       the notification id passed to {@code cancel}
     * @param afterMs  how long until the notification is cleared
     */
    public static void schedule(Context context, String tag, int id, long afterMs) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an alarm service nothing is scheduled, and the notification stays until cleared
        // elsewhere.
        if (alarms == null) return;

        Intent intent = new Intent(context, SocialNotificationExpiry.class)
                .putExtra(EXTRA_TAG, tag)
                .putExtra(EXTRA_ID, id);
        // FLAG_IMMUTABLE exists only from API 23. Before that no mutability flag is passed.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The request code has to tell the notifications apart, or the last one scheduled would
        // replace the others' pending intent.
        PendingIntent pending = PendingIntent.getBroadcast(context,
                (tag + "#" + id).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        // RTC uses wall-clock time and does not wake the device, so the alarm fires at the next
        // wake after the deadline. Scheduling the same tag and id again replaces the earlier
        // alarm.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + afterMs, pending);
    }
}
