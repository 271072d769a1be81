package unnamed;

import org.lwjgl.opengl.GL11;

/** Stand-in: the gui drawing base: filled and gradient rectangles, text. */
public class ub {
    /** Z level for drawing. */
    protected float k;

    /** Filled rectangle. */
    public void a(int left, int top, int right, int bottom, int color) {
        GL11.glColor4f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2i(left, bottom);
        GL11.glVertex2i(right, bottom);
        GL11.glVertex2i(right, top);
        GL11.glVertex2i(left, top);
        GL11.glEnd();
    }

    /** Vertical gradient rectangle. */
    public void a(int left, int top, int right, int bottom, int topColor, int bottomColor) {
        a(left, top, right, bottom, topColor);
    }

    /** Text centred on x, with shadow. */
    public void a(sj font, String text, int x, int y, int color) {
        font.b(text, x - font.a(text) / 2, y, color);
    }

    /** Text with shadow. */
    public void b(sj font, String text, int x, int y, int color) {
        font.b(text, x, y, color);
    }

    /** A 256-texel-sheet image part. */
    public void b(int x, int y, int u, int v, int width, int height) {}
}
