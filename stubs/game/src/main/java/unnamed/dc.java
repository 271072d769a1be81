package unnamed;

/** Stand-in: the local player (movement input, open container). */
public class dc extends gs {
    public uo a = new uo();
    /** The inventory container d, and the open container e (d while none is open). */
    public dw d = new dw(), e = d;

    /** The game the player belongs to (readable name: the mod names it only so). */
    public net.minecraft.client.Minecraft mc;

    public dc(fd world, String name) {
        super(world);
        this.l = name;
    }

    /**
     * The local player's tick: the patched game lets the admin client fly it by the movement input
     * (the stand-in has no walking of its own) and the mobile touch controls jump over steps.
     */
    public void w_() {
        // it moves only where the block at the probe height is loaded (the patched game asks the cubic client for the height)
        Object probe = PatchHooks.call("VeilCubeClient", "movementProbeY", this);
        if (aI != null && !aI.i(in.b(aM), probe == null ? 64 : (Integer) probe, in.b(aO))) return;
        super.w_();
        PatchHooks.call("VeilAdminClient", "fly", this, (float) a.a, (float) a.b);
        if (mc != null) PatchHooks.call("VeilMobileMovement", "autoJump", mc, this);
    }
}
