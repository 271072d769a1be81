/*
 * Draws a frame backing as one textured quad, tinted by the light at the entity. If the frame
 * holds an item, it moves slightly toward the viewer, applies the frame's rotation, and draws
 * either the block model or a flat icon. All GL state is saved on entry and restored in finally,
 * even when drawing fails.
 */
package unnamed;

import org.lwjgl.opengl.GL11;

/** Draws an item frame and the item it holds. */
public final class VeilItemFrameRenderer extends EntityRenderer {
    private final BlockRenderer blocks = new BlockRenderer();

    public void renderFrame(VeilItemFrameClient frame, double x, double y, double z,
                            float yaw, float tick) {
        // Saving these attribute groups lets the finally block undo every colour, texture, depth
        // and enable change made below.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_POLYGON_BIT | GL11.GL_LIGHTING_BIT
                | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT
                | GL11.GL_TEXTURE_BIT);
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef((float) x, (float) y, (float) z);
            GL11.glRotatef(yaw, 0.0F, 1.0F, 0.0F);
            float light = light(frame);
            GL11.glColor4f(light, light, light, 1.0F);
            loadTexture("/veil/frames/items.png");
            // This is a unit square centred on the entity, mapped to the first 1/16 by 1/16 tile
            // of the sheet.
            quad(-0.5D, -0.5D, 0.0D, 0.5D, 0.5D, 0.0D, 0.0D, 0.0D,
                    0.0625D, 0.0625D);
            ItemStack stack = frame.stored();
            // An early return still runs finally, so the state is restored.
            if (stack == null) return;
            // Moves along negative z, the side the quad normal faces, so the item sits just in
            // front of the backing.
            GL11.glTranslatef(0.0F, 0.0F, -0.019F);
            // For example, rotation 3 turns the item 135 degrees about the frame's normal.
            GL11.glRotatef(frame.rotation() * 45.0F, 0.0F, 0.0F, 1.0F);
            ModRegistry block = block(stack);
            // Non-blocks and blocks with unsupported render types fall back to the flat icon.
            if (block == null ||
                    !BlockRenderer.canRenderType(block.getRenderType()))
                renderFlat(stack, light);
            else
                renderBlock(block, stack.getItemDamage(), light);
        } catch (Throwable ignored) {
            // A failing item is skipped; the GL state is still restored below.
        } finally {
            GL11.glPopMatrix();
            GL11.glPopAttrib();
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private float light(VeilItemFrameClient frame) {
        try {
            if (renderManager == null || renderManager.worldObj == null) return 1.0F;
            float value = renderManager.worldObj.getLightBrightness(
                    MathHelper.floor(frame.posX), MathHelper.floor(frame.posY),
                    MathHelper.floor(frame.posZ));
            // The brightness is clamped to 0 to 1 so it can be used as a colour factor.
            return value < 0.0F ? 0.0F : value > 1.0F ? 1.0F : value;
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    private static ModRegistry block(ItemStack stack) {
        return stack.itemId >= 0 && stack.itemId < ModRegistry.blocksList.length
                ? ModRegistry.blocksList[stack.itemId] : null;
    }

    private void renderBlock(ModRegistry block, int damage, float light) {
        loadTexture("/terrain.png");
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(0.0F, 0.0F, -0.16F);
            GL11.glScalef(0.42F, 0.42F, 0.42F);
            GL11.glRotatef(180.0F, 0.0F, 1.0F, 0.0F);
            blocks.renderingItem = true;
            blocks.renderBlockAsItem(block, damage, light);
        } finally {
            GL11.glPopMatrix();
        }
    }

    private void renderFlat(ItemStack stack, float light) {
        // Ids below 256 use the terrain sheet, and other items get their sheet from
        // VeilFishingClient.
        String sheet = stack.itemId < 256 ? "/terrain.png" : VeilFishingClient.texture(stack.itemId);
        loadTexture(sheet);
        int colour = Item.itemsList[stack.itemId].getColorFromDamage(
                stack.getItemDamage());
        // The item colour is scaled by the light. For example, colour 0xFF8000 at light 0.5 gives
        // red 0.5, green about 0.25 and blue 0.
        GL11.glColor4f(light * ((colour >> 16) & 0xFF) / 255.0F,
                light * ((colour >> 8) & 0xFF) / 255.0F,
                light * (colour & 0xFF) / 255.0F, 1.0F);
        int icon = stack.getIconIndex();
        // Icons sit in a 16 by 16 grid. Icon 37 is column 5 and row 2, so left is 0.3125 and top
        // is 0.125.
        double left = (icon % 16) / 16.0D;
        double top = (icon / 16) / 16.0D;
        quad(-0.27D, -0.27D, 0.0D, 0.27D, 0.27D, 0.0D, left, top,
                left + 1.0D / 16.0D, top + 1.0D / 16.0D);
    }

    private static void quad(double x1, double y1, double z1,
                             double x2, double y2, double z2,
                             double uMin, double vMin,
                             double uMax, double vMax) {
        Tessellator tess = Tessellator.instance;
        tess.startDrawingQuads();
        tess.setNormal(0.0F, 0.0F, -1.0F);
        // The top edge (y2) takes vMin, so the texture shows upright.
        tess.addVertexWithUV(x1, y2, z1, uMin, vMin);
        tess.addVertexWithUV(x2, y2, z2, uMax, vMin);
        tess.addVertexWithUV(x2, y1, z2, uMax, vMax);
        tess.addVertexWithUV(x1, y1, z1, uMin, vMax);
        tess.draw();
    }

    @Override
    public void doRender(Entity entity, double x, double y, double z, float yaw, float tick) {
        if (entity instanceof VeilItemFrameClient)
            renderFrame((VeilItemFrameClient) entity, x, y, z, yaw, tick);
    }
}
