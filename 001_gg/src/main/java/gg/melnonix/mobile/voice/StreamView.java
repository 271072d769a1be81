package gg.melnonix.mobile.voice;

/**
 * Pure, graphics-free logic of one incoming stream view: the quality →
 * simulcast-layer mapping, fitting a frame into the on-screen box, and the
 * zoom/pan geometry. Kept free of UI types so the maths can be unit-tested
 * without a WebRTC/UI runtime.
 *
 * <p>All math here is in pixels of the view box.
 */
public final class StreamView {
    private StreamView() {}

    /** Auto mode: boxes narrower than this (and wider than 0) take the small layer. */
    public static final int SMALL_VIEW_PX = 720;

    /** Layer id: full resolution. */
    public static final String FULL = "f";

    /** Layer id: the downscaled sibling layer. */
    public static final String SMALL = "q";

    /** Quality presets. */
    public static final String AUTO = "auto";
    public static final String HIGH = "high";
    public static final String SAVER = "saver";

    /** Weak-hold timeouts used by {@link WeakHold}: base wait, its cap, and
     *  the window in which a new weak phase doubles the wait. */
    public static final long WEAK_BACK_MS = 30_000;
    public static final long WEAK_BACK_MAX_MS = 120_000;
    public static final long WEAK_AGAIN_MS = 60_000;

    /** Zoom bounds: 1x … 4x, snapping back to neutral under 1.02. */
    public static final float ZOOM_MAX = 4f;
    static final float ZOOM_SNAP = 1.02f;

    /** The stored quality preset (unknown → auto). */
    public static String quality(final String stored) {
        return HIGH.equals(stored) ? HIGH : SAVER.equals(stored) ? SAVER : AUTO;
    }

    /** Manual layer choice (anything but the small layer → full). */
    public static String layer(final String quality) {
        return SMALL.equals(quality) ? SMALL : FULL;
    }

    /**
     * Layer for the current layout. Manual quality wins in both directions;
     * in auto mode a hidden or minimized view takes the small layer, a
     * focused view takes full, otherwise boxes narrower than
     * {@link #SMALL_VIEW_PX} take the small layer.
     */
    public static String layerFor(
        final String quality,
        final int boxWidthPx,
        final boolean hidden,
        final boolean minimized,
        final boolean focused
    ) {
        if (HIGH.equals(quality)) return FULL;
        if (SAVER.equals(quality)) return SMALL;
        return hidden || minimized ? SMALL : focused ? FULL : boxWidthPx > 0 && boxWidthPx < SMALL_VIEW_PX ? SMALL : FULL;
    }

    /**
     * Fit the native frame into the box (object-fit: contain). A missing or
     * zero frame size assumes 16:9; an empty box yields a zero size.
     *
     * @return &#123;w, h&#125; of the fitted image, in the box's pixel space.
     */
    public static float[] fit(
        final int videoW,
        final int videoH,
        final float boxW,
        final float boxH
    ) {
        final float vw = videoW > 0 && videoH > 0 ? videoW : 16f;
        final float vh = videoW > 0 && videoH > 0 ? videoH : 9f;
        if (boxW <= 0 || boxH <= 0) return new float[]{0f, 0f};
        final float s = Math.min(boxW / vw, boxH / vh);
        return new float[]{vw * s, vh * s};
    }

    /**
     * Zoom/pan geometry: scale plus the top-left translate of the scaled
     * frame inside the box.
     */
    public static final class Zoom {
        public final float s;
        public final float x;
        public final float y;

        public Zoom(final float s, final float x, final float y) {
            this.s = s;
            this.x = x;
            this.y = y;
        }

        /** Engaged = any scale above neutral. */
        public boolean zoomed() { return s > 1f; }

        public int percent() { return Math.round(s * 100f); }

        @Override public boolean equals(final Object o) {
            if (!(o instanceof Zoom)) return false;
            final Zoom z = (Zoom) o;
            return Math.abs(s - z.s) < 1e-4f
                && Math.abs(x - z.x) < 0.01f
                && Math.abs(y - z.y) < 0.01f;
        }

        @Override public int hashCode() { return Math.round(s * 1000f); }

        @Override public String toString() { return "Zoom(" + s + ", " + x + ", " + y + ")"; }
    }

