package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Stand-in: the client's network handler. Packets it sends go through the patched outgoing hook
 * and are written to the wire (the bytes a server would read, kept in order in {@link #e}); packets
 * from the server arrive as bytes (read back into packets, as the connection thread does) and are
 * handed to their handler. There is no socket: the stand-in game server is whoever feeds and reads
 * these bytes.
 */
public class nb extends ti {
    private final Minecraft game;
    /** Sent packets, as written on the wire. */
    public final List<byte[]> e = new ArrayList<byte[]>();
    public boolean c;

    public nb(Minecraft game) {
        this.game = game;
    }

    /** Sends a packet. */
    public void b(ki packet) {
        if (c) return;
        ki out = PatchHooks.outgoing(packet);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ki.a(out, new DataOutputStream(bytes));
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        e.add(bytes.toByteArray());
    }

    /** Receives one packet's bytes from the server and handles it. */
    public void a(byte[] wire) throws IOException {
        ki packet = ki.b(new DataInputStream(new ByteArrayInputStream(wire)));
        if (packet != null) packet.a(this);
    }

    /** A chat line. */
    public void a(pe packet) {
        PatchHooks.chat(game, this, packet.a);
    }

    public void a(ui packet) {}
    public void a(fn packet) {
        if (game.f != null) game.f.b(packet.a, packet.b, packet.c, packet.d & 0xFF, packet.e);
    }
    public void a(vw packet) {}

    /** A vehicle or projectile spawn. */
    public void a(so packet) {
        PatchHooks.call("VeilFishingClient", "spawn", game, packet);
    }

    /** The connection ends: the disconnect screen shows the reason. */
    public void a(String reason, Object... arguments) {
        if (c) return;
        c = true;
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
