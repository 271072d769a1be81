package gg.melnonix.mobile.ui;

/**
 * Pure sizing rules for pixel-art drawables -- no framework types.
 */
public final class PixelMath {

    private PixelMath() {
    }

    /** Rounds a head size to the nearest multiple of 8 px, at least 8. */
    public static int crispHeadSize(int sizePx) {
        // Examples: 44 gives 48, 12 gives 16 (half rounds up), 3 gives 8.
        return Math.max(8, Math.round(sizePx / 8f) * 8);
    }
}
