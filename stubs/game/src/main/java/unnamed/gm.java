package unnamed;

/** Stand-in: an item type. Creating one registers it in the item table c at index 256 + id. */
public class gm {
    public static final gm[] c = new gm[32000];

    static {
        for (int id : new int[] {259, 264, 266, 280, 287, 289, 331, 334, 341, 346, 349, 350, 351, 352, 353, 339, 340, 345, 325, 326})
            new gm(id - 256);
    }

    public final int bf;
    /** Max stack size. */
    public int bg = 64;
    private int maxDamage;
    private boolean subtypes;
    private String name = "item";

    public gm(int id) {
        this.bf = 256 + id;
        if (c[bf] != null) System.out.println("CONFLICT @ " + id);
        c[bf] = this;
    }

    public gm e(int damage) { maxDamage = damage; return this; }
    public int f() { return maxDamage; }
    /** Has subtypes. */
    public gm a(boolean value) { subtypes = value; return this; }
    public gm a(String key) { name = "item." + key; return this; }
    /** Icon index for a damage value. */
    public int a(int damage) { return 0; }
    /** Icon for a damage value (render pass). */
    public int f(int damage) { return a(damage); }
    /** Metadata placed for a damage value. */
    public int b(int damage) { return 0; }
    /** Right-click in the air. */
    public iz a(iz stack, fd world, gs player) { return stack; }
    public String a(iz stack) { return name; }
}
