package unnamed;

/** Stand-in: a container slot. */
public class gp {
    private final iz[] items;
    private final int index;

    public gp(iz[] items, int index) {
        this.items = items;
        this.index = index;
    }

    public iz a() { return items[index]; }
    /**
     * Here c() does nothing; the game's slot tells its inventory.
     */
    public void c(iz stack) { items[index] = stack; c(); }
    /** Accepts the stack. */
    public boolean b(iz stack) { return true; }
    /** Changed. */
    public void c() {}
}
