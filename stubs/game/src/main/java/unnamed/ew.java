package unnamed;

/** Stand-in: a region of chunks cached for rendering (reads go to its world). */
public class ew implements xp {
    protected final fd a;

    public ew(fd world) {
        this.a = world;
    }

    public int a(int x, int y, int z) { return a.a(x, y, z); }
    public int e(int x, int y, int z) { return a.e(x, y, z); }
}
