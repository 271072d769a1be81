/*
 * Searches the blocks around an eye position for a log with leaves up to twelve blocks above it
 * and yields the base of that log column. The work is split across repeated step calls, each
 * resuming at the saved index with a bounded batch and returning true once a tree is found, the
 * candidates run out or the read budget is spent. Every block read passes through the counting
 * wrapper built in the constructor, so reads accumulate across all calls, including after resume.
 */
package veil.encounter;

public final class EncounterTrees {
    public static final int LIMIT = 16384;
    public static final int BATCH = 128;

    private final EncounterPath.Blocks blocks;
    private final EncounterPath.Point eye;
    private final EncounterPath.Point forward;
    private final double aspect;
    private final int base;
    private final int cx;
    private final int cz;
    private int index;
    public int reads;
    private boolean done;
    private EncounterPath.Point result;

    public EncounterTrees(EncounterPath.Blocks blocks, EncounterPath.Point eye, EncounterPath.Point forward, double aspect, double height) {
        this.eye = eye;
        this.forward = forward;
        this.aspect = aspect;
        this.base = EncounterPath.floor(height);
        this.cx = EncounterPath.floor(eye.x);
        this.cz = EncounterPath.floor(eye.z);
        // The wrapper checks before counting, so at most LIMIT reads ever reach the supplied
        // blocks.
        this.blocks = (x, y, z) -> {
            if (this.reads >= LIMIT) {
                throw new EncounterPath.Budget();
            }
            this.reads++;
            return blocks.at(x, y, z);
        };
    }

    public static boolean outside(EncounterPath.Point target, EncounterPath.Point origin, EncounterPath.Point forward, double slope) {
        final double length = Math.hypot(forward.x, forward.z);
        // Horizontal unit vector perpendicular to forward; when forward is nearly vertical that
        // direction is undefined, so the x axis is used.
        final EncounterPath.Point right = length > 0.001 ? new EncounterPath.Point(forward.z / length, 0.0, -forward.x / length) : new EncounterPath.Point(1.0, 0.0, 0.0);
        final EncounterPath.Point up = new EncounterPath.Point(forward.y * right.z - forward.z * right.y, forward.z * right.x - forward.x * right.z, forward.x * right.y - forward.y * right.x);
        final double x = target.x - origin.x, y = target.y + 1.2 - origin.y, z = target.z - origin.z, depth = x * forward.x + y * forward.y + z * forward.z;
        final double toolEdge = 1.7;
        final double spread = Math.max(0.5, slope);
        // True when the raised target is more than the margin behind the origin, or sideways or
        // vertically beyond a bound that grows with depth; spread is never below 0.5.
        return depth < -toolEdge || Math.abs(x * right.x + y * right.y + z * right.z) > depth * spread + toolEdge * Math.sqrt(1.0 + spread * spread) || Math.abs(x * up.x + y * up.y + z * up.z) > depth + toolEdge * Math.sqrt(2.0);
    }

    public boolean step() {
        if (this.done) {
            return true;
        }
        final int start = this.reads;
        int candidates = 0;
        final long deadline = System.nanoTime() + 800_000L;
        try {
            // A call stops after BATCH reads since its start, 256 candidates or the deadline; the
            // read limit is checked only before each candidate, so one log's canopy and trunk
            // search can run past it.
            while (this.index < 44_217 && this.reads - start < BATCH && candidates++ < 256) {
                final int ring = this.index / 2_601;
                // Each of the 17 rings covers the 51 by 51 grid once, because 997 shares no factor
                // with 2601 and so permutes the slots; index 2602 gives ring 1, slot 997, lag 3,
                // forward -6.
                final int slot = this.index++ % 2_601 * 997 % 2_601;
                // Rings alternate above and below the base in steps of three: 0, +3, -3, +6,
                // through -24 for ring 16.
                final int dy = ring == 0 ? 0 : 3 * ((ring + 1) / 2) * (ring % 2 == 1 ? 1 : -1);
                final int lag = slot % 51 - 25;
                final int forward = slot / 51 - 25;
                final int x = this.cx + lag;
                final int z = this.cz + forward;
                final int y = this.base + dy;
                if (y < 0 || y >= 128) {
                    continue;
                }

                final EncounterPath.Point target = new EncounterPath.Point(x + 0.5, y, z + 0.5);
                if (target.distance(this.eye) > 26.0) {
                    continue;
                }
                // 17 is a log block, 18 a leaves block
                if (this.blocks.at(x, y, z).id == 17) {
                    boolean canopy = false;
                    for (int step = 1; step <= 12 && !canopy; step++) {
                        for (int side = -1; side <= 1 && !canopy; side++) {
                            for (int back = -1; back <= 1 && !canopy; back++) {
                                if (this.blocks.at(x + side, y + step, z + back).id == 18) {
                                    canopy = true;
                                }
                            }
                        }
                    }

                    if (canopy) {
                        int bottom = y;
                        int walked = 0;
                        while (walked < 16 && bottom > 0 && this.blocks.at(x, bottom - 1, z).id == 17) {
                            bottom--;
                            walked++;
                        }

                        this.result = new EncounterPath.Point(target.x, bottom, target.z);
                        this.done = true;
                        return true;
                    }
                }

                if (System.nanoTime() >= deadline) {
                    break;
                }
            }

            this.done = this.index >= 44_217;
        } catch (final EncounterPath.Budget ignored) {
            this.done = true;
        }

        return this.done;
    }

    public EncounterPath.Point result() {
        return this.result;
    }

    /**
     * The next step continues from the candidate after the tree just returned.
     */
    public void resume() {
        this.result = null;
        this.done = false;
    }
}
