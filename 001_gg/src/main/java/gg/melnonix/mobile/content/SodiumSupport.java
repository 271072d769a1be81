package gg.melnonix.mobile.content;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Sodium and its forks: which renderers can run them, and which pack items belong to the family.
 */
public final class SodiumSupport {
    /** The renderer a missing or blank selection resolves to. */
    public static final String DEFAULT_RENDERER = "opengles_mobileglues";

    /** Known Sodium-family ids. */
    static final Set<String> KNOWN_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "AANobbMI", "YL57xq9U", "sodium", "iris", "embeddium", "rubidium")));

    /** File-name tokens, as a belt for entries that have not been resolved yet. */
    static final List<String> KNOWN_FILE_NAMES = Collections.unmodifiableList(
        Arrays.asList("sodium", "embeddium", "rubidium"));

    /** Renderers that route desktop GL through GL4ES. */
    static final Set<String> GL4ES_RENDERERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "opengles2", "opengles2_5", "opengles3")));

    private SodiumSupport() {}

    /** A missing or blank stored value is the default. */
    public static String rendererOrDefault(String value) {
        // A whitespace-only value counts as blank. Any other value is returned untrimmed and
        // matched exactly, case included.
        if (value == null || value.trim().isEmpty()) return DEFAULT_RENDERER;
        // `vulkan_zink` answers as its successor.
        if (value.equals("vulkan_zink")) return "opengles3_desktopgl_zink_kopper";
        return value;
    }

    /** The crash set plus the renderer a launch is about to use. */
    public static Set<String> withCrash(Collection<String> prior, String renderer) {
        // Always returns a fresh mutable set and leaves prior untouched. The renderer is
        // normalized, so a null or blank one records the default renderer.
        Set<String> crashed = prior == null ? new HashSet<String>() : new HashSet<>(prior);
        crashed.add(rendererOrDefault(renderer));
        return crashed;
    }

    /** True unless {@code renderer} is one of the GL4ES renderers. */
    public static boolean rendererRunsSodium(String renderer) {
        // A null or blank renderer resolves to the default, which is not a GL4ES renderer, so it
        // counts as running Sodium.
        return !GL4ES_RENDERERS.contains(rendererOrDefault(renderer));
    }

    public enum Block {
        NONE,
        /** The renderer cannot run Sodium. */
        RENDERER,
        /** Sodium crashed this same renderer before. */
        CRASHED
    }

    /** Why Sodium is blocked for {@code renderer}; a user override lifts every block. */
    public static Block block(String renderer, Collection<String> crashed, boolean userOverrode) {
        if (userOverrode) return Block.NONE;
        // The renderer check comes before the crash check. A renderer that cannot run Sodium and
        // also crashed before reports RENDERER.
        if (!rendererRunsSodium(renderer)) return Block.RENDERER;
        if (crashed != null && crashed.contains(rendererOrDefault(renderer))) return Block.CRASHED;
        return Block.NONE;
    }

    public static boolean isKnown(PackManifest.PackItem item) {
        if (item.id != null && KNOWN_IDS.contains(item.id)) return true;
        if (item.modrinth != null && item.modrinth.projectId != null
            && KNOWN_IDS.contains(item.modrinth.projectId)) return true;
        String fileName = item.fileName();
        if (fileName != null) {
            // Locale.ROOT keeps the lower-casing independent of the device locale. Matching is by
            // substring, so any file name containing a token counts.
            String lower = fileName.toLowerCase(Locale.ROOT);
            for (String token : KNOWN_FILE_NAMES) {
                if (lower.contains(token)) return true;
            }
        }
        return false;
    }

    /**
     * Every Sodium-family id in the manifest: recognised items, grown by the closure of items
     * whose {@code requires} name a family member.
     */
    public static Set<String> family(PackManifest manifest) {
        Set<String> family = new HashSet<>();
        List<PackManifest.PackItem> items = manifest.projects != null && manifest.projects.items != null
            ? manifest.projects.items : Collections.<PackManifest.PackItem>emptyList();
        for (PackManifest.PackItem item : items) {
            if (isKnown(item)) family.add(item.id);
        }
        // Repeats full passes until one adds nothing. Every repeated pass adds at least one id, so
        // there is at most one pass per item. Example: with A recognised, B requiring A, and C
        // requiring B, listed as C, B, A, the first pass adds B, the second adds C and the third
        // adds nothing.
        boolean grew = !family.isEmpty();
        while (grew) {
            grew = false;
            for (PackManifest.PackItem item : items) {
                if (family.contains(item.id) || item.requires == null) continue;
                for (String requirement : item.requires) {
                    if (family.contains(requirement)) {
                        family.add(item.id);
                        grew = true;
                        break;
                    }
                }
            }
        }
        return family;
    }

    /** The ids forced off by {@code block}: the Sodium family, or an empty set when no block applies. */
    public static Set<String> heldOff(PackManifest manifest, Block block) {
        // With no block nothing is held off, and the manifest is not scanned.
        return block == Block.NONE ? Collections.<String>emptySet() : family(manifest);
    }

    /**
     * True when the manifest recommends a Sodium-family item (default-enabled, non-library) but
     * none of those items is effectively enabled in {@code statuses}.
     */
    public static boolean missesRecommendedSodium(PackManifest manifest, List<ItemResolver.ItemStatus> statuses) {
        // Only items recognised directly by isKnown count here, not those reached through
        // requires. With no recommended item at all the result is false.
        boolean recommended = false;
        for (PackManifest.PackItem item : manifest.projects.items) {
            if (item.library || !item.defaultEnabled || !isKnown(item)) continue;
            recommended = true;
            for (ItemResolver.ItemStatus status : statuses) {
                if (status.id.equals(item.id) && status.effectivelyEnabled) {
                    // At least one recommended Sodium-family item is on.
                    return false;
                }
            }
        }
        return recommended;
    }

    /** The default-enabled, non-library Sodium-family ids of the manifest. */
    public static Set<String> recommendedFamily(PackManifest manifest) {
        Set<String> family = family(manifest);
        Set<String> opted = new HashSet<>();
        for (PackManifest.PackItem item : manifest.projects.items) {
            // Unlike missesRecommendedSodium, this includes items pulled into the family through
            // requires.
            if (item.library || !item.defaultEnabled) continue;
            if (family.contains(item.id)) opted.add(item.id);
        }
        return opted;
    }
}
