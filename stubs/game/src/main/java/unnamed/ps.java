package unnamed;

import org.lwjgl.opengl.GL11;

/** Stand-in: a model part: boxes, pivot a b c, rotation d e f (radians), mirrored g, shown i. */
public class ps {
    public float a, b, c, d, e, f;
    public boolean g, i = true;
    private final int u, v;
    public int boxes;

    public ps(int textureU, int textureV) {
        this.u = textureU;
        this.v = textureV;
    }

    public void a(float x, float y, float z, int width, int height, int depth) {
        a(x, y, z, width, height, depth, 0.0F);
    }

    public void a(float x, float y, float z, int width, int height, int depth, float inflate) {
        boxes++;
    }

    /** Sets the pivot. */
    public void a(float x, float y, float z) {
        a = x;
        b = y;
        c = z;
    }

    /** Draws the part. */
    public void a(float scale) {
        if (!i || boxes == 0) return;
        GL11.glPushMatrix();
        GL11.glTranslatef(a * scale, b * scale, c * scale);
        GL11.glPopMatrix();
    }

    /** Moves the matrix to the part's pivot and rotation (to draw something held). */
    public void c(float scale) {
        GL11.glTranslatef(a * scale, b * scale, c * scale);
        if (f != 0.0F) GL11.glRotatef(f * 57.295776F, 0.0F, 0.0F, 1.0F);
        if (e != 0.0F) GL11.glRotatef(e * 57.295776F, 0.0F, 1.0F, 0.0F);
        if (d != 0.0F) GL11.glRotatef(d * 57.295776F, 1.0F, 0.0F, 0.0F);
    }
}
