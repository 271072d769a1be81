package gg.melnonix.mobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Minecraft axis of a pack: which versions one family has, and which of those can be
 * switched to.
 */
public final class PackVersions {

    private PackVersions() {
    }

    public static final class Option {

        /** The Minecraft version this entry stands for. */
        public final String minecraft;

        /** The version the family offers for it; null when the family offers none. */
        public final String packId;

        /** This is the version the instance is standing on. */
        public final boolean current;

        /** The selected or default version of the family. */
        public final boolean recommended;

        /** True when the family offers a pack for it and it is not the current version. */
        public final boolean available;

        /** True when a parked set exists for it and it is not the current version. */
        public final boolean hasSet;

        Option(String minecraft, String packId, boolean current, boolean recommended, boolean available, boolean hasSet) {
            this.minecraft = minecraft;
            this.packId = packId;
            this.current = current;
            this.recommended = recommended;
            this.available = available;
            this.hasSet = hasSet;
        }
    }

    /**
     * The family an installed instance belongs to: the indexed pack's family, then the recorded
     * family, then the recorded pack id.
     */
    public static String family(RootIndex index, PackState state) {
        // Null when there is no state, or when it has neither a family nor a pack id.
        if (state == null) {
            return null;
        }
        RootIndex.PackRef installed = state.packId == null || state.packId.isEmpty() ? null : index.pack(state.packId);
        if (installed != null) {
            return installed.familyId();
        }
        if (state.family != null && !state.family.isEmpty()) {
            return state.family;
        }
        return state.packId == null || state.packId.isEmpty() ? null : state.packId;
    }

    /** The recorded Minecraft version, or the indexed pack's one when none is recorded. */
    public static String current(RootIndex index, PackState state) {
        if (state == null) {
            return null;
        }
        if (state.minecraft != null && !state.minecraft.isEmpty()) {
            return state.minecraft;
        }
        RootIndex.PackRef installed = state.packId == null || state.packId.isEmpty() ? null : index.pack(state.packId);
        return installed == null ? null : installed.minecraft();
    }

    /**
     * Every switch target, newest first. A family member qualifies when it is a release, the
     * selected version, or the current version; parked sets and the current version are always listed.
     */
    public static List<Option> options(RootIndex index, PackState state, String selectedVersion,
            List<VersionSets.Parked> parked) {
        List<Option> out = new ArrayList<>();
        if (index == null || state == null) {
            return out;
        }
        String family = family(index, state);
        String current = current(index, state);
        if (family == null || current == null) {
            return out;
        }
        List<RootIndex.PackRef> members = index.familyMembers(family);
        // a selection outside this family falls back to the family default
        String preselected = selectedVersion;
        // preselected stays null when the family has no default.
        if (preselected == null || index.familyMember(family, preselected) == null) {
            RootIndex.PackRef fallback = index.familyDefault(family);
            preselected = fallback == null ? null : fallback.minecraft();
        }
        // Insertion order is kept and the first member listed for a version wins. Later members
        // with the same Minecraft version are skipped.
        Map<String, String> versions = new LinkedHashMap<>();
        for (RootIndex.PackRef member : members) {
            String version = member.minecraft();
            if (version == null || version.isEmpty() || versions.containsKey(version)) {
                continue;
            }
            if (isRelease(version) || version.equals(preselected) || version.equals(current)) {
                versions.put(version, member.id);
            }
        }
        // Adds the current version and every parked version, even ones the family no longer
        // offers. Duplicates collapse into one key.
        Map<String, Boolean> known = new LinkedHashMap<>();
        for (String version : versions.keySet()) {
            known.put(version, Boolean.TRUE);
        }
        known.put(current, Boolean.TRUE);
        for (VersionSets.Parked p : parked) {
            known.put(p.minecraft, Boolean.TRUE);
        }
        List<String> order = new ArrayList<>(known.keySet());
        // Arguments are swapped so the list is newest first.
        Collections.sort(order, (a, b) -> MinecraftVersions.compare(b, a));
        for (String version : order) {
            boolean cur = version.equals(current);
            boolean hasSet = false;
            for (VersionSets.Parked p : parked) {
                hasSet |= p.minecraft.equals(version);
            }
            String pack = versions.get(version);
            // The current version is never available and never hasSet. packId is null for versions
            // known only as current or from a parked set.
            out.add(new Option(version, pack, cur, version.equals(preselected), !cur && pack != null, hasSet && !cur));
        }
        return out;
    }

    /** A purely numeric version such as 1.20 or 1.20.1. */
    static boolean isRelease(String version) {
        return version.matches("\\d+\\.\\d+(\\.\\d+)?");
    }
}
