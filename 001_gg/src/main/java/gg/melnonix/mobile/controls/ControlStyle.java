package gg.melnonix.mobile.controls;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The pure arithmetic behind the game-controls look: colour blending, stroke and ink response,
 * chamfered outlines, the easing every channel follows and label fitting. No Android types, so it
 * runs on the plain JVM.
 *
 * Colours are ARGB ints blended by linear interpolation; states are layered press, then hold,
 * then on.
 */
public final class ControlStyle {

    private ControlStyle() {}

    /* ---- colours ---------------------------------------------------------------------------- */

    static final int PRESSED_FILL    = 0xd1464050;
    static final int HELD_FILL       = 0xc7784e18;
    static final int ON_FILL         = 0xebe89a2c;
    static final int ON_PRESSED_FILL = 0xf0c9741a;
    static final int PRESSED_RING    = 0xebffffff;
    static final int INK             = 0xfff3ebdd;
    static final int INK_PRESSED     = 0xffffffff;
    static final int INK_ON          = 0xff1a0f05;
    static final int GOLD_RING       = 0xfff6d58e;
    static final int INK_HELD        = 0xffffe7b0;
    static final int LABEL           = 0xdbf3ebdd; // slightly dimmer than the icon
    public static final long HOLD_AFTER_MS = 350L;
    static final float RELEASE_TAU_MS = 52f;
    static final float PRESS_TAU_MS   = 22f;
    static final float HOLD_TAU_MS    = 60f;
    static final float TOGGLE_TAU_MS  = 45f;
    /** Share of alpha kept by the ink and ring of an unavailable control. */
    static final float UNAVAILABLE_INK = 0.38f;
    static final float UNAVAILABLE_RING = 0.5f;

