package unnamed;

import java.util.Random;

/** Stand-in: the torch block (not a full cube; flames in its display tick). */
public class vm extends uu {
    public vm(int id, int texture) {
        super(id, texture, ln.d);
        k(0);
    }

    public boolean c() { return false; }
    public boolean d() { return false; }
    public eq e(fd world, int x, int y, int z) { return null; }

    public void b(fd world, int x, int y, int z, Random random) {
        world.a("flame", x + 0.5, y + 0.7, z + 0.5, 0, 0.0, 0);
    }
}
