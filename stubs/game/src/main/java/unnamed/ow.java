package unnamed;

/** Stand-in: a tile entity at (e, f, g) in world d. */
public class ow {
    public fd d;
    public int e, f, g;
    private boolean removed;

    /** Removed. */
    public boolean g() { return removed; }
    /** Invalidate (remove). */
    public void i() { removed = true; }
    /** Validate (back in a world). */
    public void j() { removed = false; }
}
