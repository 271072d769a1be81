package unnamed;

/** Stand-in: the item renderer for slots: an item's icon, its count and damage bar. */
public class bb {
    public int drawn;
    /** Width of the last damage bar drawn (13: unworn). */
    public int bar;

    /** Draws an item into a gui slot. */
    public void a(sj font, ah textures, iz stack, int x, int y) {
        if (stack != null) drawn++;
    }

    /** Draws the count and, for a worn item, its damage bar (the patched game lets a ritual seal tell the wear). */
    public void b(sj font, ah textures, iz stack, int x, int y) {
        if (stack == null) return;
        Object worn = PatchHooks.call("VeilRitualEnchant", "worn", stack);
        if (worn == null ? !stack.e() || stack.i() <= 0 : !(Boolean) worn) return;
        Object wear = PatchHooks.call("VeilRitualEnchant", "wearValue", stack);
        bar = Math.round(13.0F - (wear == null ? stack.i() : (Integer) wear) * 13.0F / stack.j());
    }
}
