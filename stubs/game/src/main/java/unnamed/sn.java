package unnamed;

/** Stand-in: an entity of the old game client (id, position, motion, rotation, bounding box, world). */
public class sn {
    private static int nextId;
    /** Entity id. */
    public int aD = nextId++;
    public fd aI;
    /** Previous position, current position, motion. */
    public double aJ, aK, aL, aM, aN, aO, aP, aQ, aR;
    /** Yaw and pitch. */
    public float aS, aT;
    public eq aW = new eq(0, 0, 0, 0, 0, 0);
    /** On the ground; collided horizontally. */
    public boolean aX, aY;
    /** Dead (removed from the world). */
    public boolean be;
    /** Position at the last tick, for interpolation. */
    public double bl, bm, bn;
    public float bg = 0.6F, bh = 1.8F;
    /** Health (living entities). */
    public int Y = 20;
    // Readable names below: the mod names these entity members only so.
    /** Moves through blocks. */
    public boolean noClip;
    public float fallDistance, eyeHeight;
    /** Burning ticks left. */
    public int fire;
    /** Filed under a chunk's slice; the chunk and the height it was filed at. */
    public boolean added;
    public int chunkX, chunkY, chunkZ;

    public sn(fd world) {
        this.aI = world;
    }

    /** Places the entity and its bounding box. */
    public void c(double x, double y, double z) {
        this.aM = x;
        this.aN = y;
        this.aO = z;
        float half = bg / 2.0F;
        this.aW = new eq(x - half, y, z - half, x + half, y + bh, z + half);
    }

    public boolean isBurning() {
        return fire > 0;
    }

    /** Moves by the offset; solid blocks stop it unless it moves through blocks (the patched game asks the mod which block a mob meets). */
    public void move(double dx, double dy, double dz) {
        Object x = PatchHooks.call("VeilWorldBorder", "clampX", this, dx), z = PatchHooks.call("VeilWorldBorder", "clampZ", this, dz);
        if (x != null) dx = (Double) x;
        if (z != null) dz = (Double) z;
        if (!noClip && aI != null) {
            eq moved = new eq(aW.a + dx, aW.b + dy, aW.c + dz, aW.d + dx, aW.e + dy, aW.f + dz);
            Object boxes = PatchHooks.call("VeilMobInterpolation", "collisions", aI, this, moved);
            if (!(boxes == null ? aI.a(this, moved) : (java.util.List) boxes).isEmpty()) {
                aY = dx != 0 || dz != 0;
                return;
            }
        }
        c(aM + dx, aN + dy, aO + dz);
    }

    /** In water. */
    public boolean ak() {
        return aI != null && aI.a(in.b(aM), in.b(aN), in.b(aO)) == 9;
    }

    /** Inside the given material. */
    public boolean a(Object material) {
        return aI != null && uu.m[aI.a(in.b(aM), in.b(aN + 1.62D), in.b(aO))] != null
                && uu.m[aI.a(in.b(aM), in.b(aN + 1.62D), in.b(aO))].bA == material;
    }

    /** One entity tick: remembers the last position. */
    public void w_() {
        bl = aJ = aM;
        bm = aK = aN;
        bn = aL = aO;
    }
}
