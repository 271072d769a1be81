package gg.melnonix.mobile.content;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed {@code index.json}: pointers to the other mirror documents, plus the list of
 * installable packs.
 */
public final class RootIndex {
    public int schema = 1;
    public long sequence;
    public String generatedAt;
    public DocRef config;
    public DocRef news;
    public List<PackRef> packs;

    /**
     * Parses and then validates. A returned index always has a non-null packs list, and each line
     * has at most one default and at most one member per Minecraft version.
     */
    public static RootIndex parse(byte[] bytes) throws ContentException {
        RootIndex index = ContentJson.parse(bytes, RootIndex.class, "index.json");
        index.validate();
        return index;
    }

    /**
     * The first loop must run before the second. familyId() and the messages below rely on every
     * entry being non-null with a non-empty id. A null packs list is replaced with an empty one,
     * so an index without packs is valid.
     */
    public void validate() throws ContentException {
        ContentJson.checkSchema("root index", schema, 1);
        if (sequence < 0) throw invalid("negative sequence");
        if (Rfc3339.parse(generatedAt) == null) throw invalid("bad generatedAt " + generatedAt);
        if (config == null || news == null) throw invalid("index lacks config or news");
        config.validate("config");
        news.validate("news");
        if (packs == null) packs = new ArrayList<>();
        for (PackRef pack : packs) {
            if (pack == null || pack.id == null || pack.id.isEmpty() || pack.manifest == null) {
                throw invalid("malformed pack entry");
            }
            pack.manifest.validate("pack " + pack.id);
        }
        // At most one default per family, and at most one member per Minecraft version.
        Map<String, String> defaults = new HashMap<>();
        Map<String, String> minecrafts = new HashMap<>();
        for (PackRef pack : packs) {
            // Only a declared family is checked here. An absent or empty one falls back to the
            // pack id, which this check does not cover.
            if (pack.family != null && !ContentIds.isValid(pack.family)) {
                throw invalid("pack " + pack.id + " has a bad family id");
            }
            String family = pack.familyId();
            if (pack.isDefault) {
                String already = defaults.put(family, pack.id);
                if (already != null) {
                    throw invalid("family " + family + " has two default packs (" + already + ", "
                        + pack.id + ")");
                }
            }
            String minecraft = pack.minecraft();
            if (minecraft != null) {
                // A newline joins family and version so that pairs such as ("a", "b1") and ("ab",
                // "1") give different keys, as long as neither part contains a newline.
                String already = minecrafts.put(family + "\n" + minecraft, pack.id);
                if (already != null) {
                    throw invalid("family " + family + " lists Minecraft " + minecraft
                        + " twice (" + already + ", " + pack.id + ")");
                }
            }
        }
    }

    /** Returns the pack entry for {@code id}, or null when the mirror does not publish it. */
    public PackRef pack(String id) {
        // Guarded for null packs because an instance need not have gone through validate(). The
        // first entry with a matching id wins.
        if (id == null || packs == null) return null;
        for (PackRef pack : packs) {
            if (id.equals(pack.id)) return pack;
        }
        return null;
    }

    /** Every document this index references. */
    public List<DocRef> documents() {
        // Order is config, then news, then each pack manifest in published order.
        List<DocRef> documents = new ArrayList<>();
        documents.add(config);
        documents.add(news);
        if (packs != null) {
            for (PackRef pack : packs) documents.add(pack.manifest);
        }
        return documents;
    }

    /** Distinct line keys in the order first published. */
    public List<String> families() {
        List<String> families = new ArrayList<>();
        if (packs == null) return families;
        for (PackRef pack : packs) {
            // A list rather than a set keeps the first-published order of lines.
            if (!families.contains(pack.familyId())) families.add(pack.familyId());
        }
        return families;
    }

    /** One line, newest Minecraft version first (entries with no declared version sort last). */
    public List<PackRef> familyMembers(String family) {
        List<PackRef> members = new ArrayList<>();
        if (packs == null || family == null) return members;
        for (PackRef pack : packs) {
            if (family.equals(pack.familyId())) members.add(pack);
        }
        // Swapping the arguments sorts in descending order. The newest version comes first and
        // entries without a version land at the end.
        Collections.sort(members, new Comparator<PackRef>() {
            @Override public int compare(PackRef a, PackRef b) {
                return compareMembers(b, a);
            }
        });
        return members;
    }

