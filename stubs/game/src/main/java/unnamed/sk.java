package unnamed;

/** Stand-in: a furnace tile entity (slots: 0 input, 1 fuel, 2 output). */
public class sk extends ow implements mq {
    private final iz[] items = new iz[3];

    public int a() { return items.length; }
    public iz f_(int slot) { return items[slot]; }
    public void a(int slot, iz stack) { items[slot] = stack; }
    /** One furnace tick: smelts the input when it can (the patched furnace lets the fishing client cook fish). */
    public void b() {
        Object can = PatchHooks.call("VeilFishingClient", "canBurn", this);
        if (can != null) {
            if ((Boolean) can) PatchHooks.call("VeilFishingClient", "burn", this);
            return;
        }
        iz result = items[0] == null ? null : (iz) ey.a().b().get(items[0].c);
        if (result == null) return;
        if (items[2] == null) items[2] = result.k();
        else items[2].a++;
        if (--items[0].a <= 0) items[0] = null;
    }

    /** Stack limit of a slot. */
    public int d() { return 64; }
}
