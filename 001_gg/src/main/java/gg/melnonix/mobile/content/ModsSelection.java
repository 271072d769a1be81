package gg.melnonix.mobile.content;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mod selection helpers: the on/off choices a pack makes, which of them differ
 * from the baseline, and what switching a mod on or off brings in or takes out.
 *
 * <p>Library items are never selectable on their own.
 */
public final class ModsSelection {

    private ModsSelection() {
    }

    /** The selectable items, keyed by id, in list order. Library entries are skipped. */
    public static Map<String, Boolean> choicesOf(List<ItemResolver.ItemStatus> projects) {
        return choicesOf(projects, false);
    }

    /**
     * The same view; with {@code ownSwitches}, a held-off item still reads as
     * selected when it is selected.
     */
    public static Map<String, Boolean> choicesOf(List<ItemResolver.ItemStatus> projects, boolean ownSwitches) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (ItemResolver.ItemStatus it : projects) {
            if (!it.library) {
                // Keeps list order. With a duplicate id, the later value wins but the key keeps
                // its first position.
                out.put(it.id, baseline(it, ownSwitches));
            }
        }
        return out;
    }

    /** Selected, and not held off unless {@code ownSwitches} is set. */
    public static boolean baseline(ItemResolver.ItemStatus it, boolean ownSwitches) {
        // Example: selected and held off gives false, unless ownSwitches is set, which gives true.
        // Not selected is always false.
        return it.selected && (ownSwitches || !it.heldOff);
    }

    /** The switched-on items together with everything they require, transitively. */
    public static Set<String> enabledSet(PackManifest cat, Map<String, Boolean> choices) {
        Set<String> enabled = new HashSet<>();
        for (PackManifest.PackItem p : cat.projects.items) {
            // An absent or null choice counts as off. Libraries are never roots, but they still
            // enter the set through requires.
            if (!p.library && Boolean.TRUE.equals(choices.get(p.id))) visit(cat, p.id, enabled);
        }
        return enabled;
    }

    /** {@code key} with everything {@code key} needs. Ids already in the set are not revisited, so cycles terminate. */
    private static void visit(PackManifest cat, String key, Set<String> out) {
        // The membership check comes before the lookup, so a cycle like a->b->a stops at the
        // second visit.
        if (out.contains(key)) return;
        PackManifest.PackItem it = cat.projects.item(key);
        // Ids not in the manifest are neither added nor followed.
        if (it == null) return;
        out.add(key);
        for (String r : it.requires) visit(cat, r, out);
    }

    /**
     * The items in {@code enabled}, other than {@code id} itself, that directly
     * require {@code id}.
     */
    public static List<PackManifest.PackItem> neededBy(PackManifest cat, Set<String> enabled, String id) {
        List<PackManifest.PackItem> out = new ArrayList<>();
        for (PackManifest.PackItem p : cat.projects.items) {
            // Skipping id itself keeps an item that lists itself in requires out of its own
            // result.
            if (!p.id.equals(id) && enabled.contains(p.id) && p.requires.contains(id)) out.add(p);
        }
        return out;
    }

    /**
     * The items {@code id} requires, transitively, that are not already in
     * {@code enabled}.
     */
    public static List<PackManifest.PackItem> bringsAlong(PackManifest cat, String id, Set<String> enabled) {
        List<PackManifest.PackItem> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Seeding seen with id keeps a cycle from listing id among its own dependencies.
        seen.add(id);
        collect(cat, id, enabled, seen, out);
        return out;
    }

    private static void collect(PackManifest cat, String key, Set<String> enabled, Set<String> seen,
                                List<PackManifest.PackItem> out) {
        PackManifest.PackItem it = cat.projects.item(key);
        if (it == null) return;
        for (String r : it.requires) {
            // Each requirement is handled once, even when several items share it.
            if (!seen.add(r)) continue;
            PackManifest.PackItem dep = cat.projects.item(r);
            // An already-on item is not listed, but what it requires is still
            // collected: it may need one that is off.
            if (dep != null && !enabled.contains(r)) out.add(dep);
            // Recursion also runs through already-on items. An unknown id returns at once from
            // collect.
            collect(cat, r, enabled, seen, out);
        }
    }

    /**
     * The choices that differ from the baseline, plus the ids to revert; null
     * when there is nothing.
     */
    public static PackSelection pending(List<ItemResolver.ItemStatus> projects, Map<String, Boolean> choices,
                                        Set<String> noLongerRecommended) {
        return pending(projects, choices, noLongerRecommended, false);
    }

    public static PackSelection pending(List<ItemResolver.ItemStatus> projects, Map<String, Boolean> choices,
                                        Set<String> noLongerRecommended, boolean ownSwitches) {
        PackSelection diff = new PackSelection();
        for (ItemResolver.ItemStatus it : projects) {
            if (it.library) continue;      // libraries are not selectable
            Boolean want = choices.get(it.id);
            // want is unboxed for the comparison against the boolean, so values are compared, not
            // references. The null check comes first to avoid an unboxing NullPointerException.
            if (want != null && want != baseline(it, ownSwitches)) diff.items.put(it.id, want);
        }
        if (noLongerRecommended != null) diff.revert.addAll(noLongerRecommended);
        // Null rather than an empty selection; switchesOn and touches both accept null.
        return diff.isEmpty() ? null : diff;
    }

    /** Does any pending switch turn on an item in {@code withheld}? */
    public static boolean switchesOn(PackSelection pending, Set<String> withheld) {
        if (pending == null) return false;
        for (Map.Entry<String, Boolean> e : pending.items.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue()) && withheld.contains(e.getKey())) return true;
        }
        return false;
    }

    /** Does any pending switch name an item in {@code enabled}? */
    public static boolean touches(PackSelection pending, Set<String> enabled) {
        if (pending == null) return false;
        for (String id : pending.items.keySet()) {
            if (enabled.contains(id)) return true;
        }
        return false;
    }

    /** The plan's totals: added, updated, removed. */
    public static int[] totals(PackSyncPlanner.Summary s) {
        return new int[] {s.added.total(), s.updated.total(), s.removed.total()};
    }

    /** Per group (added, updated, removed): mods, resource and shader packs in [0]; configs and other files in [1]. */
    public static int[][] barCounts(PackSyncPlanner.Summary s) {
        PackSyncPlanner.Counts[] groups = {s.added, s.updated, s.removed};
        // Rows follow the same added, updated, removed order as totals().
        int[][] out = new int[3][2];
        for (int i = 0; i < groups.length; i++) {
            out[i][0] = groups[i].mods + groups[i].resourcePacks + groups[i].shaderPacks;
            out[i][1] = groups[i].configs + groups[i].other;
        }
        return out;
    }
}
