package unnamed;

/** Stand-in: an item stack: count a, id c, damage. */
public class iz {
    public int a;
    public int c;
    private int d;

    public iz(int id, int count, int damage) {
        this.c = id;
        this.a = count;
        this.d = damage;
    }

    public iz(gm item) { this(item, 1); }
    public iz(gm item, int count) { this(item, count, 0); }
    public iz(gm item, int count, int damage) { this(item.bf, count, damage); }

    /**
     * Wears the item; used up at its maximum damage (readable name: the mod names it only so).
     * The patched game lets a ritual seal wear a sealed item its own way.
     */
    public void damageItem(int amount, gs player) {
        if (PatchHooks.integer("VeilRitualEnchant", "mask", this) != 0) {
            PatchHooks.call("VeilRitualEnchant", "wear", this, amount, player);
            return;
        }
        if (!e()) return;
        d += amount;
        if (d > j()) {
            a--;
            d = 0;
        }
    }

    public gm g() { return gm.c[c]; }
    /** Strength against a block (the patched game lets a ritual seal quicken it). */
    public float a(uu block) {
        float base = g() == null ? 1.0F : g().a(this, block);
        Object sealed = PatchHooks.call("VeilRitualEnchant", "speed", this, block, base);
        return sealed == null ? base : (Float) sealed;
    }
    /** Max stack size. */
    public int c() { return g() == null ? 64 : g().bg; }
    /** Damageable. */
    public boolean e() { return g() != null && g().f() > 0; }
    public int h() { return d; }
    public int i() { return d; }
    /** Max damage. */
    public int j() { return g() == null ? 0 : g().f(); }
    public void b(int damage) { d = damage; }
    /** The name key (the patched game lets a ritual seal name the item). */
    public String l() {
        String name = g() == null ? (c < 256 && uu.m[c] != null ? uu.m[c].toString() : "item") : g().a(this);
        Object named = PatchHooks.call("VeilRitualEnchant", "name", this, name);
        return named == null ? name : (String) named;
    }
    public boolean a(iz other) { return other != null && other.c == c && other.d == d; }
    public iz k() { return new iz(c, a, d); }
}
