package unnamed;

/** Stand-in: an entity renderer. */
public class bw {
    /** Draws an entity at a camera-relative position. */
    public void a(sn entity, double x, double y, double z, float yaw, float partialTicks) {}
}
