package unnamed;

import net.minecraft.client.Minecraft;

/** Stand-in: the player controller of a network game: item use, block placing, digging, container clicks. */
public class ob {
    private final Minecraft game;
    /** The block being dug (null: none) and how far it is broken (1: broken). */
    public vf digging;
    public float progress;

    public ob(Minecraft game) {
        this.game = game;
    }

    /** Reach. */
    public float b() {
        return 4.0F;
    }

    /** Uses the held item in the air. */
    public boolean a(gs player, fd world, iz stack) {
        if (player instanceof tk && ((tk) player).bN != null) ((tk) player).bN.b(new gx(-1, -1, -1, 255, stack));
        iz result = stack.g() == null ? stack : stack.g().a(stack, world, player);
        return result != stack || result.a != stack.a;
    }

    /** Uses the held item on a block side. */
    public boolean a(gs player, fd world, iz stack, int x, int y, int z, int side) {
        if (player instanceof tk && ((tk) player).bN != null) ((tk) player).bN.b(new gx(x, y, z, side, stack));
        return stack.g() != null && stack.g().tryIgnite(stack, player, world, x, y, z, side);
    }

    /**
     * Each tick: digs at the target block while attacking, else stops digging. Each tick breaks it
     * by its strength against the player; once broken it is gone and the held item wears.
     */
    public void a(boolean attack, vf target) {
        vf dug = attack && target != null && target.a == jg.a ? target : null;
        if (dug == null || digging == null || dug.b != digging.b || dug.c != digging.c || dug.d != digging.d) progress = 0.0F;
        digging = dug;
        uu block = dug == null || game.h == null ? null : uu.m[game.f.a(dug.b, dug.c, dug.d)];
        if (block == null || (progress += block.a(game.h)) < 1.0F) return;
        if (game.h instanceof tk && ((tk) game.h).bN != null) ((tk) game.h).bN.b(new jv(2, dug.b, dug.c, dug.d, dug.e));
        game.f.b(dug.b, dug.c, dug.d, 0, 0);
        digging = null;
        progress = 0.0F;
        iz held = game.h.c.b();
        if (held != null) held.damageItem(1, game.h);
    }

    /** A click in a container window. */
    public iz a(int window, int slot, int button, boolean shift, gs player) {
        if (player instanceof dc && PatchHooks.bool("VeilLanternClient", "click", ((dc) player).e, slot, button, shift, player)) return null;
        return null;
    }
}
