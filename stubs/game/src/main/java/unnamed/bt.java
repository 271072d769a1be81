package unnamed;

/** Stand-in: a 3D vector. */
public class bt {
    public double a, b, c;

    public bt(double x, double y, double z) {
        a = x; b = y; c = z;
    }

    public static bt b(double x, double y, double z) {
        return new bt(x, y, z);
    }

    /** Squared distance to another point. */
    public double c(bt o) {
        double x = o.a - a, y = o.b - b, z = o.c - c;
        return x * x + y * y + z * z;
    }

    /** Plus an offset. */
    public bt c(double x, double y, double z) {
        return new bt(a + x, b + y, c + z);
    }
}
