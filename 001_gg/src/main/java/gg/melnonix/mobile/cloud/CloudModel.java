/*
 * Reads JSON bodies from the cloud service into nested value classes with final fields, most built
 * through a static read or list method that returns null, or skips the node, when the body is
 * missing or lacks its key field. Outer types build their parts from sub-objects: Account builds
 * Hold, Live, ConfigView, AiView, Moderation and AccountFeatures, and Offer builds Price, Limits,
 * OfferPlus and OfferFeatures. Enum-like strings the code does not recognize are folded to one
 * fixed default, so callers only ever compare against a small known set. Account and PlusDoc keep
 * their source object, so their with-style methods can deep-copy it, replace one node and parse
 * the whole copy again.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.cloud.auto.AutoSettings;
import gg.melnonix.mobile.cloud.movement.MoveOp;
import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The cloud's wire shapes, read from JSON into immutable views.
 */
public final class CloudModel {

    /**
     * No instances are made; the class only groups the nested types and the shared inventoryMode
     * helper.
     */
    private CloudModel() {
    }

    /** Anything other than {@code view} or {@code full} is {@code off}. */
    static String inventoryMode(String mode) {
        // AccountFeatures and OfferFeatures both normalize through this method, so they agree on
        // the same three values. The comparison is case-sensitive, so "FULL", "" or null all
        // become "off".
        return "view".equals(mode) || "full".equals(mode) ? mode : "off";
    }

    /**
     * Holds a preview body with a seconds figure, an allowed flag, a retry time and an expiry
     * taken from a nested object. read returns null for a missing body instead of building an
     * all-default preview.
     */
    public static final class DowngradePreview {
        public final long plainGainSeconds;
        public final boolean allowed;
        public final long retryAfter;
        public final long afterExpiresAt;

        private DowngradePreview(JsonObject j) {
            plainGainSeconds = Json.num(j, "plainGainSeconds", 0);
            allowed = Json.bool(j, "allowed", false);
            retryAfter = Json.num(j, "retryAfter", 0);
            // The expiry is not at the top level of the body but one level down, inside the after
            // object.
            afterExpiresAt = Json.num(Json.obj(j, "after"), "expiresAt", 0);
        }

        public static DowngradePreview read(JsonObject j) {
            return j == null ? null : new DowngradePreview(j);
        }
    }

    /**
     * One moderation case on an account. When the server leaves them out, step falls back to warn,
     * caseId to an empty string and the appeal state to none.
     */
    public static final class Moderation {
        public final String caseId;
        public final String step;
        public final String category;
        public final long at;
        public final Long until;
        public final boolean appealCan;
        public final String appealState;

        private Moderation(JsonObject j) {
            caseId = Json.str(j, "case", "");
            step = Json.str(j, "step", "warn");
            category = Json.str(j, "category");
            at = Json.num(j, "at", 0);
            until = Json.numOrNull(j, "until");
            // The appeal node is optional; can and state are read from it with the fallbacks false
            // and none.
            JsonObject appeal = Json.obj(j, "appeal");
            appealCan = Json.bool(appeal, "can", false);
            appealState = Json.str(appeal, "state", "none");
        }

        static Moderation read(JsonObject j) {
            return j == null ? null : new Moderation(j);
        }
    }

    public static final class AiView {
        public final String state;
        public final String reason;
        public final String staffReason;
        public final Long until;
        public final boolean tradeOn;
        public final String tradeOff;
        public final String buy;
        /** {@code bot} when the server says so, otherwise {@code owner}. */
        public final String tradeBy;
        public final int pendingApprovals;
        public final QuotaBrief quota;
        public final Long asOf;
        public final Spent spent;

        /**
         * Builds the AI status view. Several values come from sub-objects (trade, quota, spent),
         * each with its own fallback, so a sparse body still yields a full view.
         */
        private AiView(JsonObject j) {
            state = Json.str(j, "state", "unknown");
            reason = Json.str(j, "reason");
            staffReason = Json.str(j, "staffReason");
            until = Json.numOrNull(j, "until");
            JsonObject trade = Json.obj(j, "trade");
            tradeOn = Json.bool(trade, "on", false);
            tradeOff = Json.str(trade, "off");
            buy = Json.str(trade, "buy", "on");
            // Only the exact string bot gives bot; a missing by, or any other value, gives owner.
            tradeBy = "bot".equals(Json.str(trade, "by")) ? "bot" : "owner";
            // The count is truncated to int, the same as the other counters in this file.
            pendingApprovals = (int) Json.num(j, "pendingApprovals", 0);
            quota = QuotaBrief.read(Json.obj(j, "quota"));
            asOf = Json.numOrNull(j, "asOf");
            // spent is taken as a raw element, not through Json.obj, because Spent.read does its
            // own object check and returns null for a non-object value.
            spent = Spent.read(j.get("spent"));
        }

        public static AiView read(JsonObject j) {
            return j == null ? null : new AiView(j);
        }

        /** Off only because it is ready and has not been started. */
        public boolean waitsForStart() {
            return "off".equals(state) && "ready".equals(reason);
        }
    }

    /**
     * Spending totals. Both values are never negative once built, because the constructor clamps
     * them.
     */
    public static final class Spent {
        public final long total;
        public final long today;

        /**
         * Negative inputs are clamped to zero; for example, new Spent(-5, 3) holds total 0 and
         * today 3.
         */
        public Spent(long total, long today) {
            this.total = Math.max(0L, total);
            this.today = Math.max(0L, today);
        }

        /** Null unless the element is an object carrying {@code total} or {@code today}. */
        public static Spent read(JsonElement el) {
            if (el == null || !el.isJsonObject()) return null;
            JsonObject j = el.getAsJsonObject();
            Long total = Json.numOrNull(j, "total");
            Long today = Json.numOrNull(j, "today");
            // A node with neither key counts as absent. A node with only one key gets 0 for the
            // other; for example, {today: 3} gives total 0 and today 3.
            if (total == null && today == null) return null;
            return new Spent(total == null ? 0L : total, today == null ? 0L : today);
        }
    }

    public static final class QuotaBrief {
        public final int pct5;
        public final int pctWeek;
        public final Long w5hResetAt;
        public final long weekResetAt;
        public final Long exhaustedUntil;
        public final long giftsLeft;
        public final long boughtLeft;

        /**
         * The percentages are truncated to int. boughtLeft is clamped at zero, while giftsLeft is
         * passed through as read.
         */
        private QuotaBrief(JsonObject j) {
            pct5 = (int) Json.num(j, "pct5", 0);
            pctWeek = (int) Json.num(j, "pctWeek", 0);
            w5hResetAt = Json.numOrNull(j, "w5hResetAt");
            weekResetAt = Json.num(j, "weekResetAt", 0);
            exhaustedUntil = Json.numOrNull(j, "exhaustedUntil");
            giftsLeft = Json.num(j, "giftsLeft", 0);
            boughtLeft = Math.max(0L, Json.num(j, "boughtLeft", 0));
        }

        static QuotaBrief read(JsonObject j) {
            return j == null ? null : new QuotaBrief(j);
        }
    }

    /**
     * The full quota view, with the bought balance, two usage windows (w5h and week), gifts, a
     * promo and derived percentages.
     */
    public static final class QuotaView {
        public final long boughtRemaining;
        public final long w5hUsed;
        public final long w5hCap;
        public final Long w5hResetAt;
        public final long weekUsed;
        public final long weekCap;
        public final long weekResetAt;
        /** {remaining, expiresAt} pairs; expiresAt is 0 when absent. */
        public final List<long[]> gifts;
        public final Localized promoLabel;
        public final int promoPct;
        public final boolean frozen;
        public final long estReplies;
        public final int pct5;
        public final int pctWeek;
        public final long asOf;

