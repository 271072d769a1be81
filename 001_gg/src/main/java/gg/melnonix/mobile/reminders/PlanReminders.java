package gg.melnonix.mobile.reminders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.social.SocialModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Plan-reminder model, pure: which plans the app should remind of,
 * when it rings, and the quiet filters that may silence a ring.
 * Times are epoch seconds; every function takes `now` so the schedule
 * is testable without a clock.
 *
 * A plan rings ten minutes before it starts and may still ring up to
 * fifteen minutes after its start (or until it ends, if sooner).
 */
public final class PlanReminders {

    /** Ring this long before the plan starts. */
    public static final long LEAD_SECONDS = 10 * 60;

    /** How long after the plan has started a late ring is still made. */
    public static final long LATE_SECONDS = 15 * 60;

    /** For mutes that never end. */
    public static final long FOREVER = Long.MAX_VALUE;

    /** One promised plan: what the app remembers between syncs. */
    public static final class Item {
        public final String plan;
        public final String crew;
        /** The crew's name as last seen. */
        public final String crewName;
        public final long at;
        public final long until;
        /** Epoch seconds of the ring, or null while it still sleeps. */
        public final Long firedAt;

        public Item(String plan, String crew, String crewName, long at, long until, Long firedAt) {
            this.plan = plan;
            this.crew = crew;
            this.crewName = crewName;
            this.at = at;
            this.until = until;
            this.firedAt = firedAt;
        }

        public long ringsAt() {
            return at - LEAD_SECONDS;
        }

        /** The end of the window in which a ring is still made. */
        public long tellsUntil() {
            // Take at = 1000. With until = 1600 the window ends at min(1600, 1900) = 1600, and
            // with until = 5000 it ends at 1900.
            return Math.min(until, at + LATE_SECONDS);
        }

