package unnamed;

/** Stand-in: a particle (position, motion aP aQ aR, colour). */
public class im extends sn {
    public float a, b, c;

    public im(fd world, double x, double y, double z, float scale, float red, float green, float blue) {
        super(world);
        c(x, y, z);
        this.a = red;
        this.b = green;
        this.c = blue;
    }
}
