package unnamed;

import java.util.Random;

/**
 * Stand-in: a block type. Creating one registers it in the game's block tables (m, and by id the
 * opacity q, light-passing r and light value s), as the game's own blocks do at class load.
 */
public class uu {
    public static final uu[] m = new uu[256];
    public static final int[] q = new int[256];
    public static final boolean[] r = new boolean[256];
    public static final int[] s = new int[256];
    /** Opaque full cubes by id (readable name: the mod names it only so). */
    public static final boolean[] opaqueCubeLookup = new boolean[256];
    public static final ct d = new ct("stone", 1.0F, 1.0F), e = new ct("wood", 1.0F, 1.0F),
            h = new ct("stone", 1.0F, 1.5F);
    public static final uu u = new uu(1, 1, ln.b).c(1.5F), aw = new uu(4, 16, ln.b), ad = new rw(52, 65, ln.b) {
        public ow a_() { return new cy(); }
    }, aB = new rw(54, 26, ln.c) {
        public ow a_() { return new js(); }
    };
    /** Blocks the mod names by readable names only. */
    public static final uu grass = new uu(2, 3, ln.b).c(0.6F), dirt = new uu(3, 2, ln.b).c(0.5F), log = new uu(17, 20, ln.c),
            leaves = new uu(18, 52, ln.c).k(1), cobblestoneMossy = new uu(48, 36, ln.b), fire = new uu(51, 31, ln.d).k(0),
            stairSingle = new uu(44, 6, ln.b), stairCompactPlanks = new uu(53, 4, ln.c), tilledField = new uu(60, 87, ln.b),
            stairCompactCobblestone = new uu(67, 16, ln.b);
    /** The one block besides stairs whose light is taken from its neighbours. */
    public static final uu SPECIAL_BLOCK = stairSingle;

    static {
        new uu(12, 18, ln.b);
        new uu(13, 19, ln.b);
        new uu(14, 32, ln.b);
        new uu(15, 33, ln.b);
        new uu(16, 34, ln.b);
        new uu(20, 49, ln.b).k(0);
        new uu(21, 160, ln.b);
        new uu(49, 37, ln.b);
        new uu(39, 29, ln.d) {
            /** The patched mushroom lets the mod decide where it stays (-1: the plant rule). */
            public boolean a(fd world, int x, int y, int z) {
                Object stays = PatchHooks.call("DenseFogMushroomClient", "canStay", this, world, x, y, z);
                return stays == null || (Integer) stays < 0 ? canStayOn(world.a(x, y - 1, z)) : (Integer) stays == 1;
            }

            public boolean c() { return false; }

            /** Its display tick lets the mod's spores rise. */
            public void b(fd world, int x, int y, int z, Random random) {
                PatchHooks.call("VeilMushroomSpores", "display", world, x, y, z, random);
            }
        }.k(0);
        new uu(56, 50, ln.b);
        new uu(73, 51, ln.b);
        for (int id : new int[] {8, 9}) new uu(id, 205, ln.g).k(3);
        for (int id : new int[] {10, 11}) new uu(id, 237, ln.h).k(0).a(1.0F);
        new vm(50, 80).a(0.9375F);
        new uu(89, 105, ln.b).a(1.0F);
    }

    public final int bn;
    public final ln bA;
    public int bo;
    public double bs, bt, bu, bv = 1.0, bw = 1.0, bx = 1.0;
    public ct by = d;
    public float bz, bB;
    private String name = "tile";

    public uu(int id, int texture, ln material) {
        if (m[id] != null) throw new IllegalArgumentException("Slot " + id + " is already occupied by " + m[id]);
        this.bn = id;
        this.bo = texture;
        this.bA = material;
        m[id] = this;
        q[id] = c() ? 255 : 0;
        r[id] = !material.c();
        opaqueCubeLookup[id] = c();
    }

    /** Light opacity. */
    public uu k(int opacity) {
        q[bn] = opacity;
        r[bn] = opacity < 15;
        return this;
    }

    /** Hardness. */
    public uu c(float hardness) { bz = hardness; return this; }
    /** Blast resistance. */
    public uu b(float resistance) { bB = resistance * 3.0F; return this; }
    /** Light value (fraction of 15). */
    public uu a(float light) { s[bn] = (int) (15.0F * light); return this; }
    public uu a(ct sound) { by = sound; return this; }
    public uu a(String key) { name = "tile." + key; return this; }
    /** Whether placing or breaking it updates neighbours. */
    public uu b(boolean notify) { return this; }
    /** Not counted in statistics. */
    public uu q() { return this; }
    /** Needs a random tick. */
    public uu j() { return this; }

    public String toString() { return name; }

    /** Whether a plant of this type can stand on that block (readable name: the mod names it only so). */
    public boolean canStayOn(int below) { return below > 0 && opaqueCubeLookup[below]; }

    /** Colour of the block's item form (readable name: the mod names it only so). */
    public int getRenderColor(int metadata) { return 0xFFFFFF; }

    public void a(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        bs = minX; bt = minY; bu = minZ; bv = maxX; bw = maxY; bx = maxZ;
    }

    /** Bounds for the item form. */
    public void g() {}

    /** Opaque full cube. */
    public boolean c() { return true; }
    /** Renders as a normal block. */
    public boolean d() { return true; }
    /** Collides with entities. */
    public boolean v_() { return true; }
    public int b() { return 0; }
    /** Texture for a side and metadata. */
    public int a(int side, int metadata) { return bo; }
    public int a(xp world, int x, int y, int z, int side) { return a(side, world.e(x, y, z)); }
    public boolean a(fd world, int x, int y, int z) { return true; }
    public boolean a(fd world, int x, int y, int z, gs player) { return false; }
    public boolean a(int metadata, boolean hitLiquid) { return v_(); }
    public int a(int metadata, Random random) { return bn; }
    protected int b_(int metadata) { return 0; }
    /** How far a tick of digging breaks it: the held item's strength against it, by its hardness. */
    public float a(gs player) {
        iz held = player.c.b();
        return bz < 0.0F ? 0.0F : (held == null ? 1.0F : held.a(this)) / bz / 30.0F;
    }
    public float d(xp world, int x, int y, int z) { return 1.0F; }

    public eq e(fd world, int x, int y, int z) {
        return eq.b(x + bs, y + bt, z + bu, x + bv, y + bw, z + bx);
    }

    public vf a(fd world, int x, int y, int z, bt start, bt end) {
        return new vf(x, y, z, 1, end);
    }

    /** Random display tick (particles). */
    public void b(fd world, int x, int y, int z, Random random) {}
}
