package gg.melnonix.mobile.ui;

/**
 * Maps each haptic cue to the {@code performHapticFeedback} constant to use on
 * a given API level, so screens never name a raw
 * {@code HapticFeedbackConstants} value.
 *
 * <p>Pure {@code int} logic: no view types, no framework calls.
 */
public final class HapticMap {

    /** Which cue is being played. */
    public enum Kind {
        PRESS,
        RELEASE,
        ROW_PRESS,
        TICK,
        TOGGLE_ON,
        TOGGLE_OFF,
        CONFIRM,
        REJECT,
        LONG_PRESS,
    }

    /**
     * A release this soon after a strong cue (confirm or reject) on the same
     * view is not played, so it does not bury the strong cue.
     */
    public static final long STRONG_HOLD_MS = 400L;

    /** Sentinel for "this Kind resolves to no constant on this API". */
    public static final int NONE = -1;

    private HapticMap() {
    }

    /**
     * The {@code performHapticFeedback} constant for {@code kind} on the
     * given API level, or {@link #NONE} when nothing should be played.
     *
     * @param sdkInt {@code Build.VERSION.SDK_INT} of the running OS
     */
    public static int constant(Kind kind, int sdkInt) {
        // Each flag is a minimum API level. Below it, a cue falls back to an older constant or to
        // NONE.
        boolean fourteen = sdkInt >= 34;
        boolean thirty = sdkInt >= 30;  // R
        boolean oreoMr1 = sdkInt >= 27;
        boolean marshmallow = sdkInt >= 23;
        switch (kind) {
            case PRESS:
                return 1; // VIRTUAL_KEY
            case RELEASE:
                // Below API 27 a release has no constant, and Haptics.perform returns early on
                // NONE.
                return oreoMr1 ? 8 /* VIRTUAL_KEY_RELEASE */ : NONE;
            case ROW_PRESS:
                return marshmallow ? 6 /* CONTEXT_CLICK */ : 3 /* KEYBOARD_TAP */;
            case TICK:
                return fourteen ? 27 /* SEGMENT_FREQUENT_TICK */ : 4 /* CLOCK_TICK */;
            case TOGGLE_ON:
                return fourteen ? 21 /* TOGGLE_ON */ : 3 /* KEYBOARD_TAP */;
            case TOGGLE_OFF:
                return fourteen ? 22 /* TOGGLE_OFF */ : 3 /* KEYBOARD_TAP */;
            case CONFIRM:
                return thirty ? 16 /* CONFIRM */ : 1 /* VIRTUAL_KEY */;
            case REJECT:
                return thirty ? 17 /* REJECT */ : 0 /* LONG_PRESS */;
            case LONG_PRESS:
            // The default branch gives any other kind the same constant as LONG_PRESS.
            default:
                return 0; // LONG_PRESS
        }
    }

    /**
     * Whether a release may play, given when the last strong cue was marked
     * -- see {@link #STRONG_HOLD_MS}. No mark, or a mark later than
     * {@code nowMs}, lets the release through.
     */
    public static boolean releaseDue(long pressedAtMs, long nowMs) {
        // Example: with a mark at 1000 ms, a release at 1300 ms is held (300 < 400), and one at
        // 1400 ms plays. A mark later than nowMs never silences.
        return pressedAtMs <= 0L || nowMs < pressedAtMs
                || nowMs - pressedAtMs >= STRONG_HOLD_MS;
    }

    /**
     * Whether at least {@code minGapMs} has passed since the previous tick.
     * No previous tick, or one later than {@code nowMs}, counts as due.
     */
    public static boolean tickDue(long lastMs, long nowMs, long minGapMs) {
        // Example with a 35 ms gap: after a tick at 1000 ms, a tick at 1020 ms is skipped and one
        // at 1035 ms is due.
        return lastMs <= 0L || nowMs - lastMs >= minGapMs || nowMs < lastMs;
    }
}
