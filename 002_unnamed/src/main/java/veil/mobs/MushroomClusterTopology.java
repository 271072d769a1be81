/*
 * Finds four brown mushrooms connected to a starting one, growing breadth-first from the blocks
 * already found, and returns their coordinates in discovery order, or null when the start is not a
 * brown mushroom or fewer than four are reachable.
 */
package veil.mobs;

public final class MushroomClusterTopology {
    private static final int BROWN_MUSHROOM = 39;
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private MushroomClusterTopology() {
    }

    public static int[][] findFour(final Blocks blocks, final int sx, final int sy, final int sz) {
        if (sy < 0 || sy >= 128 || blocks.id(sx, sy, sz) != BROWN_MUSHROOM) {
            return null;
        }
        final int[][] cluster = new int[4][3];
        cluster[0] = new int[] {sx, sy, sz};
        int count = 1;
        // The cluster array doubles as the queue: index walks the found blocks while count marks
        // its end, and every loop stops once four are found.
        for (int index = 0; index < count && count < 4; index++) {
            final int[] current = cluster[index];
            for (int side = 0; side < 4 && count < 4; side++) {
                // Neighbours are the four horizontal sides at the same level, one above or one
                // below; straight up or down is never checked.
                for (int dy = -1; dy <= 1 && count < 4; dy++) {
                    final int x = current[0] + DX[side];
                    final int y = current[1] + dy;
                    final int z = current[2] + DZ[side];
                    if (y < 0 || y >= 128 || seen(cluster, count, x, y, z) || blocks.id(x, y, z) != BROWN_MUSHROOM) {
                        continue;
                    }
                    cluster[count++] = new int[] {x, y, z};
                }
            }
        }
        return count == 4 ? cluster : null;
    }

    private static boolean seen(final int[][] cluster, final int count, final int x, final int y, final int z) {
        for (int index = 0; index < count; index++) {
            if (cluster[index][0] == x && cluster[index][1] == y && cluster[index][2] == z) {
                return true;
            }
        }
        return false;
    }

    public interface Blocks {
        int id(int x, int y, int z);
    }
}
