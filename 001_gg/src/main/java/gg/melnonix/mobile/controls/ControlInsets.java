package gg.melnonix.mobile.controls;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * The horizontal clearance controls keep from the display's notch, driven by the player's
 * "Ignore notch" preference.
 */
public final class ControlInsets {

    private ControlInsets() {
    }


    /** The notch size when the ignore-notch preference is set and the size is positive, otherwise 0. */
    public static int horizontal() {
        return horizontal(LauncherPreferences.PREF_IGNORE_NOTCH, LauncherPreferences.PREF_NOTCH_SIZE);
    }


    /**
     * Takes plain values so the rule runs without launcher preferences. A size of zero or below
     * counts as no notch.
     */
    static int horizontal(boolean ignoreNotch, int notchSize) {
        return ignoreNotch && notchSize > 0 ? notchSize : 0;
    }
}
