package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the block digging packet (status e, position a b c, side d). */
public class jv extends ki {
    public int a, b, c, d, e;

    public jv() {}

    public jv(int status, int x, int y, int z, int side) {
        this.e = status; this.a = x; this.b = y; this.c = z; this.d = side;
    }

    public void a(DataInputStream in) {
        try { e = in.read(); a = in.readInt(); b = in.read(); c = in.readInt(); d = in.read(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(DataOutputStream out) {
        try { out.write(e); out.writeInt(a); out.write(b); out.writeInt(c); out.write(d); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    /**
     * Empty here; the game's packet passes itself to the handler's digging method.
     */
    public void a(ti handler) {}
    public int a() { return 11; }
}
