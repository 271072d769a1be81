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
