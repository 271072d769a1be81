package unnamed;

/** Stand-in: the world renderer: counts full reloads and the block ranges marked for redraw. */
public class cl {
    public int reloads, marks;

    /** Reloads all chunk renderers. */
    public void a() {
        reloads++;
    }

    /** Marks blocks for redraw. */
    public void a(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        marks++;
    }
}
