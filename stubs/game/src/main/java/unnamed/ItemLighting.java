package unnamed;

import org.lwjgl.opengl.GL11;

/** Stand-in: the game's item-lighting helper (readable name: the mod names it only so): lights on for item drawing. */
public final class ItemLighting {
    private ItemLighting() {}

    public static void enable() {
        GL11.glEnable(GL11.GL_LIGHTING);
    }
}
