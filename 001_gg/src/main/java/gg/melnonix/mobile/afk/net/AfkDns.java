package gg.melnonix.mobile.afk.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Builds DNS queries and reads SRV records from DNS responses. */
public final class AfkDns {
    public static final int TYPE_SRV = 33;
    public static final int CLASS_IN = 1;

    /** DNS service name the minecraft protocol looks for. */
    public static String srvName(String host) {
        // For example, "play.host" gives "_minecraft._tcp.play.host".
        return "_minecraft._tcp." + host;
    }

    /** build of a dns query, a single question with recursion desired. */
    public static byte[] query(int id, String name, int type) {
        // Only the low 16 bits of id and type are used. query(0x1234, "a.b", 33) gives 21 bytes:
        // 12 34 01 00 00 01, six zeros, 01 'a' 01 'b' 00, then 00 21 00 01.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        out.write((id >> 8) & 0xff);
        out.write(id & 0xff);
        out.write(0x01); // flags: recursion desired
        out.write(0x00);
        out.write(0);
        out.write(1); // qdcount
        for (int i = 0; i < 6; i++) {
            out.write(0); // an, ns, ar
        }
        for (String label : name.split("\\.")) {
            // Empty labels from a leading, trailing or doubled dot are dropped, since a zero
            // length byte would end the name early.
            if (label.isEmpty()) {
                continue;
            }
            // Characters outside ASCII are replaced with '?'.
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            // Lengths are capped at 63 because the top two bits of a length byte mark a
            // compression pointer; longer labels are cut.
            out.write(Math.min(63, bytes.length));
            out.write(bytes, 0, Math.min(63, bytes.length));
        }
        out.write(0);
        out.write((type >> 8) & 0xff);
        out.write(type & 0xff);
        out.write(0);
        out.write(1); // class IN
        return out.toByteArray();
    }

    /**
     * SRV records from a response. Records of other types are skipped; a broken message gives an empty list.
     *
     * expectedId: the transaction id to match, below zero accepts any id
     */
    public static List<Srv> parseSrv(byte[] msg, int expectedId) {
        List<Srv> out = new ArrayList<Srv>();
        if (msg == null) {
            return out;
        }
        try {
            if (msg.length < 12 || (expectedId >= 0 && u16(msg, 0) != expectedId)) {
                return out;
            }
            int flags = u16(msg, 2);
            // 0x8000 is the response bit, and the low four bits are the response code.
            if ((flags & 0x8000) == 0 || (flags & 0x000f) != 0) {
                return out; // not a response or an error code
            }
            int qd = u16(msg, 4);
            int an = u16(msg, 6);
            int p = 12;
            for (int i = 0; i < qd; i++) {
                // Each question is its name followed by type and class, 2 bytes each.
                p = skipName(msg, p) + 4;
            }
            for (int i = 0; i < an; i++) {
                p = skipName(msg, p);
                int type = u16(msg, p);
                // After the name come type, class, TTL and rdlength: 2 + 2 + 4 + 2 = 10 bytes. The
                // class is not checked, and only the answer section is read.
                int rdlength = u16(msg, p + 8);
                p += 10;
                // A record that runs past the end stops parsing; records already read are kept.
                if (p + rdlength > msg.length) {
                    break;
                }
                // SRV data is priority, weight and port at 2 bytes each, then the target. 7 bytes
                // is the smallest size with a one-byte target.
                if (type == TYPE_SRV && rdlength >= 7) {
                    out.add(new Srv(u16(msg, p), u16(msg, p + 2), u16(msg, p + 4), name(msg, p + 6)));
                }
                p += rdlength;
            }
        } catch (RuntimeException broken) {
            // Any read past the end lands here. Records already parsed are dropped, and this list,
            // unlike the normal result, cannot be modified.
            return Collections.emptyList();
        }
        return out;
    }

    /** The SRV record we connect to. */
    public static Srv pick(List<Srv> records) {
        // The lowest priority wins. On equal priority the higher weight wins, and on a full tie
        // the earlier record. Returns null when no record is usable, including for an empty list.
        Srv best = null;
        for (Srv r : records) {
            // name() returns "" for the root name, so a target of "." is caught either way.
            if (r.target.isEmpty() || r.target.equals(".")) {
                continue; // "the service is not available here"
            }
            if (best == null
                    || r.priority < best.priority
                    || (r.priority == best.priority && r.weight > best.weight)) {
                best = r;
            }
        }
        return best;
    }

    private static int u16(byte[] msg, int off) {
        // Throws instead of reading a partial value; parseSrv turns this into an empty result.
        if (off + 1 >= msg.length) {
            throw new IndexOutOfBoundsException();
        }
        return ((msg[off] & 0xff) << 8) | (msg[off + 1] & 0xff);
    }

    /** Position after a name (plain or compressed). */
    private static int skipName(byte[] msg, int off) {
        // Pointers are not followed here, so the cap only bounds the number of labels.
        int hops = 0;
        while (off < msg.length) {
            if (++hops > 128) {
                throw new IndexOutOfBoundsException();
            }
            int len = msg[off] & 0xff;
            if (len == 0) {
                return off + 1;
            }
            if ((len & 0xc0) == 0xc0) {
                return off + 2; // compression pointer, two bytes at the position
            }
            off += 1 + len;
        }
        throw new IndexOutOfBoundsException();
    }

    /** Reads a plain name with compression pointers. */
    private static String name(byte[] msg, int off) {
        StringBuilder sb = new StringBuilder();
        int hops = 0;
        while (off < msg.length) {
            // Each pointer counts as a hop, so a loop of pointers ends after 128 steps.
            if (++hops > 128) { // pointer loop protection
                throw new IndexOutOfBoundsException();
            }
            int len = msg[off] & 0xff;
            if (len == 0) {
                // Lowercased with Locale.ROOT so the result does not depend on the default locale.
                return sb.toString().toLowerCase(Locale.ROOT);
            }
            if ((len & 0xc0) == 0xc0) {
                // The low 14 bits of the pointer are an offset from the start of the message.
                off = ((len & 0x3f) << 8) | (msg[off + 1] & 0xff);
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(msg, off + 1, len, StandardCharsets.US_ASCII));
            off += 1 + len;
        }
        throw new IndexOutOfBoundsException();
    }

    private AfkDns() {
    }

    /**
     * Every value comes from u16, so priority, weight and port lie in 0..65535.
     */
    public static final class Srv {
        public final int priority;
        public final int weight;
        public final int port;
        public final String target;

        public Srv(int priority, int weight, int port, String target) {
            this.priority = priority;
            this.weight = weight;
            this.port = port;
            this.target = target;
        }

        @Override
        public String toString() {
            return priority + " " + weight + " " + port + " " + target;
        }
    }
}
