/*
 * Parses a packed glyph table once into a shared map. It then uses each glyph's advance to
 * measure, clip and word-wrap strings, and its bitmap rows to emit horizontal pixel runs to a
 * caller's callback. Every public operation walks strings by code point and reaches the table
 * through glyphs(), which builds the map on first use under the class lock. Code points absent
 * from the table are measured at MISSING_ADVANCE; canDraw reports whether any such point occurs,
 * and runs leaves a blank gap of that width for it.
 */
package gg.melnonix.mobile.cloud.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Built-in bitmap font: measures, wraps and rasterizes text as pixel runs.
// glyph() == null means the code point is not covered.

public final class PixelFont {
    // Advance used for characters without a glyph.
    public static final int MISSING_ADVANCE = 6;

    // Line box height in pixels.
    public static final int LINE_BOX = 10;

    // code point -> {advance, rows above the baseline, bitmap rows top to bottom}.
    private static Map<Integer, int[]> sGlyphs;

    /**
     * No instances; all state and behaviour is static.
     */
    private PixelFont() {
    }

    /**
     * Lazily builds the code point map on first call and returns the same shared mutable map
     * afterwards; synchronized so concurrent first calls cannot build it twice or see it
     * half-filled.
     */
    static synchronized Map<Integer, int[]> glyphs() {
        if (sGlyphs != null) return sGlyphs;
        Map<Integer, int[]> m = new HashMap<>();
        for (String entry : GLYPH_DATA.split(";")) {
            int colon = entry.indexOf(':');
            // Skips empty entries and entries with no code point before the colon; any other
            // malformed number throws NumberFormatException out of this call.
            if (colon <= 0) continue;
            // The key is hex, while every value after the colon is parsed as decimal.
            int cp = Integer.parseInt(entry.substring(0, colon), 16);
            String[] parts = entry.substring(colon + 1).split(",");
            int[] g = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                g[i] = Integer.parseInt(parts[i]);
            // A repeated code point would overwrite the earlier entry.
            m.put(cp, g);
        }
        // Publishing only after the loop completes means a parse failure leaves sGlyphs null, so
        // the next call retries the parse.
        sGlyphs = m;
        return sGlyphs;
    }

