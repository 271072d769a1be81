/*
 * Turns audit entries into display rows. groups merges entries that share a w, compared
 * case-insensitively, into one Group. in, outcome, found and tradesSince then filter, summarise,
 * search and count those entries or groups. Rows come out in order of first appearance, and each
 * row keeps its entries in input order, so newest() and item() depend on how the caller ordered
 * the list.
 */
package gg.melnonix.mobile.cloud.plus;

import gg.melnonix.mobile.cloud.PlusModel;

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

/** Groups activity by person, never by kind. */
public final class ActivityRows {

    public static final String DEALS = "deals";
    public static final String MESSAGES = "messages";
    public static final String REFUSALS = "warnings";

    public interface Namer { String name(String item); }

    /**
     * key is "w:" plus the lowercased w, or "s" plus s for an entry with an empty w, in which case
     * who is null. entries is never empty, because groups adds an entry right after creating a
     * group.
     */
    public static final class Group {
        public final String key;
        public final String who;
        public final List<PlusModel.AuditEntry> entries;
        Group(String key, String who, List<PlusModel.AuditEntry> entries) {
            this.key = key; this.who = who; this.entries = entries;
        }
        public PlusModel.AuditEntry newest() { return entries.get(0); }
        /** The first item named in the group's entries. */
        public String item() {
            for (PlusModel.AuditEntry e : entries)
                if (e.i != null && !e.i.isEmpty()) return e.i;
            return null;
        }
    }

    private ActivityRows() {}

    private static Set<String> set(String... kinds) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(kinds)));
    }
    private static final Set<String> MESSAGE_KINDS =
            set("pm_in", "reply", "owner_msg");
    private static final Set<String> DEAL_KINDS = set(
            "offer", "counter", "agree", "ask_owner", "owner_ok", "owner_no",
            "owner_timeout", "trade_start", "trade_done", "trade_fail",
            "handoff", "handoff_done", "handoff_no", "cancel",
            "found", "confirm_item", "order_done", "order_expired", "menu_done", "menu_fail");
    private static final Set<String> REFUSAL_KINDS = set(
            "refuse", "gate", "cancel", "trade_fail", "owner_no", "owner_timeout",
            "handoff_no", "menu_fail");

    /**
     * A null or unrecognised filter passes every entry. Kinds such as cancel and trade_fail pass
     * both the deals and the warnings filters.
     */
    public static boolean in(String filter, PlusModel.AuditEntry entry) {
        if (filter == null) return true;
        switch (filter) {
            case MESSAGES: return MESSAGE_KINDS.contains(entry.k);
            case DEALS: return DEAL_KINDS.contains(entry.k);
            case REFUSALS: return REFUSAL_KINDS.contains(entry.k);
            default: return true;
        }
    }

    public static List<Group> groups(List<PlusModel.AuditEntry> entries) {
        Map<String, Group> byKey = new LinkedHashMap<>();
        List<Group> out = new ArrayList<>();
        for (PlusModel.AuditEntry entry : entries) {
            // Entries with a null or empty w are never merged, not even with each other.
            if (entry.w == null || entry.w.isEmpty()) {
                List<PlusModel.AuditEntry> one = new ArrayList<>();
                one.add(entry);
                out.add(new Group("s" + entry.s, null, one));
                continue;
            }
            // Lowercasing with Locale.ROOT merges "Ab" and "aB" into one row, whose who keeps the
            // first spelling seen.
            String key = "w:" + entry.w.toLowerCase(Locale.ROOT);
            Group group = byKey.get(key);
            if (group == null) {
                group = new Group(key, entry.w, new ArrayList<PlusModel.AuditEntry>());
                byKey.put(key, group);
                out.add(group);
            }
            group.entries.add(entry);
        }
        return out;
    }

    /** Rank of each kind when picking the entry that decides a grouped row; lower wins. */
    private static final Map<String, Integer> OUTCOME = new HashMap<>();
    static {
        // A kind's rank is its row index in this table: trade_done and menu_done are 0, counter
        // and offer share 15, and order_expired is 17. Kinds not listed, such as pm_in, have no
        // rank.
        String[][] rank = {
                {"trade_done", "menu_done"}, {"trade_fail", "menu_fail"},
                {"handoff_done"}, {"handoff_no"}, {"owner_ok"}, {"owner_no"},
                {"owner_timeout"}, {"handoff"}, {"ask_owner"}, {"confirm_item"},
                {"agree"}, {"gate"}, {"refuse"}, {"cancel"}, {"found"},
                {"counter", "offer"}, {"order_done"}, {"order_expired"}};
        for (int i = 0; i < rank.length; i++)
            for (String kind : rank[i]) OUTCOME.put(kind, i);
    }

    /**
     * The strict < keeps the earliest entry when ranks tie. For example, offer (15), agree (10)
     * and trade_done (0) yield trade_done. A group with only unranked kinds falls back to
     * newest().
     */
    public static PlusModel.AuditEntry outcome(Group group) {
        PlusModel.AuditEntry best = null;
        int bestRank = Integer.MAX_VALUE;
        for (PlusModel.AuditEntry entry : group.entries) {
            Integer rank = OUTCOME.get(entry.k);
            if (rank != null && rank < bestRank) { bestRank = rank; best = entry; }
        }
        return best != null ? best : group.newest();
    }

    /**
     * The query is trimmed, lowercased in the given locale and matched as a substring of who or of
     * the namer's name for each non-empty i. namer must return non-null, since its result is
     * lowercased directly.
     */
    public static boolean found(Group group, String query, Namer namer, Locale locale) {
        String q = query == null ? "" : query.trim().toLowerCase(locale);
        if (q.isEmpty()) return true;
        if (group.who != null && group.who.toLowerCase(locale).contains(q)) return true;
        for (PlusModel.AuditEntry entry : group.entries) {
            if (entry.i == null || entry.i.isEmpty()) continue;
            String name = namer.name(entry.i);
            if (name.toLowerCase(locale).contains(q)) return true;
        }
        return false;
    }

    /**
     * The since bound is inclusive, so an entry whose t equals since is counted.
     */
    public static int tradesSince(List<PlusModel.AuditEntry> entries, long since) {
        int n = 0;
        for (PlusModel.AuditEntry entry : entries)
            if (entry.t >= since
                    && ("trade_done".equals(entry.k)
                    || "handoff_done".equals(entry.k)))
                n++;
        return n;
    }
}
