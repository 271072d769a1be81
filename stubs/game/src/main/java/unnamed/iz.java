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

    /** Wears the item; used up at its maximum damage (readable name: the mod names it only so). */
    public void damageItem(int amount, gs player) {
        if (!e()) return;
        d += amount;
        if (d > j()) {
            a--;
            d = 0;
        }
    }

    public gm g() { return gm.c[c]; }
    /** Max stack size. */
    public int c() { return g() == null ? 64 : g().bg; }
    /** Damageable. */
    public boolean e() { return g() != null && g().f() > 0; }
    public int h() { return d; }
    public int i() { return d; }
    /** Max damage. */
    public int j() { return g() == null ? 0 : g().f(); }
    public void b(int damage) { d = damage; }
    public String l() { return g() == null ? (c < 256 && uu.m[c] != null ? uu.m[c].toString() : "item") : g().a(this); }
    public boolean a(iz other) { return other != null && other.c == c && other.d == d; }
    public iz k() { return new iz(c, a, d); }
}
