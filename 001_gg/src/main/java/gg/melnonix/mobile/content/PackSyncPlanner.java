/*
 * Plans how to bring a pack instance in line with its manifest, reading the instance only through
 * a FileProbe and writing nothing itself. The plan method runs in a fixed order. It first probes
 * previously recorded files and judges whether the instance looks wiped, since adoption needs both
 * results. Adopted user choices go to ItemResolver, and the resulting enabled items and
 * optional-group choices decide the desired files. Each desired file is then classified as
 * unchanged, download, restore, keep or issue, and each record no longer desired as delete, keep,
 * issue or gone. The resulting Plan holds these action lists, per-item statuses and the next
 * PackState, from which Summary derives counts.
 */
package gg.melnonix.mobile.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Pack synchronization planner.
 *
 * Plans how to bring a pack instance to the state of its manifest. The
 * instance is read only through {@link FileProbe} (existence and SHA-1).
 * Enabled and disabled copies of one pack path are the same pack file;
 * restoring is renaming.
 */
public final class PackSyncPlanner {
    /**
     * Only static members are used, so the private constructor prevents instances.
     */
    private PackSyncPlanner() {
    }

    /** Minimum number of missing mod records to treat a run as a reset. */
    static final int RESET_MIN_MISSING = 3;

    /**
     * Appended to an enabled path to name its disabled copy, so "mods/a.jar" pairs with
     * "mods/a.jar.disabled".
     */
    public static final String DISABLED_SUFFIX = ".disabled";

    /**
     * ADD fetches a file that is absent at its enabled path and UPDATE replaces existing content;
     * step 8 of plan can turn an ADD into an UPDATE.
     */
    public enum Action { ADD, UPDATE }
    /**
     * FILE is a regular file with a size, OTHER exists but is not a regular file, MISSING is
     * absent, and UNREADABLE carries a detail text.
     */
    public enum Kind { FILE, OTHER, MISSING, UNREADABLE }
    /** Read access to an instance by relative path. */
    public interface FileProbe {
        /**
         * Every existence check in the planner goes through here, both for enabled paths and for
         * their disabled copies.
         */
        Stat stat(String relativePath);

        /** SHA-1 of a readable regular file. */
        String sha1(String relativePath) throws IOException;

        /**
         * Used by looksWiped to test whether the "mods" folder still exists.
         */
        boolean isDirectory(String relativePath);
    }

    /**
     * USER_MODIFIED covers content that differs from the record under preserveUserChanges, or a
     * recorded file that changed before removal. EXISTING_FILE covers an ifMissing file that
     * differs, and USER_DISABLED a disabled copy of a non-item file.
     */
    public enum KeepReason { USER_MODIFIED, EXISTING_FILE, USER_DISABLED }
    /**
     * UNREADABLE comes from failed stats or hashing, and NOT_A_FILE from a desired path that
     * exists but is not a regular file.
     */
    public enum IssueKind { UNREADABLE, NOT_A_FILE, BUSY }

    /**
     * One file to fetch: sha1 is the manifest hash taken from the new record, and size is the
     * manifest size, which Plan.summary adds to downloadBytes.
     */
    public static final class Download {
        public final String path;       // enabled destination, relative
        public final List<String> urls;
        public final String sha1;
        public final String sha512;
        public final long size;
        /**
         * Not final because step 8 of plan upgrades ADD to UPDATE when a delete of the same item
         * is paired with it.
         */
        public Action action;
        public final FileCategory category;
        public final String item;       // manifest item id, if any

        Download(String path, List<String> urls, String sha1, String sha512,
                 long size, Action action, FileCategory category, String item) {
            this.path = path;
            this.urls = urls;
            this.sha1 = sha1;
            this.sha512 = sha512;
            this.size = size;
            this.action = action;
            this.category = category;
            this.item = item;
        }
    }

    /** Move {@code path + ".disabled"} back to {@code path}; no download. */
    public static final class Restore {
        public final String path;
        /**
         * The manifest file size, not a measured one; restores add no bytes to the summary.
         */
        public final long size;
        public final FileCategory category;
        public final String item;

        Restore(String path, long size, FileCategory category, String item) {
            this.path = path;
            this.size = size;
            this.category = category;
            this.item = item;
        }
    }

    /**
     * path is the file to remove, which may be a ".disabled" copy. The summary adds its size to
     * removeBytes even when replaced.
     */
    public static final class Delete {
        public final String path;
        public final FileCategory category;
        public final long size;
        public final String item;
        /**
         * Set at creation for a superseded disabled copy, or later by step 8. Plan.summary leaves
         * replaced deletes out of the removed counts.
         */
        public boolean replaced;       // true when paired with an ADD update

        /**
         * Both are null for a superseded disabled copy created in step 6. For a removal from step
         * 7, recordPath is the recorded enabled path and record is a copy of its entry.
         */
        final String recordPath;       // forget this record when deleted; may
        final PackState.InstalledFile record; // differ from path (".disabled")

