/*
 * Turns server JSON into read-only value holders for ad schedules, credit top-ups, server trade
 * settings, order picks, write and check results, receipts, audit entries, order status and server
 * limits. Each type is built through a static read, list or map method that fills missing keys
 * with defaults and clamps some numbers, so callers read fields directly. Pick, Written, Check,
 * AuditEntry, Topup and AdPreview readers can return null when their input or a required key is
 * absent. Server and Rules swap a null input for an empty object and still build. Lists filled
 * here are either wrapped unmodifiable or returned as new ArrayLists.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Protocol shapes parsed from server JSON. */
public final class PlusModel {
    /**
     * Cap that Server.maxDeal falls back to when the money object gives no maxDeal.
     */
    public static final long GENERIC_MAX_DEAL = 100_000_000L;

    private PlusModel() {}

    public static final class AdPreview {
        public final int floorMin, everyMin;
        /** Up to three non-empty lines. */
        public final List<String> lines;
        public final Long nextAt;
        public final Long warningAt;
        public final int warningEveryMin;
        public final boolean stoppedToday, namesPending;

        private AdPreview(JsonObject o) {
            // The floor is at least 30 minutes: a server value of 10 becomes 30, while 45 stays
            // 45.
            floorMin = (int) Math.max(30L, Json.num(o, "floorMin", 30L));
            // The interval can't drop below the floor: with floorMin 45 and everyMin 30 the result
            // is 45, and a missing everyMin takes floorMin.
            everyMin = (int) Math.max(floorMin, Json.num(o, "everyMin", floorMin));
            List<String> out = new ArrayList<>();
            // Empty strings are dropped before the count is checked, so ["", "a", "b", "c", "d"]
            // keeps a, b and c.
            for (String s : Json.strings(o, "lines")) if (!s.isEmpty() && out.size() < 3) out.add(s);
            lines = Collections.unmodifiableList(out);
            nextAt = Json.numOrNull(o, "nextAt");
            JsonObject warning = Json.obj(o, "warning");
            // Warning values come from a nested object; without it warningAt is null.
            warningAt = warning == null ? null : Json.numOrNull(warning, "at");
            // Without a warning object the warning interval reuses everyMin; a given value is
            // taken as sent, not raised to floorMin.
            warningEveryMin = warning == null ? everyMin : (int) Json.num(warning, "everyMin", everyMin);
            stoppedToday = Json.bool(o, "stoppedToday", false);
            namesPending = Json.bool(o, "namesPending", false);
        }

        /**
         * A null input gives a null preview rather than one built from defaults, so callers must
         * check for null.
         */
        public static AdPreview read(JsonObject o) { return o == null ? null : new AdPreview(o); }
    }

    public static final class Topup {
        public final boolean sales;
        /** Pairs of raw price text and credit count, both as strings. */
        public final List<String[]> packs;
        public final int refundWindowHours;
        public final long maxBalance;

        private Topup(JsonObject o) {
            sales = Json.bool(o, "sales", false);
            List<String[]> out = new ArrayList<>();
            for (JsonObject p : Json.objects(o, "packs")) {
                String price = Json.str(p, "priceTl");
                long credits = Json.num(p, "credits", 0L);
                // A pack is kept only with a price string and a positive credit count; credits are
                // then stored as decimal text next to the price.
                if (price != null && credits > 0) out.add(new String[] { price, Long.toString(credits) });
            }
            packs = Collections.unmodifiableList(out);
            // Defaults to 336 hours, which is 14 days, when the server omits it.
            refundWindowHours = (int) Json.num(o, "refundWindowHours", 336L);
            // Zero when the server sends no maxBalance.
            maxBalance = Json.num(o, "maxBalance", 0L);
        }

        static Topup read(JsonObject o) { return o == null ? null : new Topup(o); }
        /**
         * Needs both the sales flag and at least one pack that passed the filter in the
         * constructor.
         */
        public boolean selling() { return sales && !packs.isEmpty(); }
    }

    public static final class Server {
        public final String kind, mode, trade;
        public final CloudModel.Localized name, moneyLabel;
        public final boolean moneyFixed, on;
        public final long maxDeal;
        public final String currency, mc;
        /** Each entry: id, Turkish label and English label, falling back to the Turkish one and then the id. */
        public final List<String[]> ads;

