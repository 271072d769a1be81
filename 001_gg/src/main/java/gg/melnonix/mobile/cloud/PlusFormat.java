/*
 * Turns server data into client views: an agent state and reason become one fixed enum value, a
 * list of handoff reasons becomes a single known reason, and two config JSON objects become an
 * ordered list of change lines shown before saving, plus locale-aware number and item text. diff
 * walks the config in a fixed order (on/off switch, order rows matched by id, rule fields, limits,
 * schedule, break, persona and replies, blocked list), so the output order is stable. OTHER is
 * added only when none of those checks found anything but the objects still differ. All members
 * are static and share no mutable state.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side formatting helpers and the config diff shown before saving.
 */
public final class PlusFormat {
    private PlusFormat() {}

    /**
     * The simple view of the agent's state, derived from its state and reason.
     */
    public enum Ai {
        ON,
        ON_NOTIFY_ONLY,
        ON_TRADE_HALTED,
        UNKNOWN,
        PAUSED_BREAK,
        PAUSED_SCHEDULE,
        PAUSED_QUOTA,
        PAUSED_BUDGET,
        PAUSED_OUTAGE,
        PAUSED_HOST,
        PAUSED_SERVICE,
        PAUSED,
        OFF_PLAYER,
        OFF_STAFF,
        OFF_RESTRICTED,
        OFF_SERVICE,
        OFF_SERVER,
        OFF_GATE,
        OFF_MUTED,
        OFF_MODERATION,
        OFF
    }

    /**
     * The state must be non-null, since a Java switch on a null String throws
     * NullPointerException; a null view itself gives UNKNOWN.
     */
    public static Ai ai(CloudModel.AiView view) {
        if (view == null) return Ai.UNKNOWN;
        // A null reason becomes "" so the inner switches fall through to their default, PAUSED or
        // OFF, instead of throwing.
        String reason = view.reason == null ? "" : view.reason;
        switch (view.state) {
            case "on":
                // The halted check comes first, so a view that is both halted and notify-only
                // reads ON_TRADE_HALTED.
                if ("halted".equals(view.tradeOff)) return Ai.ON_TRADE_HALTED;
                if ("notify".equals(view.buy)) return Ai.ON_NOTIFY_ONLY;
                return Ai.ON;
            case "paused":
                switch (reason) {
                    case "break":
                        return Ai.PAUSED_BREAK;
                    case "schedule":
                        return Ai.PAUSED_SCHEDULE;
                    case "quota":
                        return Ai.PAUSED_QUOTA;
                    case "budget":
                        return Ai.PAUSED_BUDGET;
                    case "outage":
                        return Ai.PAUSED_OUTAGE;
                    case "host":
                        return Ai.PAUSED_HOST;
                    case "service":
                        return Ai.PAUSED_SERVICE;
                    default:
                        return Ai.PAUSED;
                }
            case "off":
                switch (reason) {
                    case "player":
                        return Ai.OFF_PLAYER;
                    case "staff":
                        return Ai.OFF_STAFF;
                    case "restricted":
                        return Ai.OFF_RESTRICTED;
                    case "service":
                        return Ai.OFF_SERVICE;
                    case "server":
                        return Ai.OFF_SERVER;
                    case "gate":
                        return Ai.OFF_GATE;
                    case "muted":
                        return Ai.OFF_MUTED;
                    case "moderation":
                        return Ai.OFF_MODERATION;
                    default:
                        return Ai.OFF;
                }
            // Any state other than "on", "paused" or "off" maps to UNKNOWN, whatever the reason.
            default:
                return Ai.UNKNOWN;
        }
    }

    /**
     * The known handoff reasons. {@link #handoffWhy} returns the first entry of
     * the given list that is one of these, or null when none is.
     */
    private static final String[] HANDOFF_WHY = {
            "owner_order", "halted", "place", "server", "pay", "cap",
            "window", "offer", "other"};

    /**
     * The given list is the outer loop, so its order decides the winner, not the order of
     * HANDOFF_WHY: ["cap", "halted"] gives "cap". Unknown and null entries are skipped.
     */
    public static String handoffWhy(List<String> why) {
        if (why == null) return null;
        for (String got : why)
            for (String wanted : HANDOFF_WHY)
                if (wanted.equals(got)) return wanted;
        return null;
    }

    /** Every reason other than an owner order counts as stopped. */
    public static boolean handoffStopped(String highestWhy) {
        // A null argument, as handoffWhy returns when nothing matched, also counts as stopped.
        return !"owner_order".equals(highestWhy);
    }

    /** The only off states a player may switch back on from the client. */
    public static boolean playerCanResume(Ai ai) {
        return ai == Ai.OFF_PLAYER || ai == Ai.OFF_GATE || ai == Ai.OFF_MUTED;
    }

    /** One line of a config diff. */
    public static final class Change {
        public enum Kind {
            AI_ON, AI_OFF, ROW_ADDED, ROW_REMOVED, ROW_TARGET, ROW_BOUND, ROW_QTY,
            ROW_ON, ROW_OFF, ROW_OTHER, LIMIT,
            SCHEDULE_ON, SCHEDULE_OFF, SCHEDULE_HOURS, BREAK_ON, BREAK_OFF,
            PERSONA, REPLIES, BLOCKED, FINE, OTHER
        }

