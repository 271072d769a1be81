package unnamed;

/** Stand-in: what the crosshair hits: a block (type a 0, position b c d, side e, point f) or an entity. */
public class vf {
    public jg a;
    public int b, c, d, e;
    public bt f;
    public sn g;

    public vf(int x, int y, int z, int side, bt point) {
        this.a = jg.a;
        this.b = x;
        this.c = y;
        this.d = z;
        this.e = side;
        this.f = point;
    }

    public vf(sn entity) {
        this.a = jg.b;
        this.g = entity;
        this.f = bt.b(entity.aM, entity.aN, entity.aO);
    }
}
