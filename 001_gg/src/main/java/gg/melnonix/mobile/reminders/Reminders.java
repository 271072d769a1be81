package gg.melnonix.mobile.reminders;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.HomeContent;
import gg.melnonix.mobile.content.Snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Event reminders: the set, the alarm, the ring, the notification.
 *
 * <h3>The one exact alarm</h3>
 * Reminders schedules <b>exactly one</b> alarm: for the soonest reminder that has not rung.
 * When it fires, {@link #ring} rings whatever is owed, notifies, and computes the next time and
 * schedules that.
 *
 * <h3>Two ways of being told</h3>
 * <ul>
 *   <li>The game process is on screen: no notification; the reminder is marked as rung.</li>
 *   <li>Otherwise: a notification, if notifications can be shown.</li>
 * </ul>
 * {@link #tellInApp} shows what is due as toasts.
 *
 * Everything that touches the map runs under one lock. The alarm, the UI and the fetcher all call
 * in, and a reminder that flickers on and off because two writers interleaved is a bug the
 * player can see.
 */
public final class Reminders {

    /** Guards the stored set; it is reached from the receiver's executor as well as the UI. */
    private static final Object LOCK = new Object();

    private static final String PREFS = "projects_reminders";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_EXPLAINED = "explained";

    static final String CHANNEL_ID = "projects_event_reminders";

    static final String ACTION_RING = "gg.melnonix.mobile.reminders.RING";

    private static final String TAG = "Reminders";

    private Reminders() {}

    private static SharedPreferences prefs(Context context) {
        // Through the application context, so a call from any context reaches the same preferences
        // file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The set is stored whole, as JSON, under one key. */
    static Map<String, EventReminders.Reminder> load(Context context) {
        // The monitor is reentrant, so toggle, onContent, ring and tellInApp can call load and
        // save while they already hold it.
        synchronized (LOCK) {
            return EventReminders.fromJson(prefs(context).getString(KEY_ITEMS, null));
        }
    }

    private static void save(Context context, Map<String, EventReminders.Reminder> items) {
        synchronized (LOCK) {
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // load right after this sees the new set.
            prefs(context).edit().putString(KEY_ITEMS, EventReminders.toJson(items)).apply();
        }
    }

    // -------------------------------------------------------------------------------------------
    // The set.

    public static boolean isSet(Context context, String eventId) {
        return load(context).containsKey(eventId);
    }

    /** Set or unset. Returns the state after the call, which is what the star must show. */
    public static boolean toggle(Context context, HomeContent.Event event) {
        boolean on;

        // Load, change and save under one hold, so no other writer can slip in between the read
        // and the write.
        synchronized (LOCK) {
            Map<String, EventReminders.Reminder> before = load(context);
            Map<String, EventReminders.Reminder> after = EventReminders.toggle(before, event);

            on = after.containsKey(event.id);
            save(context, after);
        }

        // Outside the lock; schedule takes it again through load.
        schedule(context);
        return on;
    }

    /** True the first time it is called, false on every call after. */
    public static boolean takeFirstExplanation(Context context) {
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            if (prefs.getBoolean(KEY_EXPLAINED, false))
                return false;

            prefs.edit().putBoolean(KEY_EXPLAINED, true).apply();
            return true;
        }
    }

    // -------------------------------------------------------------------------------------------
    // The refresh.

    /** Reconciles the stored reminders with fresh content, then reschedules. */
    public static void onContent(Context context, Snapshot snapshot, long now) {
        if (snapshot == null || !snapshot.hasContent())
            return;

        synchronized (LOCK) {
            Map<String, EventReminders.Reminder> before = load(context);
            // With nothing stored there is nothing to reconcile and no alarm to change.
            if (before.isEmpty())
                return;

            Map<String, EventReminders.Reminder> after = EventReminders
                    .reconcile(before, snapshot.home(now).events, now);

            // This compares identity, not equality: the set is written only when reconcile returns
            // a new map.
            if (after != before)
                save(context, after);
        }

        schedule(context);
    }

    // -------------------------------------------------------------------------------------------
    // The ring.

    static void ring(Context context) {
        long now = System.currentTimeMillis();
        // Read before taking the lock: these are system queries and need not hold up other
        // writers.
        boolean game = isGameOnScreen(context);
        boolean notify = canNotify(context);

        List<EventReminders.Due> itOwes = new ArrayList<>();

        synchronized (LOCK) {
            Map<String, EventReminders.Reminder> items = EventReminders.prune(load(context), now);
            List<String> rang = new ArrayList<>();

            for (EventReminders.Due due : EventReminders.due(items, now)) {
                // Nowhere to say it: leave it unrung for now and say it when there is somewhere,
                // rather than marking it as said and having said nothing at all.
                if (!game && !notify)
                    continue;

                rang.add(due.reminder.id);
                if (!game)
                    itOwes.add(due);
            }

            // Written even when nothing rang, so entries dropped by prune are also removed from
            // storage.
            save(context, EventReminders.markFired(items, rang, now));
        }

        // Posted after the lock is released. These reminders are already marked as rung, so a
        // failed post is not tried again.
        for (EventReminders.Due due : itOwes)
            notify(context, due, now);

        // After marking, so nextRing no longer sees the reminders that just rang.
        schedule(context);
    }

    /** Shows every reminder that is due as a toast, marks them as rung, and reschedules. */
    public static void tellInApp(Context context) {
        long now = System.currentTimeMillis();
        List<EventReminders.Due> dueList;

        synchronized (LOCK) {
            Map<String, EventReminders.Reminder> items = EventReminders.prune(load(context), now);

            dueList = EventReminders.due(items, now);
            if (dueList.isEmpty()) {
                // With nothing due, write only when prune removed something, judged against the
                // stored count.
                if (items.size() != load(context).size())
                    save(context, items);
                return;
            }

            List<String> ids = new ArrayList<>();
            for (EventReminders.Due due : dueList)
                ids.add(due.reminder.id);

            save(context, EventReminders.markFired(items, ids, now));
        }

        for (EventReminders.Due due : dueList) {
            // getQuantityString picks the plural form from due.minutes, then formats it with the
            // title and the minutes.
            String text = due.running
                    ? context.getString(R.string.projects_reminder_running_toast, due.reminder.title)
                    : context.getResources().getQuantityString(R.plurals.projects_reminder_starts_in_toast,
                    due.minutes, due.reminder.title, due.minutes);

            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }

        schedule(context);
    }

    // -------------------------------------------------------------------------------------------
    // The notification.

    private static void notify(Context context, EventReminders.Due due, long now) {
        ensureChannel(context);

        String what = due.running
                ? context.getString(R.string.projects_reminder_running)
                : context.getResources().getQuantityString(R.plurals.projects_reminder_starts_in,
                due.minutes, due.minutes);

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // The max keeps the timeout at 1 ms or more when the event has already ended and endsAt -
        // now is zero or negative.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(ContextCompat.getColor(context, R.color.projects_gold_500))
                .setContentTitle(due.reminder.title)
                .setContentText(what)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                // It describes an event that is no longer on; it has nothing to say after it ends.
                .setTimeoutAfter(Math.max(1L, due.reminder.endsAt - now));

        if (open != null) {
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // The request code is per reminder, so each notification keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT does not overwrite one shared intent.
            PendingIntent pi = PendingIntent.getActivity(context,
                    notificationId(due.reminder.id), open, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
            builder.setContentIntent(pi);
        }

        try {
            NotificationManagerCompat.from(context).notify(notificationId(due.reminder.id), builder.build());
        } catch (SecurityException e) {
            // Lost between the check and the post. Losing one reminder is better than crashing
            // from a receiver, and it had already been marked as told.
            Log.w(TAG, "reminder not shown", e);
        }
    }

    /** Per reminder, derived from it: there is no registry of the ids in use, and none is needed. */
    static int notificationId(String eventId) {
        // Bit 31 stays clear, so ids fall in 0x50000000..0x5FFFFFFF. Event ids whose hashes share
        // the low 28 bits get the same id, and the later notification replaces the earlier one.
        return 0x50000000 | (eventId.hashCode() & 0x0FFFFFFF);
    }

    // -------------------------------------------------------------------------------------------
    // Plumbing.

    static int immutable() {
        // FLAG_IMMUTABLE exists from API 23; from API 31 on, every PendingIntent must state its
        // mutability.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * The permission and the channel are separate decisions: the user can switch this channel off
     * while the permission stays granted.
     */
    public static boolean canNotify(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing
        // to check.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
            return false;

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
            return false;

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // A channel that has not been created yet is null and does not count as blocked.
            NotificationChannel channel = nm == null ? null : nm.getNotificationChannel(CHANNEL_ID);

            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return false;
        }

        return true;
    }

    /** Whether the user has switched the reminder channel off. */
    public static boolean channelBlocked(Context context) {
        if (Build.VERSION.SDK_INT < 26)
            return false;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm == null ? null : nm.getNotificationChannel(CHANNEL_ID);

        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26)
            return;

        // Creating a channel that already exists only updates its name and description and keeps
        // the importance the user chose, so this can run before every post.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.projects_reminder_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.projects_reminder_channel_description));

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null)
            nm.createNotificationChannel(channel);
    }

    /** Whether the ":game" process runs in the foreground. */
    static boolean isGameOnScreen(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This list holds only this app's own processes. A null list is read as not on screen,
        // which leads to a notification.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();

        if (processes == null)
            return false;

        String game = context.getPackageName() + ":game";

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (game.equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }

        return false;
    }

    // -------------------------------------------------------------------------------------------
    // The alarm.

    /**
     * Schedules the soonest reminder that has not rung, or nothing. When that one rings, the ring
     * computes the next and schedules it: one alarm at a time, never a wake-up for every event in
     * the list. Exact where allowed, inexact otherwise.
     */
    static void schedule(Context context) {
        Long next = EventReminders.nextRing(load(context), System.currentTimeMillis());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am == null)
            return;

        // Same request code, component and action on every call, so this always matches the one
        // pending alarm: setting replaces it and cancel removes it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ReminderReceiver.class).setAction(ACTION_RING),
                PendingIntent.FLAG_UPDATE_CURRENT | immutable());

        if (next == null) {
            am.cancel(pi);
            return;
        }

        try {
            // Without the exact-alarm permission on API 31 and up, an inexact alarm that still
            // fires while the device is idle.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
                return;
            }

            if (Build.VERSION.SDK_INT >= 23) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
                return;
            }

            am.setExact(AlarmManager.RTC_WAKEUP, next, pi);
        } catch (SecurityException e) {
            // Permission withdrawn between the check and the set. Inexact is late, not lost.
            if (Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, next, pi);
            }
        }
    }
}
