/*
 * Static checks on block coordinates, block ids and boxes. valid returns exactly what formatValid
 * returns, which tests each axis against the block bounds of CubePos. staticBlock and runtimeBlock
 * compare ids against a fixed list. smallBox limits a box by block span, and leasedBox limits it
 * by the number of cubes it touches.
 */
package veil.cubic;

/** Canonical guarded vertical finite world and collision whitelist. */
public final class CubePolicy {

    private CubePolicy() {
    }

    /** Whether a block coordinate lies in the guarded range. */
    public static boolean valid(int x, int y, int z) {
        return formatValid(x, y, z);
    }

    /** Block coordinate range check of the storage format. */
    public static boolean formatValid(int x, int y, int z) {
        return x >= CubePos.MIN_BLOCK && x <= CubePos.MAX_BLOCK
            && y >= CubePos.MIN_BLOCK && y <= CubePos.MAX_BLOCK
            && z >= CubePos.MIN_BLOCK && z <= CubePos.MAX_BLOCK;
    }

    /**
     * Returns true only for the listed ids; every other id, including negatives and anything above
     * 89, gives false.
     */
    public static boolean staticBlock(int id) {
        switch (id) {
            case 0:   // air
            case 1:   // stone
            case 3:   // dirt
            case 4:   // cobblestone
            case 5:   // planks
            case 7:   // bedrock
            case 14: case 15: case 16: case 17: // ores/log
            case 20: case 21: case 22: case 24:
            case 35: case 41: case 42: case 43: case 44: case 45:
            case 48: case 49: case 56: case 57: case 80: case 82: case 87: case 89:
                return true;
            default:
                return false;
        }
    }

    /** Runtime collision adds block 54 to the static set. */
    public static boolean runtimeBlock(int id) {
        return staticBlock(id) || id == 54;
    }

    /**
     * Requires both corners to be valid, max not below min on each axis, and a difference of at
     * most 96 blocks per axis, which is 97 positions, with the subtraction done in long.
     */
    public static boolean smallBox(int minX, int minY, int minZ,
                                   int maxX, int maxY, int maxZ) {
        return valid(minX, minY, minZ) && valid(maxX, maxY, maxZ)
            && maxX >= minX && maxY >= minY && maxZ >= minZ
            && (long) maxX - minX <= 96L && (long) maxY - minY <= 96L && (long) maxZ - minZ <= 96L;
    }

    public static boolean leasedBox(int minX, int minY, int minZ,
                                    int maxX, int maxY, int maxZ) {
        if (!valid(minX, minY, minZ) || !valid(maxX, maxY, maxZ)
                || maxX < minX || maxY < minY || maxZ < minZ) {
            return false;
        }
        // Counts the cubes touched per axis using floored >> 4; for example, x from 15 to 16
        // touches cubes 0 and 1, giving 2. The per-axis caps are checked first, so the long
        // product is at most 4096 cubed.
        long x = ((long) (maxX >> 4)) - (minX >> 4) + 1L;
        long y = ((long) (maxY >> 4)) - (minY >> 4) + 1L;
        long z = ((long) (maxZ >> 4)) - (minZ >> 4) + 1L;
        return x <= 4096L && y <= 4096L
            && z <= 4096L
            && x * y * z <= 4096L;
    }
}
