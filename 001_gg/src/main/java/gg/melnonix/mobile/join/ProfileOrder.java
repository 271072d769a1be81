package gg.melnonix.mobile.join;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * The order launcher profiles are shown in: by rank, then name.
 * <ol>
 * <li>Projects.
 * <li>Default profiles: our own localized names.
 * <li>Profiles the user named: alphabetical, by the locale's collation.
 * <li>Unnamed profiles.
 * </ol>
 * Ties fall back to the profile key.
 *
 * <p>What counts as default or unnamed is decided by {@link ProfileNames}.
 */
public final class ProfileOrder {

    /**
     * Lower ranks are shown first, so these values fix the group order.
     */
    private static final int RANK_PROJECTS = 0;

    private static final int RANK_DEFAULT = 1;

    private static final int RANK_OWN = 2;

    private static final int RANK_UNNAMED = 3;

    private ProfileOrder() {}

    /**
     * Returns the profile keys in display order.
     *
     * <p>The map is left untouched.
     *
     * @param profiles The profiles JSON's map.
     * @param locale The current locale, for the collation.
     * @return The keys in display order.
     */
    public static List<String> keys(final Map<String, MinecraftProfile> profiles, final Locale locale) {
        final List<String> order = new ArrayList<>(profiles.keySet());
        final Collator sort = Collator.getInstance(locale);
        // SECONDARY strength ignores case but still tells accents apart. "alpha" and "Alpha"
        // compare equal and then fall back to the key.
        sort.setStrength(Collator.SECONDARY);
        // The key fallback makes this a total order, so the result does not depend on the map's
        // iteration order.
        Collections.sort(order, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                MinecraftProfile pa = profiles.get(a);
                MinecraftProfile pb = profiles.get(b);
                String nameA = pa == null ? null : pa.name;
                String nameB = pb == null ? null : pb.name;
                int rank = Integer.compare(rank(a, nameA), rank(b, nameB));
                if (rank != 0) return rank;
                // Both ranks are equal at this point, so the rank of a alone decides the group.
                int rankA = rank(a, nameA);
                // Only names the user typed are sorted by name.
                if (rankA == RANK_OWN) {
                    // Both names are non-null here, because a null name ranks as unnamed and never
                    // as RANK_OWN.
                    int named = sort.compare(nameA.trim(), nameB.trim());
                    if (named != 0) return named;
                }
                // Last resort: the key keeps the order stable.
                return a.compareTo(b);
            }
        });
        return order;
    }

    /**
     * Returns the key of the topmost profile.
     *
     * @param profiles The profiles JSON's map.
     * @param locale The current locale, for the collation.
     * @return The topmost key, or null when there are none.
     */
    public static String first(Map<String, MinecraftProfile> profiles, Locale locale) {
        // An empty map returns null here instead of letting get(0) throw.
        if (profiles.isEmpty()) return null;
        return keys(profiles, locale).get(0);
    }

    private static int rank(String key, String name) {
        // The Projects key ranks first whatever its name is.
        if (ProjectsProfile.KEY.equals(key)) return RANK_PROJECTS;
        // Default is tested before unnamed, so a name that counts as both ranks as default.
        if (ProfileNames.isDefault(name)) return RANK_DEFAULT;
        if (ProfileNames.isUnnamed(name)) return RANK_UNNAMED;
        return RANK_OWN;
    }
}
