package gg.melnonix.mobile.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pixel-art icons, as data.
 *
 * <p>Each sprite is a fixed {@code 16 x 16} grid of rows in which a {@code char}
 * names one of the {@link #TONES tones} and {@code .} leaves the pixel empty.
 * The rows are turned into horizontal runs for drawing, and sprites flagged with
 * a shadow also provide runs for a hard shadow offset by one cell.
 */

public final class PixelSprites {

    /**
     * Holds only static data and helpers, so it is never instantiated.
     */
    private PixelSprites() {}

    /** The tone alphabet, keyed as in {@link #color}. */
    public static final String TONES = "hlmdsokFfeJjq";

    /** The available sprites. */
    public enum Sprite {

        /**
         * WORLD and the check and failure marks are drawn without a hard shadow; the others pass
         * true.
         */
        WORLD(
                false, "......lmll......", "....lhllllml....", "..llmllllhllll..", "lllhllmllllmhlll",
                "mmllmllhlllllldd", "mmmmlmllllhldddd", "ommmmmllmldddddk", "ooommmmmddddkdkk",
                "ooomommmdddkkdkk", "oosooomokdkkkkkk", "osooooookdkokkkk", "oooosoookkkkkkok",
                "..oooosokokkkk..", "....ooookkkk....", "......ookk......", "................"),
        FRIENDS(
                true, "................", "................", "................", "........ooooooo.",
                "........ooooooo.", ".sssssss.ddddoo.", ".sssssss.dddddd.", ".sllllls.kmdkmd.",
                ".lllllll.dddddd.", ".lholohl.sdddsd.", ".lllllll.dsssdd.", ".lslllsl.ssssss.",
                ".llsssll........", ".mmmmmmm........", "................", "................"),
        CHAT(
                true, "................", "................", "..lllllllllll...", ".lhmmmmmmmmmmd..",
                ".lmmmmmmmmmmmd..", ".lmmmmmmmmmmmd..", ".lmmommommommd..", ".lmmmmmmmmmmmd..",
                ".lmmmmmmmmmmmd..", ".lmmmmmmmmmmmd..", "..sssssssssss...", "..ss............",
                "..s.............", "................", "................", "................"),
        CLOUD(
                true, "................", "................", "................", "......hhh.......",
                ".....hllllh.....", "....hllllllh....", "..hhlllllllhhh..", ".hllllllllllllm.",
                ".hlllllllllllmm.", ".lllllllllmmmmd.", "..mmmmmmmmmmmd..", "................",
                "................", "................", "................", "................"),
        AFK(
                true, "................", "......hh........", "......mm........", "..llllllllll....",
                ".mmmmmmmmmmmm...", ".moooooooooom...", "smohhoooohhoms..", "smohhoooohhoms..",
                ".moooooooooom...", ".mmmmmmmmmmmm...", ".mmmmssssmmmm...", ".mmmmmmmmmmmm...",
                "..ssssssssss....", "................", "................", "................"),
        LOGS(
                true, "................", "................", ".smmmmmmmmmms...", ".sddddddddddds..",
                "..llllllllll....", "..llssssssll....", "..llllllllll....", "..llssssslll....",
                "..llllllllll....", "..llssssssll....", "..llllllllll....", ".smmmmmmmmmms...",
                ".sddddddddddds..", "................", "................", "................"),
        PACK(
                true, "................", "................", ".llllllllllll...", "lmmmmmmmmmmmmm..",
                "lmmmmmmmmmmmmm..", "lmmmmmhhmmmmmm..", "oooooolloooooo..", "mdddddmmdddddd..",
                "mddddddddddddd..", "mddddddddddddd..", "mddddddddddddd..", "mddddddddddddd..",
                "ssssssssssssss..", "................", "................", "................"),

        /** Check mark. */
        DONE(
                false, "................", "................", ".............J..", "............Jj..",
                "...........Jjq..", "..........Jjq...", ".........Jjq....", "..J.....Jjq.....",
                "..jJ...Jjq......", "..qjJ.Jjq.......", "...qjJjq........", "....qjq.........",
                ".....q..........", "................", "................", "................"),
        FAILED(
                false, "................", "................", "......FF........", "......FF........",
                ".....FffF.......", ".....f..f.......", "....ff..ff......", "....ff..ff......",
                "...fff..fff.....", "...ffffffff.....", "..fffff.ffff....", "..fffffffffff...",
                ".fffffffffffff..", ".eeeeeeeeeeee...", "................", "................"),
        INVENTORY(
                true, "................", "................", "......llll......", ".....l....d.....",
                "....hllllllm....", "...lmmmmmmmmd...", "..lmhmmmmmmmmd..", "..lmmmmmmmmmmd..",
                "..ldddddddddds..", "..lmmmmhhmmmmd..", "..lmmmmssmmmmd..", "..lmllllllllmd..",
                "..lmlmmmmmmdmd..", "..lmlmmmmmmdmd..", "...sssssssssss..", "................"),
        MOVEMENT(
                true, "................", "....hhhhhh......", "....llllll......", "....ssssss......",
                "....lmmmmd......", "....lmmmhd......", "....lmmmmd......", "....lmmmhdd.....",
                "....lmmmmmmdd...", "...llmmmmmmmmd..", "...lmmmmmmmmmmd.", "...lmmmmmmmmhmd.",
                "..sssssssssssss.", "................", "................", "................");

        /**
         * Expected to be 16 rows of 16 chars, though nothing here checks the size; rows() hands
         * out copies of it.
         */
        final String[] rows;
        final boolean shadow;

        private List<int[]> mRuns;
        private List<int[]> mShadowRuns;

        /**
         * The varargs array is kept as given, so all sprites keep exactly the rows written above.
         */
        Sprite(boolean shadow, String... rows) {
            this.shadow = shadow;
            this.rows = rows;
        }

        /** A copy of the raw rows. */
        public String[] rows() {
            return rows.clone();
        }

        public boolean hasShadow() {
            return shadow;
        }

        /** The tone runs of this sprite, computed once; see {@link PixelSprites#runs}. */
        public synchronized List<int[]> runs() {
            // Built on first call; synchronized, so concurrent callers all get the same list and
            // the runs are split only once.
            if (mRuns == null) mRuns = Collections.unmodifiableList(PixelSprites.runs(rows));
            return mRuns;
        }

        /** The shadow runs of this sprite, computed once; see {@link PixelSprites#shadowRuns}. */
        public synchronized List<int[]> shadowRuns() {
            // Same lazy, synchronized pattern as runs(). Runs are computed even when hasShadow()
            // is false.
            if (mShadowRuns == null) mShadowRuns = Collections.unmodifiableList(PixelSprites.shadowRuns(rows));
            return mShadowRuns;
        }
    }

    /** The ARGB value of a {@link #TONES} tone. {@code dim} first steps it to its {@link #quieter} partner. */
    public static int color(char tone, boolean dim) {
        // Dimming happens before the lookup, so 'h' dimmed draws as 'l'. Tones outside the h-to-k
        // ramp keep their own color.
        if (dim) tone = quieter(tone);
        switch (tone) {
            case 'h':
                return 0xFFFAE5B3;
            case 'l':
                return 0xFFF6D58E;
            case 'm':
                return 0xFFF0B849;
            case 'd':
                return 0xFFE89A2C;
            case 's':
                return 0xFFC9741A;
            case 'o':
                return 0xFF8E4A12;
            case 'k':
                return 0xFF573016;
            case 'f':
                return 0xFFF0624D;
            case 'F':
                return 0xFFF6836F;
            case 'e':
                return 0xFF7A2416;
            case 'J':
                return 0xFFADE3C0;
            case 'j':
                return 0xFF5FCB8E;
            case 'q':
                return 0xFF305742;
            default:
                // '.' also lands here; callers pass only tones from runs(), which never emits it.
                throw new IllegalArgumentException("unknown tone " + tone);
        }
    }

    /** The next darker tone of the main ramp ({@code 'h'→'l'→'m'→'d'→'s'→'o'→'k'}); other tones stay as they are. */
    static char quieter(char tone) {
        switch (tone) {
            case 'l':
                return 'm';
            case 'h':
                return 'l';
            case 'm':
                return 'd';
            case 'd':
                return 's';
            case 's':
                return 'o';
            case 'o':
                return 'k';
            default:
                // 'k' is the darkest step and maps to itself, so dimming never runs off the ramp.
                return tone;
        }
    }

    /**
     * The whole pixel scale for a size in px: one sprite cell per 16px, rounded down,
     * never less than 1.
     */
    public static int scale(int sizePx) {
        // Integer division rounds down: 40px gives 2, 15px gives 1, and 0 or negative sizes still
        // give 1.
        return Math.max(1, sizePx / 16);
    }

    /**
     * Splits a sprite into maximal horizontal runs of one tone, each as
     * {@code {x, y, length, tone}} in cells; empty pixels are skipped.
     */
    static List<int[]> runs(String[] rows) {
        final List<int[]> out = new ArrayList<>();
        for (int y = 0; y < rows.length; y++) {
            final String row = rows[y];
            int x = 0;
            // Rows of any length are accepted; a run never reaches past the end of its own row.
            while (x < row.length()) {
                final char tone = row.charAt(x);
                if (tone == '.') {
                    x++;
                    continue;
                }
                // Extends while the next pixel has the same tone. For "..llmm.." this gives {2, y,
                // 2, 'l'} and {4, y, 2, 'm'}.
                int run = 1;
                while (x + run < row.length() && row.charAt(x + run) == tone) run++;
                // The tone is stored as its char code, so it has to be cast back to char for
                // color().
                out.add(new int[] {x, y, run, tone});
                x += run;
            }
        }
        return out;
    }

    /**
     * The hard shadow's runs: maximal horizontal runs of non-empty pixels of any tone,
     * offset one cell right and down, each as {@code {x, y, length}} in cells.
     */
    static List<int[]> shadowRuns(String[] rows) {
        final List<int[]> out = new ArrayList<>();
        for (int y = 0; y < rows.length; y++) {
            final String row = rows[y];
            int x = 0;
            while (x < row.length()) {
                if (row.charAt(x) == '.') {
                    x++;
                    continue;
                }
                int run = 1;
                while (x + run < row.length() && row.charAt(x + run) != '.') run++;
                // The +1 offset can put a run at x or y 16, one cell past the 16 x 16 grid.
                out.add(new int[] {x + 1, y + 1, run});
                x += run;
            }
        }
        return out;
    }
}
