/*
 * Clamps a coordinate between -margin - min and margin - max, each moved inward by 1e-6, and
 * returns 0 for NaN or infinite input. If low exceeds high, the result is low.
 */
package veil.border;

public final class BorderMath {

    private static final double EPSILON = 0.000001D;

    private BorderMath() {
    }

    public static double limit(double min, double max, double coordinate, double margin) {
        if (!Double.isFinite(coordinate)) {
            return 0.0D;
        }
        double low = -margin - min + EPSILON;
        double high = margin - max - EPSILON;
        return Math.max(low, Math.min(high, coordinate));
    }
}