        Delete(String path, FileCategory category, long size, String item,
               boolean replaced, String recordPath, PackState.InstalledFile record) {
            this.path = path;
            this.category = category;
            this.size = size;
            this.item = item;
            this.replaced = replaced;
            this.recordPath = recordPath;
            this.record = record;
        }
    }

    /**
     * A desired or recorded file left as it is, with the reason it was not replaced or deleted.
     */
    public static final class Kept {
        public final String path;
        public final KeepReason reason;
        public final FileCategory category;

        Kept(String path, KeepReason reason, FileCategory category) {
            this.path = path;
            this.reason = reason;
            this.category = category;
        }
    }

    /**
     * A user change inferred from the instance. "replaced" is reported but not written into the
     * persisted manual map.
     */
    public static final class Adopted {
        public final String item;
        public final String change;     // disabled | removed | enabled | replaced

        Adopted(String item, String change) {
            this.item = item;
            this.change = change;
        }
    }

    /**
     * A path the planner could not decide; plan carries the previous record for it into nextState
     * when there was one.
     */
    public static final class Issue {
        public final String path;
        public final IssueKind kind;
        public final String detail;

        public Issue(String path, IssueKind kind, String detail) {
            this.path = path;
            this.kind = kind;
            this.detail = detail;
        }
    }

    /**
     * Counts derived from a Plan by Plan.summary; restores count as added.
     */
    public static final class Summary {
        public final Counts added = new Counts();
        public final Counts updated = new Counts();
        public final Counts removed = new Counts();
        public int unchanged;
        public int kept;
        public long downloadBytes;
        public long removeBytes;

        /**
         * Kept and unchanged files do not count, so a plan that only keeps files is a no-op here.
         */
        public boolean isNoop() {
            return added.total() + updated.total() + removed.total() == 0;
        }

        /** Human-readable summary of the counts. */
        public String describe() {
            List<String> parts = new ArrayList<>();
            describe(parts, added, "added");
            describe(parts, updated, "updated");
            describe(parts, removed, "removed");
            if (kept > 0) {
                parts.add(kept + (kept == 1 ? " changed file kept" : " changed files kept"));
            }
            if (parts.isEmpty()) return "pack up to date";
            StringBuilder text = new StringBuilder();
            for (String part : parts) {
                if (text.length() > 0) text.append(", ");
                text.append(part);
            }
            return text.toString();
        }

        /**
         * n and noun are parallel arrays, so their order fixes the output order: mods, resource
         * packs, shader packs, configs, then other files. A count of 1 stays singular; any other
         * positive count gets an "s".
         */
        private static void describe(List<String> parts, Counts counts, String verb) {
            int[] n = {counts.mods, counts.resourcePacks, counts.shaderPacks,
                    counts.configs, counts.other};
            String[] noun = {"mod", "resource pack", "shader pack", "config file", "file"};
            for (int i = 0; i < n.length; i++) {
                if (n[i] > 0) {
                    parts.add(n[i] + " " + noun[i] + (n[i] == 1 ? " " : "s ") + verb);
                }
            }
        }
    }

    /**
     * Per-category tallies. add maps MOD, RESOURCE_PACK, SHADER_PACK and CONFIG to their fields
     * and every other category to other.
     */
    public static final class Counts {
        public int mods;
        public int resourcePacks;
        public int shaderPacks;
        public int configs;
        public int other;

        void add(FileCategory category) {
            switch (category) {
                case MOD: mods++; break;
                case RESOURCE_PACK: resourcePacks++; break;
                case SHADER_PACK: shaderPacks++; break;
                case CONFIG: configs++; break;
                default: other++; break;
            }
        }

        public int total() {
            return mods + resourcePacks + shaderPacks + configs + other;
        }
    }

    /**
     * The output of plan(): the file actions, per-item statuses, adoption reports, issues, and the
     * PackState this plan produces.
     */
    public static final class Plan {
        public String packId = "";
        public String versionId = "";
        public final List<Download> downloads = new ArrayList<>();
        public final List<Restore> restores = new ArrayList<>();
        public final List<Delete> deletes = new ArrayList<>();
        public final List<String> unchanged = new ArrayList<>();
        public final List<Kept> kept = new ArrayList<>();
        /**
         * Not final because plan() replaces items and adopted with the resolver's statuses and the
         * adoption changes at the end.
         */
        public List<ItemResolver.ItemStatus> items = new ArrayList<>();
        public List<Adopted> adopted = new ArrayList<>();
        public final List<Issue> issues = new ArrayList<>();
        public final PackState nextState = new PackState();
        public boolean reset;
        public boolean stateChanged;

        /**
         * Rebuilt from the current lists on each call, so it reflects the step 8 pairing.
         * Downloads count as added or updated by their action; deletes add bytes whether replaced
         * or not.
         */
        public Summary summary() {
            Summary summary = new Summary();
            summary.kept = kept.size();
            summary.unchanged = unchanged.size();
            for (Download download : downloads) {
                summary.downloadBytes += download.size;
                if (download.action == Action.ADD) summary.added.add(download.category);
                else summary.updated.add(download.category);
            }
            for (Restore restore : restores) summary.added.add(restore.category);
            for (Delete delete : deletes) {
                summary.removeBytes += delete.size;
                if (!delete.replaced) summary.removed.add(delete.category);
            }
            return summary;
        }

