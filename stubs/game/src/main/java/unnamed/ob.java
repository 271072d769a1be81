package unnamed;

import net.minecraft.client.Minecraft;

/** Stand-in: the player controller of a network game: item use, block placing, digging, container clicks. */
public class ob {
    private final Minecraft game;
    /** The block being dug (null: none). */
    public vf digging;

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

    /** Each tick: digs at the target block while attacking, else stops digging. */
    public void a(boolean attack, vf target) {
        digging = attack && target != null && target.a == jg.a ? target : null;
    }

    /** A click in a container window. */
    public iz a(int window, int slot, int button, boolean shift, gs player) {
        if (player instanceof dc && PatchHooks.bool("VeilLanternClient", "click", ((dc) player).e, slot, button, shift, player)) return null;
        return null;
    }
}
