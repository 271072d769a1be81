/*
 * Registers two shaped 3×3 recipes, each yielding one of item 99 or item 100 with damage 0;
 * letters in the rows map to the ingredient that follows them.
 */
package unnamed;

/** Crafting recipes for the ritual altars. */
public final class VeilRitualRecipes {
    private VeilRitualRecipes() {
    }

    public static void register(hk crafting) {
        crafting.a(new iz(99, 1, 0), "MLM", "SOS", "SDS",
                'M', uu.m[48], 'S', uu.m[1], 'L', new iz(351, 1, 4),
                'O', uu.m[49], 'D', gm.c[264]);

        crafting.a(new iz(100, 1, 0), "OLO", "LEL", "OLO",
                'O', uu.m[49], 'L', new iz(351, 1, 4), 'E', gm.c[264]);
    }
}
