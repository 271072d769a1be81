/*
 * Wraps a settings document held as one Gson JSON tree and exposes typed getters and setters over
 * its nested sections, such as persona, replies, discovery, trade, limits, who and schedule.
 * Getters read through the Json helper with fixed defaults. Setters write into the same private
 * tree and create a missing section object on first write. The tree is deep-copied on the way in
 * and on each document or list output, so callers do not share nodes with it. check walks the
 * current values and returns field:reason findings against bounds the caller passes in, and
 * parseAmount is a standalone parser for typed amounts.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.cloud.plus.PlusText;
import gg.melnonix.mobile.social.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Typed view of the PLUS settings document.
 *
 * The whole document is kept as one JSON tree and is available through {@link #toJson} for
 * transmission. Fields this class does not know about are preserved untouched.
 */
public final class PlusConfig {

    /**
     * Ninety days in seconds, 90 × 86,400 = 7,776,000; check refuses a pauseUntil further than
     * this past the given now.
     */
    public static final long PAUSE_MAX_SECONDS = 90L * 24 * 3600;
    /**
     * Caps that check compares with the window count, the blocked and friend list sizes and the
     * prefix, intro and status codepoint counts; going over adds a finding, and nothing is
     * trimmed.
     */
    public static final int WINDOWS_MAX = 7;
    public static final int TAG_MAX = 16;
    public static final int INTRO_MAX = 60;
    public static final int STATUS_MAX = 80;
    public static final int BLOCKED_MAX = 100;
    public static final int FRIENDS_MAX = 50;
    public static final int QTY_MAX = 9999;

    /**
     * Allowed values for the choice settings. The setters store any string, and only the authority
     * and pay getters narrow a stored value back to their list.
     */
    public static final String[] PRESETS = { "friendly", "brief", "polite", "playful" };
    public static final String[] STATUS_PRESETS = { "back_soon", "back_evening", "back_tomorrow", "weekend", "busy" };
    public static final String[] STYLES = { "patient", "balanced", "quick" };
    public static final String[] AUTHORITIES = { "reply", "ask", "deal" };
    public static final String[] PAYS = { "money", "items", "both" };
    /**
     * The only ad intervals, in minutes, that check accepts for discovery.adEveryMin; a missing
     * interval is not reported.
     */
    public static final int[] AD_EVERY = { 30, 45, 60, 120 };
    public static final int AD_EVERY_DEFAULT = 60;

    /**
     * Fallback text that tagText passes when no prefix text is stored.
     */
    public static final String TAG_DEFAULT = "[AFK+]";

    /**
     * Private tree owned by this instance. Getters read it and setters mutate it in place, while
     * the constructor, toJson, settingsJson and the order and custom item readers work on deep
     * copies.
     */
    private final JsonObject mDoc;

    public PlusConfig(JsonObject doc) {
        // Copies the argument so later edits by the caller to its own object do not leak in, and
        // setters here leave the caller's object unchanged.
        mDoc = doc.deepCopy();
    }

    /** Full copy of the document, unknown fields included. */
    public JsonObject toJson() { return mDoc.deepCopy(); }

    /** The settings-only part: everything except {@code orders} and {@code customItems}. */
    public JsonObject settingsJson() {
        // Strips orders and customItems from a copy, leaving mDoc intact; unknown top-level keys
        // stay in the result.
        JsonObject s = mDoc.deepCopy();
        s.remove("orders");
        s.remove("customItems");
        return s;
    }

    public PlusConfig copy() {
        // Passing mDoc directly is enough, because the constructor deep-copies it and the two
        // instances share no JSON nodes.
        return new PlusConfig(mDoc);
    }

    /** Whether both documents hold identical settings; orders and custom items are ignored. */
    public boolean same(PlusConfig other) {
        // Uses JsonObject equality on the stripped copies, so two documents that differ only in
        // orders or customItems count as the same.
        return settingsJson().equals(other.settingsJson());
    }

    // ── Internal helpers ────────────────────────────────────────────────────