        public final Kind kind;
        // Row lines only: the order's side and item.
        public final boolean buy;
        public final String item;
        /**
         * The key that changed: the limits key for LIMIT lines, and "limit", "target" or "qty" for
         * row value lines.
         */
        public final String field;
        // The changed key's two values, where the line has them.
        public final Long before;
        public final Long after;

        Change(Kind kind, boolean buy, String item, String field, Long before, Long after) {
            this.kind = kind;
            this.buy = buy;
            this.item = item;
            this.field = field;
            this.before = before;
            this.after = after;
        }

        /**
         * Builds a line with no item, field or values, and buy false.
         */
        static Change of(Kind kind) {
            return new Change(kind, false, null, null, null, null);
        }

        @Override
        public String toString() {
            // Example: a LIMIT line for perDealMax going from absent to 500 prints "LIMIT
            // perDealMax null→500". A one-sided value still prints both sides.
            return kind + (item == null ? "" : " " + item)
                    + (field == null ? "" : " " + field)
                    + (before != null || after != null ? " " + before + "→" + after : "");
        }
    }

    /**
     * Both objects must be non-null, because before.get and before.equals are called on them
     * directly. A missing "enabled" counts as on for both sides.
     */
    public static List<Change> diff(JsonObject before, JsonObject after) {
        List<Change> changes = new ArrayList<>();
        boolean wasOn = Json.bool(before, "enabled", true);
        boolean isOn = Json.bool(after, "enabled", true);
        if (wasOn != isOn) changes.add(Change.of(isOn ? Change.Kind.AI_ON : Change.Kind.AI_OFF));

        orders(changes, before, after);

        // The four fields are compared as raw JSON. Missing on both sides counts as equal; missing
        // on only one side counts as changed.
        for (String field : new String[]{"authority", "allow", "pay", "who"}) {
            JsonElement a = before.get(field);
            JsonElement b = after.get(field);
            if (!(a == null ? b == null : a.equals(b))) {
                changes.add(Change.of(Change.Kind.FINE));
                break; // one "rules changed" line covers the four
            }
        }

        JsonObject limitsA = Json.obj(before, "limits");
        JsonObject limitsB = Json.obj(after, "limits");
        for (String key : new String[]{"perDealMax", "dailySpendMax", "totalBudget",
                "balanceFloor", "approvalAbove", "newCounterpartApprovalAbove", "approvalTimeoutMin"}) {
            // A null on either side is still compared: null against null is equal, null against a
            // number adds a LIMIT line carrying the null.
            Long a = Json.numOrNull(limitsA, key);
            Long b = Json.numOrNull(limitsB, key);
            if (!(a == null ? b == null : a.equals(b)))
                changes.add(new Change(Change.Kind.LIMIT, false, null, key, a, b));
        }

        JsonObject scheduleA = Json.obj(before, "schedule");
        JsonObject scheduleB = Json.obj(after, "schedule");
        boolean windowsA = Json.bool(scheduleA, "on", false);
        boolean windowsB = Json.bool(scheduleB, "on", false);
        // The windows are compared only when the on flag is unchanged, so turning the schedule on
        // and changing its hours gives only SCHEDULE_ON.
        if (windowsA != windowsB)
            changes.add(Change.of(windowsB ? Change.Kind.SCHEDULE_ON : Change.Kind.SCHEDULE_OFF));
        else if (!Json.arr(scheduleA, "windows").equals(Json.arr(scheduleB, "windows")))
            changes.add(Change.of(Change.Kind.SCHEDULE_HOURS));

        // Only a pauseUntil appearing or vanishing is reported. Moving it from one value to
        // another adds no BREAK line here, and reaches the user only through OTHER when nothing
        // else changed.
        Long breakA = Json.numOrNull(before, "pauseUntil");
        Long breakB = Json.numOrNull(after, "pauseUntil");
        if (breakA == null && breakB != null)
            changes.add(new Change(Change.Kind.BREAK_ON, false, null, null, null, breakB));
        else if (breakA != null && breakB == null)
            changes.add(Change.of(Change.Kind.BREAK_OFF));

        if (!same(Json.obj(before, "persona"), Json.obj(after, "persona")))
            changes.add(Change.of(Change.Kind.PERSONA));
        // Changes to replies and to discovery share a single REPLIES line.
        if (!same(Json.obj(before, "replies"), Json.obj(after, "replies"))
                || !same(Json.obj(before, "discovery"), Json.obj(after, "discovery")))
            changes.add(Change.of(Change.Kind.REPLIES));
        if (!Json.arr(before, "blocked").equals(Json.arr(after, "blocked")))
            changes.add(Change.of(Change.Kind.BLOCKED));

        // OTHER is a fallback, so differences in keys not checked above are hidden whenever any
        // other line exists.
        if (changes.isEmpty() && !before.equals(after)) changes.add(Change.of(Change.Kind.OTHER));
        return changes;
    }

