/*
 * Computes where lantern light comes from and the fuel rules, using LightRules.floor for rounding.
 * Fuel counts up toward CAPACITY: a lantern in state 1 is lit while fuel is from 0 up to but not
 * including CAPACITY.
 */
package veil.survival;

public final class LanternRules {
    public static final int LANTERN = 509, FUEL = 510;
    public static final int CAPACITY = 1200, PORTION = 300, RANGE = 16;

    private LanternRules() {}

    public static int sourceY(double feetY) {
        return LightRules.floor(sourceHeight(feetY));
    }

    public static double sourceHeight(double feetY) {
        return feetY + 1.62;
    }

    public static boolean lit(int itemId, int state, int fuel) {
        return itemId == LANTERN && state == 1
                && fuel >= 0 && fuel < CAPACITY;
    }

    /**
     * Clamps to CAPACITY and then subtracts PORTION, so refill(1500) is 1200-300 = 900 and
     * refill(200) is 0.
     */
    public static int refill(int fuel) {
        return Math.max(0, Math.min(CAPACITY, fuel) - PORTION);
    }

    public static boolean canRefill(int itemId, int state, int fuel) {
        return itemId == LANTERN && state == 1
                && fuel > 0 && fuel <= CAPACITY;
    }
}
