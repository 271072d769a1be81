package unnamed;

/** Stand-in: a region of chunks cached for rendering (reads go to its world). */
public class ew implements xp {
    public final fd d;

    public ew(fd world) {
        this.d = world;
    }

    public int a(int x, int y, int z) { return d.a(x, y, z); }
    public int e(int x, int y, int z) { return d.e(x, y, z); }
}
