package gg.melnonix.mobile.join;

import gg.melnonix.mobile.ui.VersionLabel;

import java.util.Locale;

/**
 * The small decisions behind the first-run choice.
 */
public final class PlayChoice {

    private PlayChoice() {}

    /**
     * Decides whether the first pick should be Projects.
     *
     * <p>In the joined build, only an unnamed profile or one on a default name leads to Projects.
     *
     * @param defaultSelected Whether a choice was already made; Projects is never picked then.
     * @param joinedBuild Whether this is the joined build.
     * @param profileName The current profile's name, default label included.
     * @return True when the first pick should be Projects.
     */
    public static boolean selectProjectsAtFirstStart(boolean defaultSelected, boolean joinedBuild, String profileName) {
        // A choice already made always wins, in either build.
        if (defaultSelected) return false;
        // Outside the joined build, Projects is always the first pick when nothing was chosen.
        if (!joinedBuild) return true;
        // This is the same test as ProfileNames.isUnnamed: null, blank, or "New" in any case after
        // trimming, so " new " counts as unnamed.
        boolean unnamed = profileName == null || profileName.trim().isEmpty()
                || "New".equalsIgnoreCase(profileName.trim());
        return unnamed || VersionLabel.isDefaultName(profileName);
    }

    /**
     * Decides whether to offer adding my projects as mods.
     *
     * <p>Only a profile built on a mod loader is offered.
     *
     * @param versionLabel The current profile's version label.
     * @param alreadyAdded Whether the prompt was already shown for the current project.
     * @param ready Whether the offer may be shown at all.
     * @param running Whether something is still running that the offer has to wait for.
     * @return True when the prompt should be offered.
     */
    public static boolean offerProjects(String versionLabel, boolean alreadyAdded, boolean ready, boolean running) {
        // Readiness and a running task block the offer before the already-added flag is even
        // looked at.
        if (!ready || running) return false;
        return !alreadyAdded && VersionLabel.isModLoader(versionLabel);
    }

    /**
     * Returns whether an extracted project archive holds mod files.
     *
     * @param entries The archive's top-level entry names.
     * @return True when any entry is a mod file.
     */
    public static boolean hasModFiles(String[] entries) {
        // A null array reads as no mod files, and so does an empty one.
        if (entries == null) return false;
        for (String entry : entries) {
            // Null entries are skipped, because isModFile returns false for null.
            if (isModFile(entry)) return true;
        }
        return false;
    }

    /**
     * Returns whether a file name is a mod file, by its extension.
     *
     * @param name The file name.
     * @return True for a `.jar` file.
     */
    public static boolean isModFile(String name) {
        // Locale.ROOT keeps the lowercasing independent of the device language. "MOD.JAR" matches,
        // while "mod.jar.bak" does not.
        return name != null && name.toLowerCase(java.util.Locale.ROOT).endsWith(".jar");
    }
}
