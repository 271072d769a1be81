package gg.melnonix.mobile.social;

import java.util.Locale;

/**
 * The path data of profile marks for MarkGeometry: outlines per grid size and shape, and the
 * glyphs drawn inside them (filled glyphs, and the check as a stroke). Each path is a space
 * separated run of M/L/Q/C/Z commands in grid units. Plain geometric art: outlines and glyphs are
 * built from the point lists below, scaled into each grid.
 */
final class MarkPaths {

    private MarkPaths() {}

    static final int[] SIZES = {12, 14, 16};
    static final String[] SHAPES = {"seal", "round", "shield"};
    static final String[] FILLED = {"star", "cloud", "bolt", "crown", "heart", "flask", "play", "trophy"};

    /** [size][shape] */
    static final String[][] OUTLINES = new String[SIZES.length][SHAPES.length];
    /** [size][0 plain, 1 shield] */
    static final String[][] CHECKS = new String[SIZES.length][2];
    /** [size][0 plain, 1 shield][glyph] */
    static final String[][][] GLYPHS = new String[SIZES.length][2][FILLED.length];
    static final float[] CHECK_WIDTHS = new float[SIZES.length];

    /** Glyph outlines in a unit box, x then y. */
    private static final float[][] UNIT = {
        star(),
        {0.1f, 0.75f, 0.1f, 0.5f, 0.3f, 0.4f, 0.4f, 0.2f, 0.65f, 0.25f, 0.75f, 0.45f, 0.9f, 0.55f, 0.9f, 0.75f},
        {0.55f, 0f, 0.15f, 0.55f, 0.45f, 0.55f, 0.35f, 1f, 0.85f, 0.4f, 0.55f, 0.4f},
        {0.05f, 0.3f, 0.3f, 0.55f, 0.5f, 0.15f, 0.7f, 0.55f, 0.95f, 0.3f, 0.85f, 0.85f, 0.15f, 0.85f},
        {0.5f, 0.95f, 0.05f, 0.45f, 0.2f, 0.15f, 0.5f, 0.3f, 0.8f, 0.15f, 0.95f, 0.45f},
        {0.38f, 0f, 0.62f, 0f, 0.62f, 0.35f, 0.95f, 0.95f, 0.05f, 0.95f, 0.38f, 0.35f},
        {0.2f, 0.05f, 0.9f, 0.5f, 0.2f, 0.95f},
        {0.1f, 0.05f, 0.9f, 0.05f, 0.8f, 0.45f, 0.58f, 0.6f, 0.58f, 0.8f, 0.75f, 0.95f, 0.25f, 0.95f, 0.42f, 0.8f, 0.42f, 0.6f, 0.2f, 0.45f},
    };

    static {
        for (int s = 0; s < SIZES.length; s++) {
            float g = SIZES[s];
            OUTLINES[s][0] = polygon(seal(g));
            OUTLINES[s][1] = circle(g / 2, g / 2, g / 2 - 0.5f);
            OUTLINES[s][2] = polygon(new float[] {0.5f, 0.5f, g - 0.5f, 0.5f, g - 0.5f, g * 0.55f, g / 2, g - 0.5f, 0.5f, g * 0.55f});
            CHECK_WIDTHS[s] = g / 8;
            for (int sp = 0; sp < 2; sp++) {
                // The shield's glyph box sits higher, inside its wider top.
                float box = g * 0.5f, x0 = (g - box) / 2, y0 = sp == 1 ? g * 0.2f : (g - box) / 2;
                CHECKS[s][sp] = String.format(Locale.ROOT, "M %s %s L %s %s L %s %s",
                        n(x0), n(y0 + box * 0.55f), n(x0 + box * 0.4f), n(y0 + box * 0.9f), n(x0 + box), n(y0 + box * 0.15f));
                for (int k = 0; k < FILLED.length; k++) {
                    float[] u = UNIT[k], p = new float[u.length];
                    for (int i = 0; i < u.length; i += 2) {
                        p[i] = x0 + u[i] * box;
                        p[i + 1] = y0 + u[i + 1] * box;
                    }
                    GLYPHS[s][sp][k] = polygon(p);
                }
            }
        }
    }

    private static float[] star() {
        float[] p = new float[20];
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * (i / 5.0) - Math.PI / 2;
            float r = i % 2 == 0 ? 0.5f : 0.2f;
            p[2 * i] = 0.5f + (float) (r * Math.cos(a));
            p[2 * i + 1] = 0.52f + (float) (r * Math.sin(a));
        }
        return p;
    }

    private static float[] seal(float g) {
        float[] p = new float[32];
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8;
            float r = i % 2 == 0 ? g / 2 - 0.5f : g / 2 - 1.5f;
            p[2 * i] = g / 2 + (float) (r * Math.cos(a));
            p[2 * i + 1] = g / 2 + (float) (r * Math.sin(a));
        }
        return p;
    }

    private static String polygon(float[] p) {
        StringBuilder b = new StringBuilder("M ").append(n(p[0])).append(' ').append(n(p[1]));
        for (int i = 2; i < p.length; i += 2) b.append(" L ").append(n(p[i])).append(' ').append(n(p[i + 1]));
        return b.append(" Z").toString();
    }

    /** A circle as four cubic arcs. */
    private static String circle(float cx, float cy, float r) {
        float k = r * 0.5523f;
        return String.format(Locale.ROOT, "M %s %s C %s %s %s %s %s %s C %s %s %s %s %s %s C %s %s %s %s %s %s C %s %s %s %s %s %s Z",
                n(cx + r), n(cy),
                n(cx + r), n(cy + k), n(cx + k), n(cy + r), n(cx), n(cy + r),
                n(cx - k), n(cy + r), n(cx - r), n(cy + k), n(cx - r), n(cy),
                n(cx - r), n(cy - k), n(cx - k), n(cy - r), n(cx), n(cy - r),
                n(cx + k), n(cy - r), n(cx + r), n(cy - k), n(cx + r), n(cy));
    }

    private static String n(float v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
