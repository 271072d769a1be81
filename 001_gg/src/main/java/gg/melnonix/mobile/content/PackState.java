/*
 * Holds the per-root record of an installed pack, stored as JSON under the root's .projects
 * folder: pack and version ids, the installed files with their hashes and policies, and group and
 * item choices. parse and load read the record and then run normalize, so later code can rely on
 * non-null strings and maps. save and sameAs both go through toJson, which sorts every map and
 * leaves out empty optional parts, so the same state always gives the same text. switchVersion
 * splits the files between a parked set for the outgoing Minecraft version and an active set for
 * the incoming one.
 */
package gg.melnonix.mobile.content;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class PackState {

    /**
     * Name of the record file inside the .projects folder that path builds.
     */
    public static final String FILE = "pack-state.json";

    public String packId = "";

    public String versionId = "";

    public String family = "";

    public String minecraft = "";

    /**
     * Installed files keyed by relative path; a TreeMap keeps the keys sorted, and normalize puts
     * a TreeMap back after parsing.
     */
    public Map<String, InstalledFile> files = new TreeMap<>();

    public Map<String, Boolean> groups = new TreeMap<>();

    public Map<String, Boolean> items = new TreeMap<>();

    public Set<String> seenItems = new TreeSet<>();

    /**
     * Manual overrides keyed by name; the MANUAL_ constants below look like the values it holds,
     * but normalize keeps any non-null string.
     */
    public Map<String, String> manual = new TreeMap<>();

    /**
     * One tracked file; disabled and modified are written to JSON only when true, so a false value
     * and a missing key read the same.
     */
    public static final class InstalledFile {

        public String sha1;

        public String policy;

        public String item;

        public boolean disabled;

        public boolean modified;

        public InstalledFile() {
        }

        public InstalledFile(String sha1, String policy) {
            this(sha1, policy, null);
        }

        public InstalledFile(String sha1, String policy, String item) {
            this.sha1 = sha1;
            this.policy = policy;
            this.item = item;
        }

        /**
         * Field-by-field copy, so that changing the copy's flags leaves the original unchanged;
         * copy and switchVersion rely on this.
         */
        public InstalledFile copy() {
            InstalledFile copy = new InstalledFile(sha1, policy, item);
            copy.disabled = disabled;
            copy.modified = modified;
            return copy;
        }
    }

    public static final String MANUAL_ENABLED = "enabled";

    public static final String MANUAL_DISABLED = "disabled";

    public static final String MANUAL_REPLACED = "replaced";

    public static final String MANUAL_REMOVED = "removed";

    public static File path(File root) {
        return new File(new File(root, ".projects"), FILE);
    }

    /**
     * normalize runs on every parse, so callers never see null fields or null map entries.
     */
    public static PackState parse(byte[] data) throws ContentException {
        PackState state = ContentJson.parse(data, PackState.class, FILE);
        state.normalize();
        return state;
    }

    /**
     * Returns null both when the file is missing and when it can't be read or parsed, so callers
     * can't tell the two apart; the read is capped at 16 MiB.
     */
    public static PackState load(File root) {
        File file = path(root);
        if (!file.isFile()) {
            return null;
        }
        try {
            return parse(AtomicFiles.read(file, 16L * 1024 * 1024));
        } catch (IOException | ContentException e) {
            return null;
        }
    }

    /**
     * Writes the same text toJson gives, in UTF-8, through AtomicFiles.
     */
    public void save(File root) throws IOException {
        AtomicFiles.write(path(root), toJson().getBytes(StandardCharsets.UTF_8));
    }

    private void normalize() {
        if (packId == null) {
            packId = "";
        }
        if (versionId == null) {
            versionId = "";
        }
        if (family == null) {
            family = "";
        }
        if (minecraft == null) {
            minecraft = "";
        }
        // Entries with a null key or value are dropped, and a missing policy becomes "overwrite",
        // the same default toJson uses.
        Map<String, InstalledFile> clean = new TreeMap<>();
        if (files != null) {
            for (Map.Entry<String, InstalledFile> entry : files.entrySet()) {
                InstalledFile value = entry.getValue();
                if (entry.getKey() == null || value == null) {
                    continue;
                }
                // A non-null policy goes through PackManifest.normalizePolicy, so stored policies
                // match the manifest's spelling.
                value.policy = value.policy == null ? "overwrite" : PackManifest.normalizePolicy(value.policy);
                if (value.sha1 == null) {
                    value.sha1 = "";
                }
                clean.put(entry.getKey(), value);
            }
        }
        files = clean;
        // Rebuilding each map drops null keys and values and turns a missing map into an empty
        // TreeMap.
        groups = sortedBooleans(groups);
        items = sortedBooleans(items);
        Set<String> cleanSeen = new TreeSet<>();
        if (seenItems != null) {
            for (String value : seenItems) {
                if (value != null) {
                    cleanSeen.add(value);
                }
            }
        }
        seenItems = cleanSeen;
        Map<String, String> cleanManual = new TreeMap<>();
        if (manual != null) {
            for (Map.Entry<String, String> entry : manual.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    cleanManual.put(entry.getKey(), entry.getValue());
                }
            }
        }
        manual = cleanManual;
    }

    private static Map<String, Boolean> sortedBooleans(Map<String, Boolean> source) {
        Map<String, Boolean> clean = new TreeMap<>();
        if (source != null) {
            for (Map.Entry<String, Boolean> entry : source.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    clean.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return clean;
    }

    /**
     * packId, versionId, files and groups are always written; family, minecraft, items, seenItems
     * and manual only when non-empty. Empty and missing therefore serialise the same.
     */
    public String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("packId", packId);
        root.addProperty("versionId", versionId);
        if (!family.isEmpty()) {
            root.addProperty("family", family);
        }
        if (!minecraft.isEmpty()) {
            root.addProperty("minecraft", minecraft);
        }
        JsonObject fileObject = new JsonObject();
        // Copying into a new TreeMap keeps the output sorted even if a caller has swapped in an
        // unsorted map.
        for (Map.Entry<String, InstalledFile> entry : new TreeMap<String, InstalledFile>(files).entrySet()) {
            InstalledFile file = entry.getValue();
            JsonObject value = new JsonObject();
            value.addProperty("sha1", file.sha1);
            value.addProperty("policy", file.policy == null ? "overwrite" : file.policy);
            if (file.item != null) {
                value.addProperty("item", file.item);
            }
            if (file.disabled) {
                value.addProperty("disabled", true);
            }
            if (file.modified) {
                value.addProperty("modified", true);
            }
            fileObject.add(entry.getKey(), value);
        }
        root.add("files", fileObject);
        root.add("groups", booleans(groups));
        if (!items.isEmpty()) {
            root.add("items", booleans(items));
        }
        if (!seenItems.isEmpty()) {
            JsonArray seen = new JsonArray();
            for (String item : new TreeSet<String>(seenItems)) {
                seen.add(item);
            }
            root.add("seenItems", seen);
        }
        if (!manual.isEmpty()) {
            JsonObject manualObject = new JsonObject();
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(manual).entrySet()) {
                manualObject.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("manual", manualObject);
        }
        // HTML escaping is off, so characters such as < and & in paths appear as written.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
    }

    private static JsonObject booleans(Map<String, Boolean> values) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Boolean> entry : new TreeMap<>(values).entrySet()) {
            object.addProperty(entry.getKey(), entry.getValue());
        }
        return object;
    }

    /**
     * Strings are shared and files entries are copied one by one; changing the copy never touches
     * this state's records.
     */
    public PackState copy() {
        PackState copy = new PackState();
        copy.packId = packId;
        copy.versionId = versionId;
        copy.family = family;
        copy.minecraft = minecraft;
        for (Map.Entry<String, InstalledFile> entry : files.entrySet()) {
            copy.files.put(entry.getKey(), entry.getValue().copy());
        }
        copy.groups.putAll(groups);
        copy.items.putAll(items);
        copy.seenItems.addAll(seenItems);
        copy.manual.putAll(manual);
        return copy;
    }

    /**
     * Records in PARKED_DIRS go to the parked state; all other records stay active. Names aside,
     * incomingFiles holds this state's records outside the parked dirs.
     */
    public VersionSwitch switchVersion(String outgoingVersion, String incomingVersion, PackState incoming) {
        // The parked state keeps this state's ids, family, choices and manual map, but its
        // minecraft value is outgoingVersion.
        PackState parked = new PackState();
        parked.packId = packId;
        parked.versionId = versionId;
        parked.family = family;
        parked.minecraft = outgoingVersion;
        PackState active;
        Map<String, InstalledFile> outgoingFiles = new TreeMap<>();
        Map<String, InstalledFile> incomingFiles = new TreeMap<>();
        for (Map.Entry<String, InstalledFile> entry : files.entrySet()) {
            if (inDirs(entry.getKey(), VersionSets.PARKED_DIRS)) {
                outgoingFiles.put(entry.getKey(), entry.getValue().copy());
            } else {
                incomingFiles.put(entry.getKey(), entry.getValue().copy());
            }
        }
        // With an existing incoming set, its choices, ids and manual map are kept, and only its
        // parked-dir file records are merged. This state's records outside the parked dirs are
        // added last and win on any shared key.
        if (incoming != null) {
            active = incoming.copy();
            // keep only the incoming set's records in parked dirs; everything else comes from this state
            active.files.clear();
            for (Map.Entry<String, InstalledFile> extra : incoming.files.entrySet()) {
                if (inDirs(extra.getKey(), VersionSets.PARKED_DIRS)) {
                    active.files.put(extra.getKey(), extra.getValue().copy());
                }
            }
            active.files.putAll(incomingFiles);
            if (incoming.family == null || incoming.family.isEmpty()) {
                active.family = family;
            }
            active.minecraft = incomingVersion;
        } else {
            active = new PackState();
            active.family = family;
            active.minecraft = incomingVersion;
            // records in copied dirs carry over from the outgoing set
            for (Map.Entry<String, InstalledFile> entry : outgoingFiles.entrySet()) {
                if (inDirs(entry.getKey(), VersionSets.COPIED_DIRS)) {
                    active.files.put(entry.getKey(), entry.getValue().copy());
                }
            }
            active.files.putAll(incomingFiles);
            active.groups.putAll(groups);
            active.items.putAll(items);
            active.seenItems.addAll(seenItems);
        }
        parked.files.putAll(outgoingFiles);
        parked.groups.putAll(groups);
        parked.items.putAll(items);
        parked.seenItems.addAll(seenItems);
        parked.manual.putAll(manual);
        return new VersionSwitch(parked, active);
    }

    /**
     * Compares only the path's first segment, ignoring case: "Mods/a.jar" matches a dir "mods". A
     * path with no slash is compared as a whole.
     */
    static boolean inDirs(String relativePath, String[] dirs) {
        String top = relativePath;
        int slash = top.indexOf('/');
        if (slash >= 0) {
            top = top.substring(0, slash);
        }
        for (String dir : dirs) {
            if (top.equalsIgnoreCase(dir)) {
                return true;
            }
        }
        return false;
    }

    public static final class VersionSwitch {

        public final PackState parked;

        public final PackState active;

        VersionSwitch(PackState parked, PackState active) {
            this.parked = parked;
            this.active = active;
        }
    }

    /**
     * Equal when both serialise to the same text; sorted output makes map order irrelevant, and
     * empty and missing optional parts count as equal.
     */
    public boolean sameAs(PackState other) {
        return other != null && toJson().equals(other.toJson());
    }

    /**
     * Resolves item choices against the manifest with an empty selection and then replaces items
     * and seenItems with the result. The manual overrides are cleared.
     */
    public void markItemsSeen(PackManifest manifest, ItemResolver.Defaults worldDefaults) {
        ItemResolver.Resolution refreshed
                = ItemResolver.resolve(manifest, this, new PackSelection(), new TreeMap<>(), worldDefaults);
        items = new TreeMap<>(refreshed.choices);
        seenItems = new TreeSet<>(refreshed.seen);
        manual = new TreeMap<>();
    }

}
