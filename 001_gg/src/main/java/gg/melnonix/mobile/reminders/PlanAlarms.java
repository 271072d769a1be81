package gg.melnonix.mobile.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import gg.melnonix.mobile.social.SocialNotifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The alarm behind Plan reminders: answer Yes (or Maybe) on a plan, and
 * the app rings before it.
 *
 * A ring stays silent while the game is on screen, when notifications or
 * the Plans channel are switched off, and when the crew is muted or Do Not
 * Disturb is on; a silenced ring is still stamped as rung.
 */
public final class PlanAlarms {

    private static final String PREFS = "projects_plan_reminders";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_QUIET = "quiet";
    private static final int REQUEST = 1;
    static final String ACTION_RING = "gg.melnonix.mobile.reminders.PLAN_RING";

    /**
     * One lock guards every read-modify-write of the stored set. Java monitors are reentrant, so
     * load and save nest inside it.
     */
    private static final Object LOCK = new Object();

    private PlanAlarms() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static Map<String, PlanReminders.Item> load(Context context) {
        synchronized (LOCK) {
            return PlanReminders.fromJson(prefs(context).getString(KEY_ITEMS, null));
        }
    }

    private static void save(Context context, Map<String, PlanReminders.Item> items) {
        synchronized (LOCK) {
            prefs(context).edit().putString(KEY_ITEMS, PlanReminders.toJson(items)).apply();
        }
    }

    /**
     * Bring the set in line with what the feed just said: merge in the
     * desired items, keeping rings already rung unless the date moved,
     * and drop ended plans.
     */
    public static void sync(Context context, Map<String, PlanReminders.Item> desired, long now) {
        Map<String, PlanReminders.Item> previous;
        Map<String, PlanReminders.Item> next;
        synchronized (LOCK) {
            previous = load(context);
            next = PlanReminders.prune(PlanReminders.merge(previous, desired, now), now);
            if (!next.equals(previous)) {
                save(context, next);
            }
        }
        // anything that left, or moved, takes its notification with it
        for (String planId : previous.keySet()) {
            PlanReminders.Item before = next.get(planId);
            // A missing entry means the plan left, and a different at means it moved. Either way
            // the shown notification is withdrawn.
            if (before == null || before.at != previous.get(planId).at) {
                SocialNotifications.cancelPlanReminder(context, planId);
            }
        }
        // apply updates the in-memory preferences at once, so schedule's load sees the new set.
        schedule(context);
    }

    /** Store the mutes; written only when they changed. */
    public static void setQuiet(Context context, PlanReminders.Quiet quiet) {
        String json = PlanReminders.quietToJson(quiet);
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            if (!json.equals(prefs.getString(KEY_QUIET, null))) {
                prefs.edit().putString(KEY_QUIET, json).apply();
            }
        }
    }

    /** Forget all of it, the alarm included. */
    public static void clear(Context context) {
        Map<String, PlanReminders.Item> items = load(context);
        synchronized (LOCK) {
            // This clears both the stored plans and the mutes.
            prefs(context).edit().clear().apply();
        }
        for (String planId : items.keySet()) {
            SocialNotifications.cancelPlanReminder(context, planId);
        }
        schedule(context);
    }

    /** One plan gone: its ring never happens, and its notification goes too. */
    public static void forget(Context context, String planId) {
        synchronized (LOCK) {
            Map<String, PlanReminders.Item> items = load(context);
            if (items.remove(planId) != null) {
                save(context, items);
            }
        }
        SocialNotifications.cancelPlanReminder(context, planId);
        schedule(context);
    }

    static void ring(Context context) {
        // Times here are epoch seconds, matching PlanReminders.
        long now = System.currentTimeMillis() / 1000;
        boolean visible = Reminders.isGameOnScreen(context);
        // the Plans channel's own switch is checked too
        boolean delivered = SocialNotifications.canNotify(context)
                && SocialNotifications.channelOn(context, "projects_social_plans");
        List<PlanReminders.Item> fire = new ArrayList<>();
        synchronized (LOCK) {
            Map<String, PlanReminders.Item> items = PlanReminders.prune(load(context), now);
            PlanReminders.Quiet quiet = PlanReminders.quietFromJson(prefs(context).getString(KEY_QUIET, null));
            List<String> fired = new ArrayList<>();
            for (PlanReminders.Item item : PlanReminders.due(items, now)) {
                // Every due plan is stamped, whether or not it will be shown.
                fired.add(item.plan);
                /*
                 * Suppressed rings are stamped as rung too, so they do not
                 * come back once the suppression ends.
                 */
                if (!visible && delivered && !quiet.quiet(item.crew, now)) {
                    fire.add(item);
                }
            }
            // The pruned set is saved even when nothing rang, so ended plans leave storage here
            // too.
            save(context, PlanReminders.markFired(items, fired, now));
        }
        // Notifications are posted outside the lock.
        for (PlanReminders.Item item : fire) {
            SocialNotifications.showPlanReminder(context, item.plan, item.crew,
                item.crewName, item.at,
                PlanReminders.minutesUntil(item.at, now),
                (item.until - now) * 1000L);
        }
        schedule(context);
    }

    static void schedule(Context context) {
        Long next = PlanReminders.nextRing(load(context), System.currentTimeMillis() / 1000);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            return;
        }
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION_RING);
        // The request code, target and action never change, so there is only ever one pending
        // alarm. FLAG_UPDATE_CURRENT replaces it, and cancel matches it.
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST, intent,
            Reminders.immutable() | PendingIntent.FLAG_UPDATE_CURRENT);
        if (next == null) {
            alarms.cancel(pending);
            return;
        }
        // Seconds are converted to the milliseconds AlarmManager takes.
        long when = next * 1000L;
        try {
            // Without exact-alarm permission on Android 12 and later, an inexact while-idle alarm
            // is used, and it may ring later than asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            } else {
                alarms.setExact(AlarmManager.RTC_WAKEUP, when, pending);
            }
        } catch (SecurityException ignored) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            } else {
                alarms.set(AlarmManager.RTC_WAKEUP, when, pending);
            }
        }
    }
}
