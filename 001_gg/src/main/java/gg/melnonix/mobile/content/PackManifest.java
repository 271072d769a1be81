/*
 * Models a pack manifest read from JSON and checks it before anything uses it. parse deserializes
 * and then runs validate, which rejects unsupported format versions and malformed file entries,
 * replaces missing lists and policy objects with empty ones, and ends with validateItems and its
 * cycle search over item requirements. After validation, file, policyFor and the Projects lookups
 * answer questions about paths and items; they rely on validate having filled the defaults, as
 * policyFor reads configPolicy and its rules without null checks.
 */
package gg.melnonix.mobile.content;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A pack's manifest: its file index and project metadata. */
public final class PackManifest {
    /**
     * Categories that categoryOrDefault passes through unchanged; any other value, or none,
     * becomes CATEGORY_OTHER.
     */
    public static final String CATEGORY_GAMEPLAY = "gameplay";
    public static final String CATEGORY_PERFORMANCE = "performance";
    public static final String CATEGORY_VISUAL = "visual";
    public static final String CATEGORY_LIBRARY = "library";
    public static final String CATEGORY_INTERFACE = "interface";
    public static final String CATEGORY_OTHER = "other";

    /**
     * validate accepts only 1.
     */
    public int formatVersion;
    public String game = "minecraft";
    public String versionId;
    public String name;
    public String summary;
    /** Dependency versions by name; must include "minecraft". */
    public Map<String, String> dependencies;
    /**
     * After validate: paths unique ignoring case, no path also a folder of another, each with a
     * SHA-1, at least one URL that ContentPaths.isHttpUrl accepts, and a non-negative size.
     */
    public List<PackFile> files;
    public Projects projects;

    /**
     * validate also fills in missing collections, so the manifest returned here is already
     * normalized.
     */
    public static PackManifest parse(byte[] bytes) throws ContentException {
        PackManifest manifest = ContentJson.parse(bytes, PackManifest.class, "pack manifest");
        manifest.validate();
        return manifest;
    }

    public void validate() throws ContentException {
        // An unknown format version gets its own UNSUPPORTED_SCHEMA kind instead of INVALID.
        if (formatVersion != 1) {
            throw new ContentException(ContentException.Kind.UNSUPPORTED_SCHEMA,
                    "pack formatVersion " + formatVersion);
        }
        if (!"minecraft".equals(game)) throw invalid("unsupported game " + game);
        if (versionId == null || versionId.isEmpty()) throw invalid("pack without versionId");
        if (dependencies == null || dependencies.get("minecraft") == null
                || dependencies.get("minecraft").isEmpty()) {
            throw invalid("pack without a Minecraft version");
        }
        // Missing sections become empty, so later loops and lookups can iterate without null
        // checks.
        if (files == null) files = new ArrayList<>();
        if (projects == null) projects = new Projects();
        if (projects.optionalGroups == null) projects.optionalGroups = new ArrayList<>();
        if (projects.items == null) projects.items = new ArrayList<>();
        if (projects.servers == null) projects.servers = new ArrayList<>();
        if (projects.configPolicy == null) projects.configPolicy = new ConfigPolicy();
        if (projects.configPolicy.rules == null) projects.configPolicy.rules = new ArrayList<>();

        Set<String> paths = new HashSet<>();
        for (PackFile file : files) {
            if (file == null || file.path == null || file.hashes == null) {
                throw invalid("malformed pack file entry");
            }
            ContentPaths.checkRelativePath(file.path);
            // Paths are folded with Locale.ROOT, so "Mods/A.jar" and "mods/a.jar" count as one
            // path whatever the device locale.
            if (!paths.add(file.path.toLowerCase(Locale.ROOT))) {
                throw invalid("duplicate pack path " + file.path);
            }
            if (file.sha1() == null) throw invalid("bad sha1 for " + file.path);
            // sha512() returns null both when the hash is absent and when it is malformed, so the
            // raw field is checked first to tell the two apart.
            if (file.hashes.sha512 != null && file.sha512() == null) {
                throw invalid("bad sha512 for " + file.path);
            }
            if (file.downloads == null || file.downloads.isEmpty()) {
                throw invalid("bad download URLs for " + file.path);
            }
            for (String url : file.downloads) {
                if (!ContentPaths.isHttpUrl(url)) throw invalid("bad download URLs for " + file.path);
            }
            // Zero is allowed; verify then skips the size comparison for that file.
            if (file.fileSize < 0) throw invalid("bad size for " + file.path);
        }
        // No path can be both a file and the folder of another.
        for (String path : paths) {
            // Walks every folder prefix of a lowercased path: "config/x/y.toml" checks "config",
            // then "config/x", against the set of file paths.
            int slash = path.indexOf('/');
            while (slash >= 0) {
                if (paths.contains(path.substring(0, slash))) {
                    throw invalid(path.substring(0, slash) + " is both a file and a folder");
                }
                slash = path.indexOf('/', slash + 1);
            }
        }
        Set<String> groupIds = new HashSet<>();
        for (OptionalGroup group : projects.optionalGroups) {
            // Rejects a null group, an empty id, or an id already seen.
            if (group == null || group.id == null || group.id.isEmpty()
                    || !groupIds.add(group.id)) {
                throw invalid("bad optional group id");
            }
            if (group.files == null) group.files = new ArrayList<>();
        }
        // The family is optional and only checked when present.
        if (projects.family != null && !ContentIds.isValid(projects.family)) {
            throw invalid("bad pack family id " + projects.family);
        }
        validateItems();
    }

