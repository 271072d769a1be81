package unnamed;

/** Stand-in: one chunk renderer of the world renderer: in frustum o, needs update u. */
public class dk {
    public boolean o = true, u = true;
    public final int a, b, c;

    public dk(int x, int y, int z) {
        this.a = x;
        this.b = y;
        this.c = z;
    }

    /** Rebuilds its display lists. */
    public void a() {
        u = false;
    }

    /** Squared distance to an entity. */
    public int a(ls entity) {
        double x = a + 8 - entity.aM, y = b + 8 - entity.aN, z = c + 8 - entity.aO;
        return (int) (x * x + y * y + z * z);
    }
}
