/*
 * Describes four altar pedestal styles as stacks of boxes and draws an altar block by rendering
 * each box in turn. For world rendering, renderWorld sets the block's bounds and the renderer's
 * texture override for each part, then restores both in a finally block. For inventory rendering,
 * renderInventory records the current part in static fields that inventoryBounds reads, and resets
 * them afterwards. The shared renderingCap flag tells texture() when the part being drawn is the
 * cap.
 */
package unnamed;

import veil.ritual.RitualPattern;

/** Geometry for the four pedestal styles. */
public final class VeilRitualPedestal {
    /**
     * Indexed [style][part]; each part holds min x, y, z and max x, y, z in block units, then 1
     * for the cap part and 0 otherwise.
     */
    private static final float[][][] MODELS = makeModels();

    /**
     * -1 means no inventory render is running; renderInventory also refuses to start while this is
     * 0 or more.
     */
    private static int inventoryPart = -1;
    private static int inventoryStyle = -1;
    private static boolean renderingCap;

    private VeilRitualPedestal() {
    }

    /**
     * Centres a square column in the block, with sizes in sixteenths; size 12 gives from 4/32 =
     * 0.125 and to 0.875, and fromY 2 to toY 3 gives 0.125 to 0.1875.
     */
    private static float[] square(float size, float fromY, float toY, boolean metal) {
        float from = (16.0F - size) / 32.0F;
        float to = 1.0F - from;
        return new float[] {
                from, fromY / 16.0F, from, to, toY / 16.0F, to,
                metal ? 1.0F : 0.0F
        };
    }

    private static float[] rib(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new float[] {
                x1 / 16.0F, y1 / 16.0F, z1 / 16.0F,
                x2 / 16.0F, y2 / 16.0F, z2 / 16.0F, 0.0F
        };
    }

    /**
     * Every style starts with a full 16-wide base and ends with a 14-wide cap flagged as metal;
     * style 3 adds four low ribs and four tall ribs around an 8-wide shaft.
     */
    private static float[][][] makeModels() {
        return new float[][][] {
                {
                        square(16, 0, 2, false),
                        square(12, 2, 3, false),
                        square(10, 3, 4, false),
                        square(8, 4, 5, false),
                        square(8, 5, 10, false),
                        square(10, 10, 11, false),
                        square(12, 11, 12, false),
                        square(13, 12, 14, false),
                        square(14, 14, 16, true)
                },

                {
                        square(16, 0, 2, false),
                        square(14, 2, 4, false),
                        square(10, 4, 9, false),
                        square(8, 9, 13, false),
                        square(12, 13, 14, false),
                        square(14, 14, 16, true)
                },

                {
                        square(16, 0, 2, false),
                        square(12, 2, 4, false),
                        square(10, 4, 5, false),
                        square(8, 5, 10, false),
                        square(10, 10, 12, false),
                        square(12, 12, 14, false),
                        square(14, 14, 16, true)
                },

                {
                        square(16, 0, 2, false),
                        square(8, 2, 13, false),
                        rib(5, 2, 1, 11, 3, 5),
                        rib(5, 2, 11, 11, 3, 15),
                        rib(1, 2, 5, 5, 3, 11),
                        rib(11, 2, 5, 15, 3, 11),
                        rib(6, 3, 2, 10, 13, 4),
                        rib(6, 3, 12, 10, 13, 14),
                        rib(2, 3, 6, 4, 13, 10),
                        rib(12, 3, 6, 14, 13, 10),
                        square(12, 13, 14, false),
                        square(14, 14, 16, true)
                }
        };
    }

    /**
     * Outside cap drawing, and for side 1 of the cap, the altar texture from RitualPattern
     * decides.
     */
    public static int texture(int blockId, int metadata, int side) {
        //Every side of the cap but its top uses terrain tile 198.
        return renderingCap && side != 1
                ? 198
                : RitualPattern.altarTexture(blockId, metadata, side);
    }

    private static boolean altar(uu block) {
        return block != null && (block.bn == 99
                || block.bn == 100
                || block.bn == 101);
    }

    /**
     * Slot 6, the cap flag, is not passed to the block.
     */
    private static void bounds(uu block, int style, int index) {
        float[] p = MODELS[style][index];
        block.a(p[0], p[1], p[2], p[3], p[4], p[5]);
    }

    /**
     * Picks the current part while renderInventory loops, and a full cube otherwise.
     */
    public static void inventoryBounds(uu block) {
        if (inventoryPart >= 0) {
            bounds(block, inventoryStyle, inventoryPart);
        } else {
            block.a(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Returns false for non-altar blocks so the caller can draw them another way; the saved
     * override, all-sides flag, cap flag and bounds are restored even if a part throws.
     */
    public static boolean renderWorld(cv renderer, uu block, int x, int y, int z) {
        if (!altar(block)) {
            return false;
        }

        int savedOverride = renderer.d;
        boolean savedAllSides = renderer.f;
        boolean savedCap = renderingCap;
        double minX = block.bs;
        double minY = block.bt;
        double minZ = block.bu;
        double maxX = block.bv;
        double maxY = block.bw;
        double maxZ = block.bx;
        int metadata = VeilRitualBlocks.altarMetadata(renderer.c, x, y, z, block.bn);
        int style = RitualPattern.altarStyle(block.bn, metadata);

        try {
            //Draw every face of each section.
            renderer.f = true;
            for (int part = 0; part < MODELS[style].length; part++) {
                bounds(block, style, part);
                renderingCap = MODELS[style][part][6] == 1.0F;
                // An existing override wins for every part; the cap gets -1 so its faces come from
                // texture(), and other parts use the altar's side-2 texture on all faces.
                renderer.d = savedOverride >= 0
                        ? savedOverride
                        : renderingCap
                        ? -1
                        : RitualPattern.altarTexture(block.bn, metadata, 2);
                renderer.l(block, x, y, z);
            }
        } finally {
            block.a((float) minX, (float) minY, (float) minZ,
                    (float) maxX, (float) maxY, (float) maxZ);
            renderer.d = savedOverride;
            renderer.f = savedAllSides;
            renderingCap = savedCap;
        }
        return true;
    }

    public static boolean renderInventory(cv renderer, uu block, int metadata, float brightness) {
        // Returns false while a part loop is already running, which keeps a nested call from
        // restarting it.
        if (!altar(block) || inventoryPart >= 0) {
            return false;
        }

        int savedOverride = renderer.d;
        boolean savedCap = renderingCap;
        inventoryStyle = RitualPattern.altarStyle(block.bn, metadata);
        try {
            for (int part = 0; part < MODELS[inventoryStyle].length; part++) {
                // Set before drawing so that inventoryBounds returns this part's box.
                inventoryPart = part;
                renderingCap = MODELS[inventoryStyle][part][6] == 1.0F;
                renderer.d = savedOverride >= 0
                        ? savedOverride
                        : renderingCap
                        ? -1
                        : RitualPattern.altarTexture(block.bn, metadata, 2);
                renderer.a(block, metadata, brightness);
            }
        } finally {
            // Back to -1 so inventoryBounds again gives the full cube.
            inventoryPart = -1;
            inventoryStyle = -1;
            renderingCap = savedCap;
            renderer.d = savedOverride;
            block.g();
        }
        return true;
    }
}
