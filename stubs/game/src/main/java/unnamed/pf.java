package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the network manager under a handler. Outgoing packets are queued, then written (the
 * bytes a server reads, kept in order in {@link #b}); incoming bytes are read into packets on the
 * "read thread" side, queued (the patched queue lets the ping hook take its replies), and handed
 * to the handler when the game processes them. No socket: the stand-in server feeds and reads
 * these bytes.
 */
public class pf {
    private final nb handler;
    /** Written packets, in order. */
    public final List<byte[]> b = new ArrayList<byte[]>();
    private final List received = new ArrayList();
    private boolean closed;

    public pf(nb handler) {
        this.handler = handler;
    }

    /** Queues and writes an outgoing packet. */
    public void a(ki packet) {
        if (closed) return;
        PatchHooks.call("VeilEscPing", "queued", this, packet);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PatchHooks.call("VeilEscPing", "sending", packet, this);
        try {
            ki.a(packet, new DataOutputStream(bytes));
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        b.add(bytes.toByteArray());
    }

    /** Bytes from the server: read into a packet and queued for the game. */
    public void a(byte[] wire) throws IOException {
        ki packet = ki.b(new DataInputStream(new ByteArrayInputStream(wire)));
        if (packet == null || closed) return;
        Object taken = PatchHooks.call("VeilEscPing", "enqueue", received, packet, this);
        if (taken == null) received.add(packet);
    }

    /** Hands the queued packets to the handler (the game's tick does this). */
    public void a() {
        while (!received.isEmpty()) ((ki) received.remove(0)).a(handler);
    }

    /** Closes the connection. */
    public void b() {
        if (closed) return;
        closed = true;
        PatchHooks.call("VeilEscPing", "closed", this);
    }

    public boolean c() {
        return closed;
    }
}
