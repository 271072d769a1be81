package veil.survival;

/**
 * The light one moving source casts: levels 0-15 in a 33 x 33 x 33 volume around (x, y, z)
 * (offsets -16..16). A torch-like source floods out from its cell, losing at least one level per
 * block and more through translucent blocks (the game's opacity table); a beam lights a cone along
 * the holder's look direction with a line of sight from the source. Unloaded blocks (opacity -1),
 * opaque blocks and heights outside the world stop light.
 */
public final class LightField {
    public static final int RADIUS = 16, SIZE = 2 * RADIUS + 1;
    /** Beam cone: half-angle cosine and reach. */
    private static final double CONE = Math.cos(Math.toRadians(24.0)), REACH = RADIUS;

    /** Where the game asks about blocks: opacity 0-15, or -1 when unloaded; the world's height range. */
    public abstract static class Blocks {
        public abstract int opacity(int x, int y, int z);
        public abstract int minimumY();
        public abstract int exclusiveMaximumY();
    }

    /** Scratch space for one rebuild at a time, shared between fields. */
    public static final class Work {
        final int[] queue = new int[SIZE * SIZE * SIZE];
    }

    public int x, y, z;
    public boolean dirty;
    public boolean beam;
    public long rebuilds;
    private final byte[] light = new byte[SIZE * SIZE * SIZE];
    private float builtYaw, builtPitch;
    private double beamX, beamY, beamZ;

    private static int index(int dx, int dy, int dz) {
        return ((dx + RADIUS) * SIZE + (dy + RADIUS)) * SIZE + (dz + RADIUS);
    }

    public boolean contains(int wx, int wy, int wz) {
        return Math.abs(wx - x) <= RADIUS && Math.abs(wy - y) <= RADIUS && Math.abs(wz - z) <= RADIUS;
    }

    /** The level at a world position; 0 outside the volume. */
    public byte at(int wx, int wy, int wz) {
        return contains(wx, wy, wz) ? light[index(wx - x, wy - y, wz - z)] : 0;
    }

    /** The look direction moved by more than 2 degrees since the last beam build. */
    public boolean directionChanged(float yaw, float pitch) {
        float turn = Math.abs(((yaw - builtYaw) % 360.0F + 540.0F) % 360.0F - 180.0F);
        return turn > 2.0F || Math.abs(pitch - builtPitch) > 2.0F;
    }

    /** The beam origin moved by more than a quarter block since the last beam build. */
    public boolean positionChanged(double px, double py, double pz) {
        return Math.abs(px - beamX) > 0.25 || Math.abs(py - beamY) > 0.25 || Math.abs(pz - beamZ) > 0.25;
    }

    private boolean passable(Blocks blocks, int wx, int wy, int wz) {
        if (wy < blocks.minimumY() || wy >= blocks.exclusiveMaximumY()) return false;
        int opacity = blocks.opacity(wx, wy, wz);
        return opacity >= 0 && opacity < 15;
    }

    /** Floods light of level POWER out from (sx, sy, sz). */
    public void rebuild(Blocks blocks, int sx, int sy, int sz, Work work) {
        java.util.Arrays.fill(light, (byte) 0);
        x = sx;
        y = sy;
        z = sz;
        beam = false;
        int[] queue = work.queue;
        int head = 0, tail = 0;
        if (passable(blocks, sx, sy, sz)) {
            light[index(0, 0, 0)] = (byte) LightRules.POWER;
            queue[tail++] = index(0, 0, 0);
        }
        while (head < tail) {
            int at = queue[head++];
            int dz = at % SIZE - RADIUS, dy = at / SIZE % SIZE - RADIUS, dx = at / (SIZE * SIZE) - RADIUS;
            int level = light[at];
            for (int side = 0; side < 6; side++) {
                int nx = dx + (side == 0 ? 1 : side == 1 ? -1 : 0);
                int ny = dy + (side == 2 ? 1 : side == 3 ? -1 : 0);
                int nz = dz + (side == 4 ? 1 : side == 5 ? -1 : 0);
                if (Math.abs(nx) > RADIUS || Math.abs(ny) > RADIUS || Math.abs(nz) > RADIUS) continue;
                if (!passable(blocks, x + nx, y + ny, z + nz)) continue;
                int next = level - Math.max(1, blocks.opacity(x + nx, y + ny, z + nz));
                int n = index(nx, ny, nz);
                if (next <= light[n]) continue;
                light[n] = (byte) next;
                queue[tail++] = n;
            }
        }
        dirty = false;
        rebuilds++;
    }

    /**
     * Lights the cone along yaw/pitch (the game's angles: yaw 0 looks toward +z) from a source at
     * (px, py, pz): full level near the source, fading with distance, only where a straight line
     * from the source passes no opaque block.
     */
    public void rebuildBeam(Blocks blocks, double px, double py, double pz, float yaw, float pitch, Work work) {
        java.util.Arrays.fill(light, (byte) 0);
        x = LightRules.floor(px);
        y = LightRules.floor(py);
        z = LightRules.floor(pz);
        beam = true;
        builtYaw = yaw;
        builtPitch = pitch;
        beamX = px;
        beamY = py;
        beamZ = pz;
        double cosPitch = Math.cos(Math.toRadians(pitch));
        double fx = -Math.sin(Math.toRadians(yaw)) * cosPitch, fy = -Math.sin(Math.toRadians(pitch)),
                fz = Math.cos(Math.toRadians(yaw)) * cosPitch;
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    double vx = x + dx + 0.5 - px, vy = y + dy + 0.5 - py, vz = z + dz + 0.5 - pz;
                    double distance = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    if (distance > REACH) continue;
                    boolean near = distance < 1.5;
                    if (!near && (vx * fx + vy * fy + vz * fz) / distance < CONE) continue;
                    if (!passable(blocks, x + dx, y + dy, z + dz) || !near && !sight(blocks, px, py, pz, vx, vy, vz, distance)) continue;
                    light[index(dx, dy, dz)] = (byte) Math.max(1, 15 - (int) (distance * 12.0 / REACH));
                }
            }
        }
        dirty = false;
        rebuilds++;
    }

    private boolean sight(Blocks blocks, double px, double py, double pz, double vx, double vy, double vz, double distance) {
        int steps = (int) Math.ceil(distance * 2.0);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            int bx = LightRules.floor(px + vx * t), by = LightRules.floor(py + vy * t), bz = LightRules.floor(pz + vz * t);
            if (!passable(blocks, bx, by, bz)) return false;
        }
        return true;
    }
}
