package gg.melnonix.mobile.cloud.plus;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Turns what the player said about a trade into an order.
 *
 * <p>{@link #fill} pushes derivable facts into a draft, {@link #questionsOf} lists
 * what still needs the player, {@link #answer} applies one answer to one question,
 * and {@link #orderOf} makes the order once nothing is left to ask.
 */
public final class OrderDraft {
    private OrderDraft() {}

    /** Top quantity the drafter will chip. */
    public static final int MAX_COUNT = 9999;
    public static final int SHOWN_QUESTIONS = 2;

    /** Fields the top asks about: x pays y. */
    private static final String[] FIELDS = { "item", "pay" };

    /** Every fact and limit for one round. */
    public static final class Ctx {
        private ItemFacts data;
        private List<JsonObject> custom = Collections.emptyList();
        private long maxDeal = 100_000_000L;
        private long[][] round;
        private String pay = "money";
        private boolean itemPay = true;
        private boolean customItems = true;
        private Long perDealMax;
        private Long totalBudget;
        private String trades = "bot";

        public Ctx data(ItemFacts data) { this.data = data; return this; }
        /**
         * A null list becomes empty, so custom lookups can loop without a check.
         */
        public Ctx custom(List<JsonObject> custom) { this.custom = custom == null ? Collections.<JsonObject>emptyList() : custom; return this; }
        public Ctx money(long maxDeal, long[][] round) { this.maxDeal = maxDeal; this.round = round; return this; }
        /**
         * Step rows as {@code [[from, step], ...]}. An empty list means no steps,
         * which is not the same as {@code null}.
         */
        public Ctx money(long maxDeal, JsonArray round) {
            long[][] steps = null;
            if (round != null) {
                List<long[]> rows = new ArrayList<>();
                for (JsonElement e : round) {
                    // Non-array rows and rows shorter than two are skipped, and extra entries are
                    // ignored. getAsLong throws on a non-number.
                    if (e.isJsonArray() && e.getAsJsonArray().size() >= 2) {
                        JsonArray pair = e.getAsJsonArray();
                        rows.add(new long[] { pair.get(0).getAsLong(), pair.get(1).getAsLong() });
                    }
                }
                // A present but empty array gives zero rows, not null.
                steps = rows.toArray(new long[0][]);
            }
            return money(maxDeal, steps);
        }
        public Ctx pay(String pay) { this.pay = pay; return this; }
        public Ctx features(boolean itemPay, boolean customItems) { this.itemPay = itemPay; this.customItems = customItems; return this; }
        public Ctx limits(Long perDealMax, Long totalBudget) { this.perDealMax = perDealMax; this.totalBudget = totalBudget; return this; }
        public Ctx trades(String trades) { this.trades = trades; return this; }

        public ItemFacts data() { return data; }
        public List<JsonObject> custom() { return custom; }
        public long maxDeal() { return maxDeal; }
        public long[][] round() { return round; }
        public String pay() { return pay; }
        public boolean itemPay() { return itemPay; }
        public boolean customItems() { return customItems; }
        public Long perDealMax() { return perDealMax; }
        public Long totalBudget() { return totalBudget; }
        public String trades() { return trades; }

        public Ctx copy() {
            Ctx c = new Ctx();
            // The copy is shallow: the custom list and the round array are shared with it.
            c.data = data; c.custom = custom; c.maxDeal = maxDeal; c.round = round;
            c.pay = pay; c.itemPay = itemPay; c.customItems = customItems;
            c.perDealMax = perDealMax; c.totalBudget = totalBudget; c.trades = trades;
            return c;
        }

        /** A copy with a settings patch folded in. */
        public Ctx withSettings(JsonObject patch) {
            Ctx c = copy();
            if (patch == null) return c;
            String p = Json.str(patch, "pay");
            if (p != null) c.pay = p;
            JsonObject limits = Json.obj(patch, "limits");
            if (limits != null) {
                // A present key replaces the limit with whatever numOrNull reads from it, while an
                // absent key keeps the old one.
                if (limits.has("perDealMax")) c.perDealMax = Json.numOrNull(limits, "perDealMax");
                if (limits.has("totalBudget")) c.totalBudget = Json.numOrNull(limits, "totalBudget");
            }
            return c;
        }
    }

    private static final class Facts {
        final int stack;
        final int maxDamage;
        final List<String> ench; // null = no enchantment menu to judge against

        Facts(int stack, int maxDamage, List<String> ench) {
            this.stack = stack;
            this.maxDamage = maxDamage;
            this.ench = ench;
        }
    }

    private static Facts itemFacts(ItemFacts data, String id) {
        if (data == null || id == null) return null;
        ItemFacts.Item item = data.item(id);
        if (item == null) return null;
        return new Facts(item.stack, item.maxDamage, item.enchantments);
    }

    private static JsonObject findCustom(Ctx ctx, String key) {
        for (JsonObject c : ctx.custom) {
            if (key.equals(Json.str(c, "k"))) return c;
        }
        return null;
    }

    /**
     * Stack size, durability and enchantment menu for a field value. A custom item
     * takes its base item's stack and durability, or 64 and none without a base.
     */
    private static Facts refFacts(String item, Ctx ctx) {
        if (item == null) return null;
        if (!item.startsWith(CUSTOM)) return itemFacts(ctx.data, item);
        JsonObject c = findCustom(ctx, item.substring(CUSTOM.length()));
        String base = c == null ? null : Json.str(c, "base");
        // An empty or unknown base counts as no base.
        Facts baseFacts = base == null || base.isEmpty() ? null : itemFacts(ctx.data, base);
        return new Facts(
                baseFacts == null ? 64 : baseFacts.stack,
                baseFacts == null ? 0 : baseFacts.maxDamage,
                null // a custom item has no enchantment menu
        );
    }

    /** A step that keeps two significant digits; 1 below 100. */
    private static double significantStep(double n) {
        // The max keeps log10 away from zero and negatives. Below 100 the step is 1, from 100 to
        // 999 it is 10, and from 1000 to 9999 it is 100, so 1481 steps by 100.
        double pow = Math.floor(StrictMath.log10(Math.max(1, n)));
        return pow < 2 ? 1 : pow10((int) pow - 1);
    }

    /** The step a value rounds to - the first matching row's, when there are rows. */
    private static double stepOf(double value, long[][] round) {
        // Null rows mean two significant digits. An empty array has no row to match, so it always
        // gives step 1.
        if (round == null) return significantStep(value);
        // Rows are tried in their given order, and the first whose start is at or below the value
        // wins. A low start placed early hides every row after it.
        for (long[] step : round) {
            if (value >= step[0]) return step[1];
        }
        return 1;
    }

    /**
     * The target derived from a limit: 80% of it for a buy, 120% for a sell,
     * rounded to the money step unless amounts are counted.
     */
    public static long targetFromLimit(String side, long limit, Ctx ctx, boolean counted) {
        // Buy with limit 1234, money amounts and no rows: 1234 * 0.8 floors to 987, whose step is
        // 10, so the target is 980. A counted buy with limit 1 gives floor(0.8) = 0, which is
        // raised to 1.
        if ("buy".equals(side)) {
            if (counted) return (long) Math.max(1, Math.floor(limit * 0.8));
            double floored = Math.floor(limit * 0.8);
            double step = stepOf(floored, ctx.round);
            double rounded = Math.floor(floored / step) * step;
            // A step larger than the value rounds it down to 0, and then the unrounded floor is
            // kept. For example, a row [0, 50] turns 30 into 0, so the target stays 30.
            return (long) (rounded >= 1 ? rounded : Math.max(1, floored));
        }
        // Sell with limit 1234, money amounts and no rows: ceil(1480.8) = 1481, the step is 100,
        // and it rounds up to 1500, which is then capped at maxDeal. A counted sell is capped at
        // MAX_COUNT instead.
        if (counted) return (long) Math.min(MAX_COUNT, Math.ceil(limit * 1.2));
        double ceiled = Math.ceil(limit * 1.2);
        double step = stepOf(ceiled, ctx.round);
        return (long) Math.min(ctx.maxDeal, Math.ceil(ceiled / step) * step);
    }

    /** Rounds to two significant digits, at least 1. */
    private static long chipRound(double n) {
        // 1375 steps by 100 and rounds to 1400. 0.4 rounds to 0 and is raised to 1.
        double step = significantStep(n);
        return (long) Math.max(1, Math.round(n / step) * step);
    }

    public static final int CUSTOM_NAME_MAX = 32;

    /** A custom item's display name: one line, at most 32 code points, cut at a word. */
    public static String cutName(String raw) {
        // raw must not be null. Only '\n' is flattened; jsTrim strips other line breaks only at
        // the ends.
        String flat = raw.replace('\n', ' ');
        if (flat.codePointCount(0, flat.length()) <= CUSTOM_NAME_MAX) return jsTrim(flat);
        // Counting by code points keeps a surrogate pair whole at the cut.
        int cut = flat.offsetByCodePoints(0, CUSTOM_NAME_MAX);
        String s = flat.substring(0, cut);
        int lastSpace = s.lastIndexOf(' ');
        // cut lies inside the string, since it holds more than 32 code points. A space right after
        // the cut means the last word ended exactly there. No space at all, or only one at index
        // 0, leaves a hard cut mid-word.
        if (flat.charAt(cut) == ' ' || lastSpace <= 0) return jsTrim(s);
        // Cut mid-word: back off to the last space.
        return jsTrim(s.substring(0, lastSpace));
    }

    /** The item the player receives when the order fills. */
    public static String receivedOf(JsonObject draft) {
        // A buy receives the item, and a sell receives its pay item. Money pay or any other side
        // gives null.
        String side = Json.str(draft, "side");
        if ("buy".equals(side)) return Json.str(draft, "item");
        String pay = Json.str(draft, "pay");
        if (!"sell".equals(side) || pay == null || pay.equals("money")) return null;
        return pay;
    }

    /**
     * Push derivable facts into the draft without overwriting anything already set.
     * Changes the draft in place and returns it.
     */
    public static JsonObject fill(JsonObject draft, Ctx ctx) {
        Facts item = refFacts(Json.str(draft, "item"), ctx);
        String side = Json.str(draft, "side");
        // An item that does not stack comes one at a time.
        if (isNull(draft, "qty") && item != null && item.stack == 1) {
            draft.addProperty("qty", 1);
        }
        // qty is settled before unit is judged, so a non-stacking item also gets unit total.
        Long qty = Json.numOrNull(draft, "qty");
        // A sell of several items is left to the per question.
        if (isNull(draft, "unit") && (qty != null && qty == 1 || "buy".equals(side))) {
            draft.addProperty("unit", "total");
        }
        Long limit = Json.numOrNull(draft, "limit");
        // A target already set is kept, and "count" amounts skip money rounding.
        if (isNull(draft, "target") && limit != null && side != null) {
            draft.addProperty("target",
                    targetFromLimit(side, limit, ctx, "count".equals(Json.str(draft, "amounts"))));
        }
        // A money sell carries no item requirements; otherwise only enchantments
        // that fit the received item stay.
        JsonObject req = Json.obj(draft, "req");
        if (req != null) {
            String want = receivedOf(draft);
            if ("sell".equals(side) && "money".equals(Json.str(draft, "pay"))) {
                setNull(draft, "req");
            } else if (want != null) {
                JsonObject ench = Json.obj(req, "ench");
                if (ench != null) req.add("ench", fittingEnch(ench, want, ctx.data));
            }
        }
        return draft;
    }

    /** The enchantments usable on an item, without curses or conflicts - see {@link #fill}. */
    public static JsonObject fittingEnch(JsonObject ench, String item, ItemFacts data) {
        // The same object comes back unchanged for a custom item, for missing data, or for an
        // unknown item or one without a menu.
        if (item == null || item.startsWith(CUSTOM) || data == null) return ench;
        Facts facts = itemFacts(data, item);
        if (facts == null || facts.ench == null) return ench;
        JsonObject fit = new JsonObject();
        // Entries are judged in their given order, so of two conflicting enchantments the earlier
        // one stays. Only the newcomer's excludes list is checked.
        for (Map.Entry<String, JsonElement> entry : ench.entrySet()) {
            ItemFacts.Enchantment found = data.enchantment(entry.getKey());
            if (found == null || found.curse) continue;
            if (!facts.ench.contains(entry.getKey())) continue;
            boolean conflict = false;
            for (Map.Entry<String, JsonElement> kept : fit.entrySet()) {
                if (found.excludes.contains(kept.getKey())) { conflict = true; break; }
            }
            if (conflict) continue;
            // A numeric level is capped at the maximum; anything else asks for the maximum.
            JsonElement value = ench.get(entry.getKey());
            fit.add(entry.getKey(),
                    value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                            ? numberOf(Math.min(value.getAsDouble(), found.maxLevel))
                            : new JsonPrimitive(found.maxLevel));
        }
        return fit;
    }

    /**
     * Whether the received item wears down; a custom item is judged by its base.
     * Null when there is nothing to look up.
     */
    public static Boolean receivedWears(String item, Ctx ctx) {
        if (item == null) return null;
        if (ctx.data == null) return null;
        String base = item;
        if (item.startsWith(CUSTOM)) {
            JsonObject c = findCustom(ctx, item.substring(CUSTOM.length()));
            base = c == null ? null : Json.str(c, "base");
        }
        // Null means unknown, not "does not wear", and a custom item without a base gives null.
        ItemFacts.Item found = base == null ? null : ctx.data.item(base);
        return found == null ? null : found.maxDamage > 0;
    }

    // Whether the bot trades for its owner, by setting or by the draft.
    private static boolean ownerTrades(JsonObject draft, Ctx ctx) {
        return "owner".equals(ctx.trades) || "owner".equals(Json.str(draft, "trade"));
    }

    /** The chips under one custom item's question. */
    private static JsonArray customChips(String side, String field, Ctx ctx) {
        if (!ctx.customItems) return strings("fix");
        // Only the received side gets first_seen: the item on a buy, or the pay on a sell.
        boolean received = ("item".equals(field) && "buy".equals(side)) || ("pay".equals(field) && "sell".equals(side));
        return received ? strings("pick", "first_seen", "fix") : strings("pick", "fix");
    }

    /** The suggestion chips for a limit question. */
    private static JsonArray limitChips(JsonObject draft, Ctx ctx, boolean count) {
        JsonArray chips = new JsonArray();
        Long target = Json.numOrNull(draft, "target");
        String side = Json.str(draft, "side");
        // Without both a target and a side there are no chips, but the limit question is still
        // asked.
        if (target == null || side == null) return chips;
        boolean buy = "buy".equals(side);
        double[] out = buy ? new double[] { 1.1, 1.25, 1.5 } : new double[] { 0.9, 0.8, 0.7 };
        double cap = count ? MAX_COUNT : ctx.maxDeal;
        List<Long> kept = new ArrayList<>();
        for (double mult : out) {
            double n = target * mult;
            // Counts round to whole numbers. Money below 100 goes to multiples of 5, at least 5,
            // and money above that keeps two significant digits. A buy target of 1000 gives 1100,
            // 1300 and 1500.
            long v = count ? Math.round(n) : (n < 100 ? Math.max(5, Math.round(n / 5) * 5) : chipRound(n));
            // Rounding can land on or past the target. With a buy target of 10, 11 rounds to 10
            // and is dropped, while 12.5 and 15 both give 15 and the second is skipped, leaving
            // only 15.
            if (!(buy ? v > target : v < target)) continue;
            if (v < 1 || v > cap) continue;
            if (kept.contains(v)) continue;
            kept.add(v);
            chips.add(new JsonPrimitive(v));
        }
        return chips;
    }

    // ─── questions ──────────────────────────────────────────────────────

    /** The questions still open on a draft, in the order they are asked. */
    public static List<JsonObject> questionsOf(JsonObject draft, Ctx ctx) {
        List<JsonObject> qs = new ArrayList<>();
        JsonObject open = Json.obj(draft, "open");
        String side = Json.str(draft, "side");
        // Which-option questions come first and need no side.
        for (String field : FIELDS) {
            JsonObject o = Json.obj(open, field);
            if (!isNull(draft, field) || o == null) continue;
            if (o.has("options")) {
                JsonObject q = question("which");
                q.addProperty("field", field);
                q.add("options", o.get("options").deepCopy());
                qs.add(q);
            }
        }
        if (side == null) qs.add(question("side"));
        // Custom questions wait for a side, because their chips depend on whether the field is the
        // received one.
        if (side != null) {
            for (String field : FIELDS) {
                JsonObject o = Json.obj(open, field);
                if (!isNull(draft, field) || o == null) continue;
                if (o.has("mention")) {
                    JsonObject q = question("custom");
                    q.addProperty("field", field);
                    q.add("mention", o.get("mention").deepCopy());
                    q.add("chips", customChips(side, field, ctx));
                    qs.add(q);
                }
            }
        }
        Long limit = Json.numOrNull(draft, "limit");
        if (isNull(draft, "limit") && side != null) {
            JsonObject q = question("limit");
            q.addProperty("side", side);
            q.add("amounts", limitChips(draft, ctx, "count".equals(Json.str(draft, "amounts"))));
            qs.add(q);
        }
        JsonObject payOpen = Json.obj(open, "pay");
        JsonElement payEither = payOpen == null ? null : payOpen.get("either");
        if (isNull(draft, "pay") && payEither != null) {
            JsonObject q = question("pay");
            q.add("item", payEither.deepCopy());
            qs.add(q);
        }
        String pay = Json.str(draft, "pay");
        // This is asked when the draft pays an item but settings allow money only, or pays money
        // while settings allow items only. Pay "both" raises neither.
        if (pay != null && !pay.equals("money") && ctx.pay.equals("money")) {
            JsonObject q = question("pay_off");
            q.addProperty("want", "item");
            qs.add(q);
        } else if ("money".equals(pay) && ctx.pay.equals("items")) {
            JsonObject q = question("pay_off");
            q.addProperty("want", "money");
            qs.add(q);
        }
        Long target = Json.numOrNull(draft, "target");
        // The per question quotes the target, or the limit while no target exists yet.
        Long price = target != null ? target : limit;
        Long qty = Json.numOrNull(draft, "qty");
        if ("sell".equals(side) && qty != null && qty > 1 && isNull(draft, "unit") && price != null) {
            JsonObject q = question("per");
            q.addProperty("price", price);
            qs.add(q);
        }
        // A stackable item offers one, half a stack and a full stack.
        Facts item = refFacts(Json.str(draft, "item"), ctx);
        if (isNull(draft, "qty") && item != null && item.stack > 1) {
            JsonArray amounts = new JsonArray();
            amounts.add(new JsonPrimitive(1));
            // Stack 16 offers 1, 8 and 16. For stack 2 or 3, half a stack is 1, so only [1, stack]
            // is offered.
            if (item.stack / 2 != 1) amounts.add(new JsonPrimitive(item.stack / 2));
            amounts.add(new JsonPrimitive(item.stack));
            JsonObject q = question("qty");
            q.add("amounts", amounts);
            qs.add(q);
        }
        // A buy limit over ten times the target is asked about once, until "far" is accepted.
        if ("buy".equals(side) && target != null && limit != null && limit > target * 10
                && !Json.strings(draft, "ok").contains("far")) {
            // Buy target 100: a limit of 1001 asks, but 1000 does not.
            JsonObject q = question("far");
            q.addProperty("limit", limit);
            q.addProperty("target", target);
            qs.add(q);
        }
        // A money buy over the per-deal cap, unless the bot trades for its owner.
        if ("buy".equals(side) && "money".equals(pay) && ctx.perDealMax != null
                && limit != null && limit > ctx.perDealMax && !ownerTrades(draft, ctx)) {
            JsonObject q = question("over_cap");
            q.addProperty("limit", limit);
            q.addProperty("cap", ctx.perDealMax);
            qs.add(q);
        }
        return qs;
    }

    private static boolean isWord(JsonElement v, String w) {
        return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && w.equals(v.getAsString());
    }

    private static String wordOf(JsonElement v) {
        return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : null;
    }

    private static String optionOf(JsonElement v) {
        return v.isJsonObject() ? Json.str(v.getAsJsonObject(), "option") : null;
    }

    private static Long amountOf(JsonElement v) {
        return v.isJsonObject() ? Json.numOrNull(v.getAsJsonObject(), "amount") : null;
    }

    /**
     * Removing the field's open entry stops further which, custom and pay questions for it.
     */
    private static void closeOpen(JsonObject draft, String field) {
        JsonObject open = Json.obj(draft, "open");
        if (open != null) open.remove(field);
    }

    public static Answer answer(JsonObject draft, JsonObject question, JsonElement value, Ctx ctx) {
        return answer(draft, question, value, ctx, null);
    }

    /**
     * Apply one answer to one question, on a copy of the draft. A FORM or PICK answer
     * comes back with nothing applied. {@code howFresh} is the key a new custom item
     * is stored under; {@code "c1"} when null.
     */
    public static Answer answer(JsonObject draft, JsonObject question, JsonElement value, Ctx ctx, String howFresh) {
        // isWord and the other readers call methods on the value, so a missing value becomes JSON
        // null and matches no word.
        if (value == null) value = JsonNull.INSTANCE;
        // The caller's draft is never changed. Every path either works on this copy or returns
        // before touching it.
        JsonObject d = draft.deepCopy();
        JsonObject settings = null;
        String kind = Json.str(question, "kind");
        String field = Json.str(question, "field");
        // An unknown or missing kind changes nothing, but still runs the amounts check and fill
        // below.
        switch (kind == null ? "" : kind) {
        case "side":
        case "qty":
        case "per": {
            String m = kind;
            String key = "side".equals(m) ? "side" : ("qty".equals(m) ? "qty" : "unit");
            // side and per take a word, with per writing unit, and qty takes an amount. Any other
            // shape leaves the draft as it was.
            if (!"qty".equals(m)) {
                String word = wordOf(value);
                if (word != null) d.addProperty(key, word);
            } else {
                Long n = amountOf(value);
                if (n != null) d.addProperty(key, n);
            }
            break;
        }
        case "limit": {
            Long lim = amountOf(value);
            if (lim == null) break;
            d.addProperty("limit", lim);
            // A target on the wrong side of the new limit is dropped so fill derives a fresh one.
            Long target = Json.numOrNull(d, "target");
            String side = Json.str(d, "side");
            // A buy target may not exceed its limit, and a sell target may not fall below it.
            // Clearing the target lets fill derive 80% or 120% of the new limit.
            if (target != null && (("buy".equals(side) && target > lim) || ("sell".equals(side) && target < lim))) {
                setNull(d, "target");
            }
            break;
        }
        case "pay": {
            boolean money = isWord(value, "money");
            // Any answer other than "money" takes the question's item, and with no item there pay
            // becomes null.
            setString(d, "pay", money ? "money" : Json.str(question, "item"));
            closeOpen(d, "pay");
            break;
        }
        case "which": {
            String chosen = optionOf(value);
            if (isField(field) && chosen != null) {
                d.addProperty(field, chosen);
                closeOpen(d, field);
            }
            break;
        }
        case "custom": {
            if (isWord(value, "fix")) return new Answer(Answer.Kind.FORM, null, null, field);
            if (isWord(value, "pick")) return new Answer(Answer.Kind.PICK, null, null, field);
            if (!isField(field)) break;
            // findCustom returns the first entry with a given key, so a repeated key resolves to
            // the earlier item.
            String k = howFresh == null ? "c1" : howFresh;
            d.addProperty(field, CUSTOM + k);
            closeOpen(d, field);
            JsonElement existing = d.get("customItems");
            JsonArray list = existing != null && existing.isJsonArray() ? existing.getAsJsonArray() : new JsonArray();
            JsonObject seen = new JsonObject();
            seen.addProperty("k", k);
            // The new item has no base yet, so refFacts gives it stack 64 and no durability.
            seen.addProperty("name", cutName(Json.str(question, "mention", "")));
            seen.add("base", com.google.gson.JsonNull.INSTANCE);
            seen.add("fp", com.google.gson.JsonNull.INSTANCE);
            seen.add("look", com.google.gson.JsonNull.INSTANCE);
            seen.addProperty("from", "text");
            list.add(seen);
            d.add("customItems", list);
            break;
        }
        case "pay_off": {
            // The patch comes back in the Answer and the draft keeps its item pay. Under pay
            // "both" neither pay_off case in questionsOf holds.
            if (isWord(value, "turn_on")) {
                // Turning item pay on is a settings change, not a draft one.
                settings = new JsonObject();
                settings.addProperty("pay", "both");
            } else if ("item".equals(Json.str(question, "want"))) {
                // The draft falls back to money pay, and the amounts check below then clears
                // target and limit.
                d.addProperty("pay", "money");
            } else {
                return new Answer(Answer.Kind.FORM, null, null, "pay");
            }
            break;
        }
        case "far": {
            if (isWord(value, "fix")) return new Answer(Answer.Kind.FORM, null, null, "limit");
            JsonElement existing = d.get("ok");
            // Only "fix" is refused; any other value accepts.
            JsonArray ok = existing != null && existing.isJsonArray() ? existing.getAsJsonArray() : new JsonArray();
            ok.add(new JsonPrimitive("far"));
            d.add("ok", ok);
            break;
        }
        case "over_cap": {
            // Raising the cap to this limit makes limit > perDealMax false, so over_cap is not
            // asked again under the patched settings.
            if (isWord(value, "raise")) {
                Long lim = Json.numOrNull(question, "limit");
                if (lim != null) {
                    JsonObject limits = new JsonObject();
                    limits.addProperty("perDealMax", lim);
                    settings = new JsonObject();
                    settings.add("limits", limits);
                }
            } else {
                // Otherwise the limit, and a target above it, come down to the cap.
                Long cap = Json.numOrNull(question, "cap");
                // Clipping the target along with the limit keeps a buy target at or below its
                // limit.
                if (cap != null) {
                    d.addProperty("limit", cap);
                    Long t = Json.numOrNull(d, "target");
                    if (t != null && t > cap) d.addProperty("target", cap);
                }
            }
            break;
        }
        default:
            break;
        }
        // The pay kind decides whether amounts are money or a count; a switch clears both amounts.
        String pay = Json.str(d, "pay");
        if (pay != null) {
            String derived = pay.equals("money") ? "money" : "count";
            // This also fires when pay is set while amounts is still unset, so a limit or target
            // entered before that is cleared as well. Money figures are never carried over as
            // counts, or the other way round.
            if (!derived.equals(Json.str(d, "amounts"))) {
                setNull(d, "target");
                setNull(d, "limit");
                d.addProperty("amounts", derived);
            }
        }
        // fill runs with the patch folded in, so derived values already follow the settings the
        // caller is to save.
        Ctx round = settings != null ? ctx.withSettings(settings) : ctx;
        fill(d, round);
        return new Answer(Answer.Kind.DRAFT, d, settings, null);
    }

    /** Whether a question's field names a draft field. */
    private static boolean isField(String f) { return "item".equals(f) || "pay".equals(f); }

    /** An answer to a question: a filled draft with an optional settings patch, or a form or picker to open. */
    public static final class Answer {
        public enum Kind { DRAFT, FORM, PICK }
        public final Kind kind;
        public final JsonObject draft;
        public final JsonObject settings;
        /**
         * Names the form or picker to open, and is null for a draft.
         */
        public final String field;

        private Answer(Kind kind, JsonObject draft, JsonObject settings, String field) {
            this.kind = kind;
            this.draft = draft;
            this.settings = settings;
            this.field = field;
        }

        @Override
        public String toString() {
            if (kind == Kind.DRAFT) {
                return "draft " + draft + (settings == null ? "" : " settings " + settings);
            }
            return kind + " " + field;
        }
    }

    /** The order a draft makes, or null while anything is still to be asked or missing. */
    public static JsonObject orderOf(JsonObject draft, Ctx ctx) {
        // Every open question blocks the order, including far and over_cap.
        if (!questionsOf(draft, ctx).isEmpty()) return null;
        // qty, unit, target and limit must all be present, although fill derives only some of
        // them.
        for (String field : new String[] { "side", "item", "qty", "pay", "unit", "target", "limit" }) {
            if (isNull(draft, field)) return null;
        }
        JsonObject order = new JsonObject();
        order.addProperty("on", true);
        for (String field : new String[] { "side", "item", "qty" }) copyField(draft, order, field);
        JsonObject req = Json.obj(draft, "req");
        if (req == null) {
            setNull(order, "req");
        } else {
            // An item that does not wear asks for no durability.
            Boolean wear = receivedWears(receivedOf(draft), ctx);
            JsonObject r = new JsonObject();
            JsonObject ench = Json.obj(req, "ench");
            r.add("ench", ench == null ? new JsonObject() : ench.deepCopy());
            // Zero is forced for an item that never wears, whatever the draft asked. When wear is
            // unknown, the draft's dur is kept, or 90 if it has none.
            if (wear != null && !wear) {
                r.addProperty("dur", 0);
            } else if (isNull(req, "dur")) {
                // Default durability requirement.
                r.addProperty("dur", 90);
            } else {
                copyField(req, r, "dur");
            }
            // named and cursed default to false when absent.
            r.addProperty("named", Json.bool(req, "named", false));
            r.addProperty("cursed", Json.bool(req, "cursed", false));
            order.add("req", r);
        }
        // These are copied only when present, so a missing optional field is absent from the order
        // rather than null.
        for (String field : new String[] { "pay", "unit", "target", "limit", "style", "trade", "until", "note", "src" }) {
            copyField(draft, order, field);
        }
        return order;
    }

    private static void copyField(JsonObject from, JsonObject to, String field) {
        JsonElement v = from.get(field);
        if (v != null) to.add(field, v.deepCopy());
    }

    /** The order's states, each with its wire name. */
    public enum Status {
        WAITING_OK("waiting_ok"), YOUR_TRADE("your_trade"), TRADING("trading"),
        DONE("done"), EXPIRED("expired"), PAUSED("paused"), SIDE_OFF("side_off"),
        HAGGLING("haggling"), LOOKING("looking");

        private final String wire;

        Status(String wire) { this.wire = wire; }

        public String wire() { return wire; }
        public boolean finished() { return this == DONE || this == EXPIRED; }

        public static Status fromWire(String wire) {
            // An unknown wire name gives null.
            for (Status s : values()) if (s.wire.equals(wire)) return s;
            return null;
        }
    }

    /**
     * The order's status. A live trade state wins; then done, expired, paused and a
     * side that is not allowed; then haggling, else looking.
     */
    public static Status statusOf(String side, long qty, long until, boolean on, State s) {
        // Live trade states outrank done and expired, so an order mid-trade still reports the
        // trade.
        if ("waiting_ok".equals(s.live)) return Status.WAITING_OK;
        if ("your_trade".equals(s.live)) return Status.YOUR_TRADE;
        if ("trading".equals(s.live)) return Status.TRADING;
        // got above qty also counts as done, and expiry starts at the instant now reaches until.
        if (s.got >= qty) return Status.DONE;
        if (s.now >= until) return Status.EXPIRED;
        if (!on) return Status.PAUSED;
        // An unknown side is never allowed and ends in SIDE_OFF.
        boolean allowed = "buy".equals(side) ? s.allowBuy : ("sell".equals(side) && s.allowSell);
        if (!allowed) return Status.SIDE_OFF;
        // Haggling ranks below paused and side off, unlike the other live states.
        if ("haggling".equals(s.live)) return Status.HAGGLING;
        return Status.LOOKING;
    }

    public static Status statusOf(JsonObject order, State s) {
        // A missing qty or until never finishes the order by count or time, a missing on pauses
        // it, and a missing side ends in side off.
        return statusOf(
                Json.str(order, "side", ""),
                Json.num(order, "qty", Long.MAX_VALUE),
                Json.num(order, "until", Long.MAX_VALUE),
                Json.bool(order, "on", false),
                s
        );
    }

    public static boolean isFinished(Status s) { return s.finished(); }

    /** What the status needs to know about the moment. */
    public static final class State {
        public final long now;
        public final long got;
        public final String live; // "waiting_ok" / "your_trade" / "trading" / "haggling" / null
        public final boolean allowBuy;
        public final boolean allowSell;

        public State(long now, long got, String live, boolean allowBuy, boolean allowSell) {
            this.now = now;
            this.got = got;
            this.live = live;
            this.allowBuy = allowBuy;
            this.allowSell = allowSell;
        }
    }

    /** Prefix of a field value that names a custom item by key. */
    private static final String CUSTOM = "custom:";

    /** Answer values for {@link #answer}: a word, an option, or an amount. */
    public static final class Choice {
        private Choice() {}

        public static JsonElement of(String word) { return new JsonPrimitive(word); }
        public static JsonElement option(String option) {
            JsonObject o = new JsonObject();
            o.addProperty("option", option);
            return o;
        }
        public static JsonElement amount(long amount) {
            JsonObject o = new JsonObject();
            o.addProperty("amount", amount);
            return o;
        }
    }

    // ─── small helpers ──────────────────────────────────────────────────

    private static boolean isNull(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull();
    }

    private static JsonObject question(String kind) {
        JsonObject q = new JsonObject();
        q.addProperty("kind", kind);
        return q;
    }

    private static String str(JsonObject o, String field) {
        return Json.str(o, field);
    }

    private static void setNull(JsonObject o, String field) {
        o.add(field, com.google.gson.JsonNull.INSTANCE);
    }

    private static void setString(JsonObject o, String field, String v) {
        if (v == null) setNull(o, field);
        else o.add(field, new JsonPrimitive(v));
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(new JsonPrimitive(v));
        return a;
    }

    private static Long num(JsonObject o, String field) {
        return Json.numOrNull(o, field);
    }

    /** JS {@code String.prototype.trim} — WhiteSpace + LineTerminator, far wider than {@code Character.isWhitespace}. */
    private static String jsTrim(String s) {
        int len = s.length();
        int st = 0;
        while (st < len && jsSpace(s.charAt(st))) st++;
        while (len > st && jsSpace(s.charAt(len - 1))) len--;
        return s.substring(st, len);
    }

    private static boolean jsSpace(char c) {
        return c == 0x20 || (c >= 0x09 && c <= 0x0D) || c == 0xA0 || c == 0x1680
                || (c >= 0x2000 && c <= 0x200A) || c == 0x2028 || c == 0x2029
                || c == 0x202F || c == 0x205F || c == 0x3000 || c == 0xFEFF;
    }

    /** A whole number rides over as an integer. */
    private static JsonPrimitive numberOf(double v) {
        // 9E15 stays below 2^53, where every whole double is exact, so the long cast loses
        // nothing. A level of min(5, 3.0) goes out as 3, not 3.0.
        if (v == Math.rint(v) && Math.abs(v) < 9E15) {
            return new JsonPrimitive((long) v);
        }
        return new JsonPrimitive(v);
    }

    /** 10^n by repeated multiplication. */
    private static double pow10(int n) {
        double r = 1;
        for (int i = 0; i < n; i++) r *= 10;
        return r;
    }
}
