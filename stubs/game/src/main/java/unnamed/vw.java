package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stand-in: the note block packet (position a b c with y as a short on the wire, instrument d, pitch e). */
public class vw extends ki {
    public int a, b, c, d, e;

    public void a(DataInputStream in) {
        try { a = in.readInt(); b = in.readShort(); c = in.readInt(); d = in.read(); e = in.read(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(DataOutputStream out) {
        try { out.writeInt(a); out.writeShort(b); out.writeInt(c); out.write(d); out.write(e); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public void a(ti handler) { ((nb) handler).a(this); }
    public int a() { return 12; }
}
