/*
 * Immutable cube coordinate with value equality, built either from cube coordinates or from block
 * coordinates shifted right by 4. Both paths enforce the block bounds, which allow cube
 * coordinates from -4194048 to 4194047 on each axis.
 */
package veil.cubic;

/** Absolute signed cube coordinate inside Veil's explicitly bounded vertical world. */
public final class CubePos {

    public static final int MIN_BLOCK = -67104768;
    public static final int MAX_BLOCK = 67104767;

    public final int x;
    public final int y;
    public final int z;

    public CubePos(int x, int y, int z) {
        if (x < (MIN_BLOCK >> 4) || x > (MAX_BLOCK >> 4)
                || y < (MIN_BLOCK >> 4) || y > (MAX_BLOCK >> 4)
                || z < (MIN_BLOCK >> 4) || z > (MAX_BLOCK >> 4)) {
            throw new IllegalArgumentException("Cube coordinate outside guarded range");
        }
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static CubePos fromBlocks(int x, int y, int z) {
        if (x < MIN_BLOCK || x > MAX_BLOCK || y < MIN_BLOCK || y > MAX_BLOCK
                || z < MIN_BLOCK || z > MAX_BLOCK) {
            throw new IllegalArgumentException("Block coordinate outside guarded range");
        }
        // The shift floors negatives: block -1 and block -16 map to cube -1, and block -17 maps to
        // cube -2.
        return new CubePos(x >> 4, y >> 4, z >> 4);
    }

    public static int local(int coordinate) {
        // Gives 0 to 15 for negative coordinates too; for example, -1 gives 15.
        return coordinate & 15;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CubePos)) {
            return false;
        }
        CubePos other = (CubePos) obj;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        // Computes 961*x + 31*y + z in int arithmetic, which may wrap; this is consistent with
        // equals.
        return (((31 * x) + y) * 31) + z;
    }

    @Override
    public String toString() {
        // Joins the coordinates with dots, the form that appears in the missing-cube message of
        // want.
        return x + "." + y + "." + z;
    }
}
