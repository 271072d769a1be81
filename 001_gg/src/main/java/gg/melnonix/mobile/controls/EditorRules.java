package gg.melnonix.mobile.controls;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Pure decisions for the editor: scene visibility, when leaving needs a question, drag
 * detection, file identity, and where a bar may sit without covering a key.
 */
public final class EditorRules {

    private EditorRules() {}

    /**
     * Whether a control shows in the given scene. Unless {@code converted} is set and at least
     * one scene is flagged, it shows everywhere; otherwise it shows where its flag says.
     */
    public static boolean shownIn(Scene showing, boolean game, boolean menu, boolean converted) {
        // Converted with only the menu flag set shows on MENU alone; converted with neither flag
        // shows everywhere.
        return !converted || (!game && !menu) || (showing == Scene.GAME ? game : menu);
    }

    /** The editor starts on the menu only when the layout is for the menu alone. */
    public static Scene firstScene(boolean onlyTheMenu, boolean onBothScenes) {
        return onlyTheMenu && !onBothScenes ? Scene.MENU : Scene.GAME;
    }

    /** What a leave has to settle before it can go. */
    public enum Leave { NOW, ASK }

    public enum Scene { GAME, MENU }

    /** Touched edits ask before leaving; untouched ones leave at once. */
    public static Leave leave(boolean touched) {
        return touched ? Leave.ASK : Leave.NOW;
    }

    /** Whether a move went past the slop on either axis. */
    public static boolean dragged(float dx, float dy, float slop) {
        // A move of exactly the slop is not a drag.
        return Math.abs(dx) > slop || Math.abs(dy) > slop;
    }

    /** Whether the loaded path is a different file from the bound one. */
    public static boolean loadedAnother(String loadedPath, String bound) {
        return !sameFile(loadedPath, bound);
    }

    /**
     * Identity by file: both paths are compared in canonical form. Two nulls are the same; one
     * null is not.
     */
    public static boolean sameFile(String a, String b) {
        if (a == null || b == null) return a == null && b == null;
        return canonical(a).equals(canonical(b));
    }

