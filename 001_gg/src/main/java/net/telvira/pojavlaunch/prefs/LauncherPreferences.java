/*
 * Reads the default shared preferences into public static fields when loadPreferences is called.
 * Until then DEFAULT_PREF is null and the other fields keep their initial values. Each call
 * rereads every field, so calling it again after a change brings all of them up to date.
 */
package net.telvira.pojavlaunch.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import net.telvira.pojavlaunch.Tools;

/** The launcher's settings: one shared-preferences file, mirrored into static fields for the game side. */
public final class LauncherPreferences {
    public static SharedPreferences DEFAULT_PREF;
    public static int PREF_RAM_ALLOCATION;
    public static boolean PREF_BUTTON_ALL_CAPS = true;
    public static boolean PREF_DISABLE_GESTURES = false;
    public static boolean PREF_USE_ALTERNATE_SURFACE = false;
    public static boolean PREF_IGNORE_NOTCH = false;
    public static int PREF_NOTCH_SIZE = 0;
    public static float PREF_MOUSESPEED = 1f;
    public static String PREF_CUSTOM_JAVA_ARGS = "";
    public static String PREF_RENDERER = "opengles2";

    private LauncherPreferences() {}

    public static void loadPreferences(Context context) {
        DEFAULT_PREF = PreferenceManager.getDefaultSharedPreferences(context);
        // The computed default applies only while no "allocation" value has been saved.
        PREF_RAM_ALLOCATION = DEFAULT_PREF.getInt("allocation", defaultAllocation(context));
        PREF_BUTTON_ALL_CAPS = DEFAULT_PREF.getBoolean("buttonAllCaps", true);
        PREF_DISABLE_GESTURES = DEFAULT_PREF.getBoolean("disableGestures", false);
        PREF_USE_ALTERNATE_SURFACE = DEFAULT_PREF.getBoolean("alternate_surface", false);
        PREF_IGNORE_NOTCH = DEFAULT_PREF.getBoolean("ignoreNotch", false);
        PREF_NOTCH_SIZE = DEFAULT_PREF.getInt("notchSize", 0);
        // Stored as a percentage and divided as a float, so 150 becomes 1.5 and 125 becomes 1.25
        // rather than 1.
        PREF_MOUSESPEED = DEFAULT_PREF.getInt("mousespeed", 100) / 100f;
        PREF_CUSTOM_JAVA_ARGS = DEFAULT_PREF.getString("javaArgs", "");
        PREF_RENDERER = DEFAULT_PREF.getString("renderer", "opengles2");
    }

    /** Half of the device's memory, between 256 and 4096 MB. */
    private static int defaultAllocation(Context context) {
        // For example, 6144 MB of device memory gives 3072; 12000 is capped to 4096 by the upper
        // bound; 400 gives 256 by the lower bound.
        return Math.max(256, Math.min(4096, Tools.getTotalDeviceMemory(context) / 2));
    }
}
