/*
 * Checks LightField's lantern light over a fixed block world, and LightRules's sky darkening and
 * helpers. The field is rebuilt around a source with a fresh Work buffer and queried by position.
 * The rule tests compare single calls with fixed answers.
 */
package veil.survival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The survival light rules: the lantern's light field and how night darkens the sky. */
public class LightFieldTest {
    /** Open air with a stone wall (x = 2, z -1 to 1, y 63 to 65; opacity 15) and leaves at z = -2 (opacity 1). */
    private static final LightField.Blocks WORLD = new LightField.Blocks() {
        @Override public int opacity(int x, int y, int z) { return x == 2 && z >= -1 && z <= 1 && y >= 63 && y <= 65 ? 15 : z == -2 ? 1 : 0; }
        @Override public int minimumY() { return 0; }
        @Override public int exclusiveMaximumY() { return 128; }
    };

    @Test public void lanternLightFadesAndStopsAtWalls() {
        LightField field = new LightField();
        field.rebuild(WORLD, 0, 64, 0, new LightField.Work());
        assertEquals(LightRules.POWER, field.at(0, 64, 0));
        assertEquals(LightRules.POWER - 1, field.at(1, 64, 0));
        assertEquals(0, field.at(2, 64, 0));
        // Going around the wall's end at z 2 takes six steps: three to (1, 64, 2), then one each
        // to x 2, to x 3 and back to z 1, so the light is POWER - 6.
        assertEquals("around the wall is further", LightRules.POWER - 6, field.at(3, 64, 1));
        // Two steps, the second into leaves of opacity 1, and still only two levels are lost.
        assertEquals(LightRules.POWER - 2, field.at(0, 64, -2));
        assertTrue(field.contains(16, 64, 0));
        // The field reaches 16 blocks along x from the source and no further.
        assertFalse(field.contains(17, 64, 0));
        field.rebuild(WORLD, 0, 200, 0, new LightField.Work());
        // Height 200 lies beyond the exclusiveMaximumY of 128.
        assertEquals("no light from outside the world", 0, field.at(0, 200, 0));
    }

    @Test public void nightDarkensTheSkyBeyondTheGame() {
        assertEquals(15, LightRules.sky(15, 0));
        // Darkness 10 takes a full sky of 15 down to 2, and darkness 11 takes it to 0.
        assertEquals(2, LightRules.sky(15, 10));
        assertEquals(0, LightRules.sky(15, 11));
        // At darkness 11 a sky of 15 counts for nothing, as the line above shows, so the 7 comes
        // from the other levels passed.
        assertEquals(7, LightRules.effective(15, 3, 7, 11));
        assertEquals(6848, LightRules.position(3, 64, 5));
        assertEquals(-1, LightRules.floor(-0.5));
        assertTrue(LightRules.submerged(60, 9, 0));
        assertFalse(LightRules.submerged(60.9, 9, 7));
    }
}