        Item fired(long now) {
            return new Item(plan, crew, crewName, at, until, now);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Item)) {
                return false;
            }
            Item i = (Item) o;
            return plan.equals(i.plan) && crew.equals(i.crew) && crewName.equals(i.crewName)
                    && at == i.at && until == i.until
                    && (firedAt == null ? i.firedAt == null : firedAt.equals(i.firedAt));
        }

        @Override
        public int hashCode() {
            // The hash uses plan alone. This stays consistent with equals because equal items
            // share a plan.
            return plan.hashCode();
        }
    }

    private PlanReminders() {
    }

    /**
     * What the server's plans promise for the viewer: every Yes or Maybe
     * whose plan has not yet ended.
     */
    public static Map<String, Item> desired(
        List<SocialModel.Plan> plans, String viewer, Map<String, String> crewNames, long now
    ) {
        Map<String, Item> out = new LinkedHashMap<>();
        for (SocialModel.Plan plan : plans) {
            String answer = plan.answers.get(viewer);
            // && binds tighter than ||. A plan is skipped when the answer is neither yes nor
            // maybe, or when it has ended. No answer counts as neither.
            if (!"yes".equals(answer) && !"maybe".equals(answer) || plan.until <= now) {
                continue;
            }
            String name = crewNames.get(plan.crew);
            out.put(plan.id, new Item(plan.id, plan.crew,
                name == null ? "" : name, plan.at, plan.until, null));
        }
        return out;
    }

    /**
     * What the feed means for what was remembered: new plans arrive, moved
     * dates rearm, and rings already rung stay rung while the date holds.
     *
     * A plan seen for the first time after its ring time is stamped as rung
     * at once, so it does not ring late.
     */
    public static Map<String, Item> merge(
        Map<String, Item> stored, Map<String, Item> desired, long now
    ) {
        Map<String, Item> next = new LinkedHashMap<>();
        // Only desired plans are kept, so stored plans the feed no longer promises are dropped.
        for (Item incoming : desired.values()) {
            Item previous = stored.get(incoming.plan);
            // A stamp survives only while the start is unchanged. Moving the date rearms the ring.
            Long firedAt = previous != null && previous.at == incoming.at
                    ? previous.firedAt : null;
            // Only a plan never stored before is stamped on sight. A known plan whose date moved
            // past its ring time stays unrung and can still ring inside its window.
            if (firedAt == null && previous == null && now >= incoming.ringsAt()) {
                firedAt = now;
            }
            next.put(incoming.plan, new Item(incoming.plan, incoming.crew,
                incoming.crewName, incoming.at, incoming.until, firedAt));
        }
        return next;
    }

    /** Ended plans forgotten; the same map is returned when none ended. */
    public static Map<String, Item> prune(Map<String, Item> stored, long now) {
        int kept = 0;
        for (Item item : stored.values()) {
            // Using until > now matches desired's exclusion of until <= now.
            if (item.until > now) {
                kept++;
            }
        }
        if (kept == stored.size()) {
            return stored;
        }
        Map<String, Item> next = new LinkedHashMap<>();
        for (Item item : stored.values()) {
            if (item.until > now) {
                next.put(item.plan, item);
            }
        }
        return next;
    }

    /** What should ring now, earliest plan first. */
    public static List<Item> due(Map<String, Item> stored, long now) {
        List<Item> out = new ArrayList<>();
        for (Item item : stored.values()) {
            // A plan rings inside [ringsAt, tellsUntil), so it can ring right at ringsAt and never
            // at tellsUntil.
            if (item.firedAt != null || now < item.ringsAt() || now >= item.tellsUntil()) {
                continue;
            }
            out.add(item);
        }
        // by start time
        Collections.sort(out, (a, b) -> Long.compare(a.at, b.at));
        return out;
    }

    public static Map<String, Item> markFired(Map<String, Item> stored, List<String> plans, long now) {
        if (plans.isEmpty()) {
            return stored;
        }
        Map<String, Item> next = new LinkedHashMap<>(stored);
        for (String plan : plans) {
            Item item = next.get(plan);
            if (item != null) {
                next.put(plan, item.fired(now));
            }
        }
        return next;
    }

    /** The soonest ring still owed, or null when none is owed. */
    public static Long nextRing(Map<String, Item> stored, long now) {
        Long soonest = null;
        for (Item item : stored.values()) {
            if (item.firedAt != null || item.tellsUntil() <= now) {
                continue;
            }
            // a ring time already passed but still inside the window rings now
            long ringsAt = Math.max(item.ringsAt(), now);
            if (soonest == null || ringsAt < soonest) {
                soonest = ringsAt;
            }
        }
        return soonest;
    }

    public static int minutesUntil(long at, long now) {
        // Once the plan has started the lead is 0 minutes.
        if (now >= at) {
            return 0;
        }
        // This is ceiling division, so 61 s gives 2 and 1 s gives 1.
        return (int) Math.max(1, (at - now + 59) / 60);
    }

    // persistence: a parse failure yields an empty set, a bad item is skipped.

    public static String toJson(Map<String, Item> stored) {
        JsonObject items = new JsonObject();
        for (Item item : stored.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("crew", item.crew);
            obj.addProperty("name", item.crewName);
            obj.addProperty("at", item.at);
            obj.addProperty("until", item.until);
            if (item.firedAt != null) {
                obj.addProperty("firedAt", item.firedAt);
            }
            items.add(item.plan, obj);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("items", items);
        return root.toString();
    }

    public static Map<String, Item> fromJson(String json) {
        Map<String, Item> out = new LinkedHashMap<>();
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
                    JsonObject obj = entry.getValue().getAsJsonObject();
                    JsonElement fired = obj.get("firedAt");
                    out.put(entry.getKey(), new Item(entry.getKey(),
                        obj.get("crew").getAsString(),
                        obj.get("name").getAsString(),
                        obj.get("at").getAsLong(),
                        obj.get("until").getAsLong(),
                        fired == null || fired.isJsonNull() ? null : fired.getAsLong()));
                } catch (RuntimeException ignored) {
                }
            }
        } catch (RuntimeException ignored) {
            return new LinkedHashMap<>();
        }
        return out;
    }

    /**
     * Silence set by the user: Do Not Disturb, a mute for all crews, and
     * per-crew mutes.
     */
    public static final class Quiet {
        public static final Quiet NONE = new Quiet(false, 0, Collections.<String, Long>emptyMap());

        public final boolean dnd;
        /** Epoch seconds; 0 when not muted, {@link PlanReminders#FOREVER} for until-off. */
        public final long allMutedUntil;
        public final Map<String, Long> crewMutedUntil;

        public Quiet(boolean dnd, long allMutedUntil, Map<String, Long> crewMutedUntil) {
            this.dnd = dnd;
            this.allMutedUntil = allMutedUntil;
            // The map is copied and wrapped, so later changes to the caller's map do not reach
            // this Quiet.
            this.crewMutedUntil = Collections.unmodifiableMap(new HashMap<>(crewMutedUntil));
        }

        public boolean quiet(String crew, long now) {
            // FOREVER is Long.MAX_VALUE, so no now is ever at or past it. An allMutedUntil of 0
            // never silences a positive now.
            if (dnd || now < allMutedUntil) {
                return true;
            }
            Long until = crewMutedUntil.get(crew);
            return until != null && now < until;
        }
    }

    public static String quietToJson(Quiet quiet) {
        JsonObject root = new JsonObject();
        root.addProperty("dnd", quiet.dnd);
        root.addProperty("all", quiet.allMutedUntil);
        JsonObject crews = new JsonObject();
        for (Map.Entry<String, Long> entry : quiet.crewMutedUntil.entrySet()) {
            crews.addProperty(entry.getKey(), entry.getValue());
        }
        root.add("crews", crews);
        return root.toString();
    }

    public static Quiet quietFromJson(String json) {
        if (json == null || json.isEmpty()) {
            return Quiet.NONE;
        }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            Map<String, Long> crews = new HashMap<>();
            JsonElement crewsEl = root.get("crews");
            if (crewsEl != null && crewsEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : crewsEl.getAsJsonObject().entrySet()) {
                    // One crew value that is not a number makes the whole set fall back to NONE,
                    // not just that crew.
                    crews.put(entry.getKey(), entry.getValue().getAsLong());
                }
            }
            // An absent dnd reads as false, and an absent all reads as 0.
            return new Quiet(root.has("dnd") && root.get("dnd").getAsBoolean(),
                root.has("all") ? root.get("all").getAsLong() : 0,
                crews);
        } catch (RuntimeException ignored) {
            // a mute set that will not parse is no mutes
            return Quiet.NONE;
        }
    }
}