    /**
     * Two passes: the first checks each item on its own and collects ids, the second checks
     * requires only once every id is known, so an item may require one listed after it; the cycle
     * search runs last, when every required id is known to exist.
     */
    void validateItems() throws ContentException {
        List<PackItem> items = projects.items;
        Set<String> ids = new HashSet<>();
        Set<String> installed = new HashSet<>();
        for (PackItem item : items) {
            if (item == null) throw invalid("malformed item entry");
            // Defaulted here because the second pass and requiresCycle iterate requires directly.
            if (item.requires == null) item.requires = new ArrayList<>();
            if (!ContentIds.isValid(item.id) || !ids.add(item.id)) {
                throw invalid("bad or duplicate item id " + item.id);
            }
            // file() compares paths exactly, so an item must name its file with the same case as
            // the files list.
            PackFile file = file(item.path);
            if (file == null) {
                throw invalid("item " + item.id + " points at " + item.path
                        + ", which is not a pack file");
            }
            // Each pack file can be installed by at most one item.
            if (!installed.add(item.path)) {
                throw invalid("two items install " + item.path);
            }
            // Items may only install files the client can use.
            if ("unsupported".equals(file.clientSupport())) {
                throw invalid("item " + item.id + " installs a server-only file");
            }
            if (item.title == null || item.title.trim().isEmpty()) {
                throw invalid("item " + item.id + " has no title");
            }
            // Icons and pages must pass ContentPaths.isHttpsUrl, a stricter check than the
            // download URLs get.
            if (item.iconUrl != null && !ContentPaths.isHttpsUrl(item.iconUrl)) {
                throw invalid("item " + item.id + " has a non-HTTPS icon");
            }
            if (item.pageUrl != null && !ContentPaths.isHttpsUrl(item.pageUrl)) {
                throw invalid("item " + item.id + " has a non-HTTPS page");
            }
        }
        for (PackItem item : items) {
            for (String required : item.requires) {
                if (required == null || !ids.contains(required)) {
                    throw invalid("item " + item.id + " requires the unknown item " + required);
                }
            }
        }
        // Safe to run only now that every required id is known to exist.
        String cycle = requiresCycle(items);
        if (cycle != null) throw invalid("item " + cycle + " is part of a requires cycle");
    }

    /** First item on a requires cycle, or null. Iterative, so dependency depth
     *  can never blow the stack. */
    private static String requiresCycle(List<PackItem> items) {
        // done holds ids whose dependencies were fully explored in any earlier search, so no item
        // is expanded twice across starting points.
        Map<String, PackItem> byId = new HashMap<>();
        for (PackItem item : items) byId.put(item.id, item);
        Set<String> done = new HashSet<>();
        for (PackItem start : items) {
            if (done.contains(start.id)) continue;
            // Explicit depth-first search; ids on the current path are gray.
            List<String> nodes = new ArrayList<>();
            // cursor runs parallel to nodes: cursor[i] is the index of the next dependency to
            // visit for nodes[i].
            List<Integer> cursor = new ArrayList<>();
            Set<String> gray = new HashSet<>();
            nodes.add(start.id);
            cursor.add(0);
            gray.add(start.id);
            while (!nodes.isEmpty()) {
                int depth = nodes.size() - 1;
                String id = nodes.get(depth);
                PackItem item = byId.get(id);
                List<String> deps = item == null ? new ArrayList<String>() : item.requires;
                int next = cursor.get(depth);
                // All dependencies visited: pop the node, take it off the current path and mark it
                // finished.
                if (next >= deps.size()) {
                    nodes.remove(depth);
                    cursor.remove(depth);
                    gray.remove(id);
                    done.add(id);
                    continue;
                }
                cursor.set(depth, next + 1);
                String required = deps.get(next);
                // Meeting an id still on the current path closes a loop; with a requiring b and b
                // requiring a, starting at a pushes b, and b's dependency a is gray, so "a" is
                // returned.
                if (gray.contains(required)) return required;
                // Finished ids are not searched again, and unknown ids are skipped rather than
                // pushed.
                if (!done.contains(required) && byId.containsKey(required)) {
                    gray.add(required);
                    nodes.add(required);
                    cursor.add(0);
                }
            }
        }
        return null;
    }

    /**
     * validate guarantees this entry exists and is non-empty.
     */
    public String minecraftVersion() { return dependencies.get("minecraft"); }

    /**
     * Linear search with an exact, case-sensitive match; the first entry with the path wins.
     */
    public PackFile file(String path) {
        if (path == null || files == null) return null;
        for (PackFile file : files) if (path.equals(file.path)) return file;
        return null;
    }

