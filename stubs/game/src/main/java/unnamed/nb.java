package unnamed;

import net.minecraft.client.Minecraft;

/** Stand-in: the client's network handler: sends through its network manager a, handles received packets. */
public class nb extends ti {
    private final Minecraft game;
    public final pf a = new pf(this);
    public boolean c;

    public nb(Minecraft game) {
        this.game = game;
    }

    /** Sends a packet (the patched game lets the cubic client rewrite it first). */
    public void b(ki packet) {
        if (!c) a.a(PatchHooks.outgoing(packet));
    }

    /** Handles what has arrived. */
    public void a() {
        a.a();
    }

    /** A chat line. */
    public void a(pe packet) {
        PatchHooks.chat(game, this, packet.a);
    }

    public void a(ui packet) {}
    public void a(fn packet) {
        if (game.f == null) return;
        game.f.b(packet.c, packet.d, packet.e, packet.a, packet.b);
        PatchHooks.call("VeilAntiXrayClient", "concealEnclosedOres", game.f, packet.c, packet.d, packet.e);
    }
    public void a(vw packet) {}

    /** A vehicle or projectile spawn. */
    public void a(so packet) {
        if (packet.h == 90 && game.f instanceof mm) {
            lx hook = new lx(game.f);
            hook.aD = packet.a;
            hook.c(packet.b / 32.0D, packet.c / 32.0D, packet.d / 32.0D);
            game.f.a(hook);
        }
        PatchHooks.call("VeilFishingClient", "spawn", game, packet);
    }

    /** The connection ends: the disconnect screen shows the reason. */
    public void a(String reason, Object... arguments) {
        if (c) return;
        c = true;
        a.b();
        game.a((fd) null);
        da screen;
        try {
            screen = (da) Class.forName("unnamed.DisconnectScreen").getConstructor(String.class, String.class, Object[].class)
                    .newInstance("disconnect.lost", reason, arguments);
        } catch (ReflectiveOperationException e) {
            screen = null;
        }
        game.a(screen);
    }
}
