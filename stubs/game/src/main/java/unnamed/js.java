package unnamed;

/** Stand-in: a chest tile entity (27 slots). */
public class js extends ow implements mq {
    private final iz[] items = new iz[27];

    public int a() { return items.length; }
    public iz f_(int slot) { return items[slot]; }
    public void a(int slot, iz stack) { items[slot] = stack; }
}
