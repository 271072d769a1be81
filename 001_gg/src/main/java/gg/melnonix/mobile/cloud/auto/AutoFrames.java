/*
 * Turns the auto services' JSON frames into read-only objects. Update.read hands the "fishing" and
 * "mining" objects to Fish and Mine, whose shared State constructor first settles the state and
 * reason before each subclass reads its tool, target and "today" counters. Counters are clamped to
 * non-negative ints, rates become null when unusable, and item and catch lists are capped and
 * returned unmodifiable. Error replies are decoded separately through Error.read.
 */
package gg.melnonix.mobile.cloud.auto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Decodes the auto services' frames. */
public final class AutoFrames {
    /** Most item counts kept per list. */
    public static final int ITEMS_MAX = 12;
    /** Most recent catches kept. */
    public static final int LAST_MAX = 8;

    /**
     * The only states a frame can keep; State maps every other value to OFF.
     */
    public static final String OFF = "off", ON = "on", PAUSED = "paused", WAITING = "waiting";

    private AutoFrames() {}

    /** A counter clamped to 0..Integer.MAX_VALUE; missing reads as 0. */
    private static int count(JsonObject o, String k) {
        // Clamping before the cast keeps it from wrapping: -5 becomes 0 and 3,000,000,000 becomes
        // Integer.MAX_VALUE.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, Json.num(o, k, 0)));
    }