    private JsonObject obj(String key) {
        // Get-or-create used by setters: when the lookup yields null, an empty object is attached
        // under key and returned, so the write lands in mDoc. Getters call Json.obj directly
        // instead, so reading never adds sections.
        JsonObject v = Json.obj(mDoc, key);
        if (v == null) { v = new JsonObject(); mDoc.add(key, v); }
        return v;
    }

    private static void setNullable(JsonObject o, String key, Long value) {
        // Null is written as an explicit JSON null rather than removing the key, so the key stays
        // present.
        if (value == null) o.add(key, JsonNull.INSTANCE);
        else o.addProperty(key, value);
    }

    /** Whether the element is a JSON number. */
    static boolean isNumber(JsonElement e) { return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber(); }

    // ── Top-level ───────────────────────────────────────────────────────────

    public boolean enabled() { return Json.bool(mDoc, "enabled", true); }
    /**
     * Unlike enabled, which reads as true when unset, ready reads as false, and this class has no
     * setter for it.
     */
    public boolean ready() { return Json.bool(mDoc, "ready", false); }
    public void setEnabled(boolean v) { mDoc.addProperty("enabled", v); }

    /** Empty when unset. */
    public String mode() { return Json.str(mDoc, "mode", ""); }

    /** Language code; defaults to {@code "auto"}. */
    public String lang() { return Json.str(mDoc, "lang", "auto"); }
    public void setLang(String v) { mDoc.addProperty("lang", v); }

    // ── Persona ─────────────────────────────────────────────────────────────

    public String preset() { return Json.str(Json.obj(mDoc, "persona"), "preset", "polite"); }
    public void setPreset(String v) { obj("persona").addProperty("preset", v); }

    public String intro() { return Json.str(Json.obj(mDoc, "persona"), "intro", ""); }
    public void setIntro(String v) { obj("persona").addProperty("intro", v); }

    public String status() { return Json.str(Json.obj(mDoc, "persona"), "status", ""); }
    /**
     * Writing free status text also nulls statusPreset, and setStatusPreset with a value blanks
     * status, so whichever setter ran last decides which of the two is in effect.
     */
    public void setStatus(String v) { JsonObject p = obj("persona"); p.addProperty("status", v); p.add("statusPreset", JsonNull.INSTANCE); }

    /** {@code null} when no preset is selected. */
    public String statusPreset() { return Json.str(Json.obj(mDoc, "persona"), "statusPreset"); }
    public void setStatusPreset(String v) {
        JsonObject p = obj("persona");
        // Clearing the preset leaves any status text untouched.
        if (v == null) p.add("statusPreset", JsonNull.INSTANCE);
        else { p.addProperty("statusPreset", v); p.addProperty("status", ""); }
    }

    public boolean smallTalk() { return Json.bool(Json.obj(mDoc, "persona"), "smallTalk", false); }
    public void setSmallTalk(boolean v) { obj("persona").addProperty("smallTalk", v); }

    public boolean playerTalk() { return Json.bool(Json.obj(mDoc, "persona"), "playerTalk", true); }
    public void setPlayerTalk(boolean v) { obj("persona").addProperty("playerTalk", v); }

    public boolean tagOn() { return Json.bool(Json.obj(Json.obj(mDoc, "persona"), "prefix"), "on", false); }
    public String tagText() { return Json.str(Json.obj(Json.obj(mDoc, "persona"), "prefix"), "text", TAG_DEFAULT); }
    /**
     * Replaces the whole prefix object, so any other keys stored under persona.prefix are dropped.
     */
    public void setTag(boolean on, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("on", on);
        p.addProperty("text", text);
        obj("persona").add("prefix", p);
    }

    // ── Replies ─────────────────────────────────────────────────────────────

    public String scope() { return Json.str(Json.obj(mDoc, "replies"), "scope", "trade"); }
    public void setScope(String v) { obj("replies").addProperty("scope", v); }

    public boolean away() { return Json.bool(Json.obj(mDoc, "replies"), "away", true); }
    public void setAway(boolean v) { obj("replies").addProperty("away", v); }