        /**
         * Kept, unchanged and issue entries do not change files.
         */
        public boolean changesFiles() {
            return !downloads.isEmpty() || !restores.isEmpty() || !deletes.isEmpty();
        }

        /** True when neither files nor the saved state change. */
        public boolean isNoop() {
            // A null loaded state always sets stateChanged, so a first run is never a no-op even
            // when every file already matches.
            return !changesFiles() && !stateChanged;
        }

        /**
         * Modrinth project ids (or item ids) of items whose mod files this
         * plan adds or restores.
         */
        public List<String> placedMods(PackManifest manifest) {
            List<String> slugs = new ArrayList<>();
            List<String> itemIds = new ArrayList<>();
            for (Download download : downloads) {
                if (download.category == FileCategory.MOD
                        && download.action == Action.ADD
                        && download.item != null) {
                    itemIds.add(download.item);
                }
            }
            for (Restore restore : restores) {
                if (restore.category == FileCategory.MOD && restore.item != null) {
                    itemIds.add(restore.item);
                }
            }
            for (String id : itemIds) {
                PackManifest.PackItem item = manifest == null || manifest.projects == null
                        ? null : manifest.projects.item(id);
                if (item == null) continue;
                String slug = item.modrinth == null || item.modrinth.projectId == null
                        || item.modrinth.projectId.isEmpty()
                        ? item.id : item.modrinth.projectId;
                if (!slugs.contains(slug)) slugs.add(slug);
            }
            return slugs;
        }

        /**
         * Linear search that returns the first status with a matching id, or null when none
         * matches.
         */
        public ItemResolver.ItemStatus status(String id) {
            for (ItemResolver.ItemStatus status : items) {
                if (status.id.equals(id)) return status;
            }
            return null;
        }
    }

    /**
     * A manifest file the resolved state wants present at its enabled path. policy comes from
     * manifest.policyFor, and item is null for group and ungrouped files.
     */
    private static final class Desired {
        final PackManifest.PackFile file;
        final String policy;
        final String item;

        Desired(PackManifest.PackFile file, String policy, String item) {
            this.file = file;
            this.policy = policy;
            this.item = item;
        }
    }

    /**
     * choices maps item id to the enabled state inferred from the instance and is passed to
     * ItemResolver. changes is the report list, which plan extends with library and "replaced"
     * entries.
     */
    private static final class Adoption {
        final Map<String, Boolean> choices = new TreeMap<>();
        final List<Adopted> changes = new ArrayList<>();
    }

    /**
     * PRESENT means a regular file at the path. DISABLED means the path is missing but its
     * ".disabled" copy is a file. MISSING means neither exists. UNKNOWN covers unsafe paths,
     * non-files and unreadable stats.
     */
    enum Seen { PRESENT, DISABLED, MISSING, UNKNOWN }

    /**
     * repair makes differing desired files settled, so they are overwritten whatever their policy.
     * quickCheck allows skipping the hash when size and record agree. defaults and heldOff are
     * passed to ItemResolver.
     */
    public static final class Options {
        public boolean repair;
        public boolean quickCheck;
        public ItemResolver.Defaults defaults = ItemResolver.MANIFEST_DEFAULTS;
        public Set<String> heldOff = new HashSet<>();

        public Options quick(boolean value) {
            quickCheck = value;
            return this;
        }

        public Options defaults(ItemResolver.Defaults value) {
            defaults = value;
            return this;
        }

        public Options heldOff(Set<String> value) {
            // A null set is replaced by an empty one, so the resolver always receives a set.
            heldOff = value == null ? new HashSet<String>() : value;
            return this;
        }
    }

