/*
 * Runs EncounterPath over a generated world of flat ground and one wall. It checks that the
 * stepped search routes around the wall, or through a gap, and that sight lines stop at the wall.
 * It also checks that surface and floor give the expected heights. EncounterRules is checked on a
 * few fixed inputs.
 */
package veil.encounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The encounter's walking route and sight lines over a small world, and its rules. */
public class EncounterPathTest {
    /**
     * One cell value shared by every solid position of the test world.
     */
    private static final EncounterPath.Cell GROUND = new EncounterPath.Cell(2, true, true, 1.0);

    /** Flat ground at y 63, a wall three high along x = 5 from z = -3 to 3. */
    private static EncounterPath.Cache world(final boolean gap) {
        return new EncounterPath.Cache(new EncounterPath.Blocks() {
            @Override public EncounterPath.Cell at(int x, int y, int z) {
                if (y <= 63) return GROUND;
                // The gap opens the whole wall height, but only at z = 0.
                if (x == 5 && y <= 66 && z >= -3 && z <= 3 && !(gap && z == 0)) return GROUND;
                return EncounterPath.AIR;
            }
        });
    }

    private static List<EncounterPath.Point> route(EncounterPath.Cache cache) {
        // From x 0.5 to 10.5 at height 64, the first free layer above the ground, so the wall at x
        // 5 lies straight across the line.
        EncounterPath path = new EncounterPath(cache, new EncounterPath.Point(0.5, 64, 0.5), new EncounterPath.Point(10.5, 64, 0.5), 1);
        // step returns true once the search has finished; the cap of 1000 steps keeps a search
        // that never finishes from hanging the test.
        for (int i = 0; i < 1000 && !path.step(); i++) { }
        return path.result();
    }

    @Test public void theRouteGoesAroundAWall() {
        List<EncounterPath.Point> around = route(world(false));
        assertNotNull(around);
        boolean passed = false;
        for (EncounterPath.Point at : around) {
            assertTrue(EncounterPath.clear(world(false), at));
            // The wall spans z -3 to 3, so a point in column x 5 with |z| above 3 has gone around
            // its end.
            passed |= EncounterPath.floor(at.x) == 5 && Math.abs(at.z) > 3;
        }
        assertTrue(passed);
        assertTrue("a gap makes it shorter", route(world(true)).size() < around.size());
    }

    @Test public void wallsBlockSightAndSurfacesAreFound() {
        EncounterPath.Cache cache = world(false);
        // At eye height 65.6 the line crosses the wall, which fills heights 64 to 66.
        assertFalse(EncounterPath.visible(cache, new EncounterPath.Point(0.5, 65.6, 0.5), new EncounterPath.Point(10.5, 65.6, 0.5)));
        // At 68 the line passes above the top of the wall.
        assertTrue(EncounterPath.visible(cache, new EncounterPath.Point(0.5, 68, 0.5), new EncounterPath.Point(10.5, 68, 0.5)));
        // Searching down from 66 in an open column lands on 64, the first air layer above the
        // ground at 63.
        assertEquals(64, EncounterPath.surface(cache, 0, 0, 66).y, 0);
        assertNull("no standing room on top of nothing", EncounterPath.surface(cache, 5, 0, 80));
        // Rounds towards negative infinity, where an int cast of -0.25 would give 0.
        assertEquals(-1, EncounterPath.floor(-0.25));
    }

    @Test public void theRulesGateTheScene() {
        assertTrue(EncounterRules.account("Steve_1"));
        assertFalse(EncounterRules.account("a"));
        assertTrue(EncounterRules.day(1000));
        assertFalse(EncounterRules.day(13000));
        // distance takes the squared distance: 10 blocks passes and 30 does not.
        assertTrue(EncounterRules.distance(10 * 10));
        assertFalse(EncounterRules.distance(30 * 30));
    }
}
