/*
 * Defines a fog region inside a square world centred on the origin: the part lying at or below a
 * parabola-shaped curve in z. The configured size is shared static state read by the two-argument
 * helpers. fogWeight fades fog out across a 32-block band past the curve, and polygonJson outputs
 * the same region as a list of points.
 */
package veil.zone;

public final class DenseFogZone {
    private static volatile int worldSize = 0;
    public static final double TRANSITION_BLOCKS = 32.0;

    private DenseFogZone() {
    }

    public static void configure(int size) {
        // Zero is accepted and effectively disables every query, since contains and fogWeight
        // reject sizes under 512.
        if (size != 0 && (size < 512 || size > 32768 || size % 16 != 0)) {
            throw new IllegalArgumentException("Invalid dense fog world size: " + size);
        }
        worldSize = size;
    }

    public static int worldSize() {
        return worldSize;
    }

    public static double boundaryZ(double x, int size) {
        double halfSize = size / 2.0;
        double normalized = x / halfSize;
        // For size 1024 (half 512) this gives z = -128 at x = 0 and z = -512 at x = ±512.
        return -halfSize * (4.0 + 12.0 * normalized * normalized) / 16.0;
    }

    public static boolean contains(double x, double z, int size) {
        double halfSize = size / 2.0;
        return size >= 512
            && Double.isFinite(x) && Double.isFinite(z)
            && x >= -halfSize && x <= halfSize && z >= -halfSize && z <= halfSize
            && z <= boundaryZ(x, size);
    }

    public static boolean contains(double x, double z) {
        return contains(x, z, worldSize);
    }

    public static double fogWeight(double x, double z, int size) {
        double halfSize = size / 2.0;
        if (size < 512 || !Double.isFinite(x)
                || !Double.isFinite(z) || x < -halfSize || x > halfSize
                || z < -halfSize || z > halfSize) {
            return 0.0;
        }

        // Positive values lie outside the fog, on the higher-z side of the curve.
        double distanceFromBoundary = z - boundaryZ(x, size);
        if (distanceFromBoundary >= TRANSITION_BLOCKS) {
            return 0.0;
        }
        if (distanceFromBoundary <= 0.0) {
            return 1.0;
        }

        // Smoothstep blend across the transition band
        double progress = 1.0 - distanceFromBoundary / TRANSITION_BLOCKS;
        return progress * progress * (3.0 - 2.0 * progress);
    }

    public static double fogWeight(double x, double z) {
        return fogWeight(x, z, worldSize);
    }

    public static String polygonJson(int size) {
        int halfSize = size / 2;
        StringBuilder polygon = new StringBuilder(7_200)
            .append('[')
            .append('[').append(-halfSize).append(',').append(-halfSize).append(']')
            .append(',')
            .append('[').append(halfSize).append(',').append(-halfSize).append(']');
        // Walks x from +half down to -half in 257 points, so after the two z = -half corners the
        // outline returns along the curve.
        for (int index = 256; index >= 0; index--) {
            double x = -halfSize + size * index / 256.0;
            polygon.append(",[").append(x).append(',').append(boundaryZ(x, size)).append(']');
        }
        return polygon.append(']').toString();
    }
}
