/*
 * Draws with the hound model, passing 0.5 to its base, and doubles the scale on every axis before
 * drawing.
 */
package unnamed;

import org.lwjgl.opengl.GL11;

public final class VeilHoundRenderer extends RenderLiving {
    public VeilHoundRenderer() { super(new HoundModel(), 0.5F); }

    protected void preRenderScale(Creature creature, float tick) {
        GL11.glScalef(2.0F, 2.0F, 2.0F);
    }
}
