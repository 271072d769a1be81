/*
 * Describes the block layout of a ritual circle at levels 1 to 3 and checks a world against it.
 * The 9x9 grid in ROWS is the whole level-1 layout. at(level, x, z) extends that grid with
 * computed rune rings, axis spokes and offering altars out to radius 8 or 16. issue reads blocks
 * through a View centred on the core at y 0 and reports the first wrong cell. The rune helpers map
 * variants to block ids, data, textures and position-seeded glyphs.
 */
package veil.ritual;

import java.util.Random;

public final class RitualPattern {
    public static final int RUNE = 98;
    public static final int MINOR = 99;
    public static final int CORE = 100;
    public static final int OFFERING = 101;
    public static final int RUNE_EXTRA = 102;
    public static final int LAPIS = 351;
    public static final int LAPIS_DATA = 4;
    public static final int RUNE_VARIANTS = 26;

    /**
     * Indices 0 to 3 sit on the axes at distance 8 and appear from level 2. Indices 4 to 11, on
     * the axes at 16 and on the diagonals at 11, appear only at level 3, as offeringTier decides.
     */
    private static final int[][] OFFERINGS = {
            {0, -8}, {8, 0}, {0, 8}, {-8, 0},
            {0, -16}, {16, 0}, {0, 16}, {-16, 0},
            {-11, -11}, {11, -11}, {11, 11}, {-11, 11}
    };

    /**
     * These are the four 'A' cells of ROWS, on the axes at distance 4.
     */
    private static final int[][] MINORS = {
            {0, -4}, {4, 0}, {0, 4}, {-4, 0}
    };

    private static final int[] RUNE_TEXTURES = {
            234, 183, 184, 185, 186, 187, 199, 200, 201, 202, 203, 204, 211, 212,
            213, 214, 215, 216, 217, 218, 219, 220, 221, 236, 251, 252
    };

    private RitualPattern() {
    }

    /**
     * Coordinates are relative to the core at x 0, z 0, and issue only queries y 0.
     */
    public interface View {
        int block(int x, int y, int z);

        default int data(int x, int y, int z) {
            return 0;
        }

        boolean fullFloor(int x, int z);
    }

    /**
     * Indexed as ROWS[z + 4].charAt(x + 4), where L is a rune, A a minor altar, C the core and . a
     * cell that is not checked.
     */
    private static final String[] ROWS = {
            "..LLALL..",
            ".L..L..L.",
            "L...L...L",
            "L..LLL..L",
            "ALLLCLLLA",
            "L..LLL..L",
            "L...L...L",
            ".L..L..L.",
            "..LLALL.."
    };

    static {
        // This block must stay below ROWS, OFFERINGS and MINORS, because static initializers run
        // in textual order and pattern() would otherwise read arrays that are still null. A failed
        // check becomes ExceptionInInitializerError, so the class never loads with an inconsistent
        // layout.
        if (!pattern()) {
            throw new ExceptionInInitializerError("Invalid ritual pattern");
        }
    }

    public static char at(int x, int z) {
        if (x < -4 || x > 4 || z < -4 || z > 4) {
            throw new IllegalArgumentException("Outside ritual");
        }
        return ROWS[z + 4].charAt(x + 4);
    }

    public static int radius(int level) {
        if (level < 1 || level > 3) {
            throw new IllegalArgumentException("Invalid circle level");
        }
        // The radius doubles with each level: 4, 8, 16.
        return 4 << level - 1;
    }

    public static int duration(int level) {
        // Called only to reject a level outside 1 to 3, since every valid level lasts 600.
        radius(level);
        return 600;
    }

    public static int runes(int level) {
        // These totals include the 36 inner runes, and pattern() checks them against at(level, x,
        // z).
        return level == 1 ? 36 : level == 2 ? 92 : level == 3 ? 224 : 0;
    }

    public static int offerings(int level) {
        return level == 1 ? 0 : level == 2 ? 4 : level == 3 ? 12 : 0;
    }

    public static int offeringX(int index) {
        return OFFERINGS[index][0];
    }

    public static int offeringZ(int index) {
        return OFFERINGS[index][1];
    }

    public static int minorX(int index) {
        return MINORS[index][0];
    }

    public static int minorZ(int index) {
        return MINORS[index][1];
    }

