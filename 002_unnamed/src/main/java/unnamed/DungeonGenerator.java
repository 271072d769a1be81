/*
 * Places a dungeon room centred at x, y, z if the site passes its checks, then adds chests and a
 * spawner. The inside spans plus or minus roomWidth and roomDepth (each 2 or 3) and heights y to y
 * + 3, inside a shell one block thick. A first pass over the whole box rejects the site when any
 * floor or ceiling block's material returns false from c(), and counts wall openings two blocks
 * high at y. A second pass clears the inside and rebuilds the shell; then come up to two chests
 * and last the spawner in the centre.
 */
package unnamed;

import java.util.Random;

public class DungeonGenerator extends WorldGenerator {

    public boolean generate(fd world, Random random, int x, int y, int z) {
        int range = 3;
        int roomWidth = random.nextInt(2) + 2;
        int roomDepth = random.nextInt(2) + 2;
        int airBlocks = 0;
        // Example: roomWidth = 2 scans x - 3 to x + 3, seven columns including both walls.
        for (int cx = x - roomWidth - 1; cx <= x + roomWidth + 1; ++cx) {
            for (int cy = y - 1; cy <= y + range + 1; ++cy) {
                for (int cz = z - roomDepth - 1; cz <= z + roomDepth + 1; ++cz) {
                    ln blockMaterial = world.getBlockMaterial(cx, cy, cz);
                    if (cy == y - 1 && !blockMaterial.c()) {
                        return false;
                    }
                    if (cy == y + range + 1 && !blockMaterial.c()) {
                        return false;
                    }
                    if (cx == x - roomWidth - 1 || cx == x + roomWidth + 1 || cz == z - roomDepth - 1 || cz == z + roomDepth + 1) {
                        // Only wall cells at height y count, and only when both the cell and the
                        // one above are air.
                        if (cy == y && world.isAirBlock(cx, cy, cz) && world.isAirBlock(cx, cy + 1, cz)) {
                            ++airBlocks;
                        }
                    }
                }
            }
        }
        // Комната ставится, только если в стенах от одного до пяти проёмов.
        if (airBlocks < 1 || airBlocks > 5) {
            return false;
        }
        for (int cx = x - roomWidth - 1; cx <= x + roomWidth + 1; ++cx) {
            for (int cy = y + range; cy >= y - 1; --cy) {
                for (int cz = z - roomDepth - 1; cz <= z + roomDepth + 1; ++cz) {
                    if (cx == x - roomWidth - 1 || cy == y - 1 || cz == z - roomDepth - 1 || cx == x + roomWidth + 1 || cy == y + range + 1 || cz == z + roomDepth + 1) {
                        // A shell cell whose block below has c() false is cleared to 0 rather than
                        // built.
                        if (cy >= 0 && !world.getBlockMaterial(cx, cy - 1, cz).c()) {
                            world.setBlock(cx, cy, cz, 0);
                            continue;
                        }
                        if (world.getBlockMaterial(cx, cy, cz).c()) {
                            // Floor cells become mossy cobblestone three times in four, otherwise
                            // uu.aw.
                            if (cy == y - 1 && random.nextInt(4) != 0) {
                                world.setBlock(cx, cy, cz, uu.cobblestoneMossy.bn);
                                continue;
                            }
                            world.setBlock(cx, cy, cz, uu.aw.bn);
                            continue;
                        }
                        continue;
                    }
                    // Every cell inside the shell is cleared to 0.
                    world.setBlock(cx, cy, cz, 0);
                }
            }
        }
        // Two chest tries, each testing up to three random floor cells; a cell is taken when it is
        // air and exactly one of its four side neighbours has c() true. The break ends only the
        // current try, and a second chest cannot land on the first because that cell is no longer
        // air.
        for (int n = 0; n < 2; ++n) {
            for (int i = 0; i < 3; ++i) {
                int spawnX = x + random.nextInt(roomWidth * 2 + 1) - roomWidth;
                int spawnY = y;
                int spawnZ = z + random.nextInt(roomDepth * 2 + 1) - roomDepth;
                if (world.isAirBlock(spawnX, spawnY, spawnZ)) {
                    int solidNeighbors = 0;
                    if (world.getBlockMaterial(spawnX - 1, spawnY, spawnZ).c()) {
                        ++solidNeighbors;
                    }
                    if (world.getBlockMaterial(spawnX + 1, spawnY, spawnZ).c()) {
                        ++solidNeighbors;
                    }
                    if (world.getBlockMaterial(spawnX, spawnY, spawnZ - 1).c()) {
                        ++solidNeighbors;
                    }
                    if (world.getBlockMaterial(spawnX, spawnY, spawnZ + 1).c()) {
                        ++solidNeighbors;
                    }
                    if (solidNeighbors == 1) {
                        world.setBlock(spawnX, spawnY, spawnZ, uu.aB.bn);
                        js chestEntity = (js) world.b(spawnX, spawnY, spawnZ);
                        // Eight draws, each put in a random slot; draws that give null add
                        // nothing.
                        for (int k = 0; k < 8; ++k) {
                            iz loot = this.randomLoot(random);
                            if (loot != null) {
                                chestEntity.a(random.nextInt(chestEntity.a()), loot);
                            }
                        }
                        VeilNotesClient.populate(chestEntity);
                        break;
                    }
                }
            }
        }
        world.setBlock(x, y, z, uu.ad.bn);
        cy spawner = (cy) world.b(x, y, z);
        spawner.a(randomMobName(random));
        return true;
    }

    private iz randomLoot(Random random) {
        // Each of the 11 outcomes has chance 1/11; 7, 8 and 9 also need a second roll (1/100, 1/2,
        // 1/10) or they give null. Outcome 9 picks record13 or the item whose id follows it.
        int loot = random.nextInt(11);
        if (loot == 0) {
            return new iz(gm.saddle);
        }
        if (loot == 1) {
            return new iz(gm.ingotIron, random.nextInt(4) + 1);
        }
        if (loot == 2) {
            return new iz(gm.bread);
        }
        if (loot == 3) {
            return new iz(gm.wheat, random.nextInt(4) + 1);
        }
        if (loot == 4) {
            return new iz(gm.gunpowder, random.nextInt(4) + 1);
        }
        if (loot == 5) {
            return new iz(gm.silk, random.nextInt(4) + 1);
        }
        if (loot == 6) {
            return new iz(gm.bucketEmpty);
        }
        if (loot == 7 && random.nextInt(100) == 0) {
            return new iz(gm.appleGold);
        }
        if (loot == 8 && random.nextInt(2) == 0) {
            return new iz(gm.redstone, random.nextInt(4) + 1);
        }
        if (loot == 9 && random.nextInt(10) == 0) {
            return new iz(gm.c[gm.record13.bf + random.nextInt(2)]);
        }
        if (loot == 10) {
            return new iz(gm.dyePowder, 1, 3);
        }
        return null;
    }

    private String randomMobName(Random random) {
        // Zombie comes from two of the four values, so it is picked half the time; Skeleton and
        // Spider a quarter each. The empty string is never returned, since nextInt(4) gives only 0
        // to 3.
        int mob = random.nextInt(4);
        if (mob == 0) {
            return "Skeleton";
        }
        if (mob == 1) {
            return "Zombie";
        }
        if (mob == 2) {
            return "Zombie";
        }
        if (mob == 3) {
            return "Spider";
        }
        return "";
    }
}