    /**
     * manifest.validate() runs before any probe call. A null state is read as an empty record set,
     * and a null options object becomes default Options. ItemResolver.resolve receives the
     * caller's state as given, possibly null, while every other step uses installed.
     */
    public static Plan plan(PackManifest manifest, FileProbe probe, PackState state,
                            PackSelection selection, Options options) throws ContentException {
        manifest.validate();
        if (options == null) options = new Options();
        PackManifest.Projects projects = manifest.projects;
        PackState installed = state != null ? state : new PackState();

        // 1. Read the instance only for files recorded by a previous run.
        Map<String, Seen> seen = observeRecords(probe, projects, installed);
        // Computed before adopt, because during a reset a missing record is not taken as a user
        // removal.
        boolean reset = looksWiped(probe, installed, seen);

        // 2. Settle what the instance shows: adoption and manual choices.
        Adoption adoption = adopt(projects, installed, selection, seen, reset);

        // 3. Resolve one enabled state per manifest item.
        ItemResolver.Resolution resolution = ItemResolver.resolve(manifest, state,
                selection, adoption.choices, options.defaults, options.heldOff);
        // Ids of items whose resolved status is effectivelyEnabled; they decide which item files
        // are desired and which undesired disabled copies step 7 keeps.
        Set<String> enabledItems = new HashSet<>();
        for (ItemResolver.ItemStatus status : resolution.items) {
            if (status.effectivelyEnabled) enabledItems.add(status.id);
        }
        // Enabled libraries are not adopted, but an observed disable or
        // removal is still reported.
        for (PackManifest.PackItem item : projects.items) {
            // adopt skips libraries, so for an enabled library whose record is enabled, an
            // observed disable or removal is only reported here and never becomes a choice.
            if (!item.library || !enabledItems.contains(item.id)) continue;
            Map.Entry<String, PackState.InstalledFile> record =
                    ItemResolver.installedRecord(installed, item);
            if (record == null || record.getValue().disabled) continue;
            Seen at = seen.get(record.getKey());
            if (at == Seen.DISABLED) {
                adoption.changes.add(new Adopted(item.id, "disabled"));
            } else if (at == Seen.MISSING && !reset) {
                adoption.changes.add(new Adopted(item.id, "removed"));
            }
        }

        // 4. Optional group choices: selection, then saved state, then default.
        Map<String, Boolean> groups = groupChoices(projects, state, selection);

        // 5. Desired enabled paths.
        List<Desired> desired = desiredFiles(manifest, enabledItems, groups);
        // Step 7 skips any record at one of these paths, since step 6 already handled it.
        Set<String> desiredPaths = new HashSet<>();
        for (Desired entry : desired) desiredPaths.add(entry.file.path);

        Plan plan = new Plan();
        // A null pack id becomes an empty string in both the plan and nextState.
        plan.packId = projects.packId == null ? "" : projects.packId;
        plan.versionId = manifest.versionId;
        plan.nextState.packId = plan.packId;
        plan.nextState.versionId = manifest.versionId;
        plan.nextState.family = projects.familyId();
        plan.nextState.minecraft = manifest.minecraftVersion();
        plan.nextState.groups.putAll(groups);
        plan.nextState.items.putAll(resolution.choices);
        plan.nextState.seenItems.addAll(resolution.seen);

        Set<String> modifiedItems = new HashSet<>();

        // 6. Decide every desired file.
        for (Desired entry : desired) {
            String path = entry.file.path;
            FileCategory category = FileCategory.of(path);
            // An item listed in selection.revert is treated like repair for its file, so differing
            // content is overwritten.
            boolean revert = entry.item != null && selection != null
                    && selection.revert.contains(entry.item);
            // The earlier record at the same enabled path, or null on a first install of that
            // path.
            PackState.InstalledFile previous = installed.files.get(path);
            Decision decision = inspectDesired(probe, entry.file, entry.policy,
                    previous, entry.item, options.repair || revert, options.quickCheck);
            // ISSUE with no previous record and KEEP with a null record put nothing into
            // nextState, so those paths drop out of the next state.
            switch (decision.type) {
                case UNCHANGED:
                    plan.unchanged.add(path);
                    plan.nextState.files.put(path, decision.record);
                    break;
                case DOWNLOAD:
                    plan.downloads.add(new Download(path, entry.file.downloads,
                            decision.record.sha1, entry.file.sha512(),
                            entry.file.fileSize, decision.action, category, entry.item));
                    // stalePath is set only when the disabled copy still holds the previously
                    // recorded hash. Its delete is marked replaced and has no record, so it never
                    // counts as a removal.
                    if (decision.stalePath != null) {
                        // The disabled copy superseded by this download.
                        plan.deletes.add(new Delete(decision.stalePath, category,
                                decision.staleSize, entry.item, true, null, null));
                    }
                    plan.nextState.files.put(path, decision.record);
                    break;
                case RESTORE:
                    plan.restores.add(new Restore(path, entry.file.fileSize, category, entry.item));
                    plan.nextState.files.put(path, decision.record);
                    break;
                case KEEP:
                    plan.kept.add(new Kept(path, decision.reason, category));
                    // "replaced" is reported only when an unmodified record is first found
                    // changed; later runs see modified already set and stay quiet. modifiedItems
                    // later sets status.modified.
                    if (decision.reason == KeepReason.USER_MODIFIED && entry.item != null) {
                        if (previous != null && !previous.modified) {
                            adoption.changes.add(new Adopted(entry.item, "replaced"));
                        }
                        modifiedItems.add(entry.item);
                    }
                    if (decision.record != null) {
                        plan.nextState.files.put(path, decision.record);
                    }
                    break;
                case ISSUE:
                    plan.issues.add(new Issue(path, decision.issue, decision.detail));
                    // The previous record is carried over, so a file that cannot be read this run
                    // keeps its record for the next.
                    if (previous != null) plan.nextState.files.put(path, previous.copy());
                    break;
            }
        }

        // 7. Records the pack no longer desires: disabled copies of undesired
        //    items are kept and recorded as disabled; other recorded files are
        //    deleted only on an exact hash match.
        Set<String> disabledCopyItems = new HashSet<>();
        for (Map.Entry<String, PackState.InstalledFile> entry : installed.files.entrySet()) {
            String path = entry.getKey();
            PackState.InstalledFile record = entry.getValue();
            if (desiredPaths.contains(path)) continue;
            String item = recordItem(projects, path, record);
            // An item resolved as disabled whose file was disabled by the user keeps that copy. It
            // is recorded with disabled set and is never deleted.
            if (item != null && !enabledItems.contains(item)
                    && seen.get(path) == Seen.DISABLED) {
                PackState.InstalledFile copy = record.copy();
                copy.disabled = true;
                plan.nextState.files.put(path, copy);
                disabledCopyItems.add(item);
                continue;
            }
            // The deciding factor is whether the file on disk still matches the recorded hash; see
            // inspectRemoved.
            Removal removal = inspectRemoved(probe, path, record);
            switch (removal.type) {
                case DELETE:
                    // removal.path may be the ".disabled" copy, while recordPath stays the
                    // recorded enabled path.
                    plan.deletes.add(new Delete(removal.path,
                            FileCategory.of(path), removal.size, record.item,
                            false, path, record.copy()));
                    break;
                case KEEP:
                    // No record is written to nextState, so the changed file stays on disk but is
                    // no longer tracked.
                    plan.kept.add(new Kept(path, KeepReason.USER_MODIFIED,
                            FileCategory.of(path)));
                    break;
                case ISSUE:
                    plan.issues.add(new Issue(path, removal.issue, removal.detail));
                    plan.nextState.files.put(path, record.copy());
                    break;
                // Nothing is deleted and the record is not copied forward.
                case GONE:
                    // Already absent; dropping the record is the whole task.
                    break;
            }
        }

        // 8. A delete of an item paired with an ADD of the same item turns the
        //    download into an UPDATE and the delete into a replacement.
        for (Delete delete : plan.deletes) {
            if (delete.replaced || delete.item == null) continue;
            for (Download download : plan.downloads) {
                if (download.action == Action.ADD && delete.item.equals(download.item)) {
                    download.action = Action.UPDATE;
                    delete.replaced = true;
                    break;
                }
            }
        }

        // 9. The persisted manual state names only items that still exist;
        //    "replaced" changes are not persisted.
        Map<String, String> manual = selection != null ? new TreeMap<String, String>()
                : new TreeMap<>(installed.manual);
        for (Adopted adopted : adoption.changes) {
            if (!"replaced".equals(adopted.change)) manual.put(adopted.item, adopted.change);
        }
        // Drops manual entries for items the manifest no longer defines.
        for (Iterator<String> iter = manual.keySet().iterator(); iter.hasNext(); ) {
            if (projects.item(iter.next()) == null) iter.remove();
        }
        plan.nextState.manual = manual;
        // Annotates every resolver status with its manual change, modified flag and disabled-copy
        // flag before exposing them on the plan.
        for (ItemResolver.ItemStatus status : resolution.items) {
            status.manual = manual.get(status.id);
            status.modified = modifiedItems.contains(status.id);
            status.disabledCopy = disabledCopyItems.contains(status.id);
        }
        plan.items = resolution.items;
        plan.adopted = adoption.changes;
        plan.reset = reset;
        // A null loaded state always counts as changed.
        plan.stateChanged = state == null || !state.sameAs(plan.nextState);
        return plan;
    }