    public static int minorIndex(int x, int z) {
        for (int i = 0; i < MINORS.length; i++) {
            if (MINORS[i][0] == x && MINORS[i][1] == z) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tier 2 for the inner four altars and tier 3 for the rest, and offeringMetadata turns these
     * into the expected data 0 and 1.
     */
    public static int offeringTier(int index) {
        return index < 4 ? 2 : 3;
    }

    public static int offeringMetadata(int index) {
        return offeringTier(index) - 2;
    }

    public static int offeringIndex(int x, int z) {
        for (int i = 0; i < OFFERINGS.length; i++) {
            if (OFFERINGS[i][0] == x && OFFERINGS[i][1] == z) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the distance from the centre is within half a block of level, with both sides
     * scaled by 4 to stay in integers. For level 8, x² + z² must lie between 56.25 and 72.25, so
     * (8, 0) and (6, 6) qualify but (5, 5) does not.
     */
    private static boolean ring(int x, int z, int level) {
        int distanceSquared = 4 * (x * x + z * z);
        int minimum = 2 * level - 1;
        int maximum = 2 * level + 1;
        return distanceSquared >= minimum * minimum
                && distanceSquared <= maximum * maximum;
    }

    public static char at(int level, int x, int z) {
        int radius = radius(level);
        if (Math.abs(x) > radius || Math.abs(z) > radius) {
            throw new IllegalArgumentException("Outside ritual");
        }
        if (Math.abs(x) <= 4 && Math.abs(z) <= 4) {
            return at(x, z);
        }
        int offering = offeringIndex(x, z);
        // Offerings are tested before the rings, so (8, 0), which also lies on the radius-8 ring,
        // reads as an altar.
        if (offering >= 0 && offeringTier(offering) <= level) {
            return 'O';
        }
        // Spokes from 5 to 7 join the inner grid to the radius-8 ring, and at level 3 spokes from
        // 9 to 15 continue to the radius-16 ring.
        if (level >= 2 && (ring(x, z, 8) || (x == 0 || z == 0)
                && Math.max(Math.abs(x), Math.abs(z)) >= 5
                && Math.max(Math.abs(x), Math.abs(z)) <= 7)) {
            return 'L';
        }
        if (level >= 3 && (ring(x, z, 16) || (x == 0 || z == 0)
                && Math.max(Math.abs(x), Math.abs(z)) >= 9
                && Math.max(Math.abs(x), Math.abs(z)) <= 15)) {
            return 'L';
        }
        return '.';
    }

    public static int block(char source) {
        // Any other character maps to 0, which issue treats as unchecked.
        return source == 'L' ? RUNE : source == 'A' ? MINOR
                : source == 'C' ? CORE : source == 'O' ? OFFERING : 0;
    }

    private static boolean matches(int expected, int actual) {
        // A rune cell accepts either rune id, and every other cell needs the exact id.
        return expected == RUNE ? isRune(actual) : expected == actual;
    }

    public static boolean required(int level, int x, int z) {
        return at(level, x, z) != '.';
    }

    public static String issue(View view) {
        // Scans z-major then x, so the first mismatch in that order is reported, and '.' cells may
        // hold anything.
        for (int z = -4; z <= 4; z++) {
            for (int x = -4; x <= 4; x++) {
                int expected = block(at(x, z));
                if (expected != 0 && !matches(expected, view.block(x, 0, z))) {
                    return "cell:" + x + ":" + z;
                }
            }
        }
        return null;
    }

    public static String issue(int level, View view) {
        String base = issue(view);
        // A level outside 1 to 3 throws from radius only after the inner grid has matched.
        if (base != null || level == 1) {
            return base;
        }
        int radius = radius(level);
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                if (Math.abs(x) <= 4 && Math.abs(z) <= 4) {
                    continue;
                }
                char source = at(level, x, z);
                if (source == '.') {
                    continue;
                }
                if (!matches(block(source), view.block(x, 0, z))) {
                    return "cell:" + x + ":" + z;
                }
                // The four inner altars need data 0 and the eight outer ones need data 1.
                // View.data defaults to 0, so a view that does not override it fails every outer
                // altar.
                if (source == 'O' && view.data(x, 0, z)
                        != offeringMetadata(offeringIndex(x, z))) {
                    return "altar-tier:" + x + ":" + z;
                }
            }
        }
        return null;
    }

    public static boolean pattern() {
        int runes = 0;
        int minors = 0;
        int cores = 0;

        for (int z = -4; z <= 4; z++) {
            for (int x = -4; x <= 4; x++) {
                char source = at(x, z);
                // Each cell must equal its 90-degree and 180-degree rotations about the core.
                if (source != at(-z, x) || source != at(-x, -z)) {
                    return false;
                }
                if (source == 'L') {
                    runes++;
                } else if (source == 'A') {
                    minors++;
                } else if (source == 'C') {
                    cores++;
                } else if (source != '.') {
                    return false;
                }
            }
        }

        // These counts must agree with runes(1) and with the four MINORS entries.
        if (runes != 36 || minors != 4 || cores != 1) {
            return false;
        }

        // The outer levels repeat the symmetry check and compare their totals, inner runes
        // included, with runes(level) and offerings(level).
        for (int level = 2; level <= 3; level++) {
            int count = 0;
            int altars = 0;
            int radius = radius(level);
            for (int z = -radius; z <= radius; z++) {
                for (int x = -radius; x <= radius; x++) {
                    char source = at(level, x, z);
                    if (source != at(level, -z, x)
                            || source != at(level, -x, -z)) {
                        return false;
                    }
                    if (source == 'L') {
                        count++;
                    } else if (source == 'O') {
                        altars++;
                    }
                }
            }
            if (count != runes(level) || altars != offerings(level)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isRune(int block) {
        return block == RUNE || block == RUNE_EXTRA;
    }

    public static int runeBlock(int variant) {
        if (variant < 0 || variant >= RUNE_VARIANTS) {
            throw new IllegalArgumentException("Invalid rune variant: " + variant);
        }
        // Variants 0 to 15 use RUNE with data equal to the variant, and variants 16 to 25 use
        // RUNE_EXTRA with data 0 to 9.
        return variant < 16 ? RUNE : RUNE_EXTRA;
    }

    public static int runeData(int variant) {
        runeBlock(variant);
        return variant & 15;
    }

    public static int runeVariant(int block, int data) {
        if (!isRune(block)) {
            throw new IllegalArgumentException("Not a rune: " + block);
        }
        // RUNE_EXTRA data wraps modulo 10 into 16 to 25, so data 12 reads as variant 18.
        return block == RUNE_EXTRA
                ? 16 + (data & 15) % (RUNE_VARIANTS - 16)
                : data & 15;
    }

    public static int runeTexture(int variant) {
        return RUNE_TEXTURES[variant % RUNE_VARIANTS];
    }

    public static int runeTexture(int block, int data) {
        return runeTexture(runeVariant(block, data));
    }

    public static int[] runeGlyphs(int x, int y, int z, int block, int data) {
        // The seed mixes position and variant, so a given rune at a given spot always gets the
        // same four glyphs.
        long seed = 0x5A17C39DL
                ^ x * 73428767L
                ^ y * 912931L
                ^ z * 19349663L
                ^ runeVariant(block, data) * 83492791L;
        Random random = new Random(seed);
        int[] positions = new int[RUNE_VARIANTS];
        int[] glyphs = new int[4];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = i;
        }
        // Partial shuffle picking distinct glyphs.
        for (int i = 0; i < glyphs.length; i++) {
            // Each slot draws from the entries not yet used, so the four glyphs are distinct
            // values from 0 to 25.
            int picked = i + random.nextInt(positions.length - i);
            int value = positions[i];
            positions[i] = positions[picked];
            positions[picked] = value;
            glyphs[i] = positions[i];
        }
        return glyphs;
    }

    public static int altarStyle(int block, int data) {
        if (block == CORE) {
            return 0;
        }
        if (block == MINOR) {
            return 1;
        }
        if (block == OFFERING) {
            // The low data bit tells the offering tiers apart: data 0 gives style 2 and data 1
            // gives style 3.
            return 2 + (data & 1);
        }
        throw new IllegalArgumentException("Not an altar: " + block);
    }

    public static int altarTexture(int block, int data, int face) {
        int style = altarStyle(block, data);
        // Face 1 gets its own texture for each style, and every other face shares the second set.
        if (face == 1) {
            return style == 0 ? 182 : style == 1 ? 235
                    : style == 2 ? 188 : 190;
        }
        return style == 0 ? 191 : style == 1 ? 189
                : style == 2 ? 196 : 197;
    }
}