    /** The member a fresh install gets: the line's default, or its newest member. */
    public PackRef familyDefault(String family) {
        // A flagged default wins even when a newer member exists. validate() allows at most one
        // per line.
        List<PackRef> members = familyMembers(family);
        for (PackRef pack : members) {
            if (pack.isDefault) return pack;
        }
        return members.isEmpty() ? null : members.get(0);
    }

    /** The member built for {@code minecraft} within {@code family}, or null. */
    public PackRef familyMember(String family, String minecraft) {
        if (packs == null || family == null || minecraft == null) return null;
        for (PackRef pack : packs) {
            if (family.equals(pack.familyId()) && minecraft.equals(pack.minecraft())) return pack;
        }
        return null;
    }

    /**
     * The entry a fresh install resolves a stored selection to: the selected pack if the mirror
     * publishes it, else the first pack's line default, else the first pack at all. Never
     * null for a mirror with packs.
     */
    public PackRef newInstallPack(String selectedId) {
        PackRef selected = pack(selectedId);
        if (selected != null) return selected;
        if (packs == null || packs.isEmpty()) return null;
        // Falls back within the line of the first published pack. For example, with packs [a (line
        // L), b (line L, default)] and an unknown selection, b is returned.
        PackRef byFamily = familyDefault(packs.get(0).familyId());
        return byFamily != null ? byFamily : packs.get(0);
    }

    /**
     * Ascending order: a declared version is greater than an undeclared one. Ties within one
     * version, including two undeclared ones, fall to Semver on latest.
     */
    private static int compareMembers(PackRef a, PackRef b) {
        int byVersion;
        String aVersion = a.minecraft();
        String bVersion = b.minecraft();
        if (aVersion != null && bVersion != null) {
            byVersion = MinecraftVersions.compare(aVersion, bVersion);
        } else if (aVersion != null) {
            // A declared version beats an undeclared one.
            byVersion = 1;
        } else if (bVersion != null) {
            byVersion = -1;
        } else {
            byVersion = 0;
        }
        if (byVersion != 0) return byVersion;
        // Within one Minecraft version the latest release decides.
        return Semver.compare(a.latest, b.latest);
    }

    private static ContentException invalid(String message) {
        return new ContentException(ContentException.Kind.INVALID, message);
    }

    /** A published document reference: enough to fetch it and verify the bytes. */
    public static final class DocRef {
        public String path;
        public String sha256;
        public long size;

        public void validate(String label) throws ContentException {
            // The null check comes first so the mirror path check never receives null.
            if (path == null) throw new ContentException(ContentException.Kind.INVALID, label + " has no path");
            ContentPaths.checkMirrorPath(path);
            // The value must normalize to 64 hex characters. A null or malformed value fails here.
            if (Hashes.normalizeHex(sha256, 64) == null) {
                throw new ContentException(ContentException.Kind.INVALID, "bad sha256 for " + path);
            }
            // Bounds are inclusive: 0 and 8388608 bytes pass, and anything outside that range
            // fails.
            if (size < 0 || size > 8388608L) {
                throw new ContentException(ContentException.Kind.INVALID, "bad size for " + path);
            }
        }

        /** The expected SHA-256, normalized, or null when it is malformed. */
        public String sha256() {
            return Hashes.normalizeHex(sha256, 64);
        }
    }

    public static final class PackRef {
        public String id;
        public String name;
        /** Every member of one line carries the same value; absent means the id names its own line. */
        public String family;
        /** The exact Minecraft version this member is built for. */
        public String minecraft;
        public String latest;
        @SerializedName("default") public boolean isDefault;
        public DocRef manifest;

        /** The line key: the declared family, falling back to the pack's own id. */
        public String familyId() {
            // An empty family counts as absent, so the pack forms a line of its own under its id.
            if (family == null || family.isEmpty()) return id;
            return family;
        }

        /** The declared Minecraft version, or null when absent or empty. */
        public String minecraft() {
            if (minecraft == null || minecraft.isEmpty()) return null;
            return minecraft;
        }
    }
}