    // hex code point:advance,rows above the baseline,then bitmap rows (bit x = column x).
    private static final String GLYPH_DATA = "20:4,0;21:2,6,1,1,1,1,1,0,1;22:4,6,5,5;23:6,6,10,10,31,10,31,10,10;24:6,6,4,30,1,14,16,15,4;25:6,6,17,9,8,4,2,18,17;26:6,6,4,10,4,22,13,9,22;27:2,6,1,1;28:4,6,4,2,1,1,1,2,4;29:4,6,1,2,4,4,4,2,1;2a:4,6,5,2,5;2b:6,5,4,4,31,4,4;2c:2,0,1,1;2d:6,3,31;2e:2,0,1;2f:6,6,16,8,8,4,2,2,1;30:6,6,14,17,25,21,19,17,14;31:6,6,4,6,4,4,4,4,31;32:6,6,14,17,16,12,2,17,31;33:6,6,14,17,16,12,16,17,14;34:6,6,24,20,18,17,31,16,16;35:6,6,31,1,15,16,16,17,14;36:6,6,12,2,1,15,17,17,14;37:6,6,31,17,16,8,4,4,4;38:6,6,14,17,17,14,17,17,14;39:6,6,14,17,17,30,16,8,6;3a:2,4,1,0,0,0,1;3b:2,4,1,0,0,0,1,1;3c:5,6,8,4,2,1,2,4,8;3d:6,4,31,0,0,31;3e:5,6,1,2,4,8,4,2,1;3f:6,6,14,17,16,8,4,0,4;40:7,5,30,33,45,37,61,1,30;41:6,6,14,17,31,17,17,17,17;42:6,6,15,17,15,17,17,17,15;43:6,6,14,17,1,1,1,17,14;44:6,6,15,17,17,17,17,17,15;45:6,6,31,1,7,1,1,1,31;46:6,6,31,1,7,1,1,1,1;47:6,6,30,1,25,17,17,17,14;48:6,6,17,17,31,17,17,17,17;49:4,6,7,2,2,2,2,2,7;4a:6,6,16,16,16,16,16,17,14;4b:6,6,17,9,7,9,17,17,17;4c:6,6,1,1,1,1,1,1,31;4d:6,6,17,27,21,17,17,17,17;4e:6,6,17,19,21,25,17,17,17;4f:6,6,14,17,17,17,17,17,14;50:6,6,15,17,15,1,1,1,1;51:6,6,14,17,17,17,17,9,22;52:6,6,15,17,15,17,17,17,17;53:6,6,30,1,14,16,16,17,14;54:6,6,31,4,4,4,4,4,4;55:6,6,17,17,17,17,17,17,14;56:6,6,17,17,17,17,10,10,4;57:6,6,17,17,17,17,21,27,17;58:6,6,17,10,4,10,17,17,17;59:6,6,17,10,4,4,4,4,4;5a:6,6,31,16,8,4,2,1,31;5b:4,6,7,1,1,1,1,1,7;5c:6,6,1,2,2,4,8,8,16;5d:4,6,7,4,4,4,4,4,7;5e:6,6,4,10,17;5f:6,-1,31;60:3,6,1,2;61:6,4,14,16,30,17,30;62:6,6,1,1,13,19,17,17,15;63:6,4,14,17,1,17,14;64:6,6,16,16,22,25,17,17,30;65:6,4,14,17,31,1,30;66:5,6,12,2,15,2,2,2,2;67:6,4,30,17,17,30,16,15;68:6,6,1,1,13,19,17,17,17;69:2,6,1,0,1,1,1,1,1;6a:6,6,16,0,16,16,16,17,17,14;6b:5,6,1,1,9,5,3,5,9;6c:3,6,1,1,1,1,1,1,2;6d:6,4,11,21,21,17,17;6e:6,4,15,17,17,17,17;6f:6,4,14,17,17,17,14;70:6,4,13,19,17,15,1,1;71:6,4,22,25,17,30,16,16;72:6,4,13,19,1,1,1;73:6,4,30,1,14,16,15;74:4,6,2,2,7,2,2,2,4;75:6,4,17,17,17,17,30;76:6,4,17,17,17,10,4;77:6,4,17,17,21,21,30;78:6,4,17,10,4,10,17;79:6,4,17,17,17,30,16,15;7a:6,4,31,8,4,2,31;7b:4,6,4,2,2,1,2,2,4;7c:2,6,1,1,1,1,1,1,1;7d:4,6,1,2,2,4,2,2,1;7e:7,6,38,25;a0:1,0;a1:2,5,1,0,1,1,1,1,1;a2:6,5,4,14,17,1,17,14,4;a3:6,6,12,18,2,15,2,2,31;a4:8,4,93,34,34,34,93;a5:6,6,17,10,4,31,4,31,4;a6:2,6,1,1,1,0,1,1,1;a7:6,6,30,1,14,17,14,16,15;a8:4,6,5;a9:8,6,28,34,93,69,93,34,28;aa:5,6,6,8,15,14,0,15;ab:7,5,36,18,9,18,36;ac:6,3,31,16,16;ae:8,6,28,42,85,77,85,34,28;af:6,6,31;b0:5,6,6,9,9,6;b1:6,6,4,4,31,4,4,0,31;b2:5,6,6,9,4,2,15;b3:5,6,6,9,4,9,6;b4:3,6,2,1;b5:6,4,17,17,17,17,15,1;b6:7,6,60,22,23,22,20,20,20;b7:2,3,1;b8:4,1,2,4,3;b9:4,6,2,3,2,2,7;ba:5,6,6,9,9,6,0,15;bb:7,5,9,18,36,18,9;bc:8,6,34,19,18,106,84,116,66;bd:8,6,34,19,18,106,68,36,98;be:8,6,39,18,20,107,84,116,66;bf:6,5,4,0,4,2,1,17,14;c0:6,9,2,4,0,14,17,31,17,17,17,17;c1:6,9,8,4,0,14,17,31,17,17,17,17;c2:6,9,4,10,0,14,17,31,17,17,17,17;c3:6,9,20,10,0,14,17,31,17,17,17,17;c4:6,8,10,0,14,17,31,17,17,17,17;c5:6,9,4,10,4,14,17,31,17,17,17,17;c6:10,6,510,17,127,17,17,17,497;c7:6,6,14,17,1,1,1,17,14,8,4;c8:6,9,2,4,0,31,1,7,1,1,1,31;c9:6,9,8,4,0,31,1,7,1,1,1,31;ca:6,9,4,10,0,31,1,7,1,1,1,31;cb:6,8,10,0,31,1,7,1,1,1,31;cc:4,9,1,2,0,7,2,2,2,2,2,7;cd:4,9,4,2,0,7,2,2,2,2,2,7;ce:4,9,2,5,0,7,2,2,2,2,2,7;cf:4,8,5,0,7,2,2,2,2,2,7;d0:7,6,30,34,39,34,34,34,30;d1:6,9,20,10,0,17,19,21,25,17,17,17;d2:6,9,2,4,0,14,17,17,17,17,17,14;d3:6,9,8,4,0,14,17,17,17,17,17,14;d4:6,9,4,10,0,14,17,17,17,17,17,14;d5:6,9,20,10,0,14,17,17,17,17,17,14;d6:6,8,10,0,14,17,17,17,17,17,14;d7:6,5,17,10,4,10,17;d8:6,6,14,25,25,21,19,19,14;d9:6,9,2,4,0,17,17,17,17,17,17,14;da:6,9,8,4,0,17,17,17,17,17,17,14;db:6,9,4,10,0,17,17,17,17,17,17,14;dc:6,8,10,0,17,17,17,17,17,17,14;dd:6,9,8,4,0,17,10,4,4,4,4,4;de:6,6,1,1,15,17,15,1,1;df:6,6,14,17,13,17,17,17,13,1;e0:6,7,2,4,0,14,16,30,17,30;e1:6,7,8,4,0,14,16,30,17,30;e2:6,7,4,10,0,14,16,30,17,30;e3:6,7,20,10,0,14,16,30,17,30;e4:6,6,10,0,14,16,30,17,30;e5:6,8,4,10,4,0,14,16,30,17,30;e6:10,4,238,272,510,17,510;e7:6,4,14,17,1,17,14,8,4;e8:6,7,2,4,0,14,17,31,1,30;e9:6,7,8,4,0,14,17,31,1,30;ea:6,7,4,10,0,14,17,31,1,30;eb:6,6,10,0,14,17,31,1,30;ec:3,7,1,2,0,2,2,2,2,2;ed:3,7,2,1,0,1,1,1,1,1;ee:4,7,2,5,0,2,2,2,2,2;ef:4,6,5,0,2,2,2,2,2;f0:6,6,22,8,20,16,30,17,14;f1:6,7,20,10,0,15,17,17,17,17;f2:6,7,2,4,0,14,17,17,17,14;f3:6,7,8,4,0,14,17,17,17,14;f4:6,7,4,10,0,14,17,17,17,14;f5:6,7,20,10,0,14,17,17,17,14;f6:6,6,10,0,14,17,17,17,14;f7:6,5,4,0,31,0,4;f8:6,4,14,25,21,19,14;f9:6,7,2,4,0,17,17,17,17,30;fa:6,7,8,4,0,17,17,17,17,30;fb:6,7,4,10,0,17,17,17,17,30;fc:6,6,10,0,17,17,17,17,30;fd:6,7,8,4,0,17,17,17,30,16,15;11e:6,9,18,12,0,30,1,25,17,17,17,14;11f:6,7,18,12,0,30,17,17,30,16,15;130:4,8,2,0,7,2,2,2,2,2,7;131:2,4,1,1,1,1,1;15e:6,6,30,1,14,16,16,17,14,8,4;15f:6,4,30,1,14,16,15,4,2;2026:6,0,21;20ac:7,6,28,34,15,2,15,34,28;263a:6,5,10,10,0,17,14;263b:8,6,62,107,107,127,93,99,62;2665:6,5,10,31,31,31,14,4;3000:16,0";

