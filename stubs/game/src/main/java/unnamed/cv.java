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

    /** Draws a standard block: its faces take its brightness and colour (the patched renderer asks the mod's lighting for both). */
    public boolean l(uu block, int x, int y, int z) {
        Object shade = PatchHooks.call("VeilLighting", "shade", block, c, x, y, z);
        Object color = PatchHooks.call("VeilLighting", "blockColor", block, c, x, y, z);
        float brightness = shade == null ? block.d(c, x, y, z) : (Float) shade;
        int rgb = color == null ? block.getRenderColor(c.e(x, y, z)) : (Integer) color;
        nw.a.color = (int) ((rgb >> 16 & 255) * brightness) << 16 | (int) ((rgb >> 8 & 255) * brightness) << 8
                | (int) ((rgb & 255) * brightness);
        return true;
    }

    /** Draws a block as an item: a box of its item bounds (the patched renderer lets the ritual pedestal draw an altar part by part). */
    public void a(uu block, int metadata, float brightness) {
        if (PatchHooks.bool("VeilRitualPedestal", "renderInventory", this, block, metadata, brightness)) return;
        block.g();
        nw.a.b();
        for (int corner = 0; corner < 24; corner++) {
            nw.a.a(corner % 2 == 0 ? block.bs : block.bv, corner / 2 % 2 == 0 ? block.bt : block.bw, corner / 4 % 2 == 0 ? block.bu : block.bx, 0, 0);
        }
        nw.a.a();
    }
}
