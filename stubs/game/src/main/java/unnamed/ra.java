package unnamed;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Stand-in: the held-item renderer. The patched game lets the mod colour the hand by its light,
 * swap the held stack, draw the held item (unlit on mobile) and colour a held block.
 */
public class ra {
    private final cv blocks = new cv(null);
    /** Whether lighting was on when the last item was drawn; whether the block the eyes are inside covered the view. */
    public boolean lit, overlay;
    /** How far the hand is raised (1: fully); a new stack in the hand lowers it and it rises again. */
    public float equipped = 1.0F;
    private iz shown;
    private int shownSlot = -1;

    /** A tick of the hand: the patched game lets the lantern client keep a burning lantern the same stack as the server updates it. */
    public void a(Minecraft game) {
        iz held = game.h.c.b(), rendered = shown;
        if (PatchHooks.has("VeilLanternClient")) rendered = (iz) PatchHooks.call("VeilLanternClient", "hand", shown, game, shownSlot);
        equipped = shownSlot == game.h.c.c && held == rendered ? Math.min(1.0F, equipped + 0.4F) : 0.0F;
        shown = held;
        shownSlot = game.h.c.c;
    }

    /** Draws the player's hand and held item in first person. */
    public void b(Minecraft game, float partialTicks) {
        ls player = game.h;
        float brightness = game.f.c(in.b(player.aM), in.b(player.aN), in.b(player.aO));
        if (!PatchHooks.run("VeilSurvivalClient", "hand", brightness, brightness, brightness, 1.0F, game)) GL11.glColor4f(brightness, brightness, brightness, 1.0F);
        iz stack = game.h.c.b();
        if (PatchHooks.has("VeilSurvivalClient")) stack = (iz) PatchHooks.call("VeilSurvivalClient", "handItem", player, stack);
        GL11.glEnable(GL11.GL_LIGHTING);
        if (stack != null && !PatchHooks.run("VeilMobileHeldItem", "render", this, player, stack)) a(player, stack);
        GL11.glDisable(GL11.GL_LIGHTING);
        // an opaque block at the eyes covers the view; the patched game lets the admin client see through it
        uu inside = uu.m[game.f.a(in.b(player.aM), in.b(player.aN + 1.62D), in.b(player.aO))];
        Object covered = PatchHooks.call("VeilAdminClient", "opaqueOverlay", inside != null && inside.c());
        overlay = covered == null ? inside != null && inside.c() : (Boolean) covered;
    }

    /** Draws an item as held by an entity: a block as a small cube, any other item as its icon. */
    public void a(ls holder, iz stack) {
        uu block = stack.c < uu.m.length ? uu.m[stack.c] : null;
        if (block != null && cv.a(block.b())) {
            if (!PatchHooks.run("VeilLighting", "heldBlock", blocks, block, stack.i(), 1.0F, holder)) blocks.a(block, stack.i(), 1.0F);
        } else if (!PatchHooks.run("VeilMobileHeldItem", "enableInsideItem", GL12.GL_RESCALE_NORMAL)) {
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        }
        lit = GL11.glIsEnabled(GL11.GL_LIGHTING);
    }
}