    /**
     * Returns the shared array itself, so callers must treat it as read-only; null means no glyph.
     */
    public static int[] glyph(int cp) {
        return glyphs().get(cp);
    }

    public static int advance(int cp) {
        int[] g = glyph(cp);
        return g == null ? MISSING_ADVANCE : g[0];
    }

    /**
     * Advances summed per code point, so a surrogate pair counts as one character; an empty string
     * gives 0.
     */
    public static int advance(String s) {
        int total = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            total += advance(cp);
        }
        return total;
    }

    // Ink width: one pixel short of total advance, dropping the trailing gap.
    public static int width(String s) {
        // For a two-glyph string with advances 6 and 6 this gives 11; max keeps an empty string at
        // 0 rather than -1.
        return Math.max(0, advance(s) - 1);
    }

    /**
     * An empty string returns true.
     */
    public static boolean canDraw(String s) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (glyph(cp) == null) return false;
        }
        return true;
    }

    // Cut a string to fit maxInk pixels; width(clipped) is guaranteed <= maxInk.
    // Ellipsis is a caller decision.
    public static String clip(String s, int maxInk) {
        // Keeps a prefix and stops at the first glyph that would overflow, without trying later,
        // narrower glyphs.
        StringBuilder out = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            w += advance(cp);
            // Tests the ink width of the prefix including this glyph: with maxInk 10 and advances
            // of 6, the first glyph gives 5 and is kept, the second gives 11 and ends the clip,
            // leaving one glyph.
            if (w - 1 > maxInk) break;
            out.appendCodePoint(cp);
        }
        return out.toString();
    }

    // Word-wrap: split on spaces; words break when the line would exceed
    // maxInk; a word wider than the limit is hard-broken glyph by glyph.
    public static List<String> wrap(String s, int maxInk) {
        // Unlike clip, all limits here compare full advances, trailing gap included.
        List<String> out = new ArrayList<>();
        // A non-positive limit, or text that already fits, yields the input as the single line.
        if (maxInk <= 0 || advance(s) <= maxInk) {
            out.add(s);
            return out;
        }
        int spaceAdv = advance(' ');
        StringBuilder line = new StringBuilder();
        int w = 0;
        // The -1 limit keeps empty words, so consecutive, leading or trailing spaces are preserved
        // as extra separators.
        for (String word : s.split(" ", -1)) {
            int ww = advance(word);
            // Joins the word to the current line when its width fits: with limit 20, space advance
            // 4, a 12-wide line and an 8-wide word give 24, so the word starts a new line instead.
            if (line.length() > 0 && w + spaceAdv + ww <= maxInk) {
                line.append(' ').append(word);
                w += spaceAdv + ww;
                continue;
            }
            if (line.length() > 0) out.add(line.toString());
            line.setLength(0);
            // A word that fits on its own starts the new line, and w tracks its width for later
            // joins.
            if (ww <= maxInk) {
                line.append(word);
                w = ww;
                continue;
            }
            // Hard break: w restarts at 0 because line was just emptied.
            w = 0;
            for (int i = 0; i < word.length(); ) {
                int cp = word.codePointAt(i);
                i += Character.charCount(cp);
                int adv = advance(cp);
                // The non-empty check puts at least one glyph on every line, even a glyph wider
                // than maxInk, so the loop always advances.
                if (line.length() > 0 && w + adv > maxInk) {
                    out.add(line.toString());
                    line.setLength(0);
                    w = 0;
                }
                line.appendCodePoint(cp);
                w += adv;
            }
        }
        // The last partial line, possibly the tail of a hard-broken word, was left in line for
        // later words to join and is flushed here.
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Callback through which runs delivers each horizontal run, in string coordinates starting at
     * x 0.
     */
    public interface Runs {
        // len pixels starting at (x, row), top-left origin.
        void run(int x, int row, int len);
    }

    // Painting visitor: reports each horizontal run of set pixels.
    public static void runs(String s, Runs out) {
        // x is the pen position, moved by each glyph's advance after its rows are emitted.
        int x = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            int[] g = glyph(cp);
            // Uncovered code points draw nothing but still move the pen, matching advance(cp).
            if (g == null) {
                x += MISSING_ADVANCE;
                continue;
            }
            int ny = g[1];
            for (int src = 2; src < g.length; src++) {
                int bits = g[src];
                // Places the glyph's first bitmap row ny rows above row 6: a glyph with 4 rows
                // above the baseline starts at row 2, and its next rows follow downward.
                int row = 6 - ny + (src - 2);
                // Stops once no set bits remain at or above col0, so trailing zero columns cost
                // nothing.
                for (int col0 = 0; bits >> col0 != 0; col0++) {
                    if (((bits >> col0) & 1) == 0) continue;
                    int len = 1;
                    while (((bits >> (col0 + len)) & 1) != 0) len++;
                    out.run(x + col0, row, len);
                    // Skips past the run; the loop's col0++ then also skips the bit just after it,
                    // which is known to be clear.
                    col0 += len;
                }
            }
            // The pen moves by the advance, not by the bitmap width.
            x += g[0];
        }
    }
}