    /**
     * Precedence per group is the selection, then the saved state, then the group's
     * defaultEnabled. A group absent from both maps takes its default; a saved false overrides a
     * default of true unless the selection names the group.
     */
    private static Map<String, Boolean> groupChoices(PackManifest.Projects projects,
                                                     PackState state,
                                                     PackSelection selection) {
        Map<String, Boolean> groups = new TreeMap<>();
        for (PackManifest.OptionalGroup group : projects.optionalGroups) {
            Boolean chosen = selection != null ? selection.groups.get(group.id) : null;
            if (chosen == null && state != null) chosen = state.groups.get(group.id);
            groups.put(group.id, chosen != null ? chosen : group.defaultEnabled);
        }
        return groups;
    }

    /**
     * Files marked "unsupported" are skipped first. A file at an item's path is desired only when
     * that item is enabled, and group membership is then ignored. Ungrouped non-item files are
     * always desired, and a grouped file is desired when any owning group is enabled. For example,
     * a file in groups A (false) and B (true) is desired. When two items share a path, byPath
     * keeps the later one.
     */
    private static List<Desired> desiredFiles(PackManifest manifest,
                                              Set<String> enabledItems,
                                              Map<String, Boolean> groups) {
        Map<String, PackManifest.PackItem> byPath = new HashMap<>();
        for (PackManifest.PackItem item : manifest.projects.items) {
            byPath.put(item.path, item);
        }
        Map<String, List<String>> groupByPath = new HashMap<>();
        for (PackManifest.OptionalGroup group : manifest.projects.optionalGroups) {
            for (String path : group.files) {
                List<String> owners = groupByPath.get(path);
                if (owners == null) {
                    owners = new ArrayList<>();
                    groupByPath.put(path, owners);
                }
                owners.add(group.id);
            }
        }
        List<Desired> desired = new ArrayList<>();
        for (PackManifest.PackFile file : manifest.files) {
            if ("unsupported".equals(file.clientSupport())) continue;
            PackManifest.PackItem item = byPath.get(file.path);
            if (item != null) {
                if (enabledItems.contains(item.id)) {
                    desired.add(new Desired(file, manifest.policyFor(file.path), item.id));
                }
                continue;
            }
            List<String> owners = groupByPath.get(file.path);
            // No owning group means the file is not optional.
            boolean mandatory = owners == null;      // ungrouped non-item file
            if (owners != null) {
                for (String owner : owners) {
                    mandatory |= Boolean.TRUE.equals(groups.get(owner));
                }
            }
            if (mandatory) {
                desired.add(new Desired(file, manifest.policyFor(file.path), null));
            }
        }
        return desired;
    }