        private Server(JsonObject o) {
            kind = Json.str(o, "kind", "generic");
            mode = Json.str(o, "mode", "generic");
            name = CloudModel.Localized.read(Json.obj(o, "name"));
            // Only the exact string "bot" is kept; any other value, or none, becomes "owner".
            trade = "bot".equals(Json.str(o, "trade")) ? "bot" : "owner";
            JsonObject money = Json.obj(o, "money");
            moneyLabel = CloudModel.Localized.read(Json.obj(money, "label"));
            moneyFixed = Json.bool(money, "fixed", false);
            // The cap is at least 1: zero or a negative value becomes 1, and a missing key gives
            // GENERIC_MAX_DEAL.
            maxDeal = Math.max(1L, Json.num(money, "maxDeal", GENERIC_MAX_DEAL));
            currency = Json.str(money, "currency", "");
            mc = Json.str(o, "mc");
            List<String[]> out = new ArrayList<>();
            for (JsonObject a : Json.objects(o, "ads")) {
                String id = Json.str(a, "id");
                // Ads without an id are skipped.
                if (id != null) out.add(new String[] { id, Json.str(a, "tr", id), Json.str(a, "en", Json.str(a, "tr", id)) });
            }
            ads = Collections.unmodifiableList(out);
            // A server counts as on unless the JSON sets on to false.
            on = Json.bool(o, "on", true);
        }

        /**
         * A null input is replaced by an empty object, so the result is a Server built from the
         * constructor's defaults rather than null.
         */
        public static Server read(JsonObject o) { return new Server(o == null ? new JsonObject() : o); }
        public boolean botTrades() { return "bot".equals(trade); }
        /**
         * True only when the server trades by bot and the resolved trade isn't "owner"; a null
         * resolvedTrade therefore counts as bot trading.
         */
        public boolean tradesItself(String resolvedTrade) { return botTrades() && !"owner".equals(resolvedTrade); }
    }

    public static final class Pick {
        /** Catalog reference; null for a custom request. */
        public final String ref;
        /**
         * Request object passed through as sent; it may be null.
         */
        public final JsonObject req;
        /** Custom item object; null for a catalog pick. */
        public final JsonObject custom;

        private Pick(String ref, JsonObject req, JsonObject custom) {
            this.ref = ref;
            this.req = req;
            this.custom = custom;
        }

        static Pick read(JsonObject o) {
            if (o == null) return null;
            String ref = Json.str(o, "ref");
            JsonObject custom = Json.obj(o, "custom");
            // A pick needs a catalog ref or a custom object; with neither it is null, and with
            // both it keeps both.
            if (ref == null && custom == null) return null;
            return new Pick(ref, Json.obj(o, "req"), custom);
        }

        /** Name from the custom object, if any. */
        public String customName() { return Json.str(custom, "name"); }
    }

    public static final class Written {
        public final JsonObject order, config;
        public final long aiRev;
        public final boolean deferred;
        public final JsonObject adPreview;

        Written(JsonObject order, JsonObject config, long aiRev, boolean deferred, JsonObject adPreview) {
            this.order = order;
            this.config = config;
            this.aiRev = aiRev;
            this.deferred = deferred;
            this.adPreview = adPreview;
        }

        /**
         * Config is required: without it the result is null even if an order is present. aiRev
         * defaults to 0 and deferred to false.
         */
        static Written read(JsonObject o) {
            JsonObject config = Json.obj(o, "config");
            return config == null ? null : new Written(Json.obj(o, "order"), config,
                    Json.num(o, "aiRev", 0L), Json.bool(o, "deferred", false), Json.obj(o, "adPreview"));
        }
    }

    public static final class Check {
        public final JsonObject draft;
        public final JsonArray questions;
        public final List<String> notes;
        public final int left;

        Check(JsonObject draft, JsonArray questions, List<String> notes, int left) {
            this.draft = draft;
            this.questions = questions;
            this.notes = notes;
            this.left = left;
        }

        /**
         * The draft is required; without it the result is null. The remaining count defaults to 0.
         */
        static Check read(JsonObject o) {
            JsonObject draft = Json.obj(o, "draft");
            return draft == null ? null : new Check(draft, Json.arr(o, "questions"),
                    Json.strings(o, "notes"), (int) Json.num(o, "left", 0L));
        }
    }

    public static final class ReceiptPage {
        public final List<Receipt> receipts;
        public final String next;

        ReceiptPage(List<Receipt> receipts, String next) {
            this.receipts = receipts;
            this.next = next;
        }
    }

