package unnamed;

/** Stand-in: the held-item renderer. */
public class ra {
    /** Draws an item as held by an entity. */
    public void a(ls holder, iz stack) {}
}