    /** first matching rule wins; otherwise the default policy, or overwrite */
    public String policyFor(String path) {
        // Rules are tried in list order and null or glob-less rules are skipped; a matching rule
        // whose policy is misspelled becomes preserveUserChanges, while a missing default becomes
        // overwrite.
        ConfigPolicy policy = projects.configPolicy;
        for (PolicyRule rule : policy.rules) {
            if (rule == null || rule.glob == null) continue;
            if (Glob.matches(rule.glob, path)) return normalizePolicy(rule.policy);
        }
        return policy.defaultPolicy == null ? POLICY_OVERWRITE : normalizePolicy(policy.defaultPolicy);
    }

    /**
     * Anything but the two named values, including null, maps to preserveUserChanges, so
     * {"policy":"keep"} means preserve.
     */
    public static String normalizePolicy(String policy) {
        if (POLICY_OVERWRITE.equals(policy) || POLICY_IF_MISSING.equals(policy)) return policy;
        return POLICY_PRESERVE;
    }

    private static ContentException invalid(String message) {
        return new ContentException(ContentException.Kind.INVALID, message);
    }

    public static final class PackFile {
        public String path;
        public FileHashes hashes;
        public List<String> downloads;
        public long fileSize;
        public Env env;

        /**
         * A missing env, a missing client value, or any unknown value counts as "required".
         */
        public String clientSupport() {
            String client = env == null ? null : env.client;
            if ("optional".equals(client) || "unsupported".equals(client)) return client;
            return "required";
        }

        /** normalized hex, or null when malformed */
        public String sha1() { return Hashes.normalizeHex(hashes.sha1, 40); }
        /**
         * Null when absent or when normalizeHex rejects it as 128-digit hex.
         */
        public String sha512() {
            return hashes.sha512 == null ? null : Hashes.normalizeHex(hashes.sha512, 128);
        }
    }

    public static final class FileHashes { public String sha1; public String sha512; }
    public static final class Env { public String client; public String server; }

    public static final class Projects {
        public String packId;
        public String family;
        public String changelog;
        public String minLauncherVersion;
        public Integer recommendedMemoryMb;
        public List<OptionalGroup> optionalGroups;
        public List<PackItem> items;
        public List<PackServer> servers;
        public ConfigPolicy configPolicy;

        /**
         * Falls back to packId and then to "", never null.
         */
        public String familyId() {
            if (family != null && !family.isEmpty()) return family;
            return packId == null ? "" : packId;
        }

        /**
         * Exact match; the first item with the id is returned.
         */
        public PackItem item(String id) {
            if (id == null || items == null) return null;
            for (PackItem item : items) if (id.equals(item.id)) return item;
            return null;
        }

        /**
         * Exact path match against the single file each item installs.
         */
        public PackItem itemForPath(String path) {
            if (path == null || items == null) return null;
            for (PackItem item : items) if (path.equals(item.path)) return item;
            return null;
        }
    }

    public static final class PackItem {
        public String id;
        public String title;
        public String summary;
        public String category;
        public String path;          // the single pack file it installs
        /**
         * Items start enabled unless the JSON says otherwise, while optional groups default to
         * disabled.
         */
        public boolean defaultEnabled = true;
        public boolean library;
        public List<String> requires;
        public String iconUrl;
        public String pageUrl;
        public ModrinthRef modrinth;

        public String categoryOrDefault() {
            if (category == null) return CATEGORY_OTHER;
            switch (category) {
                case CATEGORY_GAMEPLAY:
                case CATEGORY_PERFORMANCE:
                case CATEGORY_VISUAL:
                case CATEGORY_LIBRARY:
                case CATEGORY_INTERFACE:
                    return category;
                default:
                    return CATEGORY_OTHER;
            }
        }

        /**
         * "mods/a.jar" gives "a.jar", a path without a slash is returned whole, and a null path
         * gives null.
         */
        public String fileName() {
            int slash = path == null ? -1 : path.lastIndexOf('/');
            return slash < 0 ? path : path.substring(slash + 1);
        }

        public String page() { return ContentPaths.browserUrl(pageUrl); }
    }

    public static final class ModrinthRef {
        public String projectId;
        public String versionId;
    }

    public static final class PackServer {
        public String name;
        public String address;
    }

    public static final class OptionalGroup {
        public String id;
        public String name;
        public String description;
        public boolean defaultEnabled;
        public List<String> files;
    }

    public static final class ConfigPolicy {
        /**
         * The JSON key is "default", which is a Java keyword and so cannot be the field name.
         */
        @SerializedName("default") public String defaultPolicy;
        public List<PolicyRule> rules;
    }

    public static final class PolicyRule {
        public String glob;
        public String policy;
    }

    /**
     * The three values normalizePolicy can return.
     */
    public static final String POLICY_PRESERVE = "preserveUserChanges";
    public static final String POLICY_OVERWRITE = "overwrite";
    public static final String POLICY_IF_MISSING = "ifMissing";
}
