package gg.melnonix.mobile.reminders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.content.HomeContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Home's event reminders, pure: what the bell means, when the app will ring
 * for it, and what is true while the alarm sleeps. Every function takes
 * `now` rather than reading a clock.
 *
 * Time is epoch milliseconds.
 */
public final class EventReminders {

    /** How far ahead of an event it rings, in milliseconds. */
    public static final long LEAD_MS = 5L * 60 * 1000;

    private EventReminders() {
    }

    /**
     * Minutes between startsAt and now, rounded up. Never below one.
     */
    public static int minutesUntil(long startsAt, long now) {
        long millis = startsAt - now;
        // This is ceiling division on milliseconds, so 61 000 ms gives (61 000 + 59 999) / 60 000
        // = 2. A start that is now or already past still reports 1.
        return (int) Math.max(1, (millis + 60_000L - 1) / 60_000L);
    }

    /** The instant the app rings for an event: five minutes before it opens. */
    public static long ringsAt(long startsAt) {
        return startsAt - LEAD_MS;
    }

    /**
     * One remembered event: what the app needs to outlive the cards. A
     * reminder survives the feed forgetting the event; it is then marked
     * missing and keeps its last known dates.
     */
    public static final class Reminder {
        /** The feed's event id. */
        public final String id;
        public final String title;
        /** Epoch milliseconds. */
        public final long startsAt;
        public final long endsAt;
        /** Epoch milliseconds of the ring, or null while it still sleeps. */
        public final Long firedAt;
        /** True once a sync found the event gone. */
        public final boolean missing;

        public Reminder(String id, String title, long startsAt, long endsAt, Long firedAt, boolean missing) {
            this.id = id;
            this.title = title;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.firedAt = firedAt;
            this.missing = missing;
        }

