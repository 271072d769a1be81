package unnamed;

/** Stand-in: the item renderer for slots: an item's icon and its count. */
public class bb {
    public int drawn;

    /** Draws an item into a gui slot. */
    public void a(sj font, ah textures, iz stack, int x, int y) {
        if (stack != null) drawn++;
    }

    /** Draws the count and damage bar. */
    public void b(sj font, ah textures, iz stack, int x, int y) {}
}