    public static final class Receipt {
        public final long at, qty, price;
        public final String order, side, item, counterpart, currency, approval;
        public final String pay;
        public final boolean review;
        public final Long limit;

        private Receipt(JsonObject o) {
            at = Json.num(o, "at", 0L);
            order = Json.str(o, "order");
            // Only "sell" is kept; any other side, or none, becomes "buy".
            side = "sell".equals(Json.str(o, "side")) ? "sell" : "buy";
            item = Json.str(o, "item", "");
            // Quantity is at least 1 and price at least 0, so a price of -5 becomes 0.
            qty = Math.max(1L, Json.num(o, "qty", 1L));
            price = Math.max(0L, Json.num(o, "price", 0L));
            // Defaults to "money", which money() checks.
            pay = Json.str(o, "pay", "money");
            currency = Json.str(o, "currency");
            counterpart = Json.str(o, "counterpart", "");
            // Defaults to "auto" when the server sends no approval mode.
            approval = Json.str(o, "approval", "auto");
            review = Json.bool(o, "review", false);
            limit = Json.numOrNull(o, "limit");
        }

        public static List<Receipt> list(JsonObject o, String key) {
            List<Receipt> out = new ArrayList<>();
            // Rows with a missing or empty item are skipped. Other missing keys only take
            // defaults.
            for (JsonObject row : Json.objects(o, key)) if (!Json.str(row, "item", "").isEmpty()) out.add(new Receipt(row));
            return out;
        }

        public boolean money() { return "money".equals(pay); }
    }

    public static final class AuditPage {
        public final List<AuditEntry> items;
        public final boolean more;
        public final long from;

        public AuditPage(List<AuditEntry> items, boolean more, long from) {
            this.items = items;
            this.more = more;
            this.from = from;
        }

        static AuditPage read(JsonObject o) {
            // Entries lacking s or k are dropped by AuditEntry.list; more defaults to false and
            // from to 0.
            return new AuditPage(AuditEntry.list(o, "items"), Json.bool(o, "more", false), Json.num(o, "from", 0L));
        }
    }

    /** One raw audit entry; fields mirror the short JSON keys. */
    public static final class AuditEntry {
        /**
         * The raw object is kept, so keys that are not parsed into fields can still be read.
         */
        public final JsonObject json;
        public final long s, t;
        public final String k, w, o, i, u, r, x, a;
        public final Long q, p;
        public final boolean h;

        private AuditEntry(JsonObject json) {
            this.json = json;
            s = Json.num(json, "s", 0L);
            t = Json.num(json, "t", 0L);
            k = Json.str(json, "k", "");
            w = Json.str(json, "w");
            o = Json.str(json, "o");
            i = Json.str(json, "i");
            q = Json.numOrNull(json, "q");
            p = Json.numOrNull(json, "p");
            u = Json.str(json, "u");
            r = Json.str(json, "r");
            x = Json.str(json, "x");
            h = Json.bool(json, "h", false);
            a = Json.str(json, "a");
        }

        public static AuditEntry read(JsonObject o) {
            // An entry needs a numeric s and a string k; anything else is null, which list()
            // drops.
            return o == null || Json.numOrNull(o, "s") == null || Json.str(o, "k") == null ? null : new AuditEntry(o);
        }

        public static List<AuditEntry> list(JsonObject o, String key) {
            List<AuditEntry> out = new ArrayList<>();
            for (JsonObject row : Json.objects(o, key)) {
                AuditEntry entry = read(row);
                if (entry != null) out.add(entry);
            }
            return out;
        }

        /**
         * Integer division by one million drops the low six digits: s = 7_000_042 gives 7, so
         * entries with equal leading digits share a day value.
         */
        public long day() { return s / 1_000_000L; }

        /** Whether this entry belongs on the given tab; a null or unknown tab shows everything. */
        public boolean in(String tab) {
            // A null tab skips every check below.
            if (tab == null) return true;
            switch (tab) {
                case "deals":
                    // k can't be null here, because read() requires it and the constructor
                    // defaults it to an empty string.
                    switch (k) {
                        case "trade_start": case "found": case "ask_owner": case "owner_ok":
                        case "owner_no": case "owner_timeout": case "trade_done": case "trade_fail":
                        case "handoff": case "confirm_item": case "handoff_done": case "handoff_no":
                        case "offer": case "counter": case "agree": case "cancel":
                        case "order_done": case "order_expired": return true;
                        default: return false;
                    }
                // Only these three exact kinds appear under messages.
                case "messages": return k.equals("pm_in") || k.equals("reply") || k.equals("owner_msg");
                case "warnings":
                    switch (k) {
                        // trade_fail and cancel also match deals, so those entries appear on both
                        // tabs.
                        case "quota": case "gate": case "refuse": case "trade_fail":
                        case "paused": case "resumed": case "cancel": return true;
                        default: return false;
                    }
                default: return true;
            }
        }
    }

