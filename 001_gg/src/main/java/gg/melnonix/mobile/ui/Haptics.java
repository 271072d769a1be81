package gg.melnonix.mobile.ui;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.preference.PreferenceManager;

import gg.melnonix.mobile.R;

/**
 * The one entry point for haptic feedback. Screens ask for a cue
 * ({@link HapticMap.Kind}) and never a constant, so the per-API mapping lives
 * in {@link HapticMap} and nowhere else.
 *
 * <p>Everything is gated by the {@value #KEY} pref (default on).
 */
public final class Haptics {

    /** User-controlled on/off for vibrations (default on). */
    public static final String KEY = "projects_haptics";

    /** Minimum spacing between two ticks on the same view. */
    private static final long TICK_GAP_MS = 35;

    private Haptics() {
    }

    /** Live read of the {@value #KEY} pref; on if the prefs cannot be read. */
    public static boolean enabled(Context context) {
        // A null context reads as off, unlike an unreadable pref, which reads as on.
        if (context == null) {
            return false;
        }
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(KEY, true);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Performs a cue on {@code source}. Does nothing for a missing or
     * detached view, when haptics are off, or when the cue has no constant on
     * this API; a failing {@code performHapticFeedback} is swallowed rather
     * than thrown into a UI callback.
     */
    public static void perform(View source, HapticMap.Kind kind) {
        // The pref is read on every call, so changing it takes effect on the next cue.
        if (source == null || !source.isAttachedToWindow() || !enabled(source.getContext())) {
            return;
        }
        int feedback = HapticMap.constant(kind, Build.VERSION.SDK_INT);
        if (feedback == HapticMap.NONE) {
            return;
        }
        try {
            source.performHapticFeedback(feedback);
        } catch (RuntimeException ignored) {
        }
    }

    /** Neutral press. */
    public static void press(View source) {
        perform(source, HapticMap.Kind.PRESS);
    }

    /**
     * Release. Skipped while a strong cue marked on the same view is younger
     * than {@link HapticMap#STRONG_HOLD_MS}.
     */
    public static void release(View source) {
        if (source != null) {
            // Only releases are held back. A null source skips the check and falls through to
            // perform, which ignores it.
            Object held = source.getTag(R.id.projects_haptic_strong);
            if (!HapticMap.releaseDue(held instanceof Long ? (Long) held : 0L,
                    SystemClock.uptimeMillis())) {
                return;
            }
        }
        perform(source, HapticMap.Kind.RELEASE);
    }

    /** Plain tappable row. */
    public static void rowPress(View source) {
        perform(source, HapticMap.Kind.ROW_PRESS);
    }

    /** A toggle reaching its on or off state. */
    public static void toggle(View source, boolean nowOn) {
        perform(source, nowOn ? HapticMap.Kind.TOGGLE_ON : HapticMap.Kind.TOGGLE_OFF);
    }

    /** Confirming tap. Marks the view first so the following release stays quiet. */
    public static void confirm(View source) {
        // markStrong runs before perform's checks, so the mark is set even when haptics are off or
        // the view is detached.
        markStrong(source);
        perform(source, HapticMap.Kind.CONFIRM);
    }

    /** Rejecting tap. Same marking as confirm. */
    public static void reject(View source) {
        markStrong(source);
        perform(source, HapticMap.Kind.REJECT);
    }

    private static void markStrong(View source) {
        if (source != null) {
            // uptimeMillis is monotonic, so wall-clock changes cannot stretch or cut the hold. It
            // is the same clock release() compares against.
            source.setTag(R.id.projects_haptic_strong, SystemClock.uptimeMillis());
        }
    }

    /** Step tick, rate-limited per view to one per {@link #TICK_GAP_MS}. */
    public static void tick(View source) {
        if (source == null) {
            return;
        }
        Object last = source.getTag(R.id.projects_haptic_tick);
        long now = SystemClock.uptimeMillis();
        // Anything other than a Long under the tag counts as no previous tick.
        if (!HapticMap.tickDue(last instanceof Long ? (Long) last : 0L, now, TICK_GAP_MS)) {
            return;
        }
        // The time is stored before perform, so ticks stay rate-limited even when the cue is not
        // played.
        source.setTag(R.id.projects_haptic_tick, now);
        perform(source, HapticMap.Kind.TICK);
    }

}