    /** 80 when the key is absent; {@code null} when it is present but not a number. */
    public Integer saveAt() {
        JsonObject r = Json.obj(mDoc, "replies");
        // has() is checked first so that an explicit null written by setSaveAt(null) reads back as
        // null rather than as the default 80.
        if (r == null || !r.has("saveAt")) return 80;
        Long v = Json.numOrNull(r, "saveAt");
        if (v == null) return null;
        return v.intValue();
    }
    public void setSaveAt(Integer v) {
        JsonObject r = obj("replies");
        if (v == null) r.add("saveAt", JsonNull.INSTANCE);
        else r.addProperty("saveAt", v);
    }

    // ── Discovery ───────────────────────────────────────────────────────────

    public boolean scanChat() { return Json.bool(Json.obj(mDoc, "discovery"), "scanChat", true); }
    public void setScanChat(boolean v) { obj("discovery").addProperty("scanChat", v); }

    public boolean proactivePm() { return Json.bool(Json.obj(mDoc, "discovery"), "proactivePm", true); }
    public void setProactivePm(boolean v) { obj("discovery").addProperty("proactivePm", v); }

    public boolean orderMenu() { return Json.bool(Json.obj(mDoc, "discovery"), "orderMenu", false); }
    /** Stores the flag when it is on or when {@code guild} is set; otherwise removes the key. */
    public void setOrderMenu(boolean v, boolean guild) {
        // With guild false, switching the menu off removes the key instead of storing false, and
        // the getter then reads its default false. No discovery section is created just to remove
        // a key.
        if (guild || v) obj("discovery").addProperty("orderMenu", v);
        else { JsonObject d = Json.obj(mDoc, "discovery"); if (d != null) d.remove("orderMenu"); }
    }

    public boolean ads() { return Json.bool(Json.obj(mDoc, "discovery"), "ads", false); }
    public void setAds(boolean v) { obj("discovery").addProperty("ads", v); }
    public Integer adEveryMin() {
        // check validates only a value that is present.
        Long v = Json.numOrNull(Json.obj(mDoc, "discovery"), "adEveryMin");
        return v == null ? null : v.intValue();
    }
    public void setAdEveryMin(int v) { obj("discovery").addProperty("adEveryMin", v); }

    // ── Summary ─────────────────────────────────────────────────────────────

    public String summaryAt() { return Json.str(mDoc, "summaryAt", "21:00"); }
    public void setSummaryAt(String v) { mDoc.addProperty("summaryAt", v); }

    // ── Trade ───────────────────────────────────────────────────────────────

    /** {@code null} when unset. */
    public String returnRow() { return Json.str(Json.obj(mDoc, "trade"), "returnRow"); }
    public void setReturnRow(String v) {
        JsonObject r = obj("trade");
        if (v == null) r.add("returnRow", JsonNull.INSTANCE);
        else r.addProperty("returnRow", v);
    }

    /** {@code null} when unset or cleared; {@link #currencySet} tells whether the key exists. */
    public String currency() { return Json.str(Json.obj(mDoc, "trade"), "currency"); }
    public void setCurrency(String v) {
        JsonObject r = obj("trade");
        if (v == null) r.add("currency", JsonNull.INSTANCE);
        else r.addProperty("currency", v);
    }
    /**
     * Distinguishes three states: key absent gives false; an explicit null from setCurrency(null)
     * gives true while currency() returns null; a stored string gives true. removeCurrency returns
     * to the absent state.
     */
    public boolean currencySet() { JsonObject r = Json.obj(mDoc, "trade"); return r != null && r.has("currency"); }
    public void removeCurrency() { JsonObject r = Json.obj(mDoc, "trade"); if (r != null) r.remove("currency"); }

    // ── Transactions ────────────────────────────────────────────────────────

    public String authority() {
        // Read-side normalising is case-sensitive: any stored value other than exactly reply or
        // deal, such as "Deal", reads as ask, while setAuthority stores the raw string.
        String v = Json.str(mDoc, "authority", "ask");
        return ("reply".equals(v) || "deal".equals(v)) ? v : "ask";
    }
    public void setAuthority(String v) { mDoc.addProperty("authority", v); }

