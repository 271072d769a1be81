/*
 * Works out, for every item in a pack manifest, whether it is chosen, effectively enabled,
 * installed, outdated, new or held back. It also returns the updated choice map and seen set.
 * resolve first picks an on/off choice for each non-library item from the session selection, the
 * profile, saved state or first-run defaults. It then expands the enabled items through their hard
 * requirements. Finally it builds one status per manifest item, comparing the bundled file hashes
 * with the installed records found by installedRecord, which also feeds the first-run defaults.
 * The class keeps no state, so each call works only on its arguments.
 */
package gg.melnonix.mobile.content;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Resolves a pack from the manifest, previous local state, an optional
 * session override, current exclusions, and hard dependencies.
 */
public final class ItemResolver {
    /**
     * Strategy for the first-run choice of an item that has no session, profile or saved value.
     */
    public interface Defaults {
        boolean enabledByDefault(PackManifest.PackItem item);
    }

    public static final Defaults MANIFEST_DEFAULTS = new Defaults() {
        @Override public boolean enabledByDefault(PackManifest.PackItem item) {
            return item.defaultEnabled;
        }
    };

    /**
     * Per-item outcome whose public, mutable fields are filled in by resolve.
     */
    public static final class ItemStatus {
        public final String id;
        public final String path;
        public final boolean library;
        public boolean selected;
        public boolean effectivelyEnabled;
        public boolean installed;
        public boolean disabledCopy;
        public boolean modified;
        public boolean updateAvailable;
        public boolean heldOff;
        public boolean isNew;
        public long size;
        public String manual;
        /**
         * Ids of effectively enabled items, other than this one, whose requires list contains this
         * item.
         */
        public final List<String> requiredBy = new ArrayList<>();

        ItemStatus(String id, String path, boolean library) {
            this.id = id; this.path = path; this.library = library;
        }
    }

    public static final class Resolution {
        public final List<ItemStatus> items = new ArrayList<>();
        /**
         * Saved choices are carried forward, including ids no longer in the manifest, and this
         * run's decisions are laid over them; the TreeMap keeps ids sorted.
         */
        public final Map<String, Boolean> choices = new TreeMap<>();
        public final Set<String> seen = new TreeSet<>();

        public ItemStatus status(String id) {
            // Linear scan that returns the first status with this id, or null when the manifest
            // has no such item.
            for (ItemStatus status : items) if (status.id.equals(id)) return status;
            return null;
        }

        public boolean isEnabled(String id) {
            ItemStatus status = status(id);
            return status != null && status.effectivelyEnabled;
        }

        public List<ItemStatus> newItems() {
            List<ItemStatus> result = new ArrayList<>();
            for (ItemStatus status : items) if (status.isNew) result.add(status);
            return result;
        }
    }

    private ItemResolver() {}

    public static Resolution resolve(
            PackManifest manifest,
            PackState state,
            PackSelection selection) {
        return resolve(manifest, state, selection, Collections.<String, Boolean>emptyMap(), MANIFEST_DEFAULTS);
    }

    public static Resolution resolve(
            PackManifest manifest,
            PackState state,
            PackSelection selection,
            Map<String, Boolean> profile,
            Defaults defaults) {
        return resolve(manifest, state, selection, profile, defaults, Collections.<String>emptySet());
    }

