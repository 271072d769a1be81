package gg.melnonix.mobile.content;

/**
 * Which pack to sync, given the pack the player installed. A profile stays on
 * its own Minecraft line and is never moved to another one automatically.
 */
public final class PackChoice {
    public enum Kind {
        /** No packs published. */
        NONE,
        /** No installed identity exists. Sync the new-install pack. */
        NEW_INSTALL,
        /** The installed Minecraft line is still published. Sync it. */
        MEMBER,
        /** The installed pack is still in the index. Sync it. */
        IN_PLACE,
        /** The installed Minecraft line left the index. Sync nothing. */
        DROPPED
    }

    public final Kind kind;
    /** What to sync, or null to sync nothing. */
    public final RootIndex.PackRef pack;
    /** The family's default pack, when the installed line is gone. */
    public final RootIndex.PackRef recommended;
    /** The gone line's Minecraft version, when one is recorded. */
    public final String installedMinecraft;

    private PackChoice(Kind kind, RootIndex.PackRef pack, RootIndex.PackRef recommended,
                       String installedMinecraft) {
        this.kind = kind;
        this.pack = pack;
        this.recommended = recommended;
        this.installedMinecraft = installedMinecraft;
    }

    /** Null pack means this wave syncs nothing. */
    public boolean syncs() { return pack != null; }

    /**
     * Order matters: a family member for the recorded Minecraft version beats the installed pack,
     * which beats DROPPED. A null or empty index always yields NONE.
     */
    public static PackChoice choose(RootIndex familiesManifest, String configuredPackId, PackState state) {
        RootIndex index = familiesManifest;
        if (index == null || index.packs == null || index.packs.isEmpty()) {
            return new PackChoice(Kind.NONE, null, null, null);
        }
        // Without a recorded pack id, only a recorded family plus Minecraft version can still pick
        // a member; otherwise this is a new install.
        if (state == null || state.packId == null || state.packId.isEmpty()) {
            // A recorded family and Minecraft version still pick that line's member.
            if (state != null && state.family != null && !state.family.isEmpty()
                    && state.minecraft != null && !state.minecraft.isEmpty()) {
                RootIndex.PackRef member = index.familyMember(state.family, state.minecraft);
                if (member != null) {
                    return new PackChoice(Kind.MEMBER, member, null, null);
                }
            }
            return new PackChoice(Kind.NEW_INSTALL, index.newInstallPack(configuredPackId), null, null);
        }

        RootIndex.PackRef installed = index.pack(state.packId);
        // The family comes from the indexed pack first, then the recorded family, and finally the
        // pack id itself, so an unindexed pack still names a family to search.
        String family = installed != null ? installed.familyId()
                : (state.family != null && !state.family.isEmpty() ? state.family
                : state.packId);
        String installedMc = state.minecraft != null && !state.minecraft.isEmpty() ? state.minecraft
                : null;

        if (installedMc != null) {
            RootIndex.PackRef member = index.familyMember(family, installedMc);
            if (member != null) {
                return new PackChoice(Kind.MEMBER, member, null, null);
            }
        }
        // Without a matching member, the installed pack is kept by identity alone.
        if (installed != null) {
            return new PackChoice(Kind.IN_PLACE, installed, null, null);
        }
        // Here pack stays null so nothing syncs; the family default is only offered as
        // recommended.
        return new PackChoice(Kind.DROPPED, null, index.familyDefault(family), installedMc);
    }
}