    /**
     * Any side other than exactly "sell" maps to the buy key, so "SELL" or null reads and writes
     * allow.buy; both sides default to allowed.
     */
    public boolean allows(String side) { return Json.bool(Json.obj(mDoc, "allow"), "sell".equals(side) ? "sell" : "buy", true); }
    public void setAllows(String side, boolean v) { obj("allow").addProperty("sell".equals(side) ? "sell" : "buy", v); }

    public String pay() {
        // Same read-side narrowing as authority: anything but items or both reads as money.
        String v = Json.str(mDoc, "pay", "money");
        return ("items".equals(v) || "both".equals(v)) ? v : "money";
    }
    public void setPay(String v) { mDoc.addProperty("pay", v); }

    // ── Caller access ───────────────────────────────────────────────────────

    public String whoMode() {
        // Anything other than the literal "friends" reads as "all".
        return "friends".equals(Json.str(Json.obj(mDoc, "who"), "mode")) ? "friends" : "all";
    }
    public List<String> friends() { return Json.strings(Json.obj(mDoc, "who"), "friends"); }
    /**
     * Replaces the friends array wholesale with the list in its given order; mode is stored as
     * given, even though whoMode narrows it on read.
     */
    public void setWho(String mode, List<String> friends) {
        JsonObject w = obj("who");
        w.addProperty("mode", mode);
        JsonArray a = new JsonArray();
        for (String f : friends) a.add(f);
        w.add("friends", a);
    }

    public List<String> blocked() { return Json.strings(mDoc, "blocked"); }
    /**
     * Rebuilds blocked as a new array in list order; duplicate and invalid names are stored as
     * given and left for check to report.
     */
    public void setBlocked(List<String> names) {
        JsonArray a = new JsonArray();
        for (String n : names) a.add(n);
        mDoc.add("blocked", a);
    }

    // ── Money boundary ──────────────────────────────────────────────────────

    /** True when both the total budget and the per-deal cap are set. */
    public boolean canSpend() {
        // Both limits must read back as numbers; a key cleared through setLimit(key, null) counts
        // as unset.
        return limit("totalBudget") != null && limit("perDealMax") != null;
    }

    public Long limit(String key) { return Json.numOrNull(Json.obj(mDoc, "limits"), key); }
    /**
     * Passing null clears a limit through setNullable, keeping the key with a JSON null value.
     */
    public void setLimit(String key, Long value) { setNullable(obj("limits"), key, value); }

    public long balanceFloor() { return Json.num(Json.obj(mDoc, "limits"), "balanceFloor", 0); }
    /**
     * check compares this value with the caller's timeout bounds; the default 10 applies when the
     * key is unset.
     */
    public int approvalTimeoutMin() { return (int) Json.num(Json.obj(mDoc, "limits"), "approvalTimeoutMin", 10); }

    // ── Schedule ────────────────────────────────────────────────────────────

    public boolean scheduleOn() { return Json.bool(Json.obj(mDoc, "schedule"), "on", false); }
    public void setScheduleOn(boolean v) {
        // Adds an empty windows array when none exists, so a schedule written through this setter
        // carries both keys.
        JsonObject s = obj("schedule");
        s.addProperty("on", v);
        if (!s.has("windows")) s.add("windows", new JsonArray());
    }

    /** One schedule window: days numbered 1 to 7, times as {@code HH:MM} clock strings. */
    public static final class Window {
        /**
         * The list is stored as passed in, so days may be unsorted or repeated until setWindows
         * writes them.
         */
        public final List<Integer> days;
        public final String from;
        public final String to;
        public Window(List<Integer> days, String from, String to) {
            this.days = days; this.from = from; this.to = to;
        }
    }

