/*
 * Recomputes sky and block light incrementally for a cubic world, after a single block changes and
 * after a 16x16x16 cube arrives, using breadth-first fills bounded by per-call budgets and a local
 * box. Cells past a budget or outside the box are handed to VeilCubeClient.enqueueLight rather
 * than dropped. A cell's target level is the brightest of its six neighbors minus its opacity,
 * never below its own seed from sky visibility or emission. A block change first darkens light
 * that may have come through the old state and then refills it, while a received cube is only ever
 * raised. onCubicChanged separately flags light fields near a changed box as dirty and re-adds the
 * gs entities whose fields are dirty, and entityLoaded decides whether a column counts as loaded
 * for an entity.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

import veil.cubic.Cube;
import veil.cubic.CubePos;
import veil.cubic.CubeWire;
import veil.cubic.CubeWorldProfile;
import veil.survival.LightField;

public final class VeilCubeLightFix {
    /**
     * Budgets for one relightAround pass: at most 2048 cells are polled from the update queue and
     * 512 from the removal queue; whatever remains is handed to VeilCubeClient.enqueueLight
     * instead of being processed here.
     */
    private static final int MAX_LOCAL_UPDATES = 2048;
    private static final int MAX_LOCAL_REMOVES = 512;
    /**
     * Poll budget for each drainReceiveFill call; one received cube can start up to two such
     * fills, sky then block.
     */
    private static final int MAX_CUBE_UPDATES = 4096;
    /**
     * Half-width of the local box: relightAround keeps cells within 16 blocks of the changed block
     * on each axis, and drainReceiveFill keeps cells within 16 blocks of the received cube's
     * faces.
     */
    private static final int LOCAL_RADIUS = 16;
    /**
     * How far below the changed block a sky pass may follow the same column; see inScope.
     */
    private static final int MAX_SKY_SHAFT = 128;

    /**
     * Unit offsets for the six faces, read together by index: 0 is +x, 1 is -x, 2 is +y, 3 is -y,
     * 4 is +z, 5 is -z. Index 2 (up) and index 3 (down) are relied on by targetPoint and by the
     * stale sky shaft test.
     */
    private static final int[] DX = {1, -1, 0, 0, 0, 0};
    private static final int[] DY = {0, 0, 1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 0, 0, 1, -1};

    private VeilCubeLightFix() {
    }

    public static void afterBlockSet(fd world, int x, int y, int z) {
        if (world == null || !VeilCubeClient.environmentActive(world)) {
            return;
        }

        // Sky light is relit only when world.t is null or its e flag is clear; the same check
        // guards sky work in afterCubeReceive and the top-of-world rule in both target methods.
        // Block light is always relit.
        if (world.t == null || !world.t.e) {
            relightAround(world, x, y, z, eb.a, true);
        }
        relightAround(world, x, y, z, eb.b, false);
        // world.b is called on the 3x3x3 box around the block, covering the block and its face
        // neighbors; relightAround passes every other cube it wrote to markCube but leaves out the
        // cube holding the block itself.
        world.b(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
        VeilSurvivalClient.cubicChanged(world, x, y, z, x, y, z);
    }

    /**
     * With VeilCubeClient.active(world, 0) and an entity, the passed y is not used: the column at
     * x, z is probed at the heights from entity.aN, aW.b and aW.e after in.b and clamping to the
     * profile's Y range, and any loaded hit is enough. Without an entity only the exact cell is
     * checked, and when not active world.i decides.
     */
    public static boolean entityLoaded(fd world, int x, int y, int z, sn entity) {
        if (world == null) {
            return false;
        }

        if (VeilCubeClient.active(world, 0)) {
            if (entity == null) {
                return VeilCubeClient.loaded(world, x, y, z);
            }

            int minimumY = CubeWorldProfile.minimumY();
            int maximumY = CubeWorldProfile.maximumY();
            int entityY = clampInt(in.b(entity.aN), minimumY, maximumY);
            if (VeilCubeClient.loaded(world, x, entityY, z)) {
                return true;
            }

            if (entity.aW != null) {
                int boxMinY = clampInt(in.b(entity.aW.b), minimumY, maximumY);
                // Heights already probed are skipped, so an entity whose box lies within one
                // height costs a single lookup.
                if (boxMinY != entityY && VeilCubeClient.loaded(world, x, boxMinY, z)) {
                    return true;
                }

                int boxMaxY = clampInt(in.b(entity.aW.e), minimumY, maximumY);
                if (boxMaxY != entityY && boxMaxY != boxMinY && VeilCubeClient.loaded(world, x, boxMaxY, z)) {
                    return true;
                }
            }
            return false;
        }

        return world.i(x, y, z);
    }

    /**
     * Example: clampInt(300, 0, 255) gives 255 and clampInt(-5, 0, 255) gives 0.
     */
    private static int clampInt(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Lights a received cube in two scans and then spreads the results outward. The first scan
     * raises cells from their own seed and neighbors; the second pushes the cube's border light
     * into loaded neighbor cubes. Both scans only feed queues, which drainReceiveFill empties, and
     * light is never lowered here.
     */
    public static void afterCubeReceive(fd world, CubeWire wire) {
        if (world == null || wire == null || wire.cube == null || !VeilCubeClient.environmentActive(world)) {
            return;
        }

        Cube cube = wire.cube;
        if (cube.pos == null) {
            return;
        }

        // Cube coordinates become block coordinates by multiplying by 16; cube (2, -1, 3) starts
        // at block (32, -16, 48), and the shift keeps negative cube coordinates correct.
        int baseX = cube.pos.x << 4;
        int baseY = cube.pos.y << 4;
        int baseZ = cube.pos.z << 4;
        boolean skyEnabled = world.t == null || !world.t.e;
        // Queues stay null until a cell actually rises, so a cube that changes nothing allocates
        // neither.
        IntQueue skyQueue = null;
        IntQueue blockQueue = null;
        boolean borderChanged = false;
        // The queues key their dedup set on offsets from the cube's centre; a key covers 128
        // blocks either way in x and z, wider than the fill box, which reaches at most 24 blocks
        // from this origin.
        int originX = baseX + 8;
        int originY = baseY + 8;
        int originZ = baseZ + 8;

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // Each column is scanned from the top down, so a cell reads the value just raised
                // in the cell above it within the same pass, and light falling through open cells
                // settles in one sweep.
                for (int ly = 15; ly >= 0; ly--) {
                    int index = Cube.index(lx, ly, lz);
                    int id = cube.blocks[index] & 0xFF;
                    int opacityOf = opacityOf(id);
                    int emitOf = emitOf(id);
                    // A fully opaque cell that emits nothing keeps its stored light and is not
                    // examined further.
                    if (opacityOf >= 15 && emitOf <= 0) {
                        continue;
                    }

                    int wx = baseX + lx;
                    int wy = baseY + ly;
                    int wz = baseZ + lz;
                    // Any raise on the cube's outer shell sets borderChanged, so the box one block
                    // wider than the cube is passed to world.b at the end.
                    boolean onBoundary = lx == 0 || lx == 15 || ly == 0 || ly == 15 || lz == 0 || lz == 15;

                    // Sky is computed only for cells below full opacity, while an emitting opaque
                    // cell still gets a block light value.
                    if (skyEnabled && opacityOf < 15) {
                        int currentSky = Cube.nibble(cube.skyLight, index);
                        int newSky = targetCellInCube(world, cube, eb.a, true, baseX, baseY, baseZ,
                                lx, ly, lz, wx, wy, wz, opacityOf, 0);
                        // Values only go up here; a raised cell queues its six neighbors so
                        // drainReceiveFill can carry the new level onward, including into
                        // neighboring cubes.
                        if (newSky > currentSky) {
                            Cube.nibble(cube.skyLight, index, newSky);
                            if (onBoundary) {
                                borderChanged = true;
                            }
                            if (skyQueue == null) {
                                skyQueue = new IntQueue(256, originX, originY, originZ);
                            }
                            skyQueue.addNeighbors(wx, wy, wz);
                        }
                    }

                    int currentBlock = Cube.nibble(cube.blockLight, index);
                    int newBlock = targetCellInCube(world, cube, eb.b, false, baseX, baseY, baseZ,
                            lx, ly, lz, wx, wy, wz, opacityOf, emitOf);
                    if (newBlock > currentBlock) {
                        Cube.nibble(cube.blockLight, index, newBlock);
                        if (onBoundary) {
                            borderChanged = true;
                        }
                        if (blockQueue == null) {
                            blockQueue = new IntQueue(256, originX, originY, originZ);
                        }
                        blockQueue.addNeighbors(wx, wy, wz);
                    }
                }
            }
        }

        // Second scan: only the shell of the cube is visited, and for each shell cell only the
        // faces that leave the cube.
        for (int lx = 0; lx < 16; lx++) {
            for (int ly = 0; ly < 16; ly++) {
                for (int lz = 0; lz < 16; lz++) {
                    if (lx != 0 && lx != 15 && ly != 0 && ly != 15 && lz != 0 && lz != 15) {
                        continue;
                    }

                    int index = Cube.index(lx, ly, lz);
                    int skyLevel = skyEnabled ? Cube.nibble(cube.skyLight, index) : 0;
                    int blockLevel = Cube.nibble(cube.blockLight, index);
                    // A level of 1 or less cannot reach a neighbor, since opacityOf is at least 1
                    // and the neighbor would get 0.
                    if (skyLevel <= 1 && blockLevel <= 1) {
                        continue;
                    }

                    int wx = baseX + lx;
                    int wy = baseY + ly;
                    int wz = baseZ + lz;

                    for (int face = 0; face < 6; face++) {
                        int nLx = lx + DX[face];
                        int nLy = ly + DY[face];
                        int nLz = lz + DZ[face];
                        // OR-ing the three local coordinates is negative exactly when one of them
                        // is negative, so this test with the three upper bounds detects a neighbor
                        // still inside the cube; those were handled by the first scan.
                        if ((nLx | nLy | nLz) >= 0 && nLx < 16 && nLy < 16 && nLz < 16) {
                            continue;
                        }

                        int nWx = wx + DX[face];
                        int nWy = wy + DY[face];
                        int nWz = wz + DZ[face];
                        if (!VeilCubeClient.loaded(world, nWx, nWy, nWz)) {
                            continue;
                        }

                        // An opaque neighbor is skipped; otherwise it is queued when this cell's
                        // level minus the neighbor's opacity beats what it stores. Example: sky 14
                        // here, neighbor opacity 1 and stored 10 gives 13 > 10, so it is queued.
                        int neighborOpacity = opacityOf(VeilCubeClient.block(world, nWx, nWy, nWz));
                        if (neighborOpacity >= 15) {
                            continue;
                        }

                        if (skyEnabled && skyLevel - neighborOpacity > VeilCubeClient.savedLight(world, eb.a, nWx, nWy, nWz)) {
                            if (skyQueue == null) {
                                skyQueue = new IntQueue(256, originX, originY, originZ);
                            }
                            skyQueue.add(nWx, nWy, nWz);
                            borderChanged = true;
                        }

                        if (blockLevel - neighborOpacity > VeilCubeClient.savedLight(world, eb.b, nWx, nWy, nWz)) {
                            if (blockQueue == null) {
                                blockQueue = new IntQueue(256, originX, originY, originZ);
                            }
                            blockQueue.add(nWx, nWy, nWz);
                            borderChanged = true;
                        }
                    }
                }
            }
        }

        // The sky fill runs before the block fill, and each has its own budget.
        if (skyQueue != null) {
            drainReceiveFill(world, cube.pos, eb.a, true, baseX, baseY, baseZ, skyQueue);
        }
        if (blockQueue != null) {
            drainReceiveFill(world, cube.pos, eb.b, false, baseX, baseY, baseZ, blockQueue);
        }

        // The box passed to world.b reaches one block past the cube on every side, covering raises
        // on the shell and just outside it.
        if (borderChanged) {
            world.b(baseX - 1, baseY - 1, baseZ - 1,
                baseX + 16, baseY + 16, baseZ + 16);
        }
        // The survival notification always covers exactly the cube's 16-block box, called whether
        // or not anything changed.
        VeilSurvivalClient.cubicChanged(world, baseX, baseY, baseZ, baseX + 15, baseY + 15, baseZ + 15);
    }

    /**
     * Marks every light field whose centre lies within 17 blocks of the changed box as dirty, then
     * re-adds each gs whose field, looked up by its aD, is dirty. Null fields are skipped, and
     * nothing more happens when no field was near.
     */
    public static void onCubicChanged(Map fields, Minecraft minecraft,
                                      fd world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (world == null || fields == null || fields.isEmpty() || !VeilSurvivalClient.active(world)) {
            return;
        }

        final int margin = 17;
        boolean any = false;
        for (LightField field : (Collection<LightField>) fields.values()) {
            if (field == null) {
                continue;
            }
            // Example: for a field at x = 100 the accepted x range is 83 to 117; a box with minX
            // 115 overlaps and marks it, one with minX 118 is skipped.
            if (maxX < field.x - margin || minX > field.x + margin
                    || maxY < field.y - margin || minY > field.y + margin
                    || maxZ < field.z - margin || minZ > field.z + margin) {
                continue;
            }
            field.dirty = true;
            any = true;
        }
        if (!any) {
            return;
        }

        // minecraft.h is handled first, and only when its aI is null or this world; it is then
        // skipped in the entity loop so it is added at most once.
        gs player = null;
        if (minecraft != null && minecraft.h != null
                && (minecraft.h.aI == null || minecraft.h.aI == world)) {
            player = minecraft.h;
            LightField playerField = (LightField) fields.get(player.aD);
            if (playerField != null && playerField.dirty) {
                VeilSurvivalClient.add(player);
            }
        }
        // Only entries of world.d that are gs instances count, and any whose field is dirty is
        // added, whether the flag was set in this call or earlier.
        if (world.d != null) {
            for (int i = 0; i < world.d.size(); i++) {
                Object entity = world.d.get(i);
                if (!(entity instanceof gs) || entity == player) {
                    continue;
                }
                gs other = (gs) entity;
                LightField field = (LightField) fields.get(other.aD);
                if (field != null && field.dirty) {
                    VeilSurvivalClient.add(other);
                }
            }
        }
    }

    private static void notifySurvivalChanged(fd world, int minX, int minY, int minZ,
                                              int maxX, int maxY, int maxZ) {
        throw new AssertionError("Unpatched VeilCubeLightFix.notifySurvivalChanged");
    }

    private static void survivalAdd(gs player) {
        throw new AssertionError("Unpatched VeilCubeLightFix.survivalAdd");
    }

    /**
     * Decides which cells a relightAround pass handles itself: within 16 blocks of the centre on
     * all three axes, or for a sky pass the centre's own column down to 128 blocks below. Example:
     * centre (0, 64, 0) with sky admits (0, 30, 0) and (0, -64, 0) but not (0, -65, 0) or (1, 30,
     * 0).
     */
    private static boolean inScope(int centerX, int centerY, int centerZ, int x, int y, int z, boolean skyColumn) {
        if (Math.abs(x - centerX) > LOCAL_RADIUS || Math.abs(z - centerZ) > LOCAL_RADIUS) {
            return false;
        }
        if (Math.abs(y - centerY) <= LOCAL_RADIUS) {
            return true;
        }
        return skyColumn && x == centerX && z == centerZ && y <= centerY && y >= centerY - MAX_SKY_SHAFT;
    }

    /**
     * Relights one light type around a changed block in two phases: a darkening pass zeroes cells
     * whose light may have come through the old state, then a raising pass refills them from the
     * brightest neighbor. Both phases are bounded by their budgets and by inScope, with unfinished
     * cells handed to VeilCubeClient.enqueueLight, and every cube written is recorded for marking
     * at the end.
     */
    private static void relightAround(fd world, int x, int y, int z, eb type, boolean sky) {
        IntQueue removeQueue = null;
        IntQueue updateQueue = new IntQueue(256, x, y, z);
        Set<CubePos> touched = new HashSet<CubePos>();

        int savedLight = VeilCubeClient.savedLight(world, type, x, y, z);
        int targetLight = targetPoint(world, type, sky, x, y, z);
        // The block lost light, so it is zeroed and seeded into the removal queue carrying its old
        // level, which the removal loop compares against its neighbors.
        if (targetLight < savedLight) {
            removeQueue = new IntQueue(128, x, y, z);
            VeilCubeClient.writeLight(world, type, x, y, z, 0);
            touched.add(CubePos.fromBlocks(x, y, z));
            removeQueue.addWithValue(x, y, z, savedLight);
        }

        // For sky, the cell below that still holds 15 but no longer sees the sky would keep that
        // stale value, because the raising pass never lowers; it is darkened and queued for refill
        // as well.
        if (sky) {
            int belowX = x;
            int belowY = y - 1;
            int belowZ = z;
            if (VeilCubeClient.loaded(world, belowX, belowY, belowZ)) {
                int belowLight = VeilCubeClient.savedLight(world, type, belowX, belowY, belowZ);
                if (belowLight == 15 && !VeilCubeClient.skyVisible(world, belowX, belowY, belowZ)) {
                    if (removeQueue == null) {
                        removeQueue = new IntQueue(128, x, y, z);
                    }
                    VeilCubeClient.writeLight(world, type, belowX, belowY, belowZ, 0);
                    touched.add(CubePos.fromBlocks(belowX, belowY, belowZ));
                    removeQueue.addWithValue(belowX, belowY, belowZ, belowLight);
                    updateQueue.add(belowX, belowY, belowZ);
                }
            }
        }

        if (removeQueue != null) {
            int removes = 0;
            // A lit neighbor at least as bright as the removed level is treated as an independent
            // source, so the removed cell is queued for refill from it instead. A dimmer neighbor
            // is zeroed and spreads the removal with its own old level, unless it lies out of
            // scope.
            while (!removeQueue.isEmpty() && removes < MAX_LOCAL_REMOVES) {
                int cx = removeQueue.pollX();
                int cy = removeQueue.pollY();
                int cz = removeQueue.pollZ();
                int previous = removeQueue.pollValue();
                removes++;

                for (int dir = 0; dir < 6; dir++) {
                    int nx = cx + DX[dir];
                    int ny = cy + DY[dir];
                    int nz = cz + DZ[dir];
                    if (!VeilCubeClient.loaded(world, nx, ny, nz)) {
                        continue;
                    }

                    int neighbor = VeilCubeClient.savedLight(world, type, nx, ny, nz);
                    if (neighbor <= 0) {
                        continue;
                    }

                    // A full-sky cell straight below the changed column that no longer sees the sky is darkened too.
                    boolean staleSkyShaft = sky && dir == 3 && nx == x && nz == z && neighbor == 15
                            && !VeilCubeClient.skyVisible(world, nx, ny, nz);
                    // Example: removing level 12, a neighbor at 11 is zeroed and queued with 11,
                    // while a neighbor at 12 or 13 stays and the removed cell goes to the update
                    // queue.
                    if (neighbor >= previous && !staleSkyShaft) {
                        updateQueue.add(cx, cy, cz);
                        continue;
                    }

                    if (!inScope(x, y, z, nx, ny, nz, sky)) {
                        VeilCubeClient.enqueueLight(world, type, nx, ny, nz, nx, ny, nz);
                        continue;
                    }

                    VeilCubeClient.writeLight(world, type, nx, ny, nz, 0);
                    touched.add(CubePos.fromBlocks(nx, ny, nz));
                    removeQueue.addWithValue(nx, ny, nz, neighbor);
                    // A zeroed cell that sees the sky or emits light is queued for refill so it
                    // recovers its own seed.
                    if (selfLight(world, sky, nx, ny, nz) > 0) {
                        updateQueue.add(nx, ny, nz);
                    }
                }
            }

            // Removals left when the budget runs out are not lost: each remaining cell is handed
            // to enqueueLight.
            while (!removeQueue.isEmpty()) {
                int qx = removeQueue.pollX();
                int qy = removeQueue.pollY();
                int qz = removeQueue.pollZ();
                removeQueue.pollValue();
                VeilCubeClient.enqueueLight(world, type, qx, qy, qz, qx, qy, qz);
            }
        }

        // The changed block and its six neighbors are always queued, so the raising pass runs even
        // when nothing was darkened; the dedup set drops any already waiting.
        updateQueue.add(x, y, z);
        for (int dir = 0; dir < 6; dir++) {
            updateQueue.add(x + DX[dir], y + DY[dir], z + DZ[dir]);
        }

        int updates = 0;
        // A cell is raised only when its computed target beats its stored level; each raise
        // spreads to neighbors in scope, and loaded neighbors out of scope go to enqueueLight.
        while (!updateQueue.isEmpty() && updates < MAX_LOCAL_UPDATES) {
            int cx = updateQueue.pollX();
            int cy = updateQueue.pollY();
            int cz = updateQueue.pollZ();
            updates++;

            if (!VeilCubeClient.loaded(world, cx, cy, cz)) {
                continue;
            }

            int current = VeilCubeClient.savedLight(world, type, cx, cy, cz);
            int target = targetPoint(world, type, sky, cx, cy, cz);
            if (target <= current) {
                continue;
            }

            VeilCubeClient.writeLight(world, type, cx, cy, cz, target);
            touched.add(CubePos.fromBlocks(cx, cy, cz));

            for (int dir = 0; dir < 6; dir++) {
                int nx = cx + DX[dir];
                int ny = cy + DY[dir];
                int nz = cz + DZ[dir];
                if (inScope(x, y, z, nx, ny, nz, sky)) {
                    updateQueue.add(nx, ny, nz);
                } else if (VeilCubeClient.loaded(world, nx, ny, nz)) {
                    VeilCubeClient.enqueueLight(world, type, nx, ny, nz, nx, ny, nz);
                }
            }
        }
        // Updates left past the budget are handed to enqueueLight.
        while (!updateQueue.isEmpty()) {
            int cx = updateQueue.pollX();
            int cy = updateQueue.pollY();
            int cz = updateQueue.pollZ();
            VeilCubeClient.enqueueLight(world, type, cx, cy, cz, cx, cy, cz);
        }

        CubePos center = CubePos.fromBlocks(x, y, z);
        for (CubePos pos : touched) {
            if (!pos.equals(center)) {
                markCube(world, pos);
            }
        }
    }

    /**
     * Empties a raise-only fill seeded by afterCubeReceive, limited to the received cube grown by
     * 16 blocks on each side and to 4096 polls. Example: base x 32 keeps x from 16 to 63. Cubes of
     * cells written outside the received cube are passed to markCube, while the received cube
     * itself is left to the caller.
     */
    private static void drainReceiveFill(fd world, CubePos currentPos, eb type, boolean sky,
                                         int baseX, int baseY, int baseZ, IntQueue queue) {
        Set<CubePos> touched = null;
        int minX = baseX - LOCAL_RADIUS;
        int maxX = baseX + 15 + LOCAL_RADIUS;
        int minY = baseY - LOCAL_RADIUS;
        int maxY = baseY + 15 + LOCAL_RADIUS;
        int minZ = baseZ - LOCAL_RADIUS;
        int maxZ = baseZ + 15 + LOCAL_RADIUS;
        int updates = 0;

        while (!queue.isEmpty() && updates < MAX_CUBE_UPDATES) {
            int cx = queue.pollX();
            int cy = queue.pollY();
            int cz = queue.pollZ();
            updates++;

            // Unloaded cells are dropped without being handed on.
            if (!VeilCubeClient.loaded(world, cx, cy, cz)) {
                continue;
            }

            int current = VeilCubeClient.savedLight(world, type, cx, cy, cz);
            int target = targetPoint(world, type, sky, cx, cy, cz);
            if (target <= current) {
                continue;
            }

            VeilCubeClient.writeLight(world, type, cx, cy, cz, target);
            if (cx < baseX || cx > baseX + 15 || cy < baseY || cy > baseY + 15 || cz < baseZ || cz > baseZ + 15) {
                if (touched == null) {
                    touched = new HashSet<CubePos>();
                }
                touched.add(CubePos.fromBlocks(cx, cy, cz));
            }

            for (int dir = 0; dir < 6; dir++) {
                int nx = cx + DX[dir];
                int ny = cy + DY[dir];
                int nz = cz + DZ[dir];
                // A neighbor outside the box is not filled here but handed to enqueueLight, and
                // only if loaded.
                if (nx < minX || nx > maxX || ny < minY || ny > maxY || nz < minZ || nz > maxZ) {
                    if (VeilCubeClient.loaded(world, nx, ny, nz)) {
                        VeilCubeClient.enqueueLight(world, type, nx, ny, nz, nx, ny, nz);
                    }
                    continue;
                }
                queue.add(nx, ny, nz);
            }
        }
        // Anything still queued after the budget goes to enqueueLight.
        while (!queue.isEmpty()) {
            int cx = queue.pollX();
            int cy = queue.pollY();
            int cz = queue.pollZ();
            VeilCubeClient.enqueueLight(world, type, cx, cy, cz, cx, cy, cz);
        }

        if (touched != null) {
            for (CubePos pos : touched) {
                if (!pos.equals(currentPos)) {
                    markCube(world, pos);
                }
            }
        }
    }

    /**
     * Reads neighbors from the received cube's own arrays where they lie inside it and from saved
     * world light across a face. The seed is 15 or 0 by sky visibility for sky, or the emission
     * for block light, and 15 returns at once. Otherwise the result is the brightest neighbor less
     * the opacity, never below the seed, clamped to 0..15. Example: neighbors peak at 12, opacity
     * 1, emission 14 gives 14; emission 0 gives 11.
     */
    private static int targetCellInCube(fd world, Cube cube, eb type, boolean sky,
                                        int baseX, int baseY, int baseZ, int lx, int ly, int lz,
                                        int wx, int wy, int wz, int opacity, int emitting) {
        int value = sky ? (VeilCubeClient.skyVisible(world, wx, wy, wz) ? 15 : 0) : emitting;
        if (value >= 15) {
            return 15;
        }

        byte[] levels = sky ? cube.skyLight : cube.blockLight;
        int max = 0;

        // At the profile's top layer with sky enabled, the cell above is taken as 15 instead of
        // being read.
        if (sky && wy == CubeWorldProfile.maximumY() && (world.t == null || !world.t.e)) {
            max = 15;
        } else {
            max = ly + 1 < 16 ? Cube.nibble(levels, Cube.index(lx, ly + 1, lz))
                : VeilCubeClient.savedLight(world, type, wx, wy + 1, wz);
        }

        int neighbor = ly - 1 >= 0 ? Cube.nibble(levels, Cube.index(lx, ly - 1, lz))
            : VeilCubeClient.savedLight(world, type, wx, wy - 1, wz);
        if (neighbor > max) max = neighbor;
        neighbor = lx - 1 >= 0 ? Cube.nibble(levels, Cube.index(lx - 1, ly, lz))
            : VeilCubeClient.savedLight(world, type, wx - 1, wy, wz);
        if (neighbor > max) max = neighbor;
        neighbor = lx + 1 < 16 ? Cube.nibble(levels, Cube.index(lx + 1, ly, lz))
            : VeilCubeClient.savedLight(world, type, wx + 1, wy, wz);
        if (neighbor > max) max = neighbor;
        neighbor = lz - 1 >= 0 ? Cube.nibble(levels, Cube.index(lx, ly, lz - 1))
            : VeilCubeClient.savedLight(world, type, wx, wy, wz - 1);
        if (neighbor > max) max = neighbor;
        neighbor = lz + 1 < 16 ? Cube.nibble(levels, Cube.index(lx, ly, lz + 1))
            : VeilCubeClient.savedLight(world, type, wx, wy, wz + 1);
        if (neighbor > max) max = neighbor;

        int fall = max - opacity;
        if (fall > value) value = fall;
        if (value < 0) value = 0;
        return Math.min(15, value);
    }

    /**
     * Same rule as targetCellInCube but reading every neighbor through VeilCubeClient, and a fully
     * opaque cell that emits nothing is 0 at once. The cell above is read first, or taken as 15 at
     * the profile's top with sky enabled, so the loop skips index 2 (up) rather than read it
     * twice.
     */
    private static int targetPoint(fd world, eb type, boolean sky, int x, int y, int z) {
        int id = VeilCubeClient.block(world, x, y, z);
        int opacity = opacityOf(id);
        int value = sky ? (VeilCubeClient.skyVisible(world, x, y, z) ? 15 : 0) : emitOf(id);
        if (opacity >= 15 && value <= 0) {
            return 0;
        }
        if (value >= 15) {
            return 15;
        }

        int max = sky && y == CubeWorldProfile.maximumY() && (world.t == null || !world.t.e)
            ? 15 : VeilCubeClient.savedLight(world, type, x, y + 1, z);
        for (int dir = 0; dir < 6; dir++) {
            if (dir == 2) {
                continue;
            }
            int neighbor = VeilCubeClient.savedLight(world, type, x + DX[dir], y + DY[dir], z + DZ[dir]);
            if (neighbor > max) max = neighbor;
        }

        int fall = max - opacity;
        if (fall > value) value = fall;
        if (value < 0) value = 0;
        return Math.min(15, value);
    }

    /**
     * The light a cell has on its own: 15 if it sees the sky, or its emission; relightAround uses
     * it to decide whether a zeroed cell needs refilling.
     */
    private static int selfLight(fd world, boolean sky, int x, int y, int z) {
        return sky ? (VeilCubeClient.skyVisible(world, x, y, z) ? 15 : 0)
            : emitOf(VeilCubeClient.block(world, x, y, z));
    }

    /**
     * Opacity comes from uu.q by id, with ids outside the array counting as 0; it is raised to at
     * least 1 so light falls by one or more per step, which bounds every fill.
     */
    private static int opacityOf(int id) {
        int opacity = id >= 0 && id < uu.q.length ? uu.q[id] : 0;
        return opacity < 1 ? 1 : opacity;
    }

    /**
     * Emission comes from uu.s by id; ids outside the array emit 0.
     */
    private static int emitOf(int id) {
        return id >= 0 && id < uu.s.length ? uu.s[id] : 0;
    }

    /**
     * Passes the cube's full 16-block box, from base to base + 15 on each axis, to world.b.
     */
    private static void markCube(fd world, CubePos pos) {
        int baseX = pos.x << 4;
        int baseY = pos.y << 4;
        int baseZ = pos.z << 4;
        world.b(baseX, baseY, baseZ, baseX + 15, baseY + 15, baseZ + 15);
    }

    /**
     * FIFO of block positions held in four parallel arrays between head and tail, with one extra
     * int per entry. Entries added with value 0 are deduplicated while waiting through the key
     * set; entries with any other value are always appended.
     */
    private static final class IntQueue {
        private final int ox;
        private final int oy;
        private final int oz;
        /**
         * Keys of value-0 entries currently waiting; a key is released when its entry is polled,
         * so the same position can be queued again later.
         */
        private final HashSet<Integer> queued = new HashSet<Integer>();
        private int[] x;
        private int[] y;
        private int[] z;
        private int[] values;
        private int head;
        private int tail;
        private int lastX;
        private int lastY;
        private int lastZ;
        private int lastValue;

        IntQueue(int capacity, int ox, int oy, int oz) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.x = new int[capacity];
            this.y = new int[capacity];
            this.z = new int[capacity];
            this.values = new int[capacity];
        }

        /**
         * Packs an offset from the origin into one int: x and z take 8 bits each and y 12 bits,
         * covering -128 to 127 in x and z and -2048 to 2047 in y. Example: the origin itself gives
         * (128 << 20) | (2048 << 8) | 128 = 134742144. Positions outside return null and are then
         * not deduplicated.
         */
        private Integer keyOf(int posX, int posY, int posZ) {
            int ix = posX - ox + 128;
            int iy = posY - oy + 2048;
            int iz = posZ - oz + 128;
            if ((ix | iy | iz) < 0 || ix > 255
                    || iz > 255 || iy > 4095) {
                return null;
            }
            return Integer.valueOf((ix << 20) | (iy << 8) | iz);
        }

        boolean isEmpty() {
            return head >= tail;
        }

        void add(int posX, int posY, int posZ) {
            addWithValue(posX, posY, posZ, 0);
        }

        void addNeighbors(int posX, int posY, int posZ) {
            for (int dir = 0; dir < 6; dir++) {
                add(posX + DX[dir], posY + DY[dir], posZ + DZ[dir]);
            }
        }

        void addWithValue(int posX, int posY, int posZ, int value) {
            // Only value-0 entries are keyed, and a repeat while the first copy still waits is
            // dropped.
            Integer key = value == 0 ? keyOf(posX, posY, posZ) : null;
            if (key != null && !queued.add(key)) {
                return;
            }
            // When the arrays are full, live entries are first slid to the front, and capacity
            // doubles only if that frees nothing. Example: capacity 256 with head 100 and tail 256
            // compacts to 156 entries and needs no growth.
            if (tail >= x.length) {
                if (head > 0) {
                    int live = tail - head;
                    System.arraycopy(x, head, x, 0, live);
                    System.arraycopy(y, head, y, 0, live);
                    System.arraycopy(z, head, z, 0, live);
                    System.arraycopy(values, head, values, 0, live);
                    tail = live;
                    head = 0;
                }
                if (tail >= x.length) {
                    int newCapacity = x.length * 2;
                    x = Arrays.copyOf(x, newCapacity);
                    y = Arrays.copyOf(y, newCapacity);
                    z = Arrays.copyOf(z, newCapacity);
                    values = Arrays.copyOf(values, newCapacity);
                }
            }
            x[tail] = posX;
            y[tail] = posY;
            z[tail] = posZ;
            values[tail] = value;
            tail++;
        }

        /**
         * Removes the head entry and latches all four of its fields; pollY, pollZ and pollValue
         * only return those latched fields, so pollX must be called first for each entry, and
         * callers check isEmpty before polling.
         */
        int pollX() {
            lastX = x[head];
            lastY = y[head];
            lastZ = z[head];
            lastValue = values[head];
            head++;
            // Only zero-valued entries were tracked for dedup, so only
            // they release their queued key when drained.
            if (lastValue == 0) {
                Integer key = keyOf(lastX, lastY, lastZ);
                if (key != null) {
                    queued.remove(key);
                }
            }
            return lastX;
        }

        int pollY() {
            return lastY;
        }

        int pollZ() {
            return lastZ;
        }

        int pollValue() {
            return lastValue;
        }
    }

}
