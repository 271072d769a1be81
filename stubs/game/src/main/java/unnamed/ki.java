package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in: a network packet: its id's class is registered with a(id, client, server, class). */
public abstract class ki {
    private static final Map<Integer, Class<? extends ki>> byId = new HashMap<Integer, Class<? extends ki>>();
    private static final Map<Class<? extends ki>, Integer> ids = new HashMap<Class<? extends ki>, Integer>();

    static {
        a(0, true, true, lz.class);
        a(3, true, true, pe.class);
        a(14, false, true, jv.class);
        a(15, false, true, gx.class);
        a(23, true, false, so.class);
        a(54, true, false, vw.class);
        a(53, true, false, fn.class);
        a(130, true, true, ui.class);
    }

    public static void a(int id, boolean toClient, boolean toServer, Class<? extends ki> type) {
        if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate packet id:" + id);
        byId.put(id, type);
        ids.put(type, id);
    }

    /** A new packet of the id's class, null for an unknown id. */
    public static ki a(int id) {
        Class<? extends ki> type = byId.get(id);
        try {
            return type == null ? null : type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public final int b() {
        return ids.get(getClass());
    }

    /** Writes id and body, as the connection sends it. */
    public static void a(ki packet, DataOutputStream out) throws IOException {
        out.write(packet.b());
        packet.a(out);
    }

    /** Reads id and body, as the connection receives them. */
    public static ki b(DataInputStream in) throws IOException {
        int id = in.read();
        if (id < 0) return null;
        ki packet = a(id);
        if (packet == null) throw new IOException("Bad packet id " + id);
        packet.a(in);
        return packet;
    }

    public abstract void a(DataInputStream in);
    public abstract void a(DataOutputStream out);
    /** Hands the packet to its handler. */
    public abstract void a(ti handler);
    /** Body size in bytes. */
    public abstract int a();
}
