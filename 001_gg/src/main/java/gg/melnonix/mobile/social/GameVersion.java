/*
 * Checks game version ids against a short set of allowed characters before they go on the wire,
 * and chooses which of two ids to use.
 */
package gg.melnonix.mobile.social;

import java.util.regex.Pattern;

/** Validates game version ids for the wire. */
public final class GameVersion {

    private static final Pattern WIRE = Pattern.compile("[0-9A-Za-z._+-]{1,24}");

    private GameVersion() { }

    /** Returns the value if it is a short id of safe characters, otherwise null. */
    public static String wire(String value) {
        return value != null && WIRE.matcher(value).matches() ? value : null;
    }

    /**
     * Selects the vanilla version: the version number when given, otherwise
     * the launched version.
     */
    public static String vanilla(String launchedVersion, String versionNumber) {
        // A non-empty but invalid version number yields null and doesn't fall back to the launched
        // version.
        return versionNumber != null && !versionNumber.isEmpty()
                ? wire(versionNumber) : wire(launchedVersion);
    }
}
