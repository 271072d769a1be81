package unnamed;

/** Stand-in: a living entity (health, body yaw, eye position and look vector). */
public class ls extends sn {
    /** Body yaw and its previous value; hurt time. */
    public float H, I, X;

    public ls(fd world) {
        super(world);
    }

    /** Nothing solid between the two entities' eyes (readable name: the mod names it only so). */
    public boolean canSee(sn other) {
        return aI == null || aI.a(bt.b(aM, aN + 1.62D, aO), bt.b(other.aM, other.aN + other.bh * 0.85D, other.aO), false, true) == null;
    }

    /** Eye position at the partial tick. */
    public bt e(float partialTicks) {
        return bt.b((float) (bl + (aM - bl) * partialTicks), (float) (bm + (aN - bm) * partialTicks + 1.62D),
                (float) (bn + (aO - bn) * partialTicks));
    }

    /** Unit look vector from yaw and pitch. */
    public bt f(float partialTicks) {
        double yaw = Math.toRadians(-aS) - Math.PI, pitch = Math.toRadians(-aT);
        double cos = -Math.cos(pitch);
        return bt.b((float) (Math.sin(yaw) * cos), (float) Math.sin(pitch), (float) (Math.cos(yaw) * cos));
    }
}
