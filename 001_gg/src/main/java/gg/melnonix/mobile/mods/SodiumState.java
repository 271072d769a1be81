package gg.melnonix.mobile.mods;

import android.content.Context;
import android.content.SharedPreferences;

import gg.melnonix.mobile.content.PackManifest;
import gg.melnonix.mobile.content.SodiumSupport;
import gg.melnonix.mobile.join.ProjectsProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the app remembers about Sodium on this device.
 *
 * It keeps three things:
 *
 *  * Which renderers have taken the game down here ([#recordCrash])
 *  * Whether the user allowed it anyway ([#setOverride])
 *  * Whether the one-time question was answered ([#offerAnswered])
 *
 * Everything else is derived from these and from the detected renderer
 * (see SodiumSupport.block).
 */
public final class SodiumState {

    private static final String PREFS = "projects_sodium";
    private static final String KEY_OVERRIDE = "override";
    private static final String KEY_CRASHED = "crashed_renderers";
    private static final String KEY_OFFER = "offer_answered";

    private SodiumState() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so the preferences are never tied to a short-lived
        // caller's context.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Set<String> crashedRenderers(Context context) {
        Set<String> set = prefs(context).getStringSet(KEY_CRASHED, null);
        // The stored set is copied so callers can change the result without altering the
        // preferences' own set. With nothing stored, the result is an immutable empty set.
        return set == null ? Collections.<String>emptySet() : new HashSet<>(set);
    }

    public static boolean override(Context context) {
        // This is false until setOverride stores true, and recordCrash sets it back to false.
        return prefs(context).getBoolean(KEY_OVERRIDE, false);
    }

    public static void setOverride(Context context, boolean allowed) {
        prefs(context).edit().putBoolean(KEY_OVERRIDE, allowed).apply();
    }

    /**
     * Remember that this renderer brought the game down. Doing so
     * lifts any allowance previously given, but never touches the
     * answered-the-question flag.
     */
    public static void recordCrash(Context context, String version) {
        // The new set is written with commit rather than apply. Clearing the override in the same
        // edit means a fresh crash always withdraws an earlier allowance.
        Set<String> crashed = SodiumSupport.withCrash(crashedRenderers(context), version);
        // Written synchronously so the record is on disk before the process may die.
        prefs(context).edit()
                .putStringSet(KEY_CRASHED, crashed)
                .putBoolean(KEY_OVERRIDE, false)
                .commit();
    }

    /**
     * The one-time question has been put to the user and answered,
     * in whichever way.
     */
    public static boolean offerAnswered(Context context) {
        // This is false until answerOffer runs. Nothing here ever sets it back.
        return prefs(context).getBoolean(KEY_OFFER, false);
    }

    /** Record that the question was answered at all, yes or no. */
    public static void answerOffer(Context context) {
        prefs(context).edit().putBoolean(KEY_OFFER, true).apply();
    }

    /** The block state for the renderer as things stand on this device. */
    public static SodiumSupport.Block block(Context context) {
        // Nothing is cached. A crash or a change of override shows up at the next call.
        return SodiumSupport.block(ProjectsProfile.knownRenderer(),
                crashedRenderers(context), override(context));
    }

    /** The version ids the launch profile must hold off on this device. */
    public static Set<String> heldOff(Context context, PackManifest manifest) {
        return SodiumSupport.heldOff(manifest, block(context));
    }

    /** Whether this device's renderer has brought the game down before. */
    public static boolean crashedHere(Context context) {
        return crashedRenderers(context)
                .contains(SodiumSupport.rendererOrDefault(ProjectsProfile.knownRenderer()));
    }
}
