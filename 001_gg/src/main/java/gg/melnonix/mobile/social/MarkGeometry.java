/*
 * Turns the mark path strings held in MarkPaths into flat float command streams that a canvas can
 * replay, and caches each combination of size, shape and glyph. drawing maps the size, shape and
 * glyph to table indexes, parses the outline and glyph path once, and keeps the result in a shared
 * map guarded by its own lock. Each stream is a command code followed by that command's
 * coordinates.
 */
package gg.melnonix.mobile.social;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the mark path strings from {@code MarkPaths} into flat command
 * streams a canvas can draw.
 */
public final class MarkGeometry {

    /** Command codes of the flat path stream (M/L/Q/C/Z). */
    public static final int MOVE = 0;
    public static final int LINE = 1;
    public static final int QUAD = 2;
    public static final int CUBIC = 3;
    public static final int CLOSE = 4;

    /** Parsed drawings keyed by "size/shape/glyph". */
    private static final Map<String, Drawing> CACHE = new HashMap<>();

    private MarkGeometry() {
    }

    /**
     * The outline and glyph paths for a size, shape and glyph; null when any of
     * them is not in {@code MarkPaths}.
     */
    public static Drawing drawing(int size, String shape, String glyph) {
        // Each argument becomes an index into the MarkPaths tables; a size or shape not listed, or
        // a glyph other than check that is missing from FILLED, gives null.
        final int si = indexOf(MarkPaths.SIZES, size);
        final int sh = indexOf(MarkPaths.SHAPES, shape);
        // "check" is drawn as a stroke from CHECKS rather than a filled glyph.
        final boolean check = "check".equals(glyph);
        final int gl = indexOf(MarkPaths.FILLED, glyph);
        if (si < 0 || sh < 0 || !check && gl < 0) return null;
        final String key = size + "/" + shape + "/" + glyph;
        // Lookup and parse happen under the map's lock, so two threads asking for the same key
        // parse it only once; the cached arrays are then shared by every caller.
        synchronized (CACHE) {
            Drawing d = CACHE.get(key);
            if (d == null) {
                // The glyph and check tables are indexed by sp, which is 1 for shield and 0 for
                // every other shape.
                final int sp = "shield".equals(shape) ? 1 : 0;
                d = new Drawing(size,
                        parse(MarkPaths.OUTLINES[si][sh]),
                        check ? parse(MarkPaths.CHECKS[si][sp])
                                : parse(MarkPaths.GLYPHS[si][sp][gl]),
                        check ? MarkPaths.CHECK_WIDTHS[si] : 0f);
                CACHE.put(key, d);
            }
            return d;
        }
    }

    /** A parsed mark: its grid size, outline and glyph paths, and stroke width. */
    public static final class Drawing {

        public final int grid;
        public final float[] outline;
        public final float[] glyph;
        /** Stroke width for the check glyph, or 0 for filled glyphs. */
        public final float stroke;

        Drawing(int grid, float[] outline, float[] glyph, float stroke) {
            this.grid = grid;
            this.outline = outline;
            this.glyph = glyph;
            this.stroke = stroke;
        }
    }

    /**
     * Parses a space-separated path of M/L/Q/C/Z commands into a stream of
     * command codes, each followed by its coordinates.
     */
    static float[] parse(String path) {
        final String[] tok = path.trim().split(" +");
        // Every token adds at most one float, so the token count is enough room, and the copy at
        // the end trims the rest.
        final float[] keyfinding = new float[tok.length];
        int t = 0;
        int i = 0;
        while (i < tok.length) {
            // "M 0 0 L 4 4 Z" becomes [0, 0, 0, 1, 4, 4, 4]: MOVE and its point, LINE and its
            // point, then CLOSE.
            final String cmd = tok[i++];
            final int take;
            final int verb;
            switch (cmd) {
                case "M": take = 2; verb = MOVE; break;
                case "L": take = 2; verb = LINE; break;
                case "Q": take = 4; verb = QUAD; break;
                case "C": take = 6; verb = CUBIC; break;
                case "Z": take = 0; verb = CLOSE; break;
                // An empty path splits into one empty token and fails here.
                default: throw new IllegalArgumentException("not a path command: " + cmd);
            }
            keyfinding[t++] = verb;
            for (int n = 0; n < take; n++) {
                if (i >= tok.length) throw new IllegalArgumentException("a path ends inside " + cmd);
                // A coordinate that is not a number throws NumberFormatException from parseFloat.
                keyfinding[t++] = Float.parseFloat(tok[i++]);
            }
        }
        return java.util.Arrays.copyOf(keyfinding, t);
    }

    private static int indexOf(int[] arr, int v) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == v) return i;
        return -1;
    }

    private static int indexOf(String[] arr, String v) {
        if (v == null) return -1;
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return -1;
    }

    /** The path grid for a size: 12 up to 13, 14 up to 15, else 16. */
    public static int gridFor(int size) {
        // Sizes up to 13 give 12, 14 and 15 give 14, and 16 or more give 16.
        return size <= 13 ? 12 : size <= 15 ? 14 : 16;
    }
}
