/*
 * Builds Cube objects, sends them to the joined client as VeilCubePacket frames through
 * TestGame.receive, and checks the world's block reads, the renderer's rebuild and the frames the
 * client sends back. A cube at index n covers world y 16n to 16n+15, so the tests use cube 9 for
 * rows above 128, cube 3 for a refused overlap and negative cubes for depths below zero. Two tests
 * switch on veil.cubic.full and, in finally, clear it and rejoin, so later tests get a fresh world
 * without it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import java.util.List;

import org.junit.Test;

import veil.cubic.Cube;
import veil.cubic.CubePos;
import veil.cubic.CubeWire;

/** The tall world above the old height limit: cubes from packet 249, read by the world, its renderer and block actions. */
public class VeilCubeClientTest {
    /**
     * A cube at cube column 0, 0 with one block id written at local x, y, z; the other blocks stay
     * as a new Cube has them.
     */
    private static Cube cube(int cubeY, int x, int y, int z, int id) {
        Cube cube = new Cube(new CubePos(0, cubeY, 0));
        cube.blocks[Cube.index(x, y, z)] = (byte) id;
        return cube;
    }

    @Test public void aReceivedCubeIsTheWorldAboveHeight128() {
        TestGame.join();
        TestGame.step();
        TestGame.receive(new VeilCubePacket(CubeWire.snapshot(cube(9, 1, 2, 3, 4), 1, 1)));
        fd world = game.f;
        // Cube 9 at local y 2 is world y 9 × 16 + 2 = 146, which reads id 4; the row above it is
        // empty.
        assertEquals(4, world.a(1, 146, 3));
        assertEquals(0, world.a(1, 147, 3));
        // the world renderer rebuilds the marked section through the region, which asks the cube client
        TestGame.step();
        boolean drawn = false;
        // Up to 20 rounds of marking the cube's rows 144 to 159 and stepping, until the renderer's
        // dirty set is empty.
        for (int i = 0; i < 20 && !drawn; i++) {
            game.g.a(0, 144, 0, 15, 159, 15);
            TestGame.step();
            drawn = game.g.dirty.isEmpty();
        }
        assertTrue(drawn);
        // Reads above 128 go through a ChunkRegion that answers from the cube client.
        assertTrue(PatchHooks.region(world, 0, 144, 0, 15, 159, 15) instanceof ChunkRegion);
        assertEquals(4, PatchHooks.region(world, 0, 144, 0, 15, 159, 15).a(1, 146, 3));
    }

    @Test public void diggingAboveTheOldLimitGoesOutAsACubicAction() {
        TestGame.join();
        TestGame.step();
        TestGame.receive(new VeilCubePacket(CubeWire.snapshot(cube(9, 1, 2, 3, 4), 1, 1)));
        // Drains the sent packets so the last one after the dig is the cubic action.
        TestGame.sent();
        ((tk) game.h).bN.b(new jv(0, 1, 146, 3, 1));
        List<ki> sent = TestGame.sent();
        CubeWire action = ((VeilCubePacket) sent.get(sent.size() - 1)).frame;
        assertEquals(CubeWire.ACTION, action.kind);
        assertEquals(14, action.nativeId);
        assertEquals(146, action.actionY);
    }

    @Test public void aSnapshotOverlappingTheOldWorldIsRefused() {
        TestGame.join();
        TestGame.step();
        try {
            // Cube 3 covers y 48 to 63, inside the old world, so receive throws.
            TestGame.receive(new VeilCubePacket(CubeWire.snapshot(cube(3, 0, 0, 0, 1), 1, 1)));
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Cubic extension packet overlaps legacy world", expected.getMessage());
        }
    }

    @Test public void inTheFullCubicWorldAnOreShowsWhenLaidOpenAndIsHiddenWhenEnclosed() {
        System.setProperty("veil.cubic.full", "true");
        try {
            TestGame.join();
            TestGame.step();
            Cube cube = new Cube(new CubePos(0, 4, 0));
            // Cube 4 covers y 64 to 79 and is filled with id 1; the block at local 1, 1, 1, which
            // is world 1, 65, 1, is set to 56.
            java.util.Arrays.fill(cube.blocks, (byte) 1);
            cube.blocks[Cube.index(1, 1, 1)] = 56;
            TestGame.receive(new VeilCubePacket(CubeWire.snapshot(cube, 1, 1)));
            fn change = new fn();
            change.c = 1;
            change.d = 65;
            change.a = 0;
            TestGame.receive(change); // the stone beside the diamond is broken
            assertEquals("the diamond laid open shows", 56, game.f.a(1, 65, 1));
            change = new fn();
            change.c = 1;
            change.d = 65;
            change.a = 1;
            TestGame.receive(change);
            // Restoring stone at 1, 65, 0 encloses the diamond again, and both the world read and
            // the chunk's getBlockID return 1.
            assertEquals(1, game.f.a(1, 65, 0));
            assertEquals("the enclosed diamond shows as stone", 1, game.f.a(1, 65, 1));
            assertEquals("the chunk's own read finds the cube", 1, game.f.c(0, 0, true).getBlockID(1, 65, 1));
        } finally {
            System.clearProperty("veil.cubic.full");
            TestGame.join();
            TestGame.step();
        }
    }

    @Test public void deepInTheFullCubicWorldThePlayerTicksCollidesAndIsNotLostToTheVoid() {
        System.setProperty("veil.cubic.full", "true");
        try {
            TestGame.join();
            TestGame.step();
            // Places 27 empty cubes around the player, with x and z from -1 to 1 and y from -14 to
            // -12; the middle cube gets stone at local 9, 8, 8, which is world 9, -13 × 16 + 8 =
            // -200, 8.
            for (int x = -1; x <= 1; x++)
                for (int y = -14; y <= -12; y++)
                    for (int z = -1; z <= 1; z++) {
                        Cube cube = new Cube(new CubePos(x, y, z));
                        if (x == 0 && y == -13 && z == 0) cube.blocks[Cube.index(9, 8, 8)] = 1;
                        TestGame.receive(new VeilCubePacket(CubeWire.snapshot(cube, 1, 1)));
                    }
            game.h.c(8.5, -200, 8.5);
            TestGame.step();
            assertEquals("it took its tick", 8.5, game.h.bl, 0);
            assertFalse(game.h.be);
            // The player at y -200 sits in cube y -13, because -200 / 16 = -12.5 rounds down to
            // -13.
            assertEquals(-13, game.h.chunkY);
            assertTrue(game.f.c(0, 0, false).entities[0].contains(game.h));
            game.h.move(1, 0, 0);
            // A move of 1 in x from 8.5 would enter the stone at x 9, so the player stays at 8.5.
            assertEquals("the stone beside it stops it", 8.5, game.h.aM, 0);
            ls mob = new ls(game.f);
            mob.c(8.5, -200, 8.5);
            mob.move(1, 0, 0);
            // The same move by an ls mob is not checked against blocks on the client and ends at
            // 9.5.
            assertEquals("a server's mob is not stopped by the client", 9.5, mob.aM, 0);
        } finally {
            System.clearProperty("veil.cubic.full");
            TestGame.join();
            // Rejoins without veil.cubic.full so later tests get a world without it.
            TestGame.step();
        }
    }
}