    /** Integer colour blend: 0 keeps {@code a}, 1 yields {@code b}. Alpha blends on the same ratio. */
    public static int mix(int a, int b, float t) {
        // The ends return a or b exactly, so rounding never drifts at rest.
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        // Alpha is taken with >>> so the sign bit does not spread. For example, mix(0xff000000,
        // 0xffffffff, 0.5f) gives 0xff808080, since 127.5 rounds to 128.
        int aa = (a >>> 24) & 0xff, ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int ba = (b >>> 24) & 0xff, br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    public static int fill(int base, float press, float hold, float on) {
        // On is the top layer. At on = 1, base and hold are hidden, and press only moves between
        // ON_FILL and ON_PRESSED_FILL.
        return mix(mix(mix(base, PRESSED_FILL, press), HELD_FILL, hold), mix(ON_FILL, ON_PRESSED_FILL, press), on);
    }

    public static int ring(int base, float press, float hold, float on) {
        // Both hold and on lead to GOLD_RING, so a held control and an on control share a ring
        // colour.
        return mix(mix(mix(base, PRESSED_RING, press), GOLD_RING, hold), GOLD_RING, on);
    }

    public static int ink(float press, float hold, float on) {
        return mix(mix(mix(INK, INK_PRESSED, press), INK_HELD, hold), INK_ON, on);
    }

    public static int label(float press, float hold, float on) {
        return mix(mix(mix(LABEL, INK_PRESSED, press), INK_HELD, hold), INK_ON, on);
    }

    public static int faded(int color, float availability, float minimum) {
        // Only alpha is scaled; RGB is kept. For example, alpha 255 with minimum 0.38 at full
        // unavailability gives round(96.9) = 97.
        if (availability <= 0f) return color;
        int alpha = (color >>> 24) & 0xff;
        float factor = 1f - (1f - minimum) * Math.min(1f, availability);
        return (Math.round(alpha * factor) << 24) | (color & 0x00ffffff);
    }

    /* ---- stroke and ink response ------------------------------------------------------------ */

    /** Stroke weight: base width at rest, up to half a dp thicker under press, hold and on. */
    public static float ringWidth(float baseWidth, float dp, float press, float hold, float on) {
        // The weight follows the strongest of the three channels rather than their sum. At dp 2
        // and press 1, the stroke is 1 px wider.
        return baseWidth + 0.5f * dp * Math.max(press, Math.max(hold, on));
    }

    static final float PRESSED_SCALE = 0.94f;

    /** Press response as a drawn scale; without motion the face keeps its size. */
    public static float scale(float press, boolean motion) {
        // For example, press 0.5 gives a scale of 0.97.
        return motion ? 1f - press * (1f - PRESSED_SCALE) : 1f;
    }

    /** A touch shows its own state; a latched control shows the raw state; otherwise either shows. */
    public static boolean shownPressed(boolean latched, boolean touch, boolean shown, boolean raw) {
        if (touch) return shown;
        return latched ? raw : (shown || raw);
    }

    /* ---- shape ------------------------------------------------------------------------------ */

    /** {@code cornerRadius}: 0 sharp, 100 pill. Maps onto a chamfer depth, capped so it never overruns a face. */
    public static float chamfer(float w, float h, float cornerRadius) {
        // cornerRadius is clamped to 0..100. For example, a 120×80 face at radius 50 gives 40 ×
        // 0.5 = 20.
        float shorter = Math.min(w, h) / 2f;
        return shorter * Math.max(0f, Math.min(100f, cornerRadius)) / 100f;
    }

    /**
     * Vertices of a chamfered rectangle inset by {@code inset} on every side: 8 points as an even
     * run of {@code {x,y}} pairs. The chamfer is reduced slightly with the inset and capped at half
     * the shorter inner side.
     */
    public static float[] outline(float w, float h, float chamfer, float inset) {
        float right = w - inset, bottom = h - inset;
        // The chamfer is never negative and never more than half the shorter inner side. For
        // example, w 120, h 80, chamfer 20, inset 2 gives min(19.2, 38) = 19.2.
        float e = Math.max(0f, Math.min(chamfer - 0.4f * inset, Math.min(right - inset, bottom - inset) / 2f));
        // The points run clockwise from the left end of the top edge: 8 vertices in 16 floats.
        return new float[] {
                inset + e, inset,  right - e, inset,
                right, inset + e,  right, bottom - e,
                right - e, bottom, inset + e, bottom,
                inset, bottom - e, inset, inset + e,
        };
    }

    /* ---- easing ----------------------------------------------------------------------------- */

    /**
     * Exponential approach: closes {@code value} on {@code target} with time constant
     * {@code tauMs} and snaps to {@code target} once within 0.01. Retargetable every frame.
     */
    public static float approach(float value, float target, float dtMs, float tauMs) {
        if (dtMs <= 0f) return value;
        if (tauMs <= 0f) return target;
        // For example, value 0, target 1, dt 16 and tau 22 give 1 - e^(-0.727), about 0.517.
        float next = target + (value - target) * (float) Math.exp(-dtMs / tauMs);
        return Math.abs(next - target) < 0.01f ? target : next;
    }

    /* ---- glyph scale-down ------------------------------------------------------------------- */

    /** Glyph size in dp by the shorter side. */
    public static float glyphDp(float wDp, float hDp) {
        float shorter = Math.min(wDp, hDp);
        if (shorter <= 44f) return 18f;
        if (shorter <= 52f) return 20f;
        if (shorter <= 58f) return 22f;
        return 26f;
    }

    /** Label text size in sp by the shorter side. */
    public static float labelSp(float wDp, float hDp) {
        return Math.min(wDp, hDp) <= 48f ? 8f : 9f;
    }

    /* ---- label fitting ---------------------------------------------------------------------- */

    /** Width model for fitting. Injected so tests fit by arithmetic and the view by Paint. */
    public interface Measure {
        /** Width in px of {@code text} at {@code size}. */
        float width(String text, float sizePx);
    }

    /** Line model for multiline fitting. Like {@link Measure}, this is injected for headless tests. */
    public interface LinesMeasure {
        float width(String line, float sizePx);

        float lineHeight(float sizePx);
    }

    /**
     * The largest size at or below {@code fullPx} whose every line fits both width and height,
     * reducing by quarter pixels down to {@code floorPx}.
     */
    public static float fitLines(LinesMeasure measure, String[] lines, float maxW, float maxH,
                                 float fullPx, float floorPx) {
        float size = fullPx;
        while (size > floorPx && !linesFit(measure, lines, maxW, maxH, size)) size -= 0.25f;
        return Math.max(size, floorPx);
    }

    private static boolean linesFit(LinesMeasure measure, String[] lines, float maxW, float maxH, float size) {
        // Total line height is checked before any width, so text too tall for the box never gets
        // measured.
        if (measure.lineHeight(size) * lines.length > maxH) return false;
        for (String line : lines) if (measure.width(line, size) > maxW) return false;
        return true;
    }

    /**
     * The largest size at or below {@code fullPx} whose text fits {@code maxW}, reducing by quarter
     * pixels down to {@code floorPx}. At the floor the text is returned as is, even if it overflows.
     */
    public static float fit(Measure measure, String text, float maxW, float fullPx, float floorPx) {
        float size = fullPx;
        while (size > floorPx && measure.width(text, size) > maxW) size -= 0.25f;
        return Math.max(size, floorPx);
    }

    /** Minimum legible label size in dp. Below this the reducer clips rather than shrinks. */
    public static final float MIN_LABEL_DP = 6.5f;

    /**
     * The name drawn on a control face: newlines flattened to spaces, trimmed, and uppercased
     * when {@code uppercase} is set. A null name draws nothing.
     */
    public static String labelText(String name, boolean uppercase) {
        if (name == null) return "";
        // Only '\n' is flattened. Locale.ROOT keeps uppercasing independent of the device locale.
        String text = name.replace('\n', ' ').trim();
        return uppercase ? text.toUpperCase(Locale.ROOT) : text;
    }

    /* ---- chevrons --------------------------------------------------------------------------- */

    /**
     * Whether chevron {@code index} (0-7) is lit on frame {@code phase}: a lit run of 3 centred on
     * {@code phase * 2}, wrapping so index 7 sits next to index 0.
     */
    public static boolean chevronLit(int index, int phase) {
        if (index < 0 || index > 7) return false;
        // abs comes before %, so delta is never negative. For example, index 7 at phase 0 gives
        // delta 7, distance 1, which is lit.
        int delta = Math.abs(index - phase * 2) % 8;
        return Math.min(delta, 8 - delta) <= 1;
    }

    /* ---- matching --------------------------------------------------------------------------- */

    /** Icons bundled as rendering names. */
    public static final Set<String> GLYPHS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "pause", "back", "chat", "keyboard", "inventory", "more", "mods", "menu",
                    "hide", "show", "close",
                    "jump", "sneak", "sprint", "attack", "use", "rightclick", "leftclick",
                    "shift", "view", "drop", "swap", "players", "hud", "debug", "mouse",
                    "pick", "zoom", "bright", "mic", "waypoint", "map", "talk")));

    public static final String STICK = "stick";
    public static final float STICK_BASE_RATIO = 0.82f;
    public static final float STICK_KNOB_RATIO = 0.27f;

    public static boolean knownGlyph(String icon) {
        // A null icon is never known.
        return icon != null && GLYPHS.contains(icon);
    }
}