    private static String canonical(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException fallback) {
            // If canonical resolution fails, the absolute path is compared instead, so links may
            // then differ.
            return file.getAbsolutePath();
        }
    }

    /** Places the bar: the free spot nearest the centre, or the centre if none is free. */
    public static int barLeft(int viewW, int barW, int[] keyLefts, int[] keyRights, int gap, int margin) {
        int centre = (viewW - barW) / 2;
        int free = freeLeft(viewW, barW, centre, keyLefts, keyRights, gap, margin);
        // With a bar wider than the view, centre is negative and is returned as is.
        return free >= 0 ? free : centre;
    }

    /**
     * The left edge nearest {@code desired} where a bar of {@code barW} stays within the margins
     * and at least {@code gap} away from every key span; -1 when there is none.
     */
    public static int freeLeft(int viewW, int barW, int desired, int[] keyLefts, int[] keyRights,
                               int gap, int margin) {
        // Bar 100, view 400, margin 10, gap 8, desired 150, one key 120..200: 150 is blocked, 208
        // is clear at distance 58, 12 is clear at 138, so 208 wins.
        int maxLeft = viewW - margin - barW;
        int best = -1;
        // Arrays of different lengths, or a bar too wide for the margins, give -1.
        if (maxLeft >= margin && keyLefts.length == keyRights.length) {
            // Candidates: the desired spot, and just right or just left of each key.
            int count = keyLefts.length * 2 + 1;
            int[] candidates = new int[count];
            candidates[0] = desired;
            for (int k = 0; k < keyLefts.length; k++) {
                candidates[k * 2 + 1] = keyRights[k] + gap;
                candidates[k * 2 + 2] = keyLefts[k] - gap - barW;
            }
            long bestDistance = Long.MAX_VALUE;
            for (int c = 0; c < count; c++) {
                // Clamping can push a candidate onto a key, so clearance is checked after
                // clamping.
                int left = Math.max(margin, Math.min(maxLeft, candidates[c]));
                if (clearOfKeys(left, barW, keyLefts, keyRights, gap)) {
                    // In long so the difference cannot overflow; ties keep the earlier candidate,
                    // so the desired spot wins them.
                    long distance = Math.abs((long) left - desired);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = left;
                    }
                }
            }
        }
        return best;
    }

    /**
     * A spot {@code {left, top}} for a bar of {@code barW} by {@code barH} next to the
     * {@code anchor} rect ({@code left, top, right, bottom}), clear of the {@code keys} rects and
     * inside an area of {@code areaW} by {@code areaH}. Rows below the anchor are tried first,
     * then rows above at a cost of the bar's height; null when nothing fits.
     */
    public static float[] rowSpot(float[] anchor, float barW, float barH, float[][] keys,
                                  float areaW, float areaH, float gap, float margin) {
        // At least 1 so the row loop always advances.
        float step = Math.max(1f, barH / 2f);
        float desiredLeft = (anchor[0] + anchor[2]) / 2f - barW / 2f;
        int[] lefts = new int[keys.length];
        int[] rights = new int[keys.length];
        float[] fit = null;
        double best = Double.MAX_VALUE;
        for (int side = 0; side < 2; side++) {
            // Rows above pay the bar's height, so a free row below at the same distance always
            // wins.
            double penalty = side == 1 ? barH : 0.0;
            for (int i = 0; ; i++) {
                float top = side == 0
                        ? anchor[3] + gap + i * step
                        : anchor[1] - gap - barH - i * step;
                if (top < margin) break;
                float bottom = top + barH;
                if (bottom > areaH - margin) break;
                double nudge = gap + i * step;
                // Cost is never below nudge plus penalty, so once that reaches the best found, no
                // later row on this side can win.
                if (nudge + penalty >= best) break;

                // Only the keys overlapping this row (with the gap) block it.
                int count = 0;
                for (float[] key : keys) {
                    // A key counts when it reaches within the gap of the row vertically.
                    if (key[1] < bottom + gap && top - gap < key[3]) {
                        lefts[count] = Math.round(key[0]);
                        rights[count] = Math.round(key[2]);
                        count++;
                    }
                }
                int left = freeLeft(Math.round(areaW), Math.round(barW), Math.round(desiredLeft),
                        Arrays.copyOf(lefts, count), Arrays.copyOf(rights, count),
                        Math.round(gap), Math.round(margin));
                if (left >= 0) {
                    float x = left;
                    double cost = Math.hypot(x - desiredLeft, nudge) + penalty;
                    if (cost < best) {
                        fit = new float[]{x, top};
                        best = cost;
                    }
                }
            }
        }
        return fit;
    }

    /** Whether the note rect ({@code left, top, right, bottom}) overlaps any key rect. */
    public static boolean noteGivesWay(float[] note, float[][] keys) {
        for (float[] key : keys) {
            // Strict comparisons: rects that only share an edge do not overlap.
            if (key[0] < note[2] && note[0] < key[2]
                    && key[1] < note[3] && note[1] < key[3]) return true;
        }
        return false;
    }

    /** A size as a whole number. */
    public static String sizeText(float size) {
        return String.valueOf(Math.round(size));
    }

    /** A whole percent, locale-formatted. */
    public static String percent(Locale locale, int rung) {
        // The rung is a whole percent: 50 formats as 50% in an English locale.
        return NumberFormat.getPercentInstance(locale).format(rung / 100.0);
    }

    /** Whether a bar at {@code left} of {@code width} stays {@code gap} clear of every key span. */
    private static boolean clearOfKeys(int left, int width, int[] keyLefts, int[] keyRights, int gap) {
        for (int k = 0; k < keyLefts.length; k++) {
            if (left < keyRights[k] + gap && left + width > keyLefts[k] - gap) return false;
        }
        return true;
    }

    /**
     * Whether the saved line still shows. {@code 0} means nothing was saved yet and always shows;
     * otherwise it shows while {@code now - at <= ttl}.
     */
    public static boolean showSavedLine(long savedAtMillis, long nowMillis, long ttlMillis) {
        // The window is inclusive: saved at 1000 with ttl 500 still shows at 1500.
        return savedAtMillis == 0 || nowMillis - savedAtMillis <= ttlMillis;
    }
}