        Reminder fired(long now) {
            return new Reminder(id, title, startsAt, endsAt, now, missing);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Reminder)) {
                return false;
            }
            Reminder r = (Reminder) o;
            return id.equals(r.id) && title.equals(r.title) && startsAt == r.startsAt && endsAt == r.endsAt
                    && (firedAt == null ? r.firedAt == null : firedAt.equals(r.firedAt))
                    && missing == r.missing;
        }

        @Override
        public int hashCode() {
            // The hash uses id alone. This stays consistent with equals because equal reminders
            // share an id.
            return id.hashCode();
        }
    }

    /** The bell, pressed on a card. Pure: the caller persists the result. */
    public static Map<String, Reminder> toggle(Map<String, Reminder> reminders, HomeContent.Event event) {
        Map<String, Reminder> next = new LinkedHashMap<>(reminders);
        // A press on a reminded event removes it. Otherwise a fresh unrung reminder is added at
        // the end.
        if (next.remove(event.id) == null) {
            next.put(event.id, of(event));
        }
        return next;
    }

    public static Reminder of(HomeContent.Event event) {
        return new Reminder(event.id, event.title, event.startsAt, event.endsAt, null, false);
    }

    /**
     * What a fresh feed means for the set. Title and dates are refreshed from
     * the feed, and the ring is rearmed when the start moves to a time whose
     * ring is still ahead. Ended events are dropped. An event the feed no
     * longer lists is kept and marked missing.
     *
     * Returns the same map when nothing changed.
     */
    public static Map<String, Reminder> reconcile(
        Map<String, Reminder> reminders,
        List<HomeContent.Event> events,
        long now
    ) {
        Map<String, HomeContent.Event> byId = new HashMap<>();
        for (HomeContent.Event event : events) {
            byId.put(event.id, event);
        }
        Map<String, Reminder> next = new LinkedHashMap<>();
        boolean changed = false;
        for (Reminder reminder : reminders.values()) {
            HomeContent.Event live = byId.get(reminder.id);
            Reminder updated;
            if (live != null) {
                Long liveFiredAt = reminder.firedAt;
                // The ring is rearmed only when the start moved and the new ring time is still
                // ahead. A stamp is kept when the start moved to a time whose ring has already
                // passed, so it does not ring late.
                if (live.startsAt != reminder.startsAt && ringsAt(live.startsAt) > now) {
                    liveFiredAt = null;
                }
                // An event the feed lists again loses its missing mark.
                updated = new Reminder(reminder.id, live.title, live.startsAt,
                    live.endsAt, liveFiredAt, false);
            } else if (reminder.missing) {
                // An already-missing reminder is reused unchanged, so equals sees no change and
                // the same map can come back.
                updated = reminder;
            } else {
                updated = new Reminder(reminder.id, reminder.title, reminder.startsAt,
                    reminder.endsAt, reminder.firedAt, true);
            }
            // Ended reminders are dropped whichever branch built them, and a drop always counts as
            // a change. Using endsAt <= now matches prune.
            if (updated.endsAt <= now) {
                changed = true;
                continue;
            }
            // The same map is returned when every reminder is equal to before, so callers can skip
            // a write by comparing identity. Feed events that have no reminder are never added
            // here.
            changed |= !updated.equals(reminder);
            next.put(updated.id, updated);
        }
        return changed ? next : reminders;
    }

    /**
     * Forget what is over. Same instant, same answer as reconcile, so the
     * two agree about when a thing ends.
     */
    public static Map<String, Reminder> prune(Map<String, Reminder> reminders, long now) {
        // When nothing has ended, the same map is returned.
        int kept = 0;
        for (Reminder reminder : reminders.values()) {
            if (reminder.endsAt > now) {
                kept++;
            }
        }
        if (kept == reminders.size()) {
            return reminders;
        }
        Map<String, Reminder> next = new LinkedHashMap<>();
        for (Reminder reminder : reminders.values()) {
            if (reminder.endsAt > now) {
                next.put(reminder.id, reminder);
            }
        }
        return next;
    }

    /**
     * A reminder whose ring is due now. While the event has not yet
     * opened it is "coming up in N minutes"; once it has, it is running.
     */
    public static final class Due {
        public final Reminder reminder;
        /** True: the event has already started. */
        public final boolean running;
        /** Meaningful only while !running. */
        public final int minutes;

        Due(Reminder reminder, boolean running, int minutes) {
            this.reminder = reminder;
            this.running = running;
            this.minutes = minutes;
        }
    }

    /**
     * What should ring right now, earliest event first: every unrung,
     * listed reminder whose ring time has come and whose event has not
     * ended.
     */
    public static List<Due> due(Map<String, Reminder> reminders, long now) {
        List<Due> due = new ArrayList<>();
        for (Reminder reminder : reminders.values()) {
            // Reminders marked missing never ring. A ring exactly at its time counts as due, and
            // an event ending exactly now does not.
            if (reminder.firedAt != null || reminder.missing
                || ringsAt(reminder.startsAt) > now || now >= reminder.endsAt) {
                continue;
            }
            // Once the start has come the reminder is running with minutes 0. Before that it has
            // at least 1 minute.
            due.add(now < reminder.startsAt
                ? new Due(reminder, false, minutesUntil(reminder.startsAt, now))
                : new Due(reminder, true, 0));
        }
        Collections.sort(due, new Comparator<Due>() {
            @Override
            public int compare(Due a, Due b) {
                // Collections.sort is stable, so reminders with the same start keep their map
                // order.
                return Long.compare(a.reminder.startsAt, b.reminder.startsAt);
            }
        });
        return due;
    }

    /** Stamp the given reminders as rung. */
    public static Map<String, Reminder> markFired(Map<String, Reminder> reminders, List<String> ids, long now) {
        if (ids.isEmpty()) {
            return reminders;
        }
        Map<String, Reminder> next = new LinkedHashMap<>(reminders);
        for (String id : ids) {
            Reminder reminder = next.get(id);
            // Ids that are not in the set are ignored.
            if (reminder != null) {
                next.put(id, reminder.fired(now));
            }
        }
        return next;
    }

    /** The soonest future unrung ring this set promises, or null when none is. */
    public static Long nextRing(Map<String, Reminder> reminders, long now) {
        Long soonest = null;
        for (Reminder reminder : reminders.values()) {
            if (reminder.firedAt != null || reminder.missing) {
                continue;
            }
            long ringsAt = ringsAt(reminder.startsAt);
            // Only rings strictly after now count. A ring that is already due but unrung is left
            // to due(), not returned here.
            if (ringsAt > now && (soonest == null || ringsAt < soonest)) {
                soonest = ringsAt;
            }
        }
        return soonest;
    }

    /** A stored set, as the store writes it. */
    public static String toJson(Map<String, Reminder> reminders) {
        JsonObject items = new JsonObject();
        for (Reminder reminder : reminders.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("title", reminder.title);
            item.addProperty("startsAt", reminder.startsAt);
            item.addProperty("endsAt", reminder.endsAt);
            if (reminder.firedAt != null) {
                // firedAt is omitted while null, and missing is written only when true. fromJson
                // reads an absent field as null or false.
                item.addProperty("firedAt", reminder.firedAt);
            }
            if (reminder.missing) {
                item.addProperty("missing", true);
            }
            items.add(reminder.id, item);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("items", items);
        return root.toString();
    }

    /**
     * Forgiving: a set that will not parse is the empty set, and an item
     * that will not parse is left out.
     */
    public static Map<String, Reminder> fromJson(String json) {
        Map<String, Reminder> out = new LinkedHashMap<>();
        if (json == null || json.isEmpty()) {
            return out;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return out;
            }
            JsonElement itemsEl = root.getAsJsonObject().get("items");
            if (itemsEl == null || !itemsEl.isJsonObject()) {
                return out;
            }
            for (Map.Entry<String, JsonElement> entry : itemsEl.getAsJsonObject().entrySet()) {
                try {
                    JsonObject item = entry.getValue().getAsJsonObject();
                    JsonElement fired = item.get("firedAt");
                    JsonElement missing = item.get("missing");
                    // The map key is the id. An item lacking title, startsAt or endsAt throws, and
                    // only that item is skipped.
                    out.put(entry.getKey(), new Reminder(entry.getKey(),
                        item.get("title").getAsString(),
                        item.get("startsAt").getAsLong(),
                        item.get("endsAt").getAsLong(),
                        fired == null || fired.isJsonNull() ? null : fired.getAsLong(),
                        missing != null && missing.getAsBoolean()));
                } catch (RuntimeException ignored) {
                }
            }
        } catch (RuntimeException ignored) {
            // A failure outside a single item discards every item read so far.
            return new LinkedHashMap<>();
        }
        return out;
    }
}