    /** Manifest item recorded for a path, resolved by record item then path. */
    private static String recordItem(PackManifest.Projects projects, String path,
                                     PackState.InstalledFile record) {
        PackManifest.PackItem item = record.item != null
                ? projects.item(record.item) : projects.itemForPath(path);
        return item == null ? null : item.id;
    }

    /**
     * Only records at mod paths or linked to a manifest item are probed; other paths have no
     * entry, and seen.get returns null for them. LinkedHashMap keeps the state's iteration order.
     */
    private static Map<String, Seen> observeRecords(FileProbe probe,
                                                    PackManifest.Projects projects,
                                                    PackState state) {
        Map<String, Seen> seen = new LinkedHashMap<>();
        for (Map.Entry<String, PackState.InstalledFile> entry : state.files.entrySet()) {
            String path = entry.getKey();
            if (FileCategory.of(path) == FileCategory.MOD
                    || recordItem(projects, path, entry.getValue()) != null) {
                seen.put(path, observe(probe, path));
            }
        }
        return seen;
    }

    private static Seen observe(FileProbe probe, String path) {
        try {
            // The path is checked before any probe call, so a recorded path that fails the check
            // is never touched.
            ContentPaths.checkRelativePath(path);
        } catch (ContentException e) {
            return Seen.UNKNOWN; // unsafe path
        }
        Stat stat = probe.stat(path);
        if (stat.kind == Kind.FILE) return Seen.PRESENT;
        // An OTHER or UNREADABLE enabled path gives UNKNOWN without checking the disabled copy.
        if (stat.kind != Kind.MISSING) return Seen.UNKNOWN;
        Stat disabled = probe.stat(path + DISABLED_SUFFIX);
        if (disabled.kind == Kind.FILE) return Seen.DISABLED;
        // For example, with "mods/a.jar" missing and "mods/a.jar.disabled" a file, the result is
        // DISABLED; with both missing, MISSING.
        return disabled.kind == Kind.MISSING ? Seen.MISSING : Seen.UNKNOWN;
    }

    /**
     * True when the enabled mod records look wiped rather than removed one by
     * one: some are missing and the mods folder is gone, or at least
     * {@link #RESET_MIN_MISSING} and more than half of them are missing.
     */
    private static boolean looksWiped(FileProbe probe, PackState state,
                                      Map<String, Seen> seen) {
        // Only enabled mod records count. With no missing record the result is false at once.
        // Otherwise a missing "mods" folder alone is enough: 1 missing of 10 with no mods folder
        // is a reset.
        int mods = 0;
        int missing = 0;
        for (Map.Entry<String, PackState.InstalledFile> entry : state.files.entrySet()) {
            if (FileCategory.of(entry.getKey()) != FileCategory.MOD
                    || entry.getValue().disabled) continue;
            mods++;
            if (seen.get(entry.getKey()) == Seen.MISSING) missing++;
        }
        if (missing == 0) return false;
        return !probe.isDirectory("mods")
                || (missing >= RESET_MIN_MISSING && missing * 2 > mods);
    }

    /**
     * Libraries and items the selection already sets are skipped. Each remaining item is checked
     * at its installed record. An enabled record seen disabled, or missing outside a reset, adopts
     * "off". A disabled record present at its enabled path adopts "on".
     */
    private static Adoption adopt(PackManifest.Projects projects, PackState state,
                                  PackSelection selection, Map<String, Seen> seen,
                                  boolean reset) {
        Adoption adoption = new Adoption();
        for (PackManifest.PackItem item : projects.items) {
            if (item.library || (selection != null && selection.items.containsKey(item.id))) {
                continue;
            }
            Map.Entry<String, PackState.InstalledFile> record =
                    ItemResolver.installedRecord(state, item);
            if (record == null) continue;
            Seen at = seen.get(record.getKey());
            // A record that was not probed counts as UNKNOWN and causes no adoption.
            if (at == null) at = Seen.UNKNOWN;
            boolean disabled = record.getValue().disabled;
            if (!disabled && at == Seen.DISABLED) {
                adopt(adoption, item.id, false, "disabled");
            } else if (!disabled && at == Seen.MISSING && !reset) {
                // Absent outside a reset: the user removed it.
                adopt(adoption, item.id, false, "removed");
            } else if (disabled && at == Seen.PRESENT) {
                // Recorded as disabled but present at its path: the user
                // enabled it.
                adopt(adoption, item.id, true, "enabled");
            }
        }
        return adoption;
    }

