package gg.melnonix.mobile.social.emoji;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sticker motion vocabulary: the named patterns a tile can wear, plus a
 * reduced-motion fallback.
 *
 * <p>Immutable data only — no {@code View}, no {@code Handler}. A motion id
 * without a pattern resolves to null in {@link #of(String)}.
 *
 * <p>Translations are fractions of the tile's size, rotations are in degrees,
 * and scale/alpha are absolute, resting at {@code 1}. Offsets and pivots are
 * fractions as well.
 *
 * <p>{@link #reduced()} is the fallback: one fade-through, no displacement.
 */
public final class StickerMotion {
    /** Name of the reduced-motion fallback pattern. */
    public static final String FADE = "fade";

    /** The names of the known patterns, in registration order. */
    public static final List<String> NAMES = Collections.unmodifiableList(
            Arrays.asList("bounce", "wobble", "beat", "shake", "shiver",
                    "wave", "nod", "sway", "float", "pop", "tilt", "swing",
                    "sink", "glitch"));

    /**
     * An easing curve between landmarks: cubic-bezier control points, or a
     * step curve when {@link #stepEnd} is set (hold the earlier landmark and
     * switch at the end of the span).
     */
    public static final class Easing {
        /**
         * Control points (x1, y1, x2, y2) of a cubic bezier running from (0,0) to (1,1). LINEAR's
         * points lie on that diagonal, so its curve is a straight line.
         */
        public static final Easing LINEAR = new Easing(0f, 0f, 1f, 1f, false);
        public static final Easing OUT = new Easing(0.22f, 1f, 0.36f, 1f, false);
        public static final Easing IN_OUT = new Easing(0.45f, 0f, 0.55f, 1f, false);
        public static final Easing DOWN = new Easing(0.55f, 0f, 1f, 0.45f, false);
        /** Jump, don't interpolate. */
        public static final Easing STEP_END = new Easing(0f, 0f, 1f, 1f, true);

        public final float x1;
        public final float y1;
        public final float x2;
        public final float y2;
        public final boolean stepEnd;

        private Easing(float x1, float y1, float x2, float y2, boolean stepEnd) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.stepEnd = stepEnd;
        }

        /**
         * Identity, not points: STEP_END has LINEAR's control points but is a separate instance,
         * so it reports false here. The private constructor keeps these five constants the only
         * Easings.
         */
        public boolean isLinear() {
            return this == LINEAR; // the shared constant is the only instance
        }
    }

    /** One channel the motion moves. */
    public enum Channel {
        /**
         * atRest() and animates() compare landmarks against these rest values, so a changed rest
         * value changes what counts as movement.
         */
        TRANSLATION_X(0f),
        TRANSLATION_Y(0f),
        ROTATION(0f),
        SCALE_X(1f),
        SCALE_Y(1f),
        ALPHA(1f);

        /** The value the tile wears when the sticker is not playing. */
        public final float rest;

        Channel(float rest) {
            this.rest = rest;
        }
    }

    /** One landmark of the pattern: {@code offset} as a fraction of {@link #duration}. */
    public static final class Frame {
        /**
         * Nothing here checks the order. Every table lists offsets ascending from 0.00 to 1.00,
         * and each named pattern's first and last landmarks are at rest.
         */
        public final float offset;
        /**
         * A fraction of tile size. For example, bounce's -0.14 on a 120 px tile moves it 16.8 px.
         */
        public final float translationX;
        public final float translationY;
        public final float rotation;
        public final float scaleX;
        public final float scaleY;
        public final float alpha;
        /** The easing curve attached to this landmark. */
        public final Easing easing;

        Frame(float offset, float translationX, float translationY,
                float rotation, float scaleX, float scaleY, float alpha,
                Easing easing) {
            this.offset = offset;
            this.translationX = translationX;
            this.translationY = translationY;
            this.rotation = rotation;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.alpha = alpha;
            this.easing = easing;
        }

        /** This landmark's value on {@code channel}. */
        public float value(Channel channel) {
            switch (channel) {
                case TRANSLATION_X:
                    return translationX;
                case TRANSLATION_Y:
                    return translationY;
                case ROTATION:
                    return rotation;
                case SCALE_X:
                    return scaleX;
                case SCALE_Y:
                    return scaleY;
                default: // ALPHA — the enum is closed.
                    return alpha;
            }
        }

        /** True when this landmark carries no movement at all. */
        public boolean atRest() {
            // Exact float comparison works because rest values are 0 or 1 and landmarks are
            // written as literals. A computed near-rest value such as 0.9999f would count as
            // movement.
            for (Channel channel : Channel.values()) {
                if (value(channel) != channel.rest) return false;
            }
            return true;
        }
    }

    public final String name;
    /**
     * In milliseconds, matching the 200ms documented for reduced(). A landmark's time is offset ×
     * duration. For example, bounce's 0.32 peak lands at 0.32 × 820 = 262.4 ms.
     */
    public final long duration;
    /**
     * Fractions of the tile. For example, (0.5, 1) is the bottom centre, and swing's 0.35 sits
     * left of centre.
     */
    public final float pivotX;
    public final float pivotY;
    public final List<Frame> frames;

    private StickerMotion(String name, long duration, float pivotX,
            float pivotY, Frame[] frames) {
        this.name = name;
        this.duration = duration;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        // The varargs array is copied, so the frames list never aliases the caller's array and
        // cannot be changed through it.
        this.frames = Collections.unmodifiableList(
                new ArrayList<>(Arrays.asList(frames)));
    }

    /**
     * Does this pattern move {@code channel} off its rest? Bounce, for one,
     * has no rotation at all.
     */
    public boolean animates(Channel channel) {
        // One frame off rest on the channel is enough. For example, bounce never leaves rotation
        // 0, so ROTATION is false, while REDUCED is true for ALPHA because its first frame is 0.
        for (Frame frame : frames) {
            if (frame.value(channel) != channel.rest) return true;
        }
        return false;
    }

    /** True for the reduced-motion fallback rather than one of the named patterns. */
    public boolean isReduced() {
        // This goes by name only. A pattern registered as FADE would also report true.
        return FADE.equals(name);
    }

    private static Frame frame(float offset, float translationX,
            float translationY, float rotation, float scaleX, float scaleY,
            float alpha, Easing easing) {
        return new Frame(offset, translationX, translationY, rotation, scaleX,
                scaleY, alpha, easing);
    }

    // -- the named patterns ---------------------------------------------------

    private static final Easing LINEAR = Easing.LINEAR;
    private static final Easing OUT = Easing.OUT;
    private static final Easing IN_OUT = Easing.IN_OUT;
    private static final Easing DOWN = Easing.DOWN;
    private static final Easing STEP = Easing.STEP_END;

    /**
     * This must stay declared above the static block, which fills it through put(). If it were
     * moved below, put() would hit a null map. Insertion order matches NAMES, so a new pattern
     * needs both.
     */
    private static final Map<String, StickerMotion> PATTERNS = new LinkedHashMap<>();

    // name, duration, pivot x, pivot y, then offset/x/y/rotation/scale/alpha/curve.
    static {
        // Drop in and settle (pivot 50/100: leans from the base, rights itself).
        put("bounce", 820, 0.5f, 1f,
                frame(0.00f, 0, 0, 0, 1.00f, 1.00f, 1, OUT),
                frame(0.12f, 0, 0, 0, 1.06f, 0.92f, 1, OUT),
                frame(0.32f, 0, -0.14f, 0, 0.96f, 1.05f, 1, DOWN),
                frame(0.50f, 0, 0, 0, 1.05f, 0.94f, 1, OUT),
                frame(0.66f, 0, -0.06f, 0, 0.99f, 1.02f, 1, DOWN),
                frame(0.82f, 0, 0, 0, 1.02f, 0.98f, 1, OUT),
                frame(1.00f, 0, 0, 0, 1.00f, 1.00f, 1, IN_OUT));

        // Rocks on one spot (pivot 50/90: a wobble lives near the base).
        put("wobble", 760, 0.5f, 0.9f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.16f, 0, 0, -9, 1, 1, 1, IN_OUT),
                frame(0.34f, 0, 0, 8, 1, 1, 1, IN_OUT),
                frame(0.52f, 0, 0, -6, 1, 1, 1, IN_OUT),
                frame(0.70f, 0, 0, 4, 1, 1, 1, IN_OUT),
                frame(0.86f, 0, 0, -1.5f, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // A single proud beat.
        put("beat", 760, 0.5f, 0.55f,
                frame(0.00f, 0, 0, 0, 1.00f, 1.00f, 1, OUT),
                frame(0.14f, 0, 0, 0, 1.14f, 1.14f, 1, IN_OUT),
                frame(0.30f, 0, 0, 0, 0.98f, 0.98f, 1, OUT),
                frame(0.44f, 0, 0, 0, 1.09f, 1.09f, 1, IN_OUT),
                frame(0.70f, 0, 0, 0, 1.00f, 1.00f, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1.00f, 1.00f, 1, IN_OUT));

        // Rattles on the spot with a slight twist.
        put("shake", 560, 0.5f, 0.6f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.12f, -0.07f, 0, -2, 1, 1, 1, IN_OUT),
                frame(0.28f, 0.06f, 0, 2, 1, 1, 1, IN_OUT),
                frame(0.44f, -0.05f, 0, -1.5f, 1, 1, 1, IN_OUT),
                frame(0.60f, 0.035f, 0, 1, 1, 1, 1, IN_OUT),
                frame(0.78f, -0.015f, 0, 0, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Small fast tremble, sideways only.
        put("shiver", 560, 0.5f, 0.6f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.10f, -0.025f, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.20f, 0.025f, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.30f, -0.025f, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.40f, 0.02f, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.50f, -0.02f, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.62f, 0.015f, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.74f, -0.01f, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.86f, 0.005f, 0, 0, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Alive, attentive (pivot 50/100: waves hang off its base).
        put("wave", 900, 0.5f, 1f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.18f, 0, 0, 12, 1, 1, 1, IN_OUT),
                frame(0.38f, 0, 0, -9, 1, 1, 1, IN_OUT),
                frame(0.58f, 0, 0, 7, 1, 1, 1, IN_OUT),
                frame(0.78f, 0, 0, -3, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Yes, yes (pivot 50/100: a nod pivots at the base).
        put("nod", 720, 0.5f, 1f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.22f, 0, 0.05f, 0, 1.02f, 0.96f, 1, IN_OUT),
                frame(0.44f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.64f, 0, 0.04f, 0, 1.015f, 0.97f, 1, IN_OUT),
                frame(0.86f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Drifting indulgently side to side (pivot 50/100: sways from the base).
        put("sway", 1100, 0.5f, 1f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.42f, 0, 0, -7, 1, 1, 1, IN_OUT),
                frame(0.76f, 0, 0, 3, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Buoys up in the air a thought (pivot 50/70: floats hang above the base).
        put("float", 900, 0.5f, 0.7f,
                frame(0.00f, 0, 0, 0, 1.00f, 1.00f, 1, OUT),
                frame(0.42f, 0, -0.09f, 0, 1.04f, 1.04f, 1, IN_OUT),
                frame(0.76f, 0, 0.01f, 0, 1.00f, 1.00f, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1.00f, 1.00f, 1, IN_OUT));

        // Pop and double-take (pivot 50/60: a pop inflates the whole tile).
        put("pop", 560, 0.5f, 0.6f,
                frame(0.00f, 0, 0, 0, 1.00f, 1.00f, 1, OUT),
                frame(0.24f, 0, 0, 0, 1.16f, 1.16f, 1, IN_OUT),
                frame(0.52f, 0, 0, 0, 0.97f, 0.97f, 1, IN_OUT),
                frame(0.76f, 0, 0, 0, 1.02f, 1.02f, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1.00f, 1.00f, 1, IN_OUT));

        // Head tilts in idle estimation, holds, and lets it go.
        put("tilt", 900, 0.5f, 0.8f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, OUT),
                frame(0.30f, 0, 0, -10, 1, 1, 1, IN_OUT),
                frame(0.56f, 0, 0, -10, 1, 1, 1, IN_OUT),
                frame(0.82f, 0, 0, 2, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Swings back and forth from an off-centre pivot (35/90).
        put("swing", 760, 0.35f, 0.9f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.30f, 0, 0, -12, 1, 1, 1, DOWN),
                frame(0.48f, 0, 0, 10, 1, 1, 1, OUT),
                frame(0.74f, 0, 0, -3, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Lets go and drifts down before catching itself (pivot 50/100): a
        // small drop, then a small recovery bounce.
        put("sink", 900, 0.5f, 1f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, IN_OUT),
                frame(0.36f, 0, 0.08f, 0, 1, 1, 1, IN_OUT),
                frame(0.66f, 0, -0.03f, 0, 1, 1, 1, IN_OUT),
                frame(0.86f, 0, 0.01f, 0, 1, 1, 1, IN_OUT),
                frame(1.00f, 0, 0, 0, 1, 1, 1, IN_OUT));

        // Jumps between landmarks: the STEP segments stay flat through their
        // span and switch at the boundary, then the tile settles linearly.
        put("glitch", 520, 0.5f, 0.5f,
                frame(0.00f, 0, 0, 0, 1, 1, 1, STEP),
                frame(0.12f, -0.05f, 0, 0, 1, 1, 0.82f, STEP),
                frame(0.24f, 0.04f, 0, 0, 1, 1, 1, STEP),
                frame(0.36f, -0.03f, 0, 0, 1, 1, 0.86f, STEP),
                frame(0.50f, 0.02f, 0, 0, 1, 1, 1, STEP),
                frame(0.64f, 0, 0, 0, 1, 1, 1, LINEAR),
                frame(1.00f, 0, 0, 0, 1, 1, 1, LINEAR));
    }

    private static void put(String name, long duration, float pivotX,
            float pivotY, Frame... frames) {
        // A repeated name replaces the earlier pattern in place, keeping its first position in the
        // map.
        PATTERNS.put(name, new StickerMotion(name, duration, pivotX, pivotY,
                frames));
    }

    /**
     * The pattern named {@code name}, or null when no pattern carries it
     * (including a null name).
     */
    public static StickerMotion of(String name) {
        // Only the named patterns are registered. REDUCED is not, so of(FADE) returns null and
        // isKnown(FADE) is false; reach it through reduced().
        return name == null ? null : PATTERNS.get(name);
    }

    /** True when {@code name} is one of the known patterns. */
    public static boolean isKnown(String name) {
        return of(name) != null;
    }

    /**
     * The reduced-motion fallback: one 200ms fade-through, no displacement.
     */
    public static StickerMotion reduced() {
        return REDUCED;
    }

    /**
     * This must stay below the OUT and LINEAR aliases. Those are ordinary static fields, so they
     * would still be null if this initializer ran first. Unlike the named patterns, it starts off
     * rest at alpha 0 and fades in to 1.
     */
    private static final StickerMotion REDUCED = new StickerMotion(FADE, 200,
            0.5f, 0.5f, new Frame[] {
                    frame(0f, 0, 0, 0, 1, 1, 0, OUT),
                    frame(1f, 0, 0, 0, 1, 1, 1, LINEAR),
            });
}
