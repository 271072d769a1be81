package unnamed;

/** Stand-in: the fishing bobber; b is the player holding the rod. */
public class lx extends sn {
    public gs b;
    private final ka data = new ka();

    /** Synced data. */
    public ka ad() {
        return data;
    }

    public lx(fd world) {
        super(world);
    }
}
