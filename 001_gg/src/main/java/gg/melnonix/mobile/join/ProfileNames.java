package gg.melnonix.mobile.join;

import gg.melnonix.mobile.ui.VersionLabel;

/**
 * Names Projects gives a launcher profile.
 *
 * <p>A profile on a name the user typed keeps it; the default profiles, whose names are our own
 * localized label, follow the app's language.
 *
 * <p>{@code VersionLabel.isDefaultName} decides what counts as a default name.
 */
public final class ProfileNames {

    private ProfileNames() {}

    /**
     * Returns whether a name is our own localized default name.
     *
     * @param name The profile name, possibly null.
     * @return True for a default name.
     */
    public static boolean isDefault(String name) {
        return VersionLabel.isDefaultName(name);
    }

    /**
     * Returns whether a name is not a user-chosen name: empty, or the placeholder "New".
     *
     * @param name The profile name, possibly null.
     * @return True for an unnamed profile.
     */
    public static boolean isUnnamed(String name) {
        // Whitespace-only names count as unnamed, and so does "New" in any case with surrounding
        // spaces.
        return name == null || name.trim().isEmpty() || "New".equalsIgnoreCase(name.trim());
    }

    /**
     * Returns the text to show for editing a profile.
     *
     * <p>A default profile opens with {@code typed} instead of its label.
     *
     * @param name The profile name.
     * @param typed The text the user typed so far.
     * @return What the field should show.
     */
    public static String editable(String name, String typed) {
        // A null user name opens as an empty field rather than the text "null".
        return isDefault(name) ? typed : (name == null ? "" : name);
    }

    /**
     * Returns what to save under a typed name.
     *
     * <p>A default profile whose field was left untouched keeps its default name.
     *
     * @param name The profile name.
     * @param chosen What is in the field.
     * @param editable The text the field opened with.
     * @return The name to save.
     */
    public static String saved(String name, String chosen, String editable) {
        // Both sides are trimmed, so spaces added around the opened text still keep the default
        // name. chosen and editable must not be null, because trim would throw.
        return isDefault(name) && chosen.trim().equals(editable.trim()) ? name : chosen;
    }

    /**
     * Returns the label to show for a profile in a list or a fixed slot.
     *
     * @param name The profile name.
     * @param defaultLabel The localized default label.
     * @param newLabel The localized "New".
     * @return The label.
     */
    public static String shown(String name, String defaultLabel, String newLabel) {
        // The default check comes first, so a name that passes both tests shows the default label.
        if (isDefault(name)) return defaultLabel;
        if (isUnnamed(name)) return newLabel;
        // name is non-null here, because isUnnamed already caught null.
        return name.trim();
    }
}
