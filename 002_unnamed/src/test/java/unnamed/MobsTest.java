/*
 * Spawns the mod's mobs and mushroom blocks into the joined world and steps the game until their
 * effects show: a swing value that rises and falls, a body turned by motion, spores from a two by
 * two patch, and the placement rule of block 39 inside and outside the dense fog zone. The zone
 * size is global, so the last test sets it back to 0 in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import org.junit.Test;

import veil.zone.DenseFogZone;

/** The mod's mobs in a network world, the spores of mushroom clusters and where mushrooms stay. */
public class MobsTest {
    @Test public void theMushroomManSwingsAndTurnsTheWayItWalks() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        VeilMushroomMan man = new VeilMushroomMan(game.f);
        man.c(3.5, 64, 3.5);
        game.f.a(man);
        TestGame.step();
        // After the swing, X reads 1/8 two steps later and is back at 0 within eight more.
        man.swing();
        TestGame.step();
        TestGame.step();
        assertEquals(1 / 8F, man.X, 0);
        for (int i = 0; i < 8; i++) TestGame.step();
        assertEquals(0F, man.X, 0);
        // Moving z from 3.5 to 3.6 gives motion towards +z.
        man.c(3.5, 64, 3.6);
        TestGame.step();
        assertTrue("walking towards +z turns the body towards yaw 0", Math.abs(man.H) < 90);
        VeilSquidMan squid = new VeilSquidMan(game.f);
        assertEquals(2000, squid.Y);
    }

    @Test public void aClusterOfFourMushroomsReleasesSpores() {
        TestGame.join();
        TestGame.flat(0.5, 0.5);
        // Four blocks of id 39 at x 4 to 5 and z 4 to 5 form the cluster.
        for (int x = 4; x < 6; x++)
            for (int z = 4; z < 6; z++) game.f.b(x, 64, z, 39, 0);
        game.j.a.clear();
        // Steps at most 400 times, stopping once j.a gets an entry, so a slow spore roll cannot
        // hang the test.
        for (int i = 0; i < 400 && game.j.a.isEmpty(); i++) TestGame.step();
        assertFalse(game.j.a.isEmpty());
    }

    @Test public void insideTheDenseFogMushroomsStayOnAnyNonSolidBlock() {
        TestGame.join();
        TestGame.flat(0.5, -200.5);
        // With size 1024 the point at z -200 lies inside the dense fog zone; configure(0) later
        // takes it out.
        DenseFogZone.configure(1024);
        try {
            game.f.b(0, 64, -200, 20, 0);
            uu mushroom = uu.m[39];
            assertFalse("glass is solid", mushroom.a(game.f, 0, 65, -200));
            game.f.b(0, 64, -200, 50, 0);
            assertTrue("a torch is not", mushroom.a(game.f, 0, 65, -200));
            DenseFogZone.configure(0);
            assertFalse("outside the zone the plant rule holds", mushroom.a(game.f, 0, 65, -200));
        } finally {
            DenseFogZone.configure(0);
        }
    }
}