    /** Neutral zoom: scale 1 with the fitted frame centred in the box. */
    public static Zoom none(final float fitW, final float fitH, final float boxW, final float boxH) {
        return new Zoom(1f, (boxW - fitW) / 2f, (boxH - fitH) / 2f);
    }

    /**
     * Scale clamped to [1, ZOOM_MAX], snapping to neutral below ZOOM_SNAP;
     * the translate is clamped per axis. All zoom entry points end here.
     */
    public static Zoom clamp(
        final Zoom z,
        final float fitW,
        final float fitH,
        final float boxW,
        final float boxH
    ) {
        final float s = Math.max(1f, Math.min(ZOOM_MAX, z.s));
        if (s < ZOOM_SNAP) return none(fitW, fitH, boxW, boxH);
        return new Zoom(
            s,
            clampAxis(z.x, fitW * s, boxW),
            clampAxis(z.y, fitH * s, boxH)
        );
    }

    /**
     * Centred when the grown frame fits the axis; otherwise the translate is
     * kept so the frame still covers the whole box on that axis.
     */
    private static float clampAxis(
        final float t,
        final float grown,
        final float boxSize
    ) {
        if (grown <= boxSize) return (boxSize - grown) / 2f;
        return Math.max(boxSize - grown, Math.min(0f, t));
    }

    /**
     * Zoom by a multiplicative factor anchored at view point (px,py) — keeps
     * the content under the focal point.
     */
    public static Zoom zoomAt(
        final Zoom from,
        final float factor,
        final float px,
        final float py,
        final float fitW,
        final float fitH,
        final float boxW,
        final float boxH
    ) {
        final float s = Math.max(1f, Math.min(ZOOM_MAX, from.s * factor));
        final float ux = (px - from.x) / from.s;
        final float uy = (py - from.y) / from.s;
        return clamp(new Zoom(s, px - ux * s, py - uy * s), fitW, fitH, boxW, boxH);
    }

    /** Pan by a finger drag (`delta*` in px); a no-op at neutral zoom. */
    public static Zoom panBy(
        final Zoom from,
        final float dx,
        final float dy,
        final float fitW,
        final float fitH,
        final float boxW,
        final float boxH
    ) {
        if (!from.zoomed()) return from;
        return clamp(new Zoom(from.s, from.x + dx, from.y + dy), fitW, fitH, boxW, boxH);
    }

    /** Double-tap toggle: in → 2x at the focal point; out → neutral. */
    public static Zoom doubleTap(
        final Zoom from,
        final float px,
        final float py,
        final float fitW,
        final float fitH,
        final float boxW,
        final float boxH
    ) {
        if (from.zoomed()) return none(fitW, fitH, boxW, boxH);
        return zoomAt(from, 2f, px, py, fitW, fitH, boxW, boxH);
    }

    /**
     * Weak-layer stickiness: a weak sample holds the state; it is released
     * only after samples have stayed good for the current wait. A new hold
     * within {@link #WEAK_AGAIN_MS} of the last release doubles the wait,
     * capped at {@link #WEAK_BACK_MAX_MS}; otherwise the wait resets to
     * {@link #WEAK_BACK_MS}.
     */
    public static final class WeakHold {
        private boolean held;
        private long goodSince = -1;
        private long waitMs = WEAK_BACK_MS;
        private long backAt = -1;

        public boolean held() { return held; }

        /**
         * Feed one sample (weak or good) at {@code nowMs}; true when the held
         * state changed.
         */
        public boolean step(final boolean weak, final long nowMs) {
            if (weak) {
                goodSince = -1;
                if (!held) {
                    // double the wait when this hold comes soon after the last
                    // release (capped), else reset it to the base
                    waitMs = backAt >= 0 && nowMs - backAt < WEAK_AGAIN_MS
                        ? Math.min(waitMs * 2, WEAK_BACK_MAX_MS)
                        : WEAK_BACK_MS;
                    held = true;
                    return true;
                }
                return false;
            }
            if (!held) return false;
            if (goodSince < 0) goodSince = nowMs;
            if (nowMs - goodSince >= waitMs) {
                held = false;
                goodSince = -1;
                backAt = nowMs;
                return true;
            }
            return false;
        }

        /** Planned release time, -1 when not held or no good sample yet. */
        public long backAt() {
            return held && goodSince >= 0 ? goodSince + waitMs : -1;
        }

        /** Current wait. */
        long waitMs() { return waitMs; }
    }
}
