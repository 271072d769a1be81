package unnamed;

/** Stand-in: a dropped item entity (stack a, age b, bob offset d). */
public class hl extends sn {
    public iz a;
    public int b;
    public float d = (float) (Math.random() * Math.PI * 2.0);

    public hl(fd world, double x, double y, double z, iz stack) {
        super(world);
        c(x, y, z);
        this.a = stack;
    }

    /** Brightness for rendering. */
    public float a(float partialTicks) {
        return aI == null ? 1.0F : aI.c(in.b(aM), in.b(aN), in.b(aO));
    }
}
