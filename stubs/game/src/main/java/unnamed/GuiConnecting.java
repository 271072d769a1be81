package unnamed;

import net.minecraft.client.Minecraft;

/**
 * Stand-in: the screen that connects to a game server (readable name: the mod names it only so).
 * No socket: on its first tick it joins a new network world whose server is whatever feeds the
 * handler's network manager (the stand-in game server, or a test), with the session's player.
 */
public class GuiConnecting extends da {
    public final String a;
    public final int i;

    public GuiConnecting(Minecraft game, String host, int port) {
        this.a = host;
        this.i = port;
    }

    public void f() {
        mm world = new mm();
        Minecraft game = b;
        game.a(world);
        tk player = new tk(world, game.k == null ? "Player" : game.k.b, new nb(game));
        player.mc = game;
        world.a(player);
        game.h = player;
        game.i = player;
        game.a((da) null);
    }
}
