/*
 * Draws a rune block as four flat glyph quads in a 2×2 grid, lifted 1/16 above the block bottom.
 * BOUNDS gives each glyph's extent, glyphPixels centres it in its slot, and quad maps that area of
 * a 16-tile-wide, 256-unit texture atlas onto the quad. A texture override replaces the glyphs
 * with one full-block quad.
 */
package unnamed;

import veil.ritual.RitualPattern;

/** Geometry for the cached four-glyph dust rune. */
public final class VeilRitualRune {
    /**
     * 26 glyph extents as {minU, minV, maxU, maxV}, each within a 5×7 cell; texture use doubles
     * them.
     */
    private static final int[][] BOUNDS = {
            {0, 0, 5, 7}, {0, 0, 5, 7}, {0, 0, 2, 7},
            {0, 0, 5, 5}, {0, 0, 5, 7}, {0, 0, 5, 3},
            {0, 0, 3, 7}, {0, 0, 5, 7}, {0, 0, 1, 7},
            {0, 0, 1, 7}, {0, 0, 5, 7}, {0, 0, 3, 7},
            {0, 0, 5, 7}, {0, 0, 4, 7}, {0, 0, 4, 7},
            {0, 0, 3, 7}, {0, 0, 5, 7}, {0, 0, 4, 7},
            {0, 0, 2, 7}, {0, 0, 5, 7}, {0, 2, 5, 5},
            {0, 0, 5, 7}, {0, 2, 5, 6}, {0, 0, 5, 7},
            {0, 0, 3, 7}, {0, 0, 5, 7}
    };

    private VeilRitualRune() {
    }

    public static int[] sourceBounds(int source) {
        return BOUNDS[source].clone();
    }

    /** Returns {x, z, width, depth} of a glyph slot in sixteenths of a block. */
    public static int[] glyphPixels(int slot, int source) {
        // Even slots sit at x 2 and odd at x 9, slots 0 and 1 at z 0 and 2 and 3 at z 9; source 2
        // is 2 wide, so in slot 1 it lands at x 9 + 3/2 = 10.
        if (slot < 0 || slot >= 4) {
            throw new IllegalArgumentException("Invalid glyph slot");
        }
        int[] b = BOUNDS[source];
        int width = b[2] - b[0];
        int depth = b[3] - b[1];
        return new int[] {
                (slot % 2 == 0 ? 2 : 9) + (5 - width) / 2,
                (slot < 2 ? 0 : 9) + (7 - depth) / 2,
                width,
                depth
        };
    }

    public static boolean renderWorld(cv renderer, uu block, int x, int y, int z) {
        if (renderer.c == null || !RitualPattern.isRune(block.bn)) {
            return false;
        }

        nw tess = nw.a;
        float light = block.d(renderer.c, x, y, z);
        tess.a(light, light, light);
        //Glyphs are drawn 1/16 block above the bottom of the block.
        double y1 = y + 0.0625D;

        if (renderer.d >= 0) {
            quad(tess, renderer.d, x, y1, z, 1.0D, 1.0D, 0, 0, 16, 16);
            return true;
        }

        int[] glyphs = RitualPattern.runeGlyphs(x, y, z, block.bn,
                renderer.c.e(x, y, z));
        for (int slot = 0; slot < 4; slot++) {
            int source = glyphs[slot];
            int[] b = BOUNDS[source];
            int[] pixels = glyphPixels(slot, source);
            // Each glyph pixel spans two texels of the tile.
            quad(tess, RitualPattern.runeTexture(source),
                    x + pixels[0] / 16.0D, y1, z + pixels[1] / 16.0D,
                    pixels[2] / 16.0D, pixels[3] / 16.0D,
                    b[0] * 2, b[1] * 2, b[2] * 2, b[3] * 2);
        }
        return true;
    }

    private static void quad(nw tess, int tile, double x, double y, double z,
                             double width, double depth, int u1, int v1, int u2, int v2) {
        // Tile 18 is column 2, row 1: with u1 0 and u2 10, left is 32/256 and right 42/256.
        double left = (tile % 16 * 16 + u1) / 256.0D;
        double right = (tile % 16 * 16 + u2) / 256.0D;
        double top = (tile / 16 * 16 + v1) / 256.0D;
        double bottom = (tile / 16 * 16 + v2) / 256.0D;

        tess.a(x, y, z + depth, left, bottom);
        tess.a(x + width, y, z + depth, right, bottom);
        tess.a(x + width, y, z, right, top);
        tess.a(x, y, z, left, top);
    }
}