    public List<Window> windows() {
        List<Window> out = new ArrayList<>();
        for (JsonObject w : Json.objects(Json.obj(mDoc, "schedule"), "windows")) {
            List<Integer> days = new ArrayList<>();
            // Non-numeric day entries are skipped, so [1, "x", 3] reads as [1, 3]; missing times
            // fall back to 18:00 and 23:00.
            for (JsonElement d : Json.arr(w, "days")) {
                if (d.isJsonPrimitive() && d.getAsJsonPrimitive().isNumber()) days.add(d.getAsInt());
            }
            out.add(new Window(days, Json.str(w, "from", "18:00"), Json.str(w, "to", "23:00")));
        }
        return out;
    }
    public void setWindows(List<Window> windows) {
        JsonArray a = new JsonArray();
        for (Window w : windows) {
            JsonObject o = new JsonObject();
            JsonArray days = new JsonArray();
            // The TreeSet sorts and removes repeats, e.g. days [5, 1, 5] are stored as [1, 5].
            List<Integer> sorted = new ArrayList<>(new java.util.TreeSet<>(w.days));
            for (int d : sorted) days.add(d);
            o.add("days", days);
            o.addProperty("from", w.from);
            o.addProperty("to", w.to);
            a.add(o);
        }
        JsonObject s = obj("schedule");
        // Keeps an existing on flag and adds false only when none exists, mirroring how
        // setScheduleOn adds windows.
        if (!s.has("on")) s.addProperty("on", false);
        s.add("windows", a);
    }

    /** {@code null} when absent or cleared; otherwise a timestamp in seconds. */
    public Long pauseUntil() { return Json.numOrNull(mDoc, "pauseUntil"); }
    public void setPauseUntil(Long v) { setNullable(mDoc, "pauseUntil", v); }

    // ── Orders ──────────────────────────────────────────────────────────────

    public List<JsonObject> orders() {
        List<JsonObject> out = new ArrayList<>();
        // Deep copies let callers edit the returned orders without changing the document.
        for (JsonObject o : Json.objects(mDoc, "orders")) out.add(o.deepCopy());
        return out;
    }

    /** One order by its {@code id}, or null. */
    public JsonObject order(String id) {
        for (JsonObject o : Json.objects(mDoc, "orders")) {
            // The first match wins when ids repeat; equals is called on id, so the argument must
            // be non-null.
            if (id.equals(Json.str(o, "id"))) return o.deepCopy();
        }
        return null;
    }

    // ── Custom items registry ───────────────────────────────────────────────

