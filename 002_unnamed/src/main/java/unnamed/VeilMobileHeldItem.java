/*
 * Draws the held item with lighting off on mobile: begin disables lighting and reports whether it
 * did, end re-enables only then, and enableInsideItem ignores lighting enables made in between.
 */
package unnamed;

import org.lwjgl.opengl.GL11;

/** Renders the held item without lighting on mobile. */
public final class VeilMobileHeldItem {
    private static final boolean MOBILE = Boolean.getBoolean("veil.mobile");

    private VeilMobileHeldItem() { }

    public static boolean begin() {
        if (!(MOBILE && GL11.glIsEnabled(GL11.GL_LIGHTING))) return false;
        GL11.glDisable(GL11.GL_LIGHTING);
        return true;
    }

    public static void end(boolean lighting) {
        if (lighting) GL11.glEnable(GL11.GL_LIGHTING);
    }

    public static void enableInsideItem(int state) {
        // On mobile, lighting requests are dropped while every other state is enabled.
        if (!MOBILE || state != GL11.GL_LIGHTING) GL11.glEnable(state);
    }

    public static void render(ra itemRenderer, ls holder, iz stack) {
        boolean lighting = begin();
        try { itemRenderer.a(holder, stack); }
        finally { end(lighting); }
    }
}
