/*
 * Grows a small tree at a column base. It picks a trunk height, scans the space the tree would
 * fill, and requires that space to hold only 0 or leaves ids inside the gameplay Y range. It then
 * sets the soil below to dirt, lays four leaf layers around the top and fills the trunk. A failed
 * range check, clearance scan or soil test returns false before any block is set.
 */
package unnamed;

import java.util.Random;

public class TreeFeature extends WorldGenerator {

    public TreeFeature() {}

    public boolean generate(fd world, Random random, int x, int y, int z) {

        // nextInt(3) gives 0 to 2, so trunks are 4, 5 or 6 tall.
        int treeHeight = random.nextInt(3) + 4;

        boolean clear = true;

        // Reject placement if the finite generation space cannot contain the tree.
        if (y < VeilCubeClient.supportMinimumY(world)
            || y + treeHeight + 1 > VeilCubeClient.gameplayExclusiveMaximumY(world)) {
            return false;
        }

        // The scan runs from the base to one above the trunk top, with radius 0 at the base, 1 in
        // the middle and 2 in the top three layers; for height 4 at y=64, layer 64 has radius 0,
        // layers 65 and 66 have radius 1, and layers 67 to 69 have radius 2.
        for(int layerY = y; layerY <= y + 1 + treeHeight; ++layerY) {
            byte radius = 1;
            if (layerY == y) {
                radius = 0;
            }

            if (layerY >= y + 1 + treeHeight - 2) {
                radius = 2;
            }

            // The clear guard stops the inner loops after the first blocker, but the outer loop
            // still walks the remaining layers without checking anything.
            for(int checkX = x - radius; checkX <= x + radius && clear; ++checkX) {
                for(int checkZ = z - radius; checkZ <= z + radius && clear; ++checkZ) {
                    if (layerY >= VeilCubeClient.gameplayMinimumY(world)
                        && layerY < VeilCubeClient.gameplayExclusiveMaximumY(world)) {
                        int id = world.a(checkX, layerY, checkZ);
                        if (id != 0 && id != uu.leaves.bn) {
                            clear = false;
                        }
                    } else {
                        // A scanned position outside the gameplay range counts as blocked.
                        clear = false;
                    }
                }
            }
        }

        if (!clear) {
            return false;
        } else {
            int soil = world.a(x, y - 1, z);
            // The soil must be grass or dirt, and y + height + 1 must stay strictly below the
            // exclusive maximum.
            if ((soil == uu.grass.bn
                || soil == uu.dirt.bn)
                && y < VeilCubeClient.gameplayExclusiveMaximumY(world) - treeHeight - 1) {
                world.setBlock(x, y - 1, z, uu.dirt.bn);

                int level;
                int value;
                int leafRadius;
                // Leaf layers run from three below the top to the top, so value goes from -3 to 0,
                // and integer division gives leafRadius 2, 2, 1, 1 for value -3, -2, -1, 0.
                for(level = y - 3 + treeHeight; level <= y + treeHeight; ++level) {
                    value = level - (y + treeHeight);
                    leafRadius = 1 - value / 2;

                    for(int leafX = x - leafRadius; leafX <= x + leafRadius; ++leafX) {
                        int dx = leafX - x;

                        for(int leafZ = z - leafRadius; leafZ <= z + leafRadius; ++leafZ) {
                            int dz = leafZ - z;
                            // Corners, where both offsets equal the radius, are always skipped in
                            // the top layer and kept with a 1-in-2 chance below it, and random is
                            // only drawn at corners; a position is never overwritten when
                            // uu.opaqueCubeLookup is true for its current id.
                            if ((Math.abs(dx) != leafRadius || Math.abs(dz) != leafRadius || random.nextInt(2) != 0 && value != 0)
                            	&& !uu.opaqueCubeLookup[world.a(leafX, level, leafZ)]) {
                                world.setBlock(leafX, level, leafZ, uu.leaves.bn);
                            }
                        }
                    }
                }

                // The trunk fills y to y + height - 1 only over 0 or leaves, so it replaces the
                // leaves that the lower leaf layers put in its column.
                for(level = 0; level < treeHeight; ++level) {
                    value = world.a(x, y + level, z);
                    if (value == 0 || value == uu.leaves.bn) {
                        world.setBlock(x, y + level, z, uu.log.bn);
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
