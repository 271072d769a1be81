package unnamed;

/** Stand-in: a mob with a texture O and a move speed. */
public class gz extends ls {
    public String O = "/mob/char.png";

    public gz(fd world) {
        super(world);
    }

    /** Walking animation amount. */
    public float limbSwing;

    /** The entity tick: a mob of a network world turns its body the way it moves (the patched game asks the mod), then lives its tick. */
    public void w_() {
        if (aI != null && aI.B) {
            double dx = aM - aJ, dz = aO - aL;
            Object amount = PatchHooks.call("VeilMobInterpolation", "adjustRemoteBodyYaw", this, (float) Math.sqrt(dx * dx + dz * dz), limbSwing);
            if (amount != null) limbSwing = (Float) amount;
        }
        super.w_();
        o();
    }

    /** The mob's living tick. */
    public void o() {}
}