    /** Null for missing, non-numeric, non-finite or negative values; 0.0 stays a real rate. */
    private static Double rate(JsonObject o, String k) {
        // A null object, as when "today" is absent, yields a null rate.
        JsonElement v = o == null ? null : o.get(k);
        // A quoted number such as "12" is not a JSON number, so it also reads as null.
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) return null;
        double d = v.getAsDouble();
        return Double.isNaN(d) || Double.isInfinite(d) || d < 0 ? null : d;
    }

    /** The state shared by both machines; an unknown state reads as off. */
    public static class State {
        public final String state;
        public final long since;
        /** Only set when the machine is not on. */
        public final String reason;

        State(JsonObject o) {
            String s = Json.str(o, "state", OFF);
            // An unrecognised value such as "running" falls back to off.
            state = ON.equals(s) || PAUSED.equals(s) || WAITING.equals(s) ? s : OFF;
            // The reason is dropped when the state is on, even if the frame sends one.
            reason = ON.equals(state) ? null : Json.str(o, "reason");
            // A negative timestamp is clamped to 0.
            since = Math.max(0, Json.num(o, "since", 0));
        }

        public boolean on() { return ON.equals(state); }
        public boolean off() { return OFF.equals(state); }
        public boolean paused() { return PAUSED.equals(state); }
        public boolean waiting() { return WAITING.equals(state); }

        /** Paused for a reason the player has to clear in-game. */
        public boolean waitsForPlayer() {
            // Only the "player" and "moved" reasons count; a pause for "window" or "trade" does
            // not.
            return paused() && ("player".equals(reason) || "moved".equals(reason));
        }

        public boolean pausable() {
            // Off is the only state that is never pausable.
            if (on() || waiting()) return true;
            // A pause for "window" is pausable, a pause for "moved" is not.
            return paused() && !waitsForPlayer();
        }
    }

    public static final class Fish extends State {
        public final String doing;
        public final Tool rod;
        public final int catches, fish, treasure, junk;
        public final Double perHour;
        public final List<Count> items;
        public final List<Catch> last;

        Fish(JsonObject o) {
            super(o);
            String d = Json.str(o, "doing");
            // The step is kept only while the machine is on and only when it is a known one.
            doing = on() && ("cast".equals(d) || "wait".equals(d) || "reel".equals(d)) ? d : null;
            rod = Tool.read(Json.obj(o, "rod"));
            // Every counter, the rate and both lists come from the "today" object; when it is
            // missing they read as zero, null or empty.
            JsonObject t = Json.obj(o, "today");
            catches = count(t, "catches");
            fish = count(t, "fish");
            treasure = count(t, "treasure");
            junk = count(t, "junk");
            perHour = rate(t, "perHour");
            items = Count.list(t, "items");
            // The recent catches are always read from the "last" key of "today".
            last = Catch.list(t);
        }

        public static Fish read(JsonObject o) { return o == null ? null : new Fish(o); }
    }

    public static final class Mine extends State {
        public final Target target;
        public final Tool tool;
        public final int blocks;
        public final Double perMinute;
        public final List<Count> items;

        Mine(JsonObject o) {
            super(o);
            target = Target.read(Json.obj(o, "target"));
            tool = Tool.read(Json.obj(o, "tool"));
            JsonObject t = Json.obj(o, "today");
            blocks = count(t, "blocks");
            perMinute = rate(t, "perMinute");
            items = Count.list(t, "items");
        }

        public static Mine read(JsonObject o) { return o == null ? null : new Mine(o); }
    }

    public static final class Target {
        public final String id;
        public final int x, y, z;

        Target(String id, int x, int y, int z) {
            this.id = id; this.x = x; this.y = y; this.z = z;
        }

        static Target read(JsonObject o) {
            String id = Json.str(o, "id");
            // A target needs a non-empty id; missing coordinates read as 0 and fractional ones are
            // truncated by the int cast.
            if (id == null || id.isEmpty()) return null;
            return new Target(id, (int) Json.num(o, "x", 0), (int) Json.num(o, "y", 0), (int) Json.num(o, "z", 0));
        }
    }

    /** A tool with its durability; max 0 means no maximum is known. */
    public static final class Tool {
        public final String item;
        public final int dur, max;

        public Tool(String item, int dur, int max) {
            this.item = item;
            this.dur = dur;
            this.max = max;
        }

        static Tool read(JsonObject o) {
            String item = Json.str(o, "item");
            if (item == null || item.isEmpty()) return null;
            // Negative max and durability are raised to 0, so max 0 also covers a negative value.
            int max = (int) Math.max(0, Json.num(o, "max", 0));
            int dur = (int) Math.max(0, Json.num(o, "dur", 0));
            // A durability past its maximum is capped at the maximum.
            return new Tool(item, max > 0 ? Math.min(dur, max) : dur, max);
        }

        /** The share left, 0..1; full when no maximum is known. */
        public float left() { return max <= 0 ? 1f : Math.max(0f, Math.min(1f, dur / (float) max)); }
    }

    public static final class Count {
        public final String id;
        public final int n;

        public Count(String id, int n) {
            this.id = id; this.n = n;
        }

        static List<Count> list(JsonObject today, String k) {
            List<Count> out = new ArrayList<>();
            for (JsonObject o : Json.objects(today, k)) {
                String id = Json.str(o, "id");
                if (id == null || id.isEmpty()) continue;
                // Entries without an id are skipped and do not count toward ITEMS_MAX; a negative
                // count becomes 0.
                out.add(new Count(id, (int) Math.max(0, Json.num(o, "n", 0))));
                // Stops as soon as twelve entries have been kept, so later entries are ignored.
                if (out.size() == ITEMS_MAX) break;
            }
            // Callers get a list they cannot modify.
            return Collections.unmodifiableList(out);
        }
    }

    public static final class Catch {
        public final String id, cat;
        public final boolean ench;
        public final long at;

        public Catch(String id, String cat, boolean ench, long at) {
            this.id = id; this.cat = cat; this.ench = ench; this.at = at;
        }

        public boolean treasure() { return "treasure".equals(cat); }

        static List<Catch> list(JsonObject today) {
            List<Catch> out = new ArrayList<>();
            for (JsonObject o : Json.objects(today, "last")) {
                String id = Json.str(o, "id");
                if (id == null || id.isEmpty()) continue;
                // An unknown catch class reads as junk.
                String cat = Json.str(o, "cat", "junk");
                // A class such as "rare" becomes "junk", so cat is always fish, treasure or junk.
                if (!"fish".equals(cat) && !"treasure".equals(cat)) cat = "junk";
                // Enchantment defaults to false and a negative time is clamped to 0.
                out.add(new Catch(id, cat, Json.bool(o, "ench", false),
                        Math.max(0, Json.num(o, "at", 0))));
                // Keeps at most eight catches, in the order the frame lists them.
                if (out.size() == LAST_MAX) break;
            }
            return Collections.unmodifiableList(out);
        }
    }

    /** Both machines' states; either is null when missing. */
    public static final class Update {
        public final Fish fishing;
        public final Mine mining;

        public Update(Fish fishing, Mine mining) {
            this.fishing = fishing; this.mining = mining;
        }

        public static Update read(JsonObject p) {
            // Each machine is decoded on its own, so one can be present while the other is null.
            return new Update(Fish.read(Json.obj(p, "fishing")), Mine.read(Json.obj(p, "mining")));
        }
    }

    /** An error reply: its code, optional reason and retry delay. */
    public static final class Error {
        public final String code, reason;
        public final long retryAfter;

        public Error(String code, String reason, long retryAfter) {
            // A negative retry delay is stored as 0.
            this.code = code; this.reason = reason; this.retryAfter = Math.max(0, retryAfter);
        }

        /**
         * Also true for a reply without a code, because read defaults the code to "invalid".
         */
        public boolean redrawOnly() { return "invalid".equals(code); }

        public static Error read(JsonObject o) {
            // The reason may be null; a missing delay reads as 0.
            return new Error(Json.str(o, "code", "invalid"), Json.str(o, "reason"),
                    Json.num(o, "retryAfter", 0));
        }

        /**
         * Builds an error locally from a code alone, with no reason and no delay.
         */
        public static Error of(String code) { return new Error(code, null, 0); }
    }
}