        private QuotaView(JsonObject j) {
            // The bought node is optional; its remaining value is clamped so it is never below
            // zero.
            boughtRemaining = Math.max(0L, Json.num(Json.obj(j, "bought"), "remaining", 0));
            JsonObject w5h = Json.obj(j, "w5h");
            w5hUsed = Json.num(w5h, "used", 0);
            w5hCap = Json.num(w5h, "cap", 0);
            w5hResetAt = Json.numOrNull(w5h, "resetAt");
            JsonObject week = Json.obj(j, "week");
            weekUsed = Json.num(week, "used", 0);
            weekCap = Json.num(week, "cap", 0);
            weekResetAt = Json.num(week, "resetAt", 0);
            List<long[]> g = new ArrayList<>();
            // Each gift becomes a two-slot array; for example, {remaining: 40} with no expiresAt
            // gives {40, 0}.
            for (JsonObject gift : Json.objects(j, "gifts")) {
                Long exp = Json.numOrNull(gift, "expiresAt");
                g.add(new long[]{Json.num(gift, "remaining", 0), exp == null ? 0L : exp});
            }
            // Wrapped as unmodifiable so callers cannot change the gift list of a shared view.
            gifts = Collections.unmodifiableList(g);
            JsonObject promo = Json.obj(j, "promo");
            promoLabel = Localized.read(Json.obj(promo, "label"));
            promoPct = (int) Json.num(promo, "pct", 0);
            frozen = Json.bool(j, "frozen", false);
            estReplies = Json.num(j, "estReplies", 0);
            // the percentages fall back to used/cap when the body leaves them out
            pct5 = (int) Json.num(j, "pct5", w5hCap > 0 ? Math.min(100, w5hUsed * 100 / w5hCap) : 0);
            pctWeek = (int) Json.num(j, "pctWeek",
                    weekCap > 0 ? Math.min(100, weekUsed * 100 / weekCap) : 0);
            asOf = Json.num(j, "asOf", 0);
        }

        public static QuotaView read(JsonObject j) {
            return j == null ? null : new QuotaView(j);
        }

        /**
         * Sums slot 0 of every gift and ignores expiresAt, so gifts with {40, 0} and {10, 99} add
         * up to 50.
         */
        public long giftsLeft() {
            long left = 0;
            for (long[] gift : gifts) left += gift[0];
            return left;
        }
    }

    /**
     * One approval request: a deal, a handoff or an item confirmation, with the deal terms, the
     * item details and its lifecycle state.
     */
    public static final class Approval {
        public final String id;
        public final String acct;
        /** {@code deal}, {@code handoff} or {@code confirm_item}. */
        public final String kind;
        public final String order;
        public final String customKey;
        public final String customField;
        public final String side;
        public final String item;
        public final long qty;
        public final long price;
        public final String pay;
        public final String counterpart;
        public final List<String> why;
        public final String seenId;
        public final String seenName;
        public final List<String> seenLore;
        public final Long seenCmd;
        public final String seenModel;
        public final long createdAt;
        public final long expiresAt;
        public final String state;
        public final Long maxPrice;
        public final String closed;

        private Approval(JsonObject j) {
            id = Json.str(j, "id", "");
            acct = Json.str(j, "acct", "");
            String k = Json.str(j, "kind", "deal");
            // Unknown or missing kinds fold to deal, so handoff() and confirmItem() are true only
            // for those two exact strings.
            kind = "handoff".equals(k) || "confirm_item".equals(k) ? k : "deal";
            order = Json.str(j, "order");
            JsonObject custom = Json.obj(j, "custom");
            customKey = Json.str(custom, "k");
            customField = Json.str(custom, "field");
            JsonObject deal = Json.obj(j, "deal");
            // Any side other than the exact string sell, including a missing one, is treated as
            // buy.
            side = "sell".equals(Json.str(deal, "side")) ? "sell" : "buy";
            item = Json.str(deal, "item", "");
            // The quantity is at least 1 and the price at least 0; for example, qty 0 or -3
            // becomes 1, and price -10 becomes 0.
            qty = Math.max(1L, Json.num(deal, "qty", 1));
            price = Math.max(0L, Json.num(deal, "price", 0));
            pay = Json.str(deal, "pay", "money");
            counterpart = Json.str(j, "counterpart", "");
            // why and seenLore come straight from Json.strings and are not wrapped the way the
            // ConfigView lists are.
            why = Json.strings(j, "why");
            JsonObject seen = Json.obj(j, "seen");
            seenId = Json.str(seen, "id");
            seenName = Json.str(seen, "name");
            seenLore = Json.strings(seen, "lore");
            seenCmd = Json.numOrNull(seen, "cmd");
            seenModel = Json.str(seen, "model");
            createdAt = Json.num(j, "createdAt", 0);
            expiresAt = Json.num(j, "expiresAt", 0);
            state = Json.str(j, "state", "pending");
            maxPrice = Json.numOrNull(j, "maxPrice");
            closed = Json.str(j, "closed");
        }

        public boolean handoff() {
            return "handoff".equals(kind);
        }

        public boolean confirmItem() {
            return "confirm_item".equals(kind);
        }

        public boolean money() {
            return "money".equals(pay);
        }

        public static Approval read(JsonObject j) {
            // A node without an id string is rejected, so list drops it rather than keeping an
            // approval with an empty id.
            return j == null || Json.str(j, "id") == null ? null : new Approval(j);
        }

