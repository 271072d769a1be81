package unnamed;

/** Stand-in: an item type. Creating one registers it in the item table c at index 256 + id. */
public class gm {
    public static final gm[] c = new gm[32000];

    static {
        for (int id : new int[] {264, 265, 266, 296, 297, 322, 329, 2256, 2257, 280, 287, 289, 331, 334, 341, 346, 349, 350, 351, 352, 353, 339, 340, 345, 325, 326})
            new gm(id - 256);
        new ItemTool(278 - 256, 3, false);
        PatchHooks.item("IgniterBlock", 3);
    }

    /** Items the mod names by readable names only. */
    public static final gm compass = c[345], saddle = c[329], ingotIron = c[265], bread = c[297], wheat = c[296],
            gunpowder = c[289], silk = c[287], bucketEmpty = c[325], appleGold = c[322], redstone = c[331], record13 = c[2256],
            dyePowder = c[351];
    public static final java.util.Random itemRand = new java.util.Random();

    public final int bf;
    /** Max stack size. */
    public int bg = 64;
    private int maxDamage;
    private boolean subtypes;
    private String name = "item";
    /** Icon index on the item sheet. */
    public int icon;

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
    public int a(int damage) { return icon; }
    /** Icon for a damage value (render pass). */
    public int f(int damage) { return a(damage); }
    /** Metadata placed for a damage value. */
    public int b(int damage) { return 0; }
    /** Right-click in the air. */
    public iz a(iz stack, fd world, gs player) { return stack; }
    /** Strength against a block. */
    public float a(iz stack, uu block) { return 1.0F; }
    public String a(iz stack) { return name; }

    /** Icon by row and column of the item sheet (readable name: the mod names it only so). */
    public gm setIconIndex(int column, int row) { icon = row * 16 + column; return this; }
    public gm setUnlocalizedName(String key) { return a(key); }
    /** Whether the item may be placed against that side of a block. */
    public boolean canPlaceOnSide(iz stack, gs player, fd world, int x, int y, int z, int side) { return true; }
    /** Use on a block side (readable name: the mod's item overrides it so); true when used. */
    public boolean tryIgnite(iz stack, gs player, fd world, int x, int y, int z, int side) { return false; }
}
