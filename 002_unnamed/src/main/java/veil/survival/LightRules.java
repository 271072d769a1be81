/*
 * Pure helper math for light levels, block checks and packed positions. sky subtracts the time and
 * extraNight from a base level, and effective takes the brightest of sky, block and lantern light.
 */
package veil.survival;

public final class LightRules {
    public static final int SCHEMA = 1, TORCH = 50, UNLIT = 97, FLINT = 259;
    public static final int POWER = 14, LAVA_POWER = 2, UPDATE_TICKS = 4;
    public static final int GRACE_TICKS = 60, DAMAGE_TICKS = 40;
    public static final int BURN_MIN = 9_600, BURN_MAX = 19_200;
    public static final String PREFIX = "§0VS1|";

    private LightRules() {}

    /**
     * The extra darkening grows after time 7 and stops at 4; time 9 gives 2, so sky(15, 9) =
     * 15-9-2 = 4.
     */
    public static int extraNight(int time) {
        return Math.max(0, Math.min(4, time - 7));
    }

    public static int sky(int skyBase, int time) {
        return Math.max(0, skyBase - time - extraNight(time));
    }

    public static int effective(int skyBase, int block, int lantern, int time) {
        return Math.max(sky(skyBase, time), Math.max(block, lantern));
    }

    public static int floor(double value) {
        int whole = (int) value;
        // The int cast rounds toward zero, so negative values need this correction: -0.5 casts to
        // 0, then becomes -1.
        return value < whole ? whole - 1 : whole;
    }

    public static int sourceY(double feetY) {
        return floor(feetY + 0.8);
    }

    public static boolean water(int blockId) {
        return blockId == 8 || blockId == 9;
    }

    public static boolean lava(int blockId) {
        return blockId == 10 || blockId == 11;
    }

    public static int eyeY(double feetY) {
        return floor(feetY + 1.62);
    }

    public static boolean submerged(double feetY, int blockId, int meta) {
        double eye = feetY + 1.62;
        if (!water(blockId)) return false;
        // Meta 8 or higher counts as level 0; an eye at 64.5 with level 4 is under the surface
        // line at 64+1-4/9, about 64.56.
        int level = meta >= 8 ? 0 : meta;
        return eye < floor(eye) + 1 - level / 9.0;
    }

    public static int torchY(double feetY, boolean submerged) {
        return Math.min(127, submerged ? eyeY(feetY) : sourceY(feetY));
    }

    public static int position(int x, int y, int z) {
        // x and z keep only their low four bits; x=1, z=2, y=3 gives 2048+256+3 = 2307, and y
        // fills the low seven bits when it is 0 to 127.
        return ((x & 15) << 11) | ((z & 15) << 7) | y;
    }

    public static void suppressDecorativeLight(int[] ids) {
        int[] expected = {74, 76, 89, 90, 91, 94};
        // The array needs at least 95 entries, or the last write throws
        // ArrayIndexOutOfBoundsException.
        for (int id : expected) ids[id] = 0;
    }
}
