/*
 * Classifies the fish item ids and maps raw fish to cooked ones, leaving icon and key lookup to
 * ItemIds.
 */
package veil.fishing;

import veil.items.ItemIds;

public final class FishItems {
    public static final int RAW = ItemIds.DEAD_FISH;
    public static final int BLIND = ItemIds.BLIND_FISH;
    public static final int COOKED = ItemIds.COOKED_DEAD_FISH;
    public static final int COOKED_BLIND = ItemIds.COOKED_BLIND_FISH;
    public static final int ROD = 346;

    private FishItems() {
    }

    public static boolean raw(final int id) {
        return id == RAW || id == BLIND;
    }

    public static boolean fish(final int id) {
        return raw(id) || id == COOKED || id == COOKED_BLIND;
    }

    /**
     * Only metadata zero counts as a valid fish.
     */
    public static boolean valid(final int id, final int meta) {
        return fish(id) && meta == 0;
    }

    /**
     * Returns 0 for anything other than the two raw fish.
     */
    public static int cooked(final int id) {
        return id == RAW ? COOKED : id == BLIND ? COOKED_BLIND : 0;
    }

    public static int icon(final int id, final int meta) {
        return ItemIds.icon(id);
    }

    /**
     * ItemIds.key throws for ids outside its table, so this does too.
     */
    public static String key(final int id, final int meta) {
        return "item.veil." + ItemIds.key(id);
    }
}