        /**
         * Keeps only the nodes read accepts, in source order. The result is a plain ArrayList, so
         * the caller may change it.
         */
        public static List<Approval> list(JsonObject j, String key) {
            List<Approval> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, key)) {
                Approval a = read(o);
                if (a != null) out.add(a);
            }
            return out;
        }

        /** Still pending and not yet expired at {@code now}. */
        public boolean pending(long now) {
            // Both checks must hold. An approval whose expiresAt equals now already counts as not
            // pending, and one with the fallback expiresAt of 0 is never pending for a positive
            // now.
            return "pending".equals(state) && expiresAt > now;
        }
    }

    /**
     * Movement settings for an account: a mode flag, a started flag, a slot limited to player or
     * host, and follow names filtered through MoveOp.
     */
    public static final class MovementFeatures {
        public final boolean mode;
        public final boolean on;
        public final String slot;
        public final String main;
        public final List<String> own;

        /**
         * own is kept as an unmodifiable view over the list that is passed in; read builds that
         * list fresh for each call.
         */
        MovementFeatures(boolean mode, boolean on, String slot, String main, List<String> own) {
            this.mode = mode;
            this.on = on;
            this.slot = slot;
            this.main = main;
            this.own = Collections.unmodifiableList(own);
        }

        static MovementFeatures read(JsonObject j) {
            if (j == null) return null;
            String slot = Json.str(j, "slot");
            JsonObject follow = Json.obj(j, "follow");
            String main = Json.str(follow, "main");
            List<String> own = new ArrayList<>();
            // Names are kept in the order they first appear, and repeats are dropped; for example,
            // [a, b, a] becomes [a, b] when both pass MoveOp.nameOk.
            for (String name : Json.strings(follow, "own")) {
                if (MoveOp.nameOk(name) && !own.contains(name)) own.add(name);
            }
            // names MoveOp would not accept are dropped here
            return new MovementFeatures(
                    "on".equals(Json.str(j, "mode", "off")),
                    Json.bool(j, "on", false),
                    "player".equals(slot) || "host".equals(slot) ? slot : null,
                    MoveOp.nameOk(main) ? main : null,
                    own);
        }
    }

    /**
     * The features an account exposes. The switch and panel helpers are the checks the UI uses to
     * decide what to draw and what may be opened.
     */
    public static final class AccountFeatures {
        public final String inventoryMode;
        public final boolean inventoryOn;
        public final boolean consoleKinds;
        public final boolean placeholders;
        public final boolean legacyRules;
        public final MovementFeatures movement;
        public final AutoFeature fishing;
        public final AutoFeature mining;

        AccountFeatures(String inventoryMode, boolean inventoryOn, boolean consoleKinds,
                        boolean placeholders, boolean legacyRules, MovementFeatures movement,
                        AutoFeature fishing, AutoFeature mining) {
            this.inventoryMode = inventoryMode;
            this.inventoryOn = inventoryOn;
            this.consoleKinds = consoleKinds;
            this.placeholders = placeholders;
            this.legacyRules = legacyRules;
            this.movement = movement;
            this.fishing = fishing;
            this.mining = mining;
        }

        /**
         * inventoryMode normalizes the inventory mode. movement, fishing and mining stay null when
         * their nodes are missing, and every helper below treats null as off.
         */
        static AccountFeatures read(JsonObject j) {
            JsonObject inv = Json.obj(j, "inventory");
            return new AccountFeatures(
                    inventoryMode(Json.str(inv, "mode", "off")),
                    Json.bool(inv, "on", false),
                    Json.bool(j, "consoleKinds", false),
                    Json.bool(j, "placeholders", false),
                    Json.bool(j, "legacyRules", false),
                    MovementFeatures.read(Json.obj(j, "movement")),
                    AutoFeature.read(Json.obj(j, "fishing")),
                    AutoFeature.read(Json.obj(j, "mining")));
        }

        /** The feature for {@code fishing} or {@code mining}; null for any other kind. */
        public AutoFeature auto(String k) {
            // The kind is matched exactly, so "Fishing" or null returns null, and callers such as
            // autoSwitch then answer false.
            if ("fishing".equals(k)) return fishing;
            if ("mining".equals(k)) return mining;
            return null;
        }

        /** May the switch be drawn at all. */
        public boolean autoSwitch(String k) {
            // autoSwitch only needs mode, while autoPanel also needs on. For example, mode on but
            // not started draws the switch but keeps the panel closed.
            AutoFeature a = auto(k);
            return a != null && a.mode;
        }

        /** May its panel be opened to be configured. */
        public boolean autoPanel(String k) {
            AutoFeature a = auto(k);
            return a != null && a.mode && a.on;
        }

        /**
         * Mirrors autoSwitch and autoPanel for movement: the switch needs mode, and the panel
         * needs mode and on.
         */
        public boolean movementSwitch() {
            return movement != null && movement.mode;
        }

        public boolean movementPanel() {
            return movement != null && movement.mode && movement.on;
        }

        /**
         * Feeds null into read, so every value comes from the fallbacks for a missing object.
         * Account uses this result when it has no host.
         */
        public static AccountFeatures none() {
            return read(null);
        }

        /** Shells may write inventory at all (view or full). */
        public boolean inventory() {
            // The check is against "off", which relies on inventoryMode having folded every
            // unknown value to one of view, full or off.
            return !"off".equals(inventoryMode);
        }

        /** Inventory mode is {@code full}. */
        public boolean inventoryMoves() {
            return "full".equals(inventoryMode);
        }
    }

    /**
     * One automation feature (fishing or mining): a mode flag, a started flag, an optional slot
     * and an optional limited message.
     */
    public static final class AutoFeature {
        public final boolean mode;
        public final boolean on;
        public final String slot;
        public final Localized limited;

        AutoFeature(boolean mode, boolean on, String slot, Localized limited) {
            this.mode = mode;
            this.on = on;
            this.slot = slot;
            this.limited = limited;
        }

        static AutoFeature read(JsonObject j) {
            if (j == null) return null;
            // mode is true only for the exact string on; a missing mode reads as off.
            boolean on = "on".equals(Json.str(j, "mode", "off"));
            String slot = Json.str(j, "slot");
            boolean started = Json.bool(j, "on", false);
            // A slot survives only while mode is on and only as player or host; in every other
            // case it becomes null.
            slot = on && ("player".equals(slot) || "host".equals(slot)) ? slot : null;
            // limited is read only while mode is on, so for an instance built by read, a non-null
            // limited implies that mode is on.
            return new AutoFeature(on, started,
                    slot,
                    on ? Localized.read(Json.obj(j, "limited")) : null);
        }

        /**
         * True when a limited message is present, or when the feature has not been started but
         * still carries a slot.
         */
        public boolean blocked() {
            return limited != null || (!on && slot != null);
        }
    }

    public static final class OfferFeatures {
        /** Whether the offer carried a features node at all. */
        public final boolean present;
        public final String inventory;
        public final boolean consoleKinds;
        public final boolean placeholders;
        public final List<String> placeholderCommands;
        public final boolean movement;
        public final boolean fishing;
        public final boolean mining;

        /**
         * The list passed in is wrapped unmodifiable. read always hands in a list it has just
         * built.
         */
        OfferFeatures(String inventory,
                      boolean consoleKinds, boolean placeholders,
                      List<String> placeholderCommands, boolean movement, boolean fishing,
                      boolean mining, boolean present) {
            this.present = present;
            this.inventory = inventory;
            this.consoleKinds = consoleKinds;
            this.placeholders = placeholders;
            this.placeholderCommands = Collections.unmodifiableList(placeholderCommands);
            this.movement = movement;
            this.fishing = fishing;
            this.mining = mining;
        }

        /**
         * Commands are trimmed, lower-cased under Locale.ROOT and de-duplicated in order; for
         * example, [" MSG", "msg", ""] becomes [msg]. The ROOT locale keeps lower-casing stable
         * whatever the device language is.
         */
        static OfferFeatures read(JsonObject j) {
            List<String> cmds = new ArrayList<>();
            for (String c : Json.strings(j, "placeholderCommands")) {
                String n = c.trim().toLowerCase(Locale.ROOT);
                if (!n.isEmpty() && !cmds.contains(n)) cmds.add(n);
            }
            // When nothing usable is left, the defaults are used, so an instance from read never
            // has an empty command list.
            if (cmds.isEmpty()) cmds.addAll(DEFAULT_PLACEHOLDER_COMMANDS);
            return new OfferFeatures(
                    inventoryMode(Json.str(j, "inventory", "off")),
                    Json.bool(j, "consoleKinds", false),
                    Json.bool(j, "placeholders", false),
                    cmds,
                    Json.bool(j, "movement", false),
                    Json.bool(j, "fishing", false),
                    Json.bool(j, "mining", false),
                    j != null);
        }

        /**
         * Runs read on null, so present is false and placeholderCommands holds the defaults.
         */
        public static OfferFeatures none() {
            return read(null);
        }
    }

    /** Used when the offer lists no {@code placeholderCommands}. */
    public static final List<String> DEFAULT_PLACEHOLDER_COMMANDS = Collections.unmodifiableList(
            Arrays.asList("msg", "m", "tell", "w", "whisper", "r", "reply", "pm"));

    /**
     * The sales offer. It holds the mode, maintenance text, sales switches, prices, stock, renewal
     * terms, limits, and the nested plus offer and features.
     */
    public static final class Offer {
        public final String mode;
        public final Localized maintenance;
        public final boolean salesNew;
        public final boolean salesRenewals;
        public final List<Price> prices;
        public final boolean soldOut;
        public final Long remaining;
        public final String topUpUrl;
        public final int renewalWindowDays;
        public final int graceDays;
        public final String recommendedVersion;
        public final Limits limits;
        public final OfferPlus plus;
        public final OfferFeatures features;

        /**
         * mode falls back to off, so a body without a mode makes available() false.
         */
        private Offer(JsonObject j) {
            mode = Json.str(j, "mode", "off");
            maintenance = Localized.read(Json.obj(j, "maintenanceMessage"));
            JsonObject sales = Json.obj(j, "sales");
            salesNew = Json.bool(sales, "newAccounts", false);
            salesRenewals = Json.bool(sales, "renewals", false);
            prices = Price.list(j, "prices");
            JsonObject stock = Json.obj(j, "stock");
            soldOut = Json.bool(stock, "soldOut", false);
            remaining = Json.numOrNull(stock, "remaining");
            topUpUrl = Json.str(j, "topUpUrl");
            renewalWindowDays = (int) Json.num(j, "renewalWindowDays", 0);
            graceDays = (int) Json.num(j, "graceDays", 0);
            recommendedVersion = Json.str(j, "recommendedVersion");
            // Limits is built directly even when the node is missing, so limits is never null and
            // falls back to each limit's own default.
            limits = new Limits(Json.obj(j, "limits"));
            plus = OfferPlus.read(Json.obj(j, "plus"));
            // OfferFeatures.read accepts null, so features is never null here either; its present
            // flag tells whether the node existed.
            features = OfferFeatures.read(Json.obj(j, "features"));
        }

        public static Offer read(JsonObject j) {
            return j == null ? null : new Offer(j);
        }

        /**
         * paused counts as available, so callers that need to tell the two apart must also check
         * paused().
         */
        public boolean available() {
            return "on".equals(mode) || "paused".equals(mode);
        }

        public boolean paused() {
            return "paused".equals(mode);
        }

        /** The month price, or the first one if none is a month price. */
        public Price month() {
            // Returns the first price whose plan is month. For example, with [week, month, year]
            // it returns the month entry, with [week, year] it returns week, and with no prices it
            // returns null.
            for (Price p : prices) {
                if ("month".equals(p.plan)) return p;
            }
            return prices.isEmpty() ? null : prices.get(0);
        }

        /** Does the plus offer publish {@code feature}. */
        public boolean plusFeature(String feature) {
            // A missing plus node means no feature is published.
            return plus != null && plus.features.contains(feature);
        }
    }

    public static final class OfferPlus {
        public final String mode;
        public final boolean sales;
        public final List<Price> prices;
        public final boolean soldOut;
        public final int refundWindowHours;
        public final int termsVersion;
        public final boolean anyServer;
        public final List<String> verifiedServers;
        public final PlusModel.Topup topup;
        /** Keys of the {@code features} node whose value is {@code true}. */
        public final Set<String> features;

        /**
         * mode falls back to on here, unlike Offer, whose fallback is off.
         */
        private OfferPlus(JsonObject j) {
            mode = Json.str(j, "mode", "on");
            sales = Json.bool(j, "sales", false);
            prices = Price.list(j, "prices");
            JsonObject stock = Json.obj(j, "stock");
            soldOut = Json.bool(stock, "soldOut", false);
            refundWindowHours = (int) Json.num(j, "refundWindowHours", 0);
            termsVersion = (int) Json.num(j, "termsVersion", 0);
            JsonObject servers = Json.obj(j, "servers");
            anyServer = Json.bool(servers, "any", false);
            // Only the verified server list is wrapped unmodifiable; prices comes from Price.list
            // as a plain list.
            verifiedServers = Collections.unmodifiableList(Json.strings(servers, "verified"));
            topup = PlusModel.Topup.read(Json.obj(j, "topup"));
            Set<String> f = new HashSet<>();
            JsonObject fo = Json.obj(j, "features");
            if (fo != null) {
                // Only JSON booleans that are true are collected; for example, {a: true, b: false,
                // c: "true"} yields {a}.
                for (Map.Entry<String, JsonElement> e : fo.entrySet()) {
                    if (e.getValue().isJsonPrimitive()
                            && e.getValue().getAsJsonPrimitive().isBoolean()
                            && e.getValue().getAsBoolean()) {
                        f.add(e.getKey());
                    }
                }
            }
            features = Collections.unmodifiableSet(f);
        }

        static OfferPlus read(JsonObject j) {
            return j == null ? null : new OfferPlus(j);
        }
    }

    /**
     * Numeric limits, each with its own fallback for when the node or the key is missing.
     */
    public static final class Limits {
        public final int perPlayerCap;
        public final int serverChangesPerHour;
        public final int maxCommandRows;
        public final int maxRules;
        public final int minIntervalSec;
        public final int minRuleCooldownSec;
        public final int chatCooldownSec;
        public final int consoleLinesPerMinute;
        public final int minDiscordAgeDays;

        /**
         * The values are truncated to int. The fallbacks are the numbers in each call; for
         * example, maxRules is 10 and minIntervalSec is 60 when absent.
         */
        Limits(JsonObject j) {
            perPlayerCap = (int) Json.num(j, "perPlayerCap", 10);
            serverChangesPerHour = (int) Json.num(j, "serverChangesPerHour", 6);
            maxCommandRows = (int) Json.num(j, "maxCommandRows", 20);
            maxRules = (int) Json.num(j, "maxRules", 10);
            minIntervalSec = (int) Json.num(j, "minIntervalSec", 60);
            minRuleCooldownSec = (int) Json.num(j, "minRuleCooldownSec", 10);
            chatCooldownSec = (int) Json.num(j, "chatCooldownSec", 0);
            consoleLinesPerMinute = (int) Json.num(j, "consoleLinesPerMinute", 20);
            minDiscordAgeDays = (int) Json.num(j, "minDiscordAgeDays", 0);
        }

        /**
         * Every limit takes its fallback, the same result as an Offer without a limits node.
         */
        public static Limits defaults() {
            return new Limits(null);
        }
    }

    public static final class Price {
        public final String plan;
        public final String priceTl;
        public final int days;

        Price(String plan, String priceTl, int days) {
            this.plan = plan;
            this.priceTl = priceTl;
            this.days = days;
        }

        /**
         * Entries missing either plan or priceTl are skipped without an error; days falls back to
         * 0.
         */
        static List<Price> list(JsonObject j, String key) {
            List<Price> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, key)) {
                String plan = Json.str(o, "plan");
                String tl = Json.str(o, "priceTl");
                if (plan == null || tl == null) continue;
                out.add(new Price(plan, tl, (int) Json.num(o, "days", 0)));
            }
            return out;
        }
    }

    /**
     * The account's configuration as served: feature toggles, the automation settings, the owner,
     * the anti-AFK timing, and the command and rule lists.
     */
    public static final class ConfigView {
        public final Boolean inventory;
        public final Boolean movement;
        public final AutoSettings.Fishing fishing;
        public final AutoSettings.Mining mining;
        public final String owner;
        public final boolean antiAfk;
        public final int delayMin;
        public final int delayMax;
        public final List<CommandView> commands;
        public final List<RuleView> rules;

        private ConfigView(JsonObject j) {
            // inventory and movement are tri-state: true, false, or null when the node or a
            // boolean enabled is missing.
            inventory = enabled(Json.obj(j, "inventory"));
            movement = enabled(Json.obj(j, "movement"));
            fishing = AutoSettings.Fishing.read(Json.obj(j, "fishing"));
            mining = AutoSettings.Mining.read(Json.obj(j, "mining"));
            owner = Json.str(j, "owner", "");
            JsonObject afk = Json.obj(j, "antiAfk");
            // Anti-AFK is on by default, with a delay range of 60 to 90 when the antiAfk node is
            // missing.
            antiAfk = Json.bool(afk, "enabled", true);
            delayMin = (int) Json.num(afk, "delayMin", 60);
            delayMax = (int) Json.num(afk, "delayMax", 90);
            List<CommandView> cs = new ArrayList<>();
            for (JsonObject o : Json.objects(j, "commands")) cs.add(new CommandView(o));
            commands = Collections.unmodifiableList(cs);
            List<RuleView> rs = new ArrayList<>();
            for (JsonObject o : Json.objects(j, "rules")) rs.add(new RuleView(o));
            rules = Collections.unmodifiableList(rs);
        }

        /**
         * Unlike most readers here, this does not check j for null, so Account always gets a
         * ConfigView even when its config node is absent.
         */
        static ConfigView read(JsonObject j) {
            return new ConfigView(j);
        }

        /** Null unless {@code enabled} is present as a boolean. */
        private static Boolean enabled(JsonObject o) {
            // A non-boolean enabled, such as "yes" or 1, gives null, the same result as a missing
            // key.
            if (o == null || !o.has("enabled")) return null;
            return o.get("enabled").isJsonPrimitive()
                    && o.getAsJsonPrimitive("enabled").isBoolean()
                    ? o.get("enabled").getAsBoolean() : null;
        }

        /** command/rule id -> fingerprint, for every secret payload that carries one. */
        public Map<String, String> fingerprints() {
            // Commands are scanned before rules, so when a rule shares an id with a command, the
            // rule's fingerprint replaces the command's in the map.
            Map<String, String> out = new HashMap<>();
            for (CommandView c : commands) {
                if (c.payload.secret && c.payload.fp != null) out.put(c.id, c.payload.fp);
            }
            for (RuleView r : rules) {
                if (r.reply.secret && r.reply.fp != null) out.put(r.id, r.reply.fp);
            }
            return out;
        }
    }

    public static final class CommandView {
        public final String id;
        public final boolean enabled;
        public final String on;
        public final int delay;
        public final int everyMin;
        public final int everyMax;
        public final List<String> at;
        public final PayloadView payload;
        public final boolean paused;
        public final String pausedCategory;

        /**
         * enabled falls back to true and on to join, so a bare command with only an id is active
         * and bound to join.
         */
        private CommandView(JsonObject j) {
            id = Json.str(j, "id", "");
            enabled = Json.bool(j, "enabled", true);
            on = Json.str(j, "on", "join");
            delay = (int) Json.num(j, "delay", 0);
            JsonObject every = Json.obj(j, "every");
            everyMin = (int) Json.num(every, "min", 0);
            everyMax = (int) Json.num(every, "max", 0);
            at = Json.strings(j, "at");
            // The payload fields are read from the command object itself, while a rule's reply is
            // a nested object.
            payload = PayloadView.read(j);
            JsonObject stop = Json.obj(j, "paused");
            // paused marks only that a paused node is present. Its category may still be null when
            // the node has no category.
            paused = stop != null;
            pausedCategory = Json.str(stop, "category");
        }
    }

    public static final class RuleView {
        public final String id;
        public final boolean enabled;
        public final String match;
        public final boolean regex;
        public final String from;
        public final boolean ownerOnly;
        public final int cooldown;
        public final PayloadView reply;
        public final boolean paused;
        public final String pausedCategory;

        /**
         * Fallbacks: a rule is enabled, matches the empty string literally, accepts any sender and
         * has a 60-second cooldown.
         */
        private RuleView(JsonObject j) {
            id = Json.str(j, "id", "");
            enabled = Json.bool(j, "enabled", true);
            match = Json.str(j, "match", "");
            regex = Json.bool(j, "regex", false);
            from = Json.str(j, "from", "any");
            ownerOnly = Json.bool(j, "ownerOnly", false);
            cooldown = (int) Json.num(j, "cooldown", 60);
            // When the reply node is missing, PayloadView.read receives null and builds the
            // payload from its fallbacks.
            reply = PayloadView.read(Json.obj(j, "reply"));
            JsonObject stop = Json.obj(j, "paused");
            paused = stop != null;
            pausedCategory = Json.str(stop, "category");
        }
    }

    /**
     * A payload as served: readable text, or for a secret payload a null {@link #text} with
     * only a preview and fingerprint.
     */
    public static final class PayloadView {
        public final boolean secret;
        public final String text;
        public final String preview;
        public final String fp;

        PayloadView(boolean secret, String text, String preview, String fp) {
            this.secret = secret;
            this.text = text;
            this.preview = preview;
            this.fp = fp;
        }

        /**
         * For a secret payload, text stays null even when the body carries one. A readable payload
         * with no text gets an empty string, never null.
         */
        static PayloadView read(JsonObject j) {
            boolean secret = Json.bool(j, "secret", false);
            return new PayloadView(secret, secret ? null : Json.str(j, "text", ""),
                    Json.str(j, "preview"), Json.str(j, "fp"));
        }
    }

    /**
     * One account as listed by the server. It keeps its source JSON so that a partial update can
     * be applied by reparsing a copy.
     */
    public static final class Account {
        /**
         * The object this account was parsed from; withLive and withAi deep-copy it instead of
         * changing it.
         */
        private final JsonObject mSource;

        public final String id;
        public final String name;
        public final CloudServer server;
        public final String version;
        public final String lang;
        public final String host;
        public final long createdAt;
        public final long expiresAt;
        public final boolean expired;
        public final long graceUntil;
        public final boolean renewalOpen;
        public final long renewalOpensAt;
        public final String desired;
        public final Hold hold;
        public final Live live;
        public final boolean everJoined;
        public final ConfigView config;
        public final long rev;
        public final int serverChangesUsed;
        public final int serverChangesLimit;
        public final Long serverChangesResetAt;
        public final boolean refundEligible;
        public final String refundOrderId;
        /** {@code plain} or {@code plus}. */
        public final String tier;
        public final Long plusUntil;
        public final AiView ai;
        public final Moderation moderation;
        public final AccountFeatures features;

        private Account(JsonObject j) {
            mSource = j;
            id = Json.str(j, "id", "");
            name = Json.str(j, "name", "");
            JsonObject srv = Json.obj(j, "server");
            // The server is always built; a missing server node gives an empty host and port 0.
            server = new CloudServer(Json.str(srv, "host", ""), (int) Json.num(srv, "port", 0));
            version = Json.str(j, "version", "auto");
            lang = Json.str(j, "lang", "tr");
            host = Json.str(j, "host");
            createdAt = Json.num(j, "createdAt", 0);
            expiresAt = Json.num(j, "expiresAt", 0);
            expired = Json.bool(j, "expired", false);
            graceUntil = Json.num(j, "graceUntil", 0);
            JsonObject renewal = Json.obj(j, "renewal");
            renewalOpen = Json.bool(renewal, "open", false);
            renewalOpensAt = Json.num(renewal, "opensAt", 0);
            desired = Json.str(j, "desired", "stop");
            hold = Hold.read(Json.obj(j, "hold"));
            // Live.read never returns null, so live always holds at least an unknown state.
            live = Live.read(Json.obj(j, "live"));
            everJoined = Json.bool(j, "everJoined", false);
            config = ConfigView.read(Json.obj(j, "config"));
            rev = Json.num(j, "rev", 0);
            JsonObject changes = Json.obj(j, "serverChanges");
            serverChangesUsed = (int) Json.num(changes, "used", 0);
            serverChangesLimit = (int) Json.num(changes, "limit", 0);
            serverChangesResetAt = Json.numOrNull(changes, "resetAt");
            JsonObject refund = Json.obj(j, "refund");
            refundEligible = Json.bool(refund, "eligible", false);
            refundOrderId = Json.str(refund, "orderId");
            tier = Json.str(j, "tier", "plain");
            plusUntil = Json.numOrNull(j, "plusUntil");
            ai = AiView.read(Json.obj(j, "ai"));
            moderation = Moderation.read(Json.obj(j, "moderation"));
            // without a host no features are read
            features = host == null ? AccountFeatures.none()
                    : AccountFeatures.read(Json.obj(j, "features"));
        }

        public static Account read(JsonObject j) {
            // A body without an id string is rejected; list relies on this to drop such nodes.
            return j == null || Json.str(j, "id") == null ? null : new Account(j);
        }

        /**
         * Skips the nodes read rejects and keeps the rest in source order, in a plain mutable
         * list.
         */
        public static List<Account> list(JsonObject j, String key) {
            List<Account> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, key)) {
                Account a = read(o);
                if (a != null) out.add(a);
            }
            return out;
        }

        public boolean plus() {
            return "plus".equals(tier);
        }

        /** A copy with only {@code live} replaced. */
        public Account withLive(JsonObject live) {
            // The deep copy leaves the original source, and so the existing Account, unchanged.
            // The new instance is fully reparsed, so derived values such as features are computed
            // again.
            JsonObject merged = mSource.deepCopy();
            merged.add("live", live);
            return new Account(merged);
        }

        /** A copy with only {@code ai} replaced. */
        public Account withAi(JsonObject ai) {
            // Same pattern as withLive: only the ai node of the copy is replaced before reparsing.
            JsonObject merged = mSource.deepCopy();
            merged.add("ai", ai);
            return new Account(merged);
        }
    }

    /**
     * Runtime status of the account: a state, the time since, a reason, an attempt counter and the
     * next retry time.
     */
    public static final class Live {
        public final String state;
        public final Long since;
        public final String reason;
        public final int attempt;
        public final Long retryAt;

        Live(String state, Long since, String reason, int attempt, Long retryAt) {
            this.state = state;
            this.since = since;
            this.reason = reason;
            this.attempt = attempt;
            this.retryAt = retryAt;
        }

        public static Live read(JsonObject j) {
            // With no live node, the state is unknown with attempt 0, so an Account never has a
            // null live.
            if (j == null) return new Live("unknown", null, null, 0, null);
            return new Live(
                    Json.str(j, "state", "unknown"),
                    Json.numOrNull(j, "since"),
                    Json.str(j, "reason"),
                    (int) Json.num(j, "attempt", 0),
                    Json.numOrNull(j, "retryAt"));
        }
    }

    /**
     * A hold on the account. It carries a kind, an optional end time, a reason in one of two
     * shapes, a start time, and descriptive fields.
     */
    public static final class Hold {
        public final String kind;
        public final Long until;
        /** The reason when it arrives as plain text. */
        public final String reason;
        /** The reason when it arrives as a {tr,en} object. */
        public final Localized blockedReason;
        public final long at;
        public final String mode;
        public final String cause;
        public final String row;
        public final String category;
        public final boolean auto;

        private Hold(JsonObject j) {
            kind = Json.str(j, "kind", "");
            until = Json.numOrNull(j, "until");
            // the reason is either a bare string or a {tr,en} object
            JsonElement r = j.get("reason");
            // A primitive reason (string, number or boolean) is kept as text through getAsString.
            // An object goes to blockedReason instead, and an array or a JSON null leaves both
            // fields null.
            reason = r != null && r.isJsonPrimitive() ? r.getAsString() : null;
            blockedReason = r != null && r.isJsonObject()
                    ? Localized.read(r.getAsJsonObject()) : null;
            // "at" falls back to "since"
            at = Json.num(j, "at", Json.num(j, "since", 0));
            mode = Json.str(j, "mode");
            cause = Json.str(j, "cause");
            row = Json.str(j, "row");
            category = Json.str(j, "category");
            auto = Json.bool(j, "auto", false);
        }

        /** Null when there is no hold or it has no kind. */
        static Hold read(JsonObject j) {
            if (j == null) return null;
            // A hold is recognized by its kind alone; a node with other fields but no kind counts
            // as no hold.
            if (Json.str(j, "kind") == null) return null;
            return new Hold(j);
        }
    }

    public static final class Me {
        public final String userId;
        public final String username;
        public final String displayName;
        public final int accountsCount;
        public final int accountsCap;
        public final boolean canBuy;
        public final String canBuyReason;
        /** Set when a {@code restricted} node is present. */
        public final boolean restricted;
        public final Long restrictedUntil;
        public final boolean linked;
        public final long now;

        /**
         * Each section (user, accounts, canBuy, restricted, link) is optional and read with its
         * own fallback.
         */
        private Me(JsonObject j) {
            JsonObject user = Json.obj(j, "user");
            userId = Json.str(user, "id", "");
            username = Json.str(user, "username", "");
            displayName = Json.str(user, "displayName");
            JsonObject accounts = Json.obj(j, "accounts");
            accountsCount = (int) Json.num(accounts, "count", 0);
            accountsCap = (int) Json.num(accounts, "cap", 0);
            JsonObject canBuyObj = Json.obj(j, "canBuy");
            canBuy = Json.bool(canBuyObj, "ok", false);
            canBuyReason = Json.str(canBuyObj, "reason");
            JsonObject limit = Json.obj(j, "restricted");
            // restricted and linked come from the presence of a node, not from a flag; for
            // example, an empty restricted object still sets restricted to true, with
            // restrictedUntil null.
            restricted = limit != null;
            restrictedUntil = Json.numOrNull(limit, "until");
            linked = Json.obj(j, "link") != null;
            now = Json.num(j, "now", 0);
        }

        public static Me read(JsonObject j) {
            // A body without a user object is treated as no session data at all.
            return j == null || Json.obj(j, "user") == null ? null : new Me(j);
        }
    }

    public static final class InboxThread {
        public final String name;
        public final long lastAt;
        public final String lastFrom;
        public final String lastText;
        public final int unread;
        public final String state;
        public final Long handoffUntil;

        /**
         * lastFrom falls back to them and state to active, so a sparse thread with unread lines
         * counts as waiting.
         */
        private InboxThread(JsonObject j) {
            name = Json.str(j, "name", "");
            lastAt = Json.num(j, "lastAt", 0);
            JsonObject last = Json.obj(j, "last");
            lastFrom = Json.str(last, "from", "them");
            lastText = Json.str(last, "text", "");
            unread = (int) Json.num(j, "unread", 0);
            state = Json.str(j, "state", "active");
            handoffUntil = Json.numOrNull(j, "handoffUntil");
        }

        /** Unread, not blocked, and the last line came from them. */
        public boolean waitsForAnswer() {
            // For example, unread 2 with lastFrom them and state active counts. The same thread
            // with state blocked, or with lastFrom set to any value other than them, does not.
            return unread > 0 && !"blocked".equals(state) && "them".equals(lastFrom);
        }

        /**
         * Counts the threads that pass waitsForAnswer; an empty list gives 0.
         */
        public static int waiting(List<InboxThread> threads) {
            int n = 0;
            for (InboxThread t : threads) {
                if (t.waitsForAnswer()) n++;
            }
            return n;
        }

        public static List<InboxThread> list(JsonObject j, String key) {
            List<InboxThread> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, key)) {
                // a node without a name is skipped
                if (Json.str(o, "name") != null) out.add(new InboxThread(o));
            }
            return out;
        }
    }

    /** One page of a thread; {@code next} points at the following page. */
    public static final class InboxPage {
        public final List<InboxLine> lines;
        public final Long handoffUntil;
        public final boolean canReply;
        public final String next;

        /**
         * next is null when the body has no next key; the comment above gives next as pointing at
         * the following page.
         */
        private InboxPage(JsonObject j) {
            lines = InboxLine.list(j, "lines");
            handoffUntil = Json.numOrNull(j, "handoffUntil");
            canReply = Json.bool(j, "canReply", false);
            next = Json.str(j, "next");
        }

        public static InboxPage read(JsonObject j) {
            // A null body becomes an empty object, so the constructor never receives null and the
            // page is always built.
            return new InboxPage(j == null ? new JsonObject() : j);
        }
    }

    public static final class InboxLine {
        public final long at;
        public final String from;
        public final String text;
        /** True when the line carries a {@code hidden} marker. */
        public final boolean hidden;

        public InboxLine(long at, String from, String text, boolean hidden) {
            this.at = at;
            this.from = from;
            this.text = text;
            this.hidden = hidden;
        }

        public static InboxLine read(JsonObject j) {
            if (j == null) return null;
            // hidden is only the presence of a hidden string; its content is not kept.
            return new InboxLine(Json.num(j, "at", 0), Json.str(j, "from", "them"),
                    Json.str(j, "text", ""), Json.str(j, "hidden") != null);
        }

        public static List<InboxLine> list(JsonObject j, String key) {
            List<InboxLine> out = new ArrayList<>();
            // Every object node becomes a line, because read only skips null.
            for (JsonObject o : Json.objects(j, key)) out.add(read(o));
            return out;
        }
    }

    public static final class NotifyPrefs {
        public final Map<String, Boolean> events;
        public final boolean quiet;
        public final String from;
        public final String to;

        /** The notification event keys this build knows. */
        public static final String[] EVENTS = {
                "stopped", "renewal", "expired", "found", "approval",
                "deal_done", "deal_failed",
                "quota_full", "quota_80", "gift_ending", "summary",
                "paused", "incident", "message", "weekly",
        };

        /**
         * The map is copied into a new LinkedHashMap before wrapping, so later changes to the
         * caller's map do not reach this instance, and the key order is kept.
         */
        public NotifyPrefs(Map<String, Boolean> events, boolean quiet, String from, String to) {
            this.events = Collections.unmodifiableMap(new LinkedHashMap<>(events));
            this.quiet = quiet;
            this.from = from;
            this.to = to;
        }

        /**
         * Only boolean event values are kept, in source order; for example, {message: true,
         * weekly: "no"} keeps only message.
         */
        public static NotifyPrefs read(JsonObject j) {
            Map<String, Boolean> ev = new LinkedHashMap<>();
            JsonObject events = Json.obj(j, "events");
            if (events != null) {
                for (Map.Entry<String, JsonElement> e : events.entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                        ev.put(e.getKey(), v.getAsBoolean());
                    }
                }
            }
            JsonObject q = Json.obj(j, "quiet");
            // The quiet hours fall back to enabled from 23:00 to 08:00 when the quiet node or its
            // keys are missing.
            return new NotifyPrefs(ev,
                    Json.bool(q, "enabled", true),
                    Json.str(q, "from", "23:00"),
                    Json.str(q, "to", "08:00"));
        }

        /**
         * An event missing from the map counts as off, including any EVENTS entry the server did
         * not send.
         */
        public boolean on(String event) {
            Boolean v = events.get(event);
            return v != null && v;
        }

        /**
         * Returns a new instance and leaves this one unchanged. Putting an existing key keeps its
         * position in the LinkedHashMap, so the order seen by toJson stays stable.
         */
        public NotifyPrefs with(String event, boolean value) {
            Map<String, Boolean> next = new LinkedHashMap<>(events);
            next.put(event, value);
            return new NotifyPrefs(next, quiet, from, to);
        }

        /**
         * The events map is passed on as it is; the constructor copies it again.
         */
        public NotifyPrefs withQuiet(boolean on, String from, String to) {
            return new NotifyPrefs(events, on, from, to);
        }

        /**
         * Writes the same events and quiet shape that read parses, so the result of toJson can be
         * read back into an equal set of values.
         */
        public JsonObject toJson() {
            JsonObject root = new JsonObject();
            JsonObject ev = new JsonObject();
            for (Map.Entry<String, Boolean> e : events.entrySet()) ev.addProperty(e.getKey(), e.getValue());
            root.add("events", ev);
            JsonObject q = new JsonObject();
            q.addProperty("enabled", quiet);
            q.addProperty("from", from);
            q.addProperty("to", to);
            root.add("quiet", q);
            return root;
        }
    }

    /**
     * The plus configuration document. It keeps its raw body so the with, after and withOrders
     * methods can each deep-copy it, change some nodes and reparse.
     */
    public static final class PlusDoc {
        private final JsonObject mRaw;
        public final JsonObject config;
        public final long aiRev;
        public final Spent spent;
        public final Judge intro;
        public final Judge status;
        public final PlusModel.Server server;
        public final PlusModel.Rules rules;
        public final Map<String, PlusModel.OrderView> orders;
        public final Long asOf;
        public final PlusModel.AdPreview adPreview;

        /**
         * mRaw is kept as given; every method that changes anything works on a deep copy of it, so
         * this instance's view never changes.
         */
        private PlusDoc(JsonObject raw) {
            mRaw = raw;
            JsonObject cfg = Json.obj(raw, "config");
            // config is never null; a missing node becomes an empty object, though read already
            // requires the node.
            config = cfg == null ? new JsonObject() : cfg;
            aiRev = Json.num(raw, "aiRev", 0);
            spent = Spent.read(raw.get("spent"));
            JsonObject judge = Json.obj(raw, "judge");
            intro = Judge.read(Json.obj(judge, "intro"));
            status = Judge.read(Json.obj(judge, "status"));
            server = PlusModel.Server.read(Json.obj(raw, "server"));
            rules = PlusModel.Rules.read(Json.obj(raw, "rules"));
            // Wrapped unmodifiable, so callers update orders through withOrders rather than
            // changing this map.
            orders = Collections.unmodifiableMap(PlusModel.OrderView.map(Json.obj(raw, "orders")));
            asOf = Json.numOrNull(raw, "asOf");
            adPreview = PlusModel.AdPreview.read(Json.obj(raw, "adPreview"));
        }

        /** Null unless the body carries a {@code config} object. */
        public static PlusDoc read(JsonObject j) {
            return j == null || Json.obj(j, "config") == null ? null : new PlusDoc(j);
        }

        public String profileName(String lang) {
            if (server.name == null) return null;
            return server.name.in(lang);
        }

        /**
         * Replaces only config and aiRev, plus judge when it is not null; adPreview and server
         * stay as they are.
         */
        public PlusDoc with(JsonObject config, long aiRev, JsonObject judge) {
            return with(config, aiRev, judge, null, null);
        }

        /** A copy with config and aiRev replaced, and judge, adPreview and server where given. */
        public PlusDoc with(JsonObject config, long aiRev, JsonObject judge, JsonObject adPreview,
                            JsonObject server) {
            // Each optional argument is applied only when it is not null, so passing null keeps
            // the current node instead of clearing it.
            JsonObject copy = mRaw.deepCopy();
            copy.add("config", config);
            copy.addProperty("aiRev", aiRev);
            if (judge != null) copy.add("judge", judge);
            if (adPreview != null) copy.add("adPreview", adPreview);
            if (server != null) copy.add("server", server);
            return new PlusDoc(copy);
        }

        public boolean waitsForStart() {
            // Reads the ready flag from the config object, which falls back to false when absent.
            return Json.bool(config, "ready", false);
        }

        /** This document with the non-null edit fields of {@code doc} laid over it. */
        public PlusDoc after(PlusDoc doc) {
            // Overlays the five edit keys of doc onto a copy of this body. For example, if doc has
            // config and aiRev but no judge, this document's judge is kept.
            JsonObject copy = mRaw.deepCopy();
            for (String key : new String[]{"config", "aiRev", "judge", "server", "adPreview"}) {
                JsonElement el = doc.mRaw.get(key);
                // A JSON null in doc is skipped, so it cannot clear a field here. Values are
                // deep-copied, so the two documents share no mutable nodes.
                if (el != null && !el.isJsonNull()) copy.add(key, el.deepCopy());
            }
            return new PlusDoc(copy);
        }

        /** A copy with the given orders written over, and {@code asOf} dropped. */
        public PlusDoc withOrders(Map<String, PlusModel.OrderView> views) {
            // The orders object is created when missing. Each given order replaces the whole entry
            // for its key, and keys not in views are left untouched.
            JsonObject copy = mRaw.deepCopy();
            JsonObject orders = Json.obj(copy, "orders");
            if (orders == null) {
                orders = new JsonObject();
                copy.add("orders", orders);
            }
            for (Map.Entry<String, PlusModel.OrderView> e : views.entrySet()) {
                PlusModel.OrderView v = e.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("status", v.status);
                o.addProperty("got", v.got);
                o.addProperty("at", v.at);
                // live is written only when it is non-null, so a null live leaves no live key in
                // the written entry.
                if (v.live != null) o.addProperty("live", v.live);
                orders.add(e.getKey(), o);
            }
            // asOf is removed from the copy, so the new document's asOf is null.
            copy.remove("asOf");
            return new PlusDoc(copy);
        }
    }

    public static final class Judge {
        public final String state;
        public final String reason;

        Judge(String state, String reason) {
            this.state = state;
            this.reason = reason;
        }

        static Judge read(JsonObject j) {
            // Built even for a missing node, with state ok and no reason, so intro and status on
            // PlusDoc are never null.
            return new Judge(Json.str(j, "state", "ok"), Json.str(j, "reason"));
        }
    }

    public static final class ItemSummary {
        public final String side;
        public final String item;
        public final String currency;
        public final int deals;
        public final long qty;
        public final long total;
        public final long avgUnit;
        public final long minUnit;
        public final long maxUnit;

        /**
         * One per-item deal summary. Missing numbers fall back to 0, side to buy, and item and
         * currency to empty strings.
         */
        private ItemSummary(JsonObject j) {
            side = Json.str(j, "side", "buy");
            item = Json.str(j, "item", "");
            currency = Json.str(j, "currency", "");
            deals = (int) Json.num(j, "deals", 0);
            qty = Json.num(j, "qty", 0);
            total = Json.num(j, "total", 0);
            avgUnit = Json.num(j, "avgUnit", 0);
            minUnit = Json.num(j, "minUnit", 0);
            maxUnit = Json.num(j, "maxUnit", 0);
        }

        public static List<ItemSummary> list(JsonObject j, String key) {
            List<ItemSummary> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, key)) out.add(new ItemSummary(o));
            return out;
        }
    }

    public static final class HistoryEntry {
        public final long aiRev;
        public final long at;
        public final String by;
        public final JsonObject config;

        /**
         * by falls back to player, and a missing config becomes an empty object so config is never
         * null.
         */
        private HistoryEntry(JsonObject j) {
            aiRev = Json.num(j, "aiRev", 0);
            at = Json.num(j, "at", 0);
            by = Json.str(j, "by", "player");
            JsonObject cfg = Json.obj(j, "config");
            config = cfg == null ? new JsonObject() : cfg;
        }

        public static List<HistoryEntry> list(JsonObject j, String key) {
            List<HistoryEntry> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, key)) out.add(new HistoryEntry(o));
            return out;
        }
    }

    public static final class WeeklyAccount {
        public final long weekFrom;
        public final long weekTo;
        public final String id;
        public final String name;
        public final long pms;
        public final long bought;
        public final long sold;
        public final long spent;
        public final long earned;
        public final long belowLimit;
        public final long aboveFloor;
        public final long blocked;
        public final int allowancePct;
        public final String currency;

        /**
         * The week bounds come from the envelope, not from each account node, so every entry of
         * one list shares them.
         */
        private WeeklyAccount(JsonObject j, long from, long to) {
            weekFrom = from;
            weekTo = to;
            id = Json.str(j, "id", "");
            name = Json.str(j, "name", "");
            pms = Json.num(j, "pms", 0);
            bought = Json.num(j, "bought", 0);
            sold = Json.num(j, "sold", 0);
            spent = Json.num(j, "spent", 0);
            earned = Json.num(j, "earned", 0);
            belowLimit = Json.num(j, "belowLimit", 0);
            aboveFloor = Json.num(j, "aboveFloor", 0);
            // the four blocked counters are summed into one
            JsonObject b = Json.obj(j, "blocked");
            // For example, blocked {scam: 2, fake: 1} sums to 3; any missing counter adds 0.
            blocked = Json.num(b, "scam", 0) + Json.num(b, "rmt", 0)
                    + Json.num(b, "unsafe", 0) + Json.num(b, "fake", 0);
            allowancePct = (int) Json.num(j, "allowancePct", 0);
            currency = Json.str(j, "currency");
        }

        public static List<WeeklyAccount> list(JsonObject j) {
            List<WeeklyAccount> out = new ArrayList<>();
            // from and to are read once from the top-level body and passed to each WeeklyAccount.
            long from = Json.num(j, "from", 0);
            long to = Json.num(j, "to", 0);
            for (JsonObject o : Json.objects(j, "accounts")) out.add(new WeeklyAccount(o, from, to));
            return out;
        }
    }

    public static final class Versions {
        public final List<Version> versions;
        public final String recommended;

        Versions(List<Version> versions, String recommended) {
            this.versions = versions;
            this.recommended = recommended;
        }

        public static Versions read(JsonObject j) {
            List<Version> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, "versions")) {
                String value = Json.str(o, "value");
                // Entries without a value are skipped, and label falls back to the value; for
                // example, {value: "1.20"} gets the label "1.20".
                if (value != null) out.add(new Version(value, Json.str(o, "label", value)));
            }
            return new Versions(Collections.unmodifiableList(out),
                    Json.str(j, "recommended"));
        }
    }

    public static final class Version {
        public final String value;
        public final String label;

        Version(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    public static final class LogPage {
        public final List<ConsoleLine> lines;
        public final String next;

        LogPage(List<ConsoleLine> lines, String next) {
            this.lines = lines;
            this.next = next;
        }

        public static LogPage read(JsonObject j) {
            // next is null on the last page, when the body has no next key.
            return new LogPage(ConsoleLine.list(j, "lines"), Json.str(j, "next"));
        }
    }

    public static final class ConsoleLine {
        public final long at;
        public final String text;
        public final String k;
        public final String c;
        public final String who;
        public final String go;

        /**
         * Builds a line without c, who or go.
         */
        public ConsoleLine(long at, String text, String k) {
            this(at, text, k, null, null, null);
        }

        public ConsoleLine(long at, String text, String k, String c, String who, String go) {
            this.at = at;
            this.text = text;
            this.k = k;
            this.c = c;
            this.who = who;
            this.go = go;
        }

        public static List<ConsoleLine> list(JsonObject j, String key) {
            List<ConsoleLine> out = new ArrayList<>();
            for (JsonObject o : Json.objects(j, key)) {
                // An empty c is stored as null, so callers only need to check for null.
                String c = Json.str(o, "c");
                String who = Json.str(o, "who");
                // only a valid player name is kept
                String player = who != null && !who.matches("^[A-Za-z0-9_]{1,16}$") ? null : who;
                // goto is kept only when it is exactly inventory; any other target becomes null.
                String go = Json.str(o, "goto");
                out.add(new ConsoleLine(Json.num(o, "at", 0), Json.str(o, "text", ""),
                        Json.str(o, "k", "n"), c != null && !c.isEmpty() ? c : null, player,
                        "inventory".equals(go) ? go : null));
            }
            return out;
        }
    }

    public static final class Localized {
        public final String tr;
        public final String en;

        Localized(String tr, String en) {
            this.tr = tr;
            this.en = en;
        }

        /** Null when absent or when both texts are blank. */
        static Localized read(JsonObject j) {
            if (j == null) return null;
            // Both texts are trimmed, and a missing language becomes an empty string, never null,
            // which in relies on.
            String tr = Json.str(j, "tr", "").trim();
            String en = Json.str(j, "en", "").trim();
            // For example, {tr: "  ", en: ""} gives null, while {tr: "", en: "Hi"} gives a
            // Localized with an empty tr.
            if (tr.isEmpty() && en.isEmpty()) return null;
            return new Localized(tr, en);
        }

        /** The text in {@code lang}, falling back to the other language when empty. */
        public String in(String lang) {
            // Only the exact code en selects English; any other lang, including null, selects tr
            // first. For example, in("de") on {tr: "", en: "Hi"} returns "Hi".
            if ("en".equals(lang)) {
                return en.isEmpty() ? tr : en;
            }
            return tr.isEmpty() ? en : tr;
        }
    }
}
