package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the block change packet (position c d e with y as a byte on the wire, block a, metadata b). */
public class fn extends ki {
    public int a, b, c, d, e;

    public void a(DataInputStream in) {
        try { c = in.readInt(); d = in.readByte(); e = in.readInt(); a = in.read(); b = in.read(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(DataOutputStream out) {
        try { out.writeInt(c); out.write(d); out.writeInt(e); out.write(a); out.write(b); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 11; }
}
