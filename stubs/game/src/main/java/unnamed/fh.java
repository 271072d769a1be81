package unnamed;

/** Stand-in: a biped model: head a, headwear b, body c, right arm d, left arm e, legs f g; swing m, riding k. */
public class fh {
    public ps a = new ps(0, 0), b = new ps(32, 0), c = new ps(16, 16), d = new ps(40, 16), e = new ps(40, 16),
            f = new ps(0, 16), g = new ps(0, 16);
    public boolean k;
    public float m;

    /** Sets the pose, then draws each part. */
    public void a(float limbSwing, float limbAmount, float age, float headYaw, float headPitch, float scale) {
        b(limbSwing, limbAmount, age, headYaw, headPitch, scale);
        for (ps part : new ps[] {a, b, c, d, e, f, g}) part.a(scale);
    }

    /** Sets the pose from the movement and look angles. */
    public void b(float limbSwing, float limbAmount, float age, float headYaw, float headPitch, float scale) {
        a.e = headYaw / 57.295776F;
        a.d = headPitch / 57.295776F;
        d.d = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * 2.0F * limbAmount * 0.5F;
        e.d = (float) Math.cos(limbSwing * 0.6662F) * 2.0F * limbAmount * 0.5F;
        f.d = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbAmount;
        g.d = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * 1.4F * limbAmount;
        if (m > 0.0F) d.d -= (float) Math.sin(m * Math.PI) * 1.2F;
    }
}
