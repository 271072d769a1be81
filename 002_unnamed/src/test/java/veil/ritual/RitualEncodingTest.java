/*
 * Packs ritual seals and wear into one item damage value and reads them back through
 * RitualEncoding. It covers single seals, seal masks, and refusals for items that cannot take a
 * seal or a combination.
 */
package veil.ritual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ritual seals carried in an item's damage value. */
public class RitualEncodingTest {
    @Test public void aSealSurvivesInTheDamageValue() {
        // Item 278 with wear 5 and seal 1; wear, has and type each read one part back.
        int metadata = RitualEncoding.encode(278, 5, 1);
        assertEquals(5, RitualEncoding.wear(metadata));
        assertTrue(RitualEncoding.has(278, metadata, 1));
        assertFalse(RitualEncoding.has(278, metadata, 2));
        assertEquals(1, RitualEncoding.type(278, metadata));
    }

    @Test public void combinedSealsKeepEveryMember() {
        int metadata = RitualEncoding.encodeMask(310, 12, 6);
        assertEquals(6, RitualEncoding.mask(310, metadata));
        assertEquals(12, RitualEncoding.wear(metadata));
        // Mask 4 has a single bit set (1 << 2) and must encode exactly like seal 3 on its own,
        // while mask 6 keeps two bits.
        assertEquals("a single seal takes the plain form", RitualEncoding.encode(310, 0, 3), RitualEncoding.encodeMask(310, 0, 4));
        assertEquals("mending resets armour wear", 0, RitualEncoding.armorWear(310, RitualEncoding.encodeMask(310, 40, 6), 100));
    }

    @Test public void sealsOnlyGoOnTheirItems() {
        assertThrows(IllegalArgumentException.class, () -> RitualEncoding.encode(1, 0, 1));
        // Item 278 takes seal 1 alone, but the combination in mask 3 is refused for it.
        assertThrows(IllegalArgumentException.class, () -> RitualEncoding.encodeMask(278, 0, 3));
        // A negative damage value reads as no seals.
        assertEquals(0, RitualEncoding.mask(278, -1));
        assertEquals(2, RitualEncoding.seal(512));
        assertEquals(0, RitualEncoding.seal(514));
    }
}
