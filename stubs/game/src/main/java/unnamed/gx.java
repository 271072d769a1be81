package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the block place packet (position a b c, side d, held stack e). */
public class gx extends ki {
    public int a, b, c, d;
    public iz e;

    public gx() {}

    public gx(int x, int y, int z, int side, iz stack) {
        this.a = x; this.b = y; this.c = z; this.d = side; this.e = stack;
    }

    public void a(DataInputStream in) {
        try {
            a = in.readInt(); b = in.read(); c = in.readInt(); d = in.read();
            short id = in.readShort();
            e = id < 0 ? null : new iz(id, in.readByte(), in.readShort());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void a(DataOutputStream out) {
        try {
            out.writeInt(a); out.write(b); out.writeInt(c); out.write(d);
            if (e == null) out.writeShort(-1);
            else { out.writeShort(e.c); out.writeByte(e.a); out.writeShort(e.i()); }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Ignores the handler here, unlike the game's packets, which pass themselves to the handler as
     * fn does.
     */
    public void a(ti handler) {}
    public int a() { return 15; }
}
