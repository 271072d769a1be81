package unnamed;

/** Stand-in: the fishing bobber; b is the player holding the rod. */
public class lx extends sn {
    public gs b;

    public lx(fd world) {
        super(world);
    }
}