    /**
     * Records the inferred choice for the resolver and the reported change together, so the two
     * cannot diverge.
     */
    private static void adopt(Adoption adoption, String item, boolean enabled, String change) {
        adoption.choices.put(item, enabled);
        adoption.changes.add(new Adopted(item, change));
    }

    private enum DecisionType { UNCHANGED, DOWNLOAD, RESTORE, KEEP, ISSUE }

    /**
     * Mutable result holder; the factories set only the fields that matter for each type, and the
     * rest stay null or zero.
     */
    private static final class Decision {
        DecisionType type;
        Action action;
        KeepReason reason;
        IssueKind issue;
        String detail;
        PackState.InstalledFile record;

        /** Disabled copy superseded by the download. */
        String stalePath;
        long staleSize;

        static Decision of(DecisionType type, PackState.InstalledFile record) {
            Decision decision = new Decision();
            decision.type = type;
            decision.record = record;
            return decision;
        }

        static Decision download(Action action, PackState.InstalledFile record) {
            Decision decision = of(DecisionType.DOWNLOAD, record);
            decision.action = action;
            return decision;
        }

        static Decision keep(KeepReason reason, PackState.InstalledFile record) {
            Decision decision = of(DecisionType.KEEP, record);
            decision.reason = reason;
            return decision;
        }

        static Decision issue(IssueKind kind, String detail) {
            Decision decision = of(DecisionType.ISSUE, null);
            decision.issue = kind;
            decision.detail = detail;
            return decision;
        }
    }

    /**
     * settled is repair or revert. The result record always carries the manifest hash, policy and
     * item, while the keep results use a copy of previous instead. Checks run in this order:
     * unreadable, missing (with disabled-copy handling), not a file, quick check, full hash, then
     * policy.
     */
    private static Decision inspectDesired(FileProbe probe, PackManifest.PackFile file,
                                           String policy, PackState.InstalledFile previous,
                                           String item, boolean settled, boolean quick) {
        // Comparisons with probe hashes use equals, while comparisons with recorded hashes ignore
        // case.
        String desired = file.sha1();
        PackState.InstalledFile record = new PackState.InstalledFile(desired, policy, item);

        Stat stat = probe.stat(file.path);
        if (stat.kind == Kind.UNREADABLE) {
            return Decision.issue(IssueKind.UNREADABLE, stat.detail);
        }
        if (stat.kind == Kind.MISSING) {
            String disabled = file.path + DISABLED_SUFFIX;
            Stat disabledStat = probe.stat(disabled);
            // A disabled path that is missing, not a file, or unreadable all lead to a fresh ADD.
            if (disabledStat.kind != Kind.FILE) {
                return Decision.download(Action.ADD, record);
            }
            if (item == null) {
                // A disabled copy of a non-item file stays disabled.
                return Decision.keep(KeepReason.USER_DISABLED,
                        previous != null ? previous.copy() : null);
            }
            String disabledSha1;
            try {
                disabledSha1 = probe.sha1(disabled);
            } catch (IOException e) {
                return Decision.issue(IssueKind.UNREADABLE, String.valueOf(e));
            }
            // A disabled copy with the desired content is restored by renaming, with no download.
            if (desired.equals(disabledSha1)) {
                return Decision.of(DecisionType.RESTORE, record);
            }
            // A differing disabled copy leads to an ADD. The copy is deleted only when it matches
            // the previous record; otherwise it is left in place.
            Decision decision = Decision.download(Action.ADD, record);
            if (previous != null && previous.sha1 != null
                    && previous.sha1.equalsIgnoreCase(disabledSha1)) {
                // The disabled copy still holds the recorded content.
                decision.stalePath = disabled;
                decision.staleSize = disabledStat.size;
            }
            return decision;
        }
        if (stat.kind == Kind.OTHER) {
            return Decision.issue(IssueKind.NOT_A_FILE, file.path + " is not a file");
        }
        // Quick check: same size and an unmodified record of the desired hash.
        if (quick && !settled && stat.size == file.fileSize && previous != null
                && !previous.modified && previous.sha1 != null
                && previous.sha1.equalsIgnoreCase(desired)) {
            return Decision.of(DecisionType.UNCHANGED, record);
        }
        String current;
        try {
            current = probe.sha1(file.path);
        } catch (IOException e) {
            return Decision.issue(IssueKind.UNREADABLE, String.valueOf(e));
        }
        if (desired.equals(current)) {
            return Decision.of(DecisionType.UNCHANGED, record);
        }
        // For example, a mod under "overwrite" becomes "preserveUserChanges", so a user's replaced
        // jar is kept unless repair or revert settles it.
        if (settled) policy = "overwrite";
        else if ("overwrite".equals(policy) && FileCategory.of(file.path) == FileCategory.MOD) {
            policy = "preserveUserChanges"; // mods keep user changes
        }
        if ("overwrite".equals(policy)) {
            return Decision.download(Action.UPDATE, record);
        }
        // An existing file that differs is left as is under ifMissing.
        if ("ifMissing".equals(policy)) {
            return Decision.keep(KeepReason.EXISTING_FILE,
                    previous != null ? previous.copy() : null);
        }
        // preserveUserChanges: content still matching the recorded hash is
        // updated; anything else is kept as a user change.
        if (previous != null && previous.sha1 != null
                && previous.sha1.equalsIgnoreCase(current)) {
            return Decision.download(Action.UPDATE, record);
        }
        // Setting modified stops later quick checks from skipping this file and keeps "replaced"
        // from being reported again. With no previous record, the result record is null and the
        // path drops out of nextState.
        PackState.InstalledFile kept = previous != null ? previous.copy() : null;
        if (kept != null) kept.modified = true;
        return Decision.keep(KeepReason.USER_MODIFIED, kept);
    }

