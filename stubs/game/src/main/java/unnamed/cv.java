package unnamed;

/** Stand-in: the block renderer: block access c, override texture d (-1 none), render all faces f. */
public class cv {
    public xp c;
    public int d = -1;
    public boolean f;
    /** Held blocks are drawn tinted by their colour (readable name: the mod names it only so). */
    public boolean tinted = true;

    public cv(xp access) {
        this.c = access;
    }

    /** Render types drawn as 3D blocks in inventories. */
    public static boolean a(int renderType) {
        return renderType == 0 || renderType == 10 || renderType == 11 || renderType == 13;
    }

    /** Draws a standard block. */
    public boolean l(uu block, int x, int y, int z) {
        return true;
    }

    /** Draws a block as an item. */
    public void a(uu block, int metadata, float brightness) {}
}
