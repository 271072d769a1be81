package unnamed;

/**
 * Stand-in: one chunk renderer of the world renderer (a 16-block section): in frustum o, needs
 * update u. Its rebuild reads the section through a region of the world and draws each block,
 * counting those drawn.
 */
public class dk {
    public boolean o = true, u = true;
    public final int a, b, c;
    public final fd world;
    /** Blocks drawn by the last rebuild. */
    public int drawn;

    public dk(fd world, int x, int y, int z) {
        this.world = world;
        this.a = x;
        this.b = y;
        this.c = z;
    }

    /** Rebuilds its display lists. */
    public void a() {
        u = false;
        xp region = PatchHooks.region(world, a, b, c, a + 15, b + 15, c + 15);
        cv renderer = new cv(region);
        drawn = 0;
        for (int x = a; x < a + 16; x++)
            for (int y = b; y < b + 16; y++)
                for (int z = c; z < c + 16; z++) {
                    uu block = uu.m[region.a(x, y, z) & 0xFF];
                    if (block != null && PatchHooks.renderBlock(renderer, block, x, y, z)) drawn++;
                }
    }

    /** Squared distance to an entity. */
    public int a(ls entity) {
        double x = a + 8 - entity.aM, y = b + 8 - entity.aN, z = c + 8 - entity.aO;
        return (int) (x * x + y * y + z * z);
    }
}
