/*
 * Builds fresh worlds and inspects the blocks that the patched generators leave. One test counts
 * trunk cells over four neighbouring chunks. The other runs DungeonGenerator first in solid rock
 * and then beside two set cells, and scans the room's chests for item 504.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The patched world generators: trees of a local world's new chunks, and dungeons with their note chests. */
public class WorldGenTest {
    @Test public void newChunksGrowTreesOnGrass() {
        TestGame.game.k();
        fd world = new fd();
        int trees = 0;
        // Chunks 0 to 3 along x at chunk z 0; only their strip from z 0 to 15 is scanned.
        for (int cx = 0; cx < 4; cx++) {
            world.c(cx, 0, true);
            for (int x = cx * 16; x < cx * 16 + 16; x++)
                for (int z = 0; z < 16; z++)
                    if (world.a(x, 64, z) == 17) {
                        trees++;
                        assertEquals("the trunk stands on dirt", 3, world.a(x, 63, z));
                    }
        }
        // Four trunk cells at height 64 in total, across the 64 by 16 columns scanned.
        assertEquals(4, trees);
    }

    @Test public void aDungeonNeedsOpeningsAndStocksItsChestsWithNotes() {
        TestGame.game.k();
        fd world = new fd();
        world.c(0, 0, true);
        assertFalse("solid rock has no openings", new DungeonGenerator().generate(world, new Random(1), 8, 20, 8));
        // The second attempt comes after two cells at x 3, z 8, heights 20 and 21, are set through
        // b; the first assertion's message says a dungeon needs openings.
        for (int y = 20; y < 22; y++) world.b(3, y, 8, 0, 0);
        Random random = new Random(7);
        boolean placed = false;
        // One Random is shared, so each of up to 20 tries near x 7 draws different numbers; the
        // loop stops at the first success.
        for (int i = 0; i < 20 && !placed; i++) placed = new DungeonGenerator().generate(world, random, 7, 20, 8);
        assertTrue(placed);
        assertEquals(52, world.a(7, 20, 8));
        boolean note = false;
        // An 11 by 11 square centred on x 7, z 8 at height 20, reaching five blocks each way from
        // the generator's position.
        for (int x = 2; x < 13; x++)
            for (int z = 3; z < 14; z++)
                if (world.a(x, 20, z) == 54) {
                    js chest = (js) world.b(x, 20, z);
                    for (int slot = 0; slot < chest.a(); slot++) note |= chest.f_(slot) != null && chest.f_(slot).c == 504;
                }
        assertTrue(note);
    }
}