    private enum RemovalType { DELETE, KEEP, GONE, ISSUE }

    private static final class Removal {
        RemovalType type;
        /**
         * The path to delete, which may be the ".disabled" copy rather than the recorded path.
         */
        String path;    // delete target (destination, possibly ".disabled")
        long size;
        IssueKind issue;
        String detail;

        static Removal of(RemovalType type) {
            Removal removal = new Removal();
            removal.type = type;
            return removal;
        }

        static Removal delete(String path, long size) {
            Removal removal = of(RemovalType.DELETE);
            removal.path = path;
            removal.size = size;
            return removal;
        }

        /**
         * Every removal issue is reported as UNREADABLE.
         */
        static Removal issue(String detail) {
            Removal removal = of(RemovalType.ISSUE);
            removal.issue = IssueKind.UNREADABLE;
            removal.detail = detail;
            return removal;
        }
    }

    /**
     * A recorded file the pack no longer wants is deleted only while it
     * matches the recorded hash: the enabled copy first, otherwise its
     * disabled copy. A changed enabled copy is kept.
     */
    private static Removal inspectRemoved(FileProbe probe, String path,
                                          PackState.InstalledFile record) {
        try {
            ContentPaths.checkRelativePath(path);
        } catch (ContentException e) {
            // A path that fails the safety check is never probed; GONE drops its record.
            return Removal.of(RemovalType.GONE);
        }
        // A null recorded hash becomes an empty string. The lowercased hash is compared exactly
        // with the probe's result.
        String recorded = record.sha1 == null ? "" : record.sha1.toLowerCase(Locale.ROOT);
        Stat stat = probe.stat(path);
        // An enabled regular file is deleted only on an exact match and otherwise kept. A non-file
        // or unreadable enabled path falls through to the disabled-copy check.
        if (stat.kind == Kind.FILE) {
            try {
                if (recorded.equals(probe.sha1(path))) {
                    return Removal.delete(path, stat.size);
                }
            } catch (IOException e) {
                return Removal.issue(String.valueOf(e));
            }
            return Removal.of(RemovalType.KEEP);
        }
        String disabled = path + DISABLED_SUFFIX;
        Stat disabledStat = probe.stat(disabled);
        // A disabled copy is deleted only on an exact match; a differing one ends as GONE, so its
        // record is dropped and the file stays.
        if (disabledStat.kind == Kind.FILE) {
            try {
                if (recorded.equals(probe.sha1(disabled))) {
                    return Removal.delete(disabled, disabledStat.size);
                }
            } catch (IOException e) {
                return Removal.issue(String.valueOf(e));
            }
            // Unknown residue is left untouched, not silently consumed.
            return Removal.of(RemovalType.GONE);
        }
        return Removal.of(RemovalType.GONE);
    }

    /** Probe backed by a directory. */
    public static FileProbe directoryProbe(final File root) {
        return new FileProbe() {
            @Override
            public Stat stat(String relativePath) {
                File file = new File(root, relativePath);
                try {
                    if (file.isFile()) return Stat.file(file.length());
                    return file.exists() ? Stat.other() : Stat.missing();
                } catch (SecurityException e) {
                    return Stat.unreadable(String.valueOf(e));
                }
            }

            @Override
            public String sha1(String relativePath) throws IOException {
                return Hashes.fileHex(new File(root, relativePath), "SHA-1");
            }

            @Override
            public boolean isDirectory(String relativePath) {
                return new File(root, relativePath).isDirectory();
            }
        };
    }

    /**
     * Immutable result built only through the factories. size is meaningful for FILE and is 0 for
     * every other kind, and detail is set only for UNREADABLE.
     */
    public static final class Stat {
        public final Kind kind;
        public final long size;
        public final String detail;

        private Stat(Kind kind, long size, String detail) {
            this.kind = kind;
            this.size = size;
            this.detail = detail;
        }

        public static Stat file(long size) {
            return new Stat(Kind.FILE, size, null);
        }

        public static Stat other() {
            return new Stat(Kind.OTHER, 0, null);
        }

        public static Stat missing() {
            return new Stat(Kind.MISSING, 0, null);
        }

        public static Stat unreadable(String detail) {
            return new Stat(Kind.UNREADABLE, 0, detail);
        }
    }
}
