package unnamed;

/** Stand-in: an axis-aligned bounding box (a b c min, d e f max). */
public class eq {
    public double a, b, c, d, e, f;

    public eq(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        a = minX; b = minY; c = minZ; d = maxX; e = maxY; f = maxZ;
    }

    public static eq b(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new eq(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Overlaps the other box. */
    public boolean a(eq o) {
        return o.d > a && o.a < d && o.e > b && o.b < e && o.f > c && o.c < f;
    }

    /** Moved by an offset. */
    public eq c(double x, double y, double z) {
        return new eq(a + x, b + y, c + z, d + x, e + y, f + z);
    }
}