    public static Resolution resolve(
            PackManifest manifest,
            PackState state,
            PackSelection selection,
            Map<String, Boolean> profile,
            Defaults defaults,
            Set<String> additionalExcludes) {
        List<PackManifest.PackItem> manifestItems = manifest.projects.items;
        PackState previous = state != null ? state : new PackState();
        Defaults defaultRule = defaults != null ? defaults : MANIFEST_DEFAULTS;
        Set<String> quietExcludes = additionalExcludes != null
                ? additionalExcludes : Collections.<String>emptySet();
        // First run is detected only when the saved state has neither choices nor seen ids; on
        // that run every non-library item gets a decision and no item is marked new.
        boolean initialise = previous.items.isEmpty() && previous.seenItems.isEmpty();

        Resolution result = new Resolution();
        result.choices.putAll(previous.items);

        Set<String> direct = new HashSet<>();
        Set<String> choices = new HashSet<>();
        // Precedence is session selection, then profile, then saved choice, then the first-run
        // default. Libraries are skipped here, so they can only become enabled by being required.
        for (PackManifest.PackItem item : manifestItems) {
            if (item.library) continue;

            // A null map value counts as no decision and falls through to the next source.
            boolean hasSelection = selection != null && selection.items.get(item.id) != null;
            Boolean enabled = null;
            if (hasSelection) {
                enabled = selection.items.get(item.id);
            } else if (profile.get(item.id) != null) {
                enabled = profile.get(item.id);
            } else if (previous.items.get(item.id) != null) {
                enabled = previous.items.get(item.id);
            } else if (initialise) {
                enabled = installedRecord(previous, item) != null
                        || defaultRule.enabledByDefault(item);
            }
            // On a later run an item that no source decided stays off, and its choice is not
            // recorded.
            if (enabled == null) continue;

            result.choices.put(item.id, enabled);
            if (enabled) choices.add(item.id);
            // A quiet exclusion holds back an enabled item unless the session selected it
            // explicitly, while the stored choice is kept. Example: a is saved as on and is in
            // additionalExcludes, so selected is true but a stays off, with heldOff set, unless
            // another item requires it.
            if (enabled && (hasSelection || !quietExcludes.contains(item.id))) direct.add(item.id);
        }

        Map<String, PackManifest.PackItem> byId = new LinkedHashMap<>();
        for (PackManifest.PackItem item : manifestItems) byId.put(item.id, item);
        Set<String> effective = new HashSet<>(direct);
        // Depth-first closure over requires that ignores ids missing from the manifest. Because
        // effective.add returns false for an id already present, cycles end. Example: a requires b
        // and b requires c, so direct {a} gives effective {a, b, c}.
        Deque<String> pending = new ArrayDeque<>(direct);
        while (!pending.isEmpty()) {
            PackManifest.PackItem item = byId.get(pending.pop());
            if (item == null) continue;
            for (String required : item.requires) {
                if (byId.containsKey(required) && effective.add(required)) pending.push(required);
            }
        }

        result.seen.addAll(previous.seenItems);
        // The seen set grows to the whole manifest only on first run or when a session selection
        // exists, so items added later keep counting as new until then.
        if (initialise || selection != null) {
            for (PackManifest.PackItem item : manifestItems) result.seen.add(item.id);
        }

        for (PackManifest.PackItem item : manifestItems) {
            PackManifest.PackFile bundled = manifest.file(item.path);
            String expectedHash = bundled == null ? null : bundled.sha1();
            Map.Entry<String, PackState.InstalledFile> recorded = installedRecord(previous, item);
            ItemStatus status = new ItemStatus(item.id, item.path, item.library);
            status.selected = choices.contains(item.id);
            status.effectivelyEnabled = effective.contains(item.id);
            status.heldOff = quietExcludes.contains(item.id) && !status.effectivelyEnabled;
            // An item is new only after first run, and only if it is not a library and was neither
            // seen nor given a choice before.
            status.isNew = !item.library && !initialise
                    && !previous.seenItems.contains(item.id)
                    && !previous.items.containsKey(item.id);

            // Quadratic scan over the manifest to fill requiredBy.
            for (PackManifest.PackItem other : manifestItems) {
                if (!other.id.equals(item.id) && effective.contains(other.id)
                        && other.requires.contains(item.id)) {
                    status.requiredBy.add(other.id);
                }
            }

            status.installed = recorded != null;
            // An update is flagged when the installed copy is recorded under another path, when
            // either hash is unknown, or when the hashes differ. Only the recorded hash is
            // lower-cased, so the manifest hash is compared as given.
            status.updateAvailable = recorded != null && (!recorded.getKey().equals(item.path)
                    || expectedHash == null || recorded.getValue().sha1 == null
                    || !expectedHash.equals(recorded.getValue().sha1.toLowerCase(Locale.ROOT)));
            // Size is 0 when the manifest lists no file for the item's path.
            status.size = bundled == null ? 0L : bundled.fileSize;
            result.items.add(status);
        }
        return result;
    }

    public static Map.Entry<String, PackState.InstalledFile> installedRecord(
            PackState state,
            PackManifest.PackItem item) {
        // An exact path match is accepted when its record has no owner or is owned by this item.
        // Otherwise the first file owned by this id in the map's iteration order is returned, or
        // null when there is none.
        PackState.InstalledFile exact = item.path == null ? null : state.files.get(item.path);
        if (exact != null && (exact.item == null || exact.item.equals(item.id))) {
            return new AbstractMap.SimpleImmutableEntry<>(item.path, exact);
        }
        for (Map.Entry<String, PackState.InstalledFile> entry : state.files.entrySet()) {
            if (item.id.equals(entry.getValue().item)) return entry;
        }
        return null;
    }
}
