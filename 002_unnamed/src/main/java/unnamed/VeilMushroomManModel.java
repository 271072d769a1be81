/*
 * Sets b.i and replaces e and g with ps instances built from (32, 0) and (48, 0), each flagged g
 * and given 4, 12, 4 in its first a() call.
 */
package unnamed;

public final class VeilMushroomManModel extends fh {
    public VeilMushroomManModel() {
        b.i = true;
        e = new ps(32, 0);
        e.g = true;
        e.a(-1F, -2F, -2F, 4, 12, 4, 0F);
        e.a(5F, 2F, 0F);
        g = new ps(48, 0);
        g.g = true;
        g.a(-2F, 0F, -2F, 4, 12, 4, 0F);
        g.a(2F, 12F, 0F);
    }
}
