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
        PatchHooks.call("VeilFishingClient", "init", this);
    }

    /** The bobber's tick: the patched game lets the fishing client play its bite effects. */
    public void w_() {
        super.w_();
        PatchHooks.call("VeilFishingClient", "bobberTick", this);
    }
}