    public List<JsonObject> customItems() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : Json.objects(mDoc, "customItems")) out.add(o.deepCopy());
        return out;
    }

    public JsonObject customItem(String key) {
        for (JsonObject o : Json.objects(mDoc, "customItems")) {
            // Matches on the k field; the first match wins, and key must be non-null because
            // equals is called on it.
            if (key.equals(Json.str(o, "k"))) return o.deepCopy();
        }
        return null;
    }

    /**
     * A fresh random key for a new custom item – {@code c} plus four base-36 characters.
     * Retries until the key is free among the registry and the given set of keys already in use.
     */
    public String newCustomKey(java.util.Random rng, java.util.Set<String> usedInRequest) {
        // Seeds the taken set with the keys reserved in the current request plus every registry
        // key; an item without k contributes the empty string.
        java.util.Set<String> taken = new java.util.HashSet<>(usedInRequest);
        for (JsonObject it : Json.objects(mDoc, "customItems")) taken.add(Json.str(it, "k", ""));
        // Each try draws four of 36 characters, giving 36^4 = 1,679,616 possible keys such as
        // c7k2q; after 1000 taken keys in a row it gives up with IllegalStateException.
        for (int attempt = 0; attempt < 1000; attempt++) {
            StringBuilder sb = new StringBuilder("c");
            for (int i = 0; i < 4; i++) sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(rng.nextInt(36)));
            String key = sb.toString();
            if (!taken.contains(key)) return key;
        }
        throw new IllegalStateException("no free custom item key");
    }

    // ── Limit preflight ─────────────────────────────────────────────────────

    /** One validation finding, printed as {@code field:reason}. */
    public static final class Problem {
        public final String field;
        public final String reason;
        /**
         * Package-private constructor, so findings are created only within this package.
         */
        Problem(String field, String reason) { this.field = field; this.reason = reason; }
        @Override public String toString() { return field + ":" + reason; }
    }

    /**
     * Every validation finding for this document. The caps and the balance floor are checked
     * against {@code maxPve}.
     *
     * @param timeoutMin lowest allowed approval timeout in minutes
     * @param timeoutMax highest allowed approval timeout in minutes
     * @param now current time in seconds, used to bound {@code pauseUntil}
     */
    public List<Problem> check(long maxPve, int timeoutMin, int timeoutMax, long now) {
        // Findings accumulate and nothing stops early, so one call reports every problem; an empty
        // list means the document passed.
        List<Problem> out = new ArrayList<>();
        Long perDeal = limit("perDealMax");
        Long approval = limit("approvalAbove");
        // Each of these limits may be unset, and only a present value is range-checked: with
        // maxPve 1000, a perDealMax of 0 or 1001 gives limits.perDealMax:range.
        String[] required = { "perDealMax", "dailySpendMax", "totalBudget", "approvalAbove", "newCounterpartApprovalAbove" };
        for (String key : required) {
            Long v = limit(key);
            if (v != null && (v < 1L || v > maxPve)) out.add(new Problem("limits." + key, "range"));
        }
        // Cross-field rule, checked only when both are set: approvalAbove 600 over perDealMax 500
        // reports limits.approvalAbove:limits.
        if (perDeal != null && approval != null && approval > perDeal)
            out.add(new Problem("limits.approvalAbove", "limits"));
        // The floor defaults to 0, which passes; its upper bound is also maxPve.
        if (balanceFloor() < 0L || balanceFloor() > maxPve)
            out.add(new Problem("limits.balanceFloor", "range"));
        int timeout = approvalTimeoutMin();
        if (timeout < timeoutMin || timeout > timeoutMax)
            out.add(new Problem("limits.approvalTimeoutMin", "range"));

        List<String> blocked = blocked();
        // An overlong list is reported once, and its entries are still checked one by one.
        if (blocked.size() > BLOCKED_MAX) out.add(new Problem("blocked", "limit"));
        java.util.Set<String> seenBlocked = new java.util.HashSet<>();
        for (int i = 0; i < blocked.size(); ++i) {
            String name = blocked.get(i);
            // Duplicates are found after Locale.ROOT lower-casing, so Bob after bob is reported at
            // the later index; an invalid name short-circuits and is not recorded as seen.
            if (!CloudEdit.isGameName(name) || !seenBlocked.add(name.toLowerCase(Locale.ROOT)))
                out.add(new Problem("blocked[" + i + "]", "name"));
        }

        List<String> friends = friends();
        if (friends.size() > FRIENDS_MAX) out.add(new Problem("who.friends", "limit"));
        java.util.Set<String> seenFriends = new java.util.HashSet<>();
        for (int i = 0; i < friends.size(); ++i) {
            String name = friends.get(i);
            String folded = name.toLowerCase(Locale.ROOT);
            // A friend who also appears in blocked, compared after folding, gets reason blocked;
            // an invalid or repeated name gets reason name instead, never both.
            if (!CloudEdit.isGameName(name) || !seenFriends.add(folded))
                out.add(new Problem("who.friends[" + i + "]", "name"));
            else if (seenBlocked.contains(folded))
                out.add(new Problem("who.friends[" + i + "]", "blocked"));
        }
        // Lengths count codepoints, not UTF-16 units, so an emoji counts as one character.
        if (intro().codePointCount(0, intro().length()) > INTRO_MAX)
            out.add(new Problem("persona.intro", "text"));
        if (status().codePointCount(0, status().length()) > STATUS_MAX)
            out.add(new Problem("persona.status", "text"));
        // The prefix is trimmed before counting, so blank text with the tag on is reported as
        // empty; with the tag off, empty text passes, but text over 16 codepoints still fails.
        String prefix = tagText().trim();
        int prefixLen = prefix.codePointCount(0, prefix.length());
        if (tagOn() && prefixLen == 0) out.add(new Problem("persona.prefix.text", "empty"));
        else if (prefixLen > TAG_MAX) out.add(new Problem("persona.prefix.text", "length"));
        String currency = currency();
        // Only a stored non-null currency is checked, and any non-null result from
        // PlusText.checkCurrency counts as a failure.
        if (currency != null && PlusText.checkCurrency(currency) != null)
            out.add(new Problem("trade.currency", "text"));

        Integer adEvery = adEveryMin();
        if (adEvery != null) {
            boolean valid = false;
            // Scans the four allowed intervals, e.g. 90 matches none of 30, 45, 60 or 120 and is
            // reported.
            for (int allowed : AD_EVERY) if (adEvery == allowed) valid = true;
            if (!valid) out.add(new Problem("discovery.adEveryMin", "range"));
        }

        List<Window> windows = windows();
        if (windows.size() > WINDOWS_MAX) out.add(new Problem("schedule.windows", "range"));
        // An enabled schedule needs at least one window; this rule and the count cap both report
        // under the same field.
        if (scheduleOn() && windows.isEmpty()) out.add(new Problem("schedule.windows", "range"));
        for (int i = 0; i < windows.size(); ++i) {
            Window w = windows.get(i);
            java.util.Set<Integer> unique = new java.util.HashSet<>(w.days);
            // Days must be non-empty, without repeats and each in 1..7, so [1, 1] or [0, 3] fail;
            // all day faults in one window share a single finding.
            boolean daysOk = !w.days.isEmpty() && unique.size() == w.days.size();
            for (int day : w.days) if (day < 1 || day > 7) daysOk = false;
            if (!daysOk) out.add(new Problem("schedule.windows[" + i + "].days", "range"));
            // Each end must pass CloudEdit.isClock. from and to are not compared with each other,
            // so a window that crosses midnight is accepted.
            if (!CloudEdit.isClock(w.from) || !CloudEdit.isClock(w.to))
                out.add(new Problem("schedule.windows[" + i + "]", "range"));
        }
        Long until = pauseUntil();
        // Only the upper bound is enforced: with now at 1000, a pauseUntil above 1000 + 7,776,000
        // fails, while a time in the past passes.
        if (until != null && until > now + PAUSE_MAX_SECONDS)
            out.add(new Problem("pauseUntil", "range"));
        return out;
    }

    // ── Amount parsing ──────────────────────────────────────────────────────

    /**
     * Parse one amount: a plain number, or a decimal with a thousand ({@code k}, {@code bin})
     * or million ({@code m}, {@code milyon}) suffix. {@code null} for anything else; values
     * below 1 or at or above 10^12 are refused.
     */
    public static Long parseAmount(String s) {
        if (s == null) return null;
        // Spaces are removed anywhere and case is folded, so "1 5 K" becomes 15k.
        String t = s.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (t.isEmpty()) return null;

        long mult;
        // The suffix sets the multiplier and is cut off; text with no recognised suffix keeps
        // multiplier 1.
        if (t.endsWith("bin")) { t = t.substring(0, t.length() - 3); mult = 1000L; }
        else if (t.endsWith("milyon")) { t = t.substring(0, t.length() - 6); mult = 1000000L; }
        else if (t.endsWith("k")) { t = t.substring(0, t.length() - 1); mult = 1000L; }
        else if (t.endsWith("m")) { t = t.substring(0, t.length() - 1); mult = 1000000L; }
        else mult = 1L;

        if (mult > 1L) {
            String num = t.replace(',', '.');
            // Suffixed amounts accept a comma or dot decimal with one to three digits, e.g. 1,5k
            // becomes 1.5 × 1000 = 1500, while 1.2345k or a bare k returns null.
            if (!num.matches("^\\d+(\\.\\d{1,3})?$")) return null;
            double value = Double.parseDouble(num) * mult;
            // Bounds apply to the scaled value: 0.001k gives 1.0 and passes, and 0k gives 0 and is
            // refused.
            if (value < 1.0 || value >= 1e12) return null;
            return Math.round(value);
        }
        // Without a suffix, dots and commas are treated as thousand separators and dropped, so
        // 1.234.567 and 1,234,567 both give 1234567, and 1.5 gives 15.
        String plain = t.replace(".", "").replace(",", "");
        // At most 12 digits keeps the value below 10^12 and inside long range; 0 or 000 parses to
        // zero and returns null.
        if (!plain.matches("^\\d{1,12}$")) return null;
        long value = Long.parseLong(plain);
        return value < 1L ? null : value;
    }
}
