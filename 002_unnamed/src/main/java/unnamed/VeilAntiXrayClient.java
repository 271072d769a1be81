/*
 * Hides ore blocks on the client when they sit next to a given position and are closed in on every
 * side. concealEnclosedOres looks at the six face neighbours of that position. Each neighbour
 * whose id is flagged in MASKED_ORE goes to sealedOtherSides, which asks opaqueSide about all six
 * of that block's own neighbours, the origin included. Only when every answer is solid is the
 * block rewritten through VeilCubeClient.set. Both 256-entry tables are filled once in the static
 * block and are only read afterwards.
 */
package unnamed;

import veil.cubic.CubeWorldProfile;

public final class VeilAntiXrayClient {
    /**
     * Indexed by the low byte of a block id, so every id this class checks falls in 0 to 255.
     */
    private static final boolean[] MASKED_ORE = new boolean[256];
    private static final boolean[] SEE_THROUGH = new boolean[256];

    static {
        MASKED_ORE[14] = MASKED_ORE[15] = MASKED_ORE[16] = MASKED_ORE[21] = true;
        MASKED_ORE[56] = MASKED_ORE[73] = MASKED_ORE[74] = true;
        // Ids in this list make a neighbour count as open in opaqueSide; any id outside this list
        // and outside the explicit checks there counts as solid.
        for (int id : new int[]{6, 8, 9, 18, 20, 27, 28, 30, 31, 32, 37, 38, 39, 40, 50, 51, 55, 59, 63, 65, 66, 68, 69, 70, 72, 75, 76, 77, 78, 79, 83, 85, 90, 93, 94, 97, 98, 102, 104, 105, 129}) SEE_THROUGH[id] = true;
    }

    private VeilAntiXrayClient() {
    }

    /**
     * Does nothing for a null world or when either guard check fails. Otherwise each of the six
     * neighbours is tested on its own, so one ore that stays visible does not stop the others from
     * being hidden.
     */
    public static void concealEnclosedOres(fd world, int x, int y, int z) {
        if (world == null || !world.B || !VeilCubeClient.environmentActive(world)) return;
        concealIfSealed(world, x - 1, y, z, x, y, z);
        concealIfSealed(world, x + 1, y, z, x, y, z);
        concealIfSealed(world, x, y - 1, z, x, y, z);
        concealIfSealed(world, x, y + 1, z, x, y, z);
        concealIfSealed(world, x, y, z - 1, x, y, z);
        concealIfSealed(world, x, y, z + 1, x, y, z);
    }

    private static void concealIfSealed(fd world, int x, int y, int z, int originX, int originY, int originZ) {
        if (!VeilCubeClient.loaded(world, x, y, z)) return;
        // Masking with 255 keeps the index inside the 256-entry tables whatever range of values
        // block returns.
        int id = VeilCubeClient.block(world, x, y, z) & 255;
        if (!MASKED_ORE[id]) return;
        if (!sealedOtherSides(world, x, y, z, originX, originY, originZ, CubeWorldProfile.minimumY(), CubeWorldProfile.maximumY())) return;
        // Replace the enclosed ore with stone on the client.
        VeilCubeClient.set(world, x, y, z, 1, 0);
    }

    private static boolean sealedOtherSides(fd world, int x, int y, int z, int originX, int originY, int originZ, int minY, int maxY) {
        return opaqueSide(world, x - 1, y, z, originX, originY, originZ, minY, maxY)
                && opaqueSide(world, x + 1, y, z, originX, originY, originZ, minY, maxY)
                && opaqueSide(world, x, y - 1, z, originX, originY, originZ, minY, maxY)
                && opaqueSide(world, x, y + 1, z, originX, originY, originZ, minY, maxY)
                && opaqueSide(world, x, y, z - 1, originX, originY, originZ, minY, maxY)
                && opaqueSide(world, x, y, z + 1, originX, originY, originZ, minY, maxY);
    }

    /**
     * Returns true only when the block at this position hides the ore's face; an unloaded position
     * counts as open, so ores at the edge of loaded terrain stay as they are.
     */
    private static boolean opaqueSide(fd world, int x, int y, int z, int originX, int originY, int originZ, int minY, int maxY) {
        // Above the top of the world counts as open, below its floor as solid.
        if (y > maxY) return false;
        if (y < minY) return true;
        if (!VeilCubeClient.loaded(world, x, y, z)) return false;
        int id = VeilCubeClient.block(world, x, y, z) & 255;
        if (id == 0) return false;
        // These ids count as open no matter what the SEE_THROUGH table says.
        if (id == 26 || id == 29 || id == 33 || id == 34 || id == 44 || id == 53 || id == 67 || id == 92 || id == 96) return false;
        // For these two ids the side is solid only while bit value 4 of the metadata is clear:
        // metadata 3 gives 3 & 4 = 0, so solid, while metadata 5 gives 5 & 4 = 4, so open.
        if (id == 64 || id == 71) return (VeilCubeClient.metadata(world, x, y, z) & 4) == 0;
        return !SEE_THROUGH[id];
    }
}