    private static boolean same(JsonObject a, JsonObject b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Rows are indexed by id, with a missing id read as "". With duplicate ids the later row wins
     * in the map. Added and changed rows follow the new list's order, and removed rows follow the
     * old list's order after them.
     */
    private static void orders(List<Change> out, JsonObject before, JsonObject after) {
        Map<String, JsonObject> previous = new HashMap<>();
        for (JsonObject order : Json.objects(before, "orders")) previous.put(Json.str(order, "id", ""), order);
        Map<String, JsonObject> current = new HashMap<>();
        for (JsonObject order : Json.objects(after, "orders")) current.put(Json.str(order, "id", ""), order);

        for (JsonObject order : Json.objects(after, "orders")) {
            String id = Json.str(order, "id", "");
            // Any side other than "sell", including a missing one, is treated as buy.
            boolean buy = !"sell".equals(Json.str(order, "side"));
            JsonObject old = previous.get(id);
            if (old == null) {
                out.add(new Change(Change.Kind.ROW_ADDED, buy, Json.str(order, "item", ""), null, null, null));
                continue;
            }
            // The list size is saved so ROW_OTHER fires only when none of the field checks for
            // this row added a line but the two rows still differ.
            int before0 = out.size();
            // Missing numbers read as 0, so a row gaining an explicit 0 shows no value line but
            // can still produce ROW_OTHER through the equals check.
            long targetA = Json.num(old, "target", 0), targetB = Json.num(order, "target", 0);
            long boundA = Json.num(old, "limit", 0), boundB = Json.num(order, "limit", 0);
            long qtyA = Json.num(old, "qty", 0), qtyB = Json.num(order, "qty", 0);
            // Within one row the lines come in the order limit, target, qty, then on/off.
            if (boundA != boundB)
                out.add(new Change(Change.Kind.ROW_BOUND, buy, Json.str(order, "item", ""), "limit", boundA, boundB));
            if (targetA != targetB)
                out.add(new Change(Change.Kind.ROW_TARGET, buy, Json.str(order, "item", ""), "target", targetA, targetB));
            if (qtyA != qtyB)
                out.add(new Change(Change.Kind.ROW_QTY, buy, Json.str(order, "item", ""), "qty", qtyA, qtyB));
            // A row without "on" counts as active on that side.
            boolean activeA = Json.bool(old, "on", true);
            boolean activeB = Json.bool(order, "on", true);
            if (activeA != activeB)
                out.add(new Change(activeB ? Change.Kind.ROW_ON : Change.Kind.ROW_OFF,
                        buy, Json.str(order, "item", ""), null, null, null));
            if (out.size() == before0 && !old.equals(order))
                out.add(new Change(Change.Kind.ROW_OTHER,
                        buy, Json.str(order, "item", ""), null, null, null));
        }
        // Rows whose id no longer appears in the new list are reported as removed, keeping their
        // old side and item.
        for (JsonObject order : Json.objects(before, "orders")) {
            if (!current.containsKey(Json.str(order, "id", "")))
                out.add(new Change(Change.Kind.ROW_REMOVED,
                        !"sell".equals(Json.str(order, "side")), Json.str(order, "item", ""),
                        null, null, null));
        }
    }

    /** An integer with thousands separators: {@code ,} for en, {@code .} otherwise.
        The sign stays in front of the grouped magnitude. */
    public static String money(long n, String locale) {
        String digits = Long.toString(Math.abs(n));
        StringBuilder out = new StringBuilder();
        char sep = "en".equals(locale) ? ',' : '.';
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before each digit that has a multiple of three digits left after
            // it. For 1234567 in en, the length is 7, so separators go before index 1 (6 left) and
            // index 4 (3 left), giving "1,234,567". In any other locale, -1000 gives "-1.000".
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(sep);
            out.append(digits.charAt(i));
        }
        return (n < 0 ? "-" : "") + out;
    }

    /** A quantity and item: {@code 64 × Cobblestone} for en (non-breaking
        spaces around the sign), {@code 64 Cobblestone} otherwise. */
    public static String qtyItem(long qty, String item, String locale) {
        // The quantity goes through money, so it is grouped too: 1000 Stone in de reads "1.000
        // Stone".
        return "en".equals(locale) ? money(qty, locale) + '\u00A0' + '\u00D7' + '\u00A0' + item
                : money(qty, locale) + ' ' + item;
    }

    /** An item reference; en reads a single item bare, everything else gets its quantity. */
    public static String goods(long qty, String item, String locale) {
        // Only exactly 1 in en reads bare. Zero and negative quantities keep their number, so 0 in
        // en gives "0 × item".
        return "en".equals(locale) && qty == 1 ? item : qtyItem(qty, item, locale);
    }

    /** An item reference that reads bare for quantities of one or less. */
    public static String titleItem(long qty, String item, String locale) {
        // Unlike goods, this ignores the locale, and 0 and negative quantities also read bare.
        return qty <= 1 ? item : qtyItem(qty, item, locale);
    }

}
