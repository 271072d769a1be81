package unnamed;

/** Stand-in: a furnace tile entity (slots: 0 input, 1 fuel, 2 output). */
public class sk extends ow implements mq {
    private final iz[] items = new iz[3];

    public int a() { return items.length; }
    public iz f_(int slot) { return items[slot]; }
    public void a(int slot, iz stack) { items[slot] = stack; }
    /** Stack limit of a slot. */
    public int d() { return 64; }
}