    public static final class OrderView {
        public final String status, live;
        public final long got, at;

        public OrderView(String status, long got, long at, String live) {
            this.status = status;
            // Negative counts and times are clamped to 0.
            this.got = Math.max(0L, got);
            this.at = Math.max(0L, at);
            this.live = live;
        }

        static OrderView read(JsonObject o) {
            // Status defaults to "looking"; live stays null when absent.
            return new OrderView(Json.str(o, "status", "looking"), Json.num(o, "got", 0L),
                    Json.num(o, "at", 0L), Json.str(o, "live"));
        }

        public static Map<String, OrderView> map(JsonObject o) {
            Map<String, OrderView> out = new LinkedHashMap<>();
            if (o != null) for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                // A LinkedHashMap keeps the server's key order. Values that are not objects are
                // skipped, and a null input gives an empty map.
                if (entry.getValue().isJsonObject()) out.put(entry.getKey(), read(entry.getValue().getAsJsonObject()));
            }
            return out;
        }
    }

    public static final class Rules {
        public final int orderMax, orderStore, customItemsMax, orderDaysDefault, orderDaysMax;
        public final int buyStacksPerDay, checksPerDay, friendsMax, noteMax, textMax;
        public final int approvalTimeoutMin, approvalTimeoutMax;
        public final boolean orders, audit, customItems, itemPay, currency, orderMenu;
        public final Integer checksLeft;

        private Rules(JsonObject o) {
            orderMax = (int) Json.num(o, "orderMax", 10L);
            orderStore = (int) Json.num(o, "orderStore", 20L);
            customItemsMax = (int) Json.num(o, "customItemsMax", 20L);
            orderDaysDefault = (int) Json.num(o, "orderDaysDefault", 14L);
            orderDaysMax = (int) Json.num(o, "orderDaysMax", 30L);
            buyStacksPerDay = (int) Json.num(o, "buyStacksPerDay", 1L);
            checksPerDay = (int) Json.num(o, "checksPerDay", 20L);
            Long left = Json.numOrNull(o, "checksLeft");
            // Stays null when absent, so callers can tell an unknown count from zero.
            checksLeft = left == null ? null : (int) left.longValue();
            friendsMax = (int) Json.num(o, "friendsMax", 50L);
            noteMax = (int) Json.num(o, "noteMax", 200L);
            textMax = (int) Json.num(o, "textMax", 200L);
            // The approvalTimeoutMin key holds a two-number array of minimum and maximum.
            JsonArray timeout = Json.arr(o, "approvalTimeoutMin");
            int timeoutMinimum = 1, timeoutMaximum = 60;
            // Used only when exactly two primitive values are present: [5, 30] gives 5 and 30, and
            // any other shape keeps 1 and 60.
            if (timeout.size() == 2 && timeout.get(0).isJsonPrimitive() && timeout.get(1).isJsonPrimitive()) {
                timeoutMinimum = timeout.get(0).getAsInt();
                timeoutMaximum = timeout.get(1).getAsInt();
            }
            approvalTimeoutMin = timeoutMinimum;
            approvalTimeoutMax = timeoutMaximum;
            JsonObject f = Json.obj(o, "features");
            // Feature flags: orders, audit and customItems default to on, while itemPay, currency
            // and orderMenu default to off.
            orders = Json.bool(f, "orders", true);
            audit = Json.bool(f, "audit", true);
            customItems = Json.bool(f, "customItems", true);
            itemPay = Json.bool(f, "itemPay", false);
            currency = Json.bool(f, "currency", false);
            orderMenu = Json.bool(f, "orderMenu", false);
        }

        /**
         * A null input becomes an empty object, so every limit and flag takes its constructor
         * default.
         */
        public static Rules read(JsonObject o) { return new Rules(o == null ? new JsonObject() : o); }
    }
}
