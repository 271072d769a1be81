/*
 * Holds the process-wide height mode and its gameplay Y range. Beta mode fixes blocks to 0..127
 * and overrides bounded mode. Bounded mode uses a cube-aligned range, read from system properties
 * at class load and replaceable later by acceptServerBounds. With neither mode on, the range is
 * -67104768..67104767 and block placement is not limited. The static queries read the mode
 * switches on every call.
 */
package veil.cubic;

import java.io.IOException;

public final class CubeWorldProfile {
    private CubeWorldProfile() { }
    private static final boolean BETA_ARTIFACT =
            CubeWorldProfile.class.getResource("/veil-beta-height.enabled")
            != null;
    private static final boolean BOUNDED_ARTIFACT =
            CubeWorldProfile.class.getResource(
            "/veil-bounded-height.enabled") != null;
    /** Default band of 512 cubes centered on Y 0. */
    public static final int DEFAULT_MIN_Y = -4096;
    public static final int DEFAULT_MAX_Y = 4095;
    /** Cube-aligned limits accepted by checkBounds. */
    public static final int MINIMUM_GAMEPLAY_Y = -67104640;
    public static final int MAXIMUM_GAMEPLAY_Y = 67104703;

    /**
     * An inclusive block-Y range, validated on construction. Cube checks compare cube Y against
     * the range shifted right by 4, so -64..319 covers cubes -4..19.
     */
    public static final class Bounds {
        public final int minimum;
        public final int maximum;
        public Bounds(int minimum, int maximum) {
            checkBounds(minimum, maximum);
            this.minimum = minimum;
            this.maximum = maximum;
        }
        public boolean contains(int value) {
            return value >= minimum && value <= maximum;
        }
        public boolean contains(CubePos pos) {
            return pos.y >= minimum >> 4 && pos.y <= maximum >> 4;
        }
        /**
         * Caps a column height at one above the top block: with maximum 319, 400 becomes 320 and
         * 100 stays 100.
         */
        public int columnHeight(int candidate) {
            return Math.min(maximum + 1, candidate);
        }
        /**
         * Cubes inside the range pass; a cube outside it is accepted only if every block byte is
         * 0.
         */
        public Cube validate(Cube result) throws IOException {
            if (result == null || contains(result.pos)) { return result; }
            for (byte value : result.blocks) {
                if (value != 0) {
                    throw new IOException(
                            "Nonempty cube outside gameplay height: "
                                    + result.pos);
                }
            }
            return result;
        }
    }

    /**
     * volatile so that a range set by acceptServerBounds is seen by other threads without locking.
     */
    private static volatile Bounds bounds = initialBounds();
    public static boolean betaHeight() {
        return BETA_ARTIFACT || Boolean.getBoolean(
                "veil.cubic.betaHeight");
    }
    public static boolean boundedHeight() {
        return !betaHeight() && (BOUNDED_ARTIFACT || Boolean.getBoolean(
                "veil.cubic.boundedHeight"));
    }
    /**
     * Reads veil.cubic.minY and veil.cubic.maxY only when bounded mode is switched on, without
     * regard to the beta override. During class initialisation, a non-numeric value throws
     * NumberFormatException and a misaligned one throws IllegalArgumentException.
     */
    private static Bounds initialBounds() {
        int low = DEFAULT_MIN_Y;
        int high = DEFAULT_MAX_Y;
        if (BOUNDED_ARTIFACT || Boolean.getBoolean(
                "veil.cubic.boundedHeight")) {
            low = Integer.parseInt(System.getProperty("veil.cubic.minY",
                    String.valueOf(low)));
            high = Integer.parseInt(System.getProperty("veil.cubic.maxY",
                    String.valueOf(high)));
        }
        checkBounds(low, high);
        return new Bounds(low, high);
    }
    /**
     * The minimum must be a multiple of 16 and the maximum one less than a multiple of 16, so both
     * ends fall on cube edges. For example, -64..319 passes and -60..319 fails.
     */
    public static void checkBounds(int minimum, int maximum) {
        if ((minimum & 15) != 0 || (maximum & 15) != 15
                || minimum < MINIMUM_GAMEPLAY_Y
                || maximum > MAXIMUM_GAMEPLAY_Y
                || minimum > maximum) {
            throw new IllegalArgumentException(
                    "Invalid cubic gameplay bounds: "
                            + minimum + ".." + maximum);
        }
    }
    /**
     * Valid only in bounded mode; the checked range replaces the current one for every later call.
     */
    public static void acceptServerBounds(int minimum, int maximum) {
        if (!boundedHeight()) {
            throw new IllegalStateException(
                    "Bounded height profile required");
        }
        checkBounds(minimum, maximum);
        bounds = new Bounds(minimum, maximum);
    }
    public static int minimumY() {
        return betaHeight() ? 0
                : (boundedHeight() ? bounds.minimum
                : -67104768);
    }
    public static int maximumY() {
        return betaHeight() ? 127 : (boundedHeight() ? bounds.maximum
                : 67104767);
    }
    /**
     * Outside bounded mode, the mode's range is clamped to the gameplay limits so the Bounds
     * constructor accepts it. Beta gives 0..127, and the unbounded range becomes
     * -67104640..67104703.
     */
    public static Bounds current() {
        if (boundedHeight()) { return bounds; }
        return new Bounds(Math.max(MINIMUM_GAMEPLAY_Y, minimumY()),
                Math.min(MAXIMUM_GAMEPLAY_Y, maximumY()));
    }
    public static boolean blocksAt(int y) {
        return (!betaHeight() && !boundedHeight()) || (y >= minimumY() && y <= maximumY());
    }
    /**
     * Beta clamps the height to 0..128, bounded mode caps it at one above the maximum, and the
     * unbounded mode returns it unchanged.
     */
    public static int columnHeight(int height) {
        return betaHeight() ? Math.max(0, Math.min(128, height))
                : (boundedHeight() ? Math.min(maximumY() + 1, height) : height);
    }
    /**
     * 64 blocks below the lowest gameplay Y; beta mode gives -64.0.
     */
    public static double voidFloor() {
        return betaHeight() ? -64.0
                : (boundedHeight() ? minimumY() - 64.0 : -67104768.0);
    }
    /**
     * Same rule as Bounds.validate, except that every cube passes when neither mode is on. In beta
     * mode, cube Y 0..7 is in range.
     */
    public static Cube validate(Cube cube) throws IOException {
        if (cube == null || (!betaHeight() && !boundedHeight())
                || (cube.pos.y >= minimumY() >> 4
                && cube.pos.y <= maximumY() >> 4)) { return cube; }
        for (byte value : cube.blocks) {
            if (value != 0) {
                throw new IOException(
                        (betaHeight()
                                ? "Nonempty cube outside Beta gameplay height: "
                                : "Nonempty cube outside gameplay height: ")
                        + cube.pos);
            }
        }
        return cube;
    }
}
