package veil.border;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import veil.zone.DenseFogZone;

/** The world border's clamp and the dense fog zone it belongs to. */
public class BorderMathTest {
    @Test public void aMoveStopsAtTheMargin() {
        // a box from x 500 to 500.6 moving +20 inside a 512 border stops 11.4 further
        assertEquals(11.4, BorderMath.limit(500, 500.6, 20, 512), 1e-5);
        assertEquals(3, BorderMath.limit(500, 500.6, 3, 512), 0);
        assertEquals(-11.4, BorderMath.limit(-500.6, -500, -20, 512), 1e-5);
        assertEquals(0, BorderMath.limit(0, 1, Double.NaN, 512), 0);
    }

    @Test public void theFogZoneIsTheSouthOfAParabola() {
        assertEquals(-128, DenseFogZone.boundaryZ(0, 1024), 0);
        assertEquals(-512, DenseFogZone.boundaryZ(512, 1024), 0);
        assertEquals(true, DenseFogZone.contains(0, -200, 1024));
        assertEquals(false, DenseFogZone.contains(0, 0, 1024));
        assertEquals(false, DenseFogZone.contains(0, -200, 256));
    }
}
